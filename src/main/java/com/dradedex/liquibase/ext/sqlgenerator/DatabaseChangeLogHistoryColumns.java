/*
 * Describes each column of the changelog history table by its database name, its kind (text, date
 * or clob) and a setter. The setter converts a raw cell value and stores it in a
 * DatabaseChangeLogHistoryEntry. fromResultSet builds one entry per query row by finding the
 * constant for each row key and applying its setter. Because of this, the order of keys in a row
 * does not matter, and unknown keys are skipped. The kind also tells callers which columns hold
 * dates and which hold long, verbose texts.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;

import java.sql.Clob;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import liquibase.exception.UnexpectedLiquibaseException;

/**
 * The columns of the changelog history table, in table order, each with the entry field it fills.
 */
public enum DatabaseChangeLogHistoryColumns {
    /**
     * values() returns the constants in this declared order, which is the table's column order.
     */
    ID("ID", text(DatabaseChangeLogHistoryEntry::setId)),
    AUTHOR("AUTHOR", text(DatabaseChangeLogHistoryEntry::setAuthor)),
    FILENAME("FILENAME", text(DatabaseChangeLogHistoryEntry::setFilename)),
    COMMAND("COMMAND", text(DatabaseChangeLogHistoryEntry::setCommand)),
    INTERNAL_COMMAND("INTERNAL_COMMAND", text(DatabaseChangeLogHistoryEntry::setInternalCommand)),
    ARGUMENTS("ARGUMENTS", text(DatabaseChangeLogHistoryEntry::setArguments)),
    OUTCOME("OUTCOME", text(DatabaseChangeLogHistoryEntry::setOutcome)),
    /**
     * START and END carry the names START_TIME and END_TIME, so lookups must go by column name,
     * not by constant name.
     */
    START("START_TIME", date(DatabaseChangeLogHistoryEntry::setStart)),
    END("END_TIME", date(DatabaseChangeLogHistoryEntry::setEnd)),
    TAG("TAG", text(DatabaseChangeLogHistoryEntry::setTag)),
    CONTEXTS("CONTEXTS", text(DatabaseChangeLogHistoryEntry::setContexts)),
    LABELS("LABELS", text(DatabaseChangeLogHistoryEntry::setLabels)),
    MD5SUM("MD5SUM", text(DatabaseChangeLogHistoryEntry::setMd5Sum)),
    DESCRIPTION("DESCRIPTION", text(DatabaseChangeLogHistoryEntry::setDescription)),
    COMMENTS("COMMENTS", text(DatabaseChangeLogHistoryEntry::setComments)),
    DEPLOYMENT_ID("DEPLOYMENT_ID", text(DatabaseChangeLogHistoryEntry::setDeploymentId)),
    /**
     * EXECUTED_SQL and EXTENSIONS are the only clob columns, and so the only verbose ones.
     */
    EXECUTED_SQL("EXECUTED_SQL", clob(DatabaseChangeLogHistoryEntry::setExecutedSql)),
    LIQUIBASE_VERSION("LIQUIBASE_VERSION", text(DatabaseChangeLogHistoryEntry::setLiquibaseVersion)),
    HOSTNAME("HOSTNAME", text(DatabaseChangeLogHistoryEntry::setHostname)),
    OS_USER("OS_USER", text(DatabaseChangeLogHistoryEntry::setSystemUser)),
    INTERFACE("INTERFACE", text(DatabaseChangeLogHistoryEntry::setIinterface)),
    EXTENSIONS("EXTENSIONS", clob(DatabaseChangeLogHistoryEntry::setExtensions));

    private final String columnName;
    private final Kind kind;
    /**
     * Takes the raw cell value; each factory wraps the conversion to the typed setter's argument
     * inside this consumer.
     */
    private final BiConsumer<DatabaseChangeLogHistoryEntry, Object> setter;

    private enum Kind { TEXT, DATE, CLOB }

    /**
     * Pairs a kind with its converting setter so that each constant is declared with a single
     * factory call.
     */
    private static final class Mapping {
        private final Kind kind;
        private final BiConsumer<DatabaseChangeLogHistoryEntry, Object> setter;

        private Mapping(Kind kind, BiConsumer<DatabaseChangeLogHistoryEntry, Object> setter) {
            this.kind = kind;
            this.setter = setter;
        }
    }

    private static Mapping text(BiConsumer<DatabaseChangeLogHistoryEntry, String> setter) {
        // Text and clob columns share the same conversion; only the recorded kind differs.
        return new Mapping(Kind.TEXT, (entry, value) -> setter.accept(entry, toText(value)));
    }

    private static Mapping clob(BiConsumer<DatabaseChangeLogHistoryEntry, String> setter) {
        return new Mapping(Kind.CLOB, (entry, value) -> setter.accept(entry, toText(value)));
    }

    private static Mapping date(BiConsumer<DatabaseChangeLogHistoryEntry, Date> setter) {
        return new Mapping(Kind.DATE, (entry, value) -> setter.accept(entry, toDate(value)));
    }

    DatabaseChangeLogHistoryColumns(String columnName, Mapping mapping) {
        this.columnName = columnName;
        this.kind = mapping.kind;
        this.setter = mapping.setter;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Verbose columns hold long texts that a non-verbose read cuts short.
     */
    public boolean isVerboseColumn() {
        // Same test as isClob: the verbose columns and the clob columns are one set.
        return kind == Kind.CLOB;
    }

    public boolean isDate() {
        return kind == Kind.DATE;
    }

    public boolean isClob() {
        return kind == Kind.CLOB;
    }

    @Override
    public String toString() {
        return columnName;
    }

    /**
     * The column of that name, ignoring case; null when there is none.
     */
    public static DatabaseChangeLogHistoryColumns findByColumnName(String columnName) {
        // Linear scan over the constants; a null name matches none and gives null.
        for (DatabaseChangeLogHistoryColumns column : values()) {
            if (column.columnName.equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Maps query rows to entries. Keys are matched ignoring case, as databases such as PostgreSQL return them in
     * lower case. Every column is mapped, with or without runtime details, as the query selects every column.
     */
    public static List<DatabaseChangeLogHistoryEntry> fromResultSet(List<? extends Map<String, ?>> rows, boolean includeRuntimeDetails) {
        List<DatabaseChangeLogHistoryEntry> entries = new ArrayList<>();
        // Null rows give an empty list rather than an exception.
        if (rows == null) {
            return entries;
        }
        for (Map<String, ?> row : rows) {
            DatabaseChangeLogHistoryEntry entry = new DatabaseChangeLogHistoryEntry();
            for (Map.Entry<String, ?> cell : row.entrySet()) {
                DatabaseChangeLogHistoryColumns column = findByColumnName(cell.getKey());
                // Unknown keys and null cells are skipped, so the entry field keeps its default; a
                // row with no known column still yields an empty entry.
                if (column != null && cell.getValue() != null) {
                    // E.g. a cell keyed start_time holding a LocalDateTime finds START, whose
                    // setter turns it into a Date in the system zone and passes it to setStart.
                    column.setter.accept(entry, cell.getValue());
                }
            }
            entries.add(entry);
        }
        return entries;
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            // Null and Date pass through unchanged; java.sql.Timestamp is a Date subclass, so it
            // passes too.
            return (Date) value;
        }
        if (value instanceof LocalDateTime) {
            // A LocalDateTime has no zone, so the JVM default zone fixes the instant; the same
            // value read on hosts in different zones gives different Dates.
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) value).toInstant());
        }
        // Any other type, such as a String, throws and stops mapping of all remaining rows.
        throw new UnexpectedLiquibaseException("Unexpected date value type " + value.getClass().getName());
    }

    private static String toText(Object value) {
        if (value instanceof Clob) {
            try {
                Clob clob = (Clob) value;
                // Clob positions start at 1, so this reads from the first character through the
                // reported length.
                return clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new UnexpectedLiquibaseException(e);
            }
        }
        return value == null ? null : value.toString();
    }
}
