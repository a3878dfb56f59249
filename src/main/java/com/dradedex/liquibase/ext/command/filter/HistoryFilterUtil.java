/*
 * Applies a HistoryFilter to history entries already loaded in memory. applyFilters keeps the
 * entries for which every column criterion matches; when a count is set, it then sorts the
 * survivors newest start first and keeps that many. A criterion reads the column's text through
 * the given extractor, such as dbclhFieldExtractor, and compares it with each wanted value: as
 * timestamps for date columns and ignoring case otherwise.
 */
package com.dradedex.liquibase.ext.command.filter;

import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Filters history entries in memory by the rules the history query applies in SQL: all columns must match, any value
 * of a column matches, texts ignore case and dates compare as timestamps; a count keeps the newest entries.
 */
public final class HistoryFilterUtil {

    private HistoryFilterUtil() {
    }

    public static List<DatabaseChangeLogHistoryEntry> applyFilters(List<DatabaseChangeLogHistoryEntry> entries, HistoryFilter filter,
                                                               BiFunction<DatabaseChangeLogHistoryEntry, String, String> extractor) {
        Stream<DatabaseChangeLogHistoryEntry> stream = entries.stream();
        if (filter.hasFilters()) {
            // Every map entry must match (AND across columns); matches returns on the first wanted
            // value that fits (OR within a column).
            stream = stream.filter(entry -> filter.getFilters().entrySet().stream()
                    .allMatch(criterion -> matches(entry, criterion, extractor)));
        }
        if (filter.hasCount()) {
            // The count applies after filtering. Entries without a start sort last, and a negative
            // count becomes zero and keeps none. Example: starts t1 < t2 < t3 with count 2 keep
            // t3, then t2. Without a count, the input order is kept.
            stream = stream.sorted(Comparator.comparing(DatabaseChangeLogHistoryEntry::getStart,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .limit(Math.max(0, filter.getCount()));
        }
        return stream.collect(Collectors.toList());
    }

    private static boolean matches(DatabaseChangeLogHistoryEntry entry, Map.Entry<String, List<String>> criterion,
                                   BiFunction<DatabaseChangeLogHistoryEntry, String, String> extractor) {
        String actual = extractor.apply(entry, criterion.getKey());
        // A missing value or a null value list rejects the entry. So a criterion on an unknown
        // column, for which dbclhFieldExtractor returns null, excludes every entry.
        if (actual == null || criterion.getValue() == null) {
            return false;
        }
        DatabaseChangeLogHistoryColumns column = DatabaseChangeLogHistoryColumns.findByColumnName(criterion.getKey());
        boolean isDate = column != null && column.isDate();
        for (String wanted : criterion.getValue()) {
            // A null wanted value is compared as empty text, so it matches only an empty actual
            // value.
            if (isDate ? sameTimestamp(actual, wanted) : actual.equalsIgnoreCase(wanted == null ? "" : wanted)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameTimestamp(String actual, String wanted) {
        try {
            // Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f] form, and text that does not
            // parse gives false instead of failing the whole filter. Only the wanted value is
            // trimmed. Comparing parsed values makes a time written without a fraction equal the
            // same time written with .0.
            return Timestamp.valueOf(actual).equals(Timestamp.valueOf(wanted.trim()));
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /**
     * The value of the named column of an entry as text; dates as {@code yyyy-MM-dd HH:mm:ss[.f]}. Null for an unknown
     * column.
     */
    public static String dbclhFieldExtractor(DatabaseChangeLogHistoryEntry entry, String columnName) {
        DatabaseChangeLogHistoryColumns column = DatabaseChangeLogHistoryColumns.findByColumnName(columnName);
        if (column == null) {
            return null;
        }
        switch (column) {
            case ID: return entry.getId();
            case AUTHOR: return entry.getAuthor();
            case FILENAME: return entry.getFilename();
            case COMMAND: return entry.getCommand();
            case INTERNAL_COMMAND: return entry.getInternalCommand();
            case ARGUMENTS: return entry.getArguments();
            case OUTCOME: return entry.getOutcome();
            case START: return timestamp(entry.getStart());
            case END: return timestamp(entry.getEnd());
            case TAG: return entry.getTag();
            case CONTEXTS: return entry.getContexts();
            case LABELS: return entry.getLabels();
            case MD5SUM: return entry.getMd5Sum();
            case DESCRIPTION: return entry.getDescription();
            case COMMENTS: return entry.getComments();
            case DEPLOYMENT_ID: return entry.getDeploymentId();
            case EXECUTED_SQL: return entry.getExecutedSql();
            case LIQUIBASE_VERSION: return entry.getLiquibaseVersion();
            case HOSTNAME: return entry.getHostname();
            case OS_USER: return entry.getSystemUser();
            case INTERFACE: return entry.getIinterface();
            case EXTENSIONS: return entry.getExtensions();
            default: return null;
        }
    }

    private static String timestamp(Date date) {
        // Timestamp.toString always prints a fraction of at least one digit, such as .0, and shows
        // the time in the JVM's default time zone.
        return date == null ? null : new Timestamp(date.getTime()).toString();
    }
}
