package com.dradedex.liquibase.ext.rawsql;

import com.dradedex.liquibase.ext.parser.ProFormattedSqlChangeLogParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the lines of a raw SQL fragment that the formatted SQL changelog
 * parser would read as a directive, such as {@code --changeset},
 * {@code --rollback} or {@code --precondition}.
 *
 * <p>The directive patterns are taken from
 * {@link ProFormattedSqlChangeLogParser} rather than written again here, so
 * the two cannot drift apart. Each line yields at most one hit, for the first
 * pattern that matches it.
 */
public final class FormattedSqlDirectiveScanner {

    /** A line holding a directive: its 0-based offset, the directive name, and the line without its terminator. */
    public record Hit(int lineOffset, String directive, String line) {
    }

    /**
     * Several names repeat with different patterns, so hits are named by directive, not by
     * pattern.
     */
    private record NamedPattern(String directive, Pattern pattern) {
    }

    /** A line terminator: CRLF, CR or LF. */
    private static final Pattern LINE_TERMINATOR = Pattern.compile("\\r\\n|\\r|\\n");

    /** The parser's directive patterns, in the order they are tried. */
    private static final List<NamedPattern> DIRECTIVE_PATTERNS = new PatternSource().directivePatterns();

    private FormattedSqlDirectiveScanner() {
    }

    /**
     * Scans a fragment for directive lines.
     *
     * @param sql the raw fragment
     * @return every directive line, in file order, empty when nothing matches
     */
    public static List<Hit> scan(String sql) {
        final List<Hit> hits = new ArrayList<>();
        // Null and empty input both return an empty, mutable list.
        if (sql == null || sql.isEmpty()) {
            return hits;
        }
        final List<String> lines = splitLines(sql);
        for (int i = 0; i < lines.size(); i++) {
            // The terminator is removed before matching, so patterns tested with matches() never
            // see it, and Hit.line has none.
            final String line = contentOf(lines.get(i));
            // A line whose first non-blank character is neither '-' nor '/' never reaches the
            // patterns.
            if (!couldOpenWithCommentMarker(line)) {
                continue;
            }
            final NamedPattern match = firstMatchingDirective(line);
            if (match != null) {
                // i indexes the list from splitLines, so the same offset finds the line there.
                hits.add(new Hit(i, match.directive(), line));
            }
        }
        return hits;
    }

    /**
     * Splits text into lines, keeping every terminator, so joining the lines
     * reproduces the text. The text after the last terminator is always a
     * line of its own, even when empty.
     */
    public static List<String> splitLines(String sql) {
        final List<String> lines = new ArrayList<>();
        if (sql == null || sql.isEmpty()) {
            return lines;
        }
        // CRLF is tried before CR, so "\r\n" counts as one terminator. "a\r\nb\n" gives "a\r\n",
        // "b\n" and "".
        final Matcher terminator = LINE_TERMINATOR.matcher(sql);
        int start = 0;
        while (terminator.find()) {
            lines.add(sql.substring(start, terminator.end()));
            start = terminator.end();
        }
        lines.add(sql.substring(start));
        return lines;
    }

    /** A line with its trailing terminator removed. */
    public static String contentOf(String line) {
        final Matcher terminator = LINE_TERMINATOR.matcher(line);
        // Only the first terminator is removed, and only if it ends the string. This fits one line
        // from splitLines, while "a\nb\n" comes back unchanged.
        if (terminator.find() && terminator.end() == line.length()) {
            return line.substring(0, terminator.start());
        }
        return line;
    }

    private static NamedPattern firstMatchingDirective(String line) {
        for (NamedPattern named : DIRECTIVE_PATTERNS) {
            if (named.pattern().matcher(line).matches()) {
                return named;
            }
        }
        return null;
    }

    /**
     * A cheap pre-check before the patterns run: whether the first
     * non-whitespace character of the line is {@code -} or {@code /}.
     */
    private static boolean couldOpenWithCommentMarker(String line) {
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (!Character.isWhitespace(c)) {
                return c == '-' || c == '/';
            }
        }
        return false;
    }

    /**
     * Subclass of the parser used only to read its directive patterns, which
     * are visible to subclasses.
     */
    private static final class PatternSource extends ProFormattedSqlChangeLogParser {

        final List<NamedPattern> directivePatterns() {
            final List<NamedPattern> all = new ArrayList<>(proDirectives());
            all.addAll(ossDirectives());
            // The one-character variants come last, so every other form is tried first.
            all.addAll(oneCharacterMarkerVariants());
            return List.copyOf(all);
        }

        private List<NamedPattern> proDirectives() {
            return List.of(
                    new NamedPattern("rollbackSqlFile", ROLLBACK_SQL_FILE_PATTERN),
                    new NamedPattern("tagDatabase", TAG_DATABASE_PATTERN),
                    new NamedPattern("includeAll", INCLUDE_ALL_PATTERN),
                    new NamedPattern("include", INCLUDE_PATTERN),
                    new NamedPattern("file", FILE_PATTERN));
        }

        private List<NamedPattern> ossDirectives() {
            return List.of(
                    new NamedPattern("changeset", CHANGE_SET_PATTERN),
                    new NamedPattern("changeset", ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN),
                    new NamedPattern("rollback", ROLLBACK_PATTERN),
                    new NamedPattern("liquibase rollback", ROLLBACK_MULTI_LINE_START_PATTERN),
                    new NamedPattern("precondition", PRECONDITION_PATTERN),
                    new NamedPattern("precondition", INVALID_EMPTY_PRECONDITION_PATTERN),
                    new NamedPattern("preconditions", PRECONDITIONS_PATTERN),
                    new NamedPattern("property", PROPERTY_PATTERN),
                    new NamedPattern("comments", ALT_COMMENT_PLURAL_PATTERN),
                    new NamedPattern("comment", COMMENT_PATTERN),
                    new NamedPattern("validCheckSum", VALID_CHECK_SUM_PATTERN),
                    new NamedPattern("ignoreLines", IGNORE_LINES_PATTERN),
                    new NamedPattern("ignore", ALT_IGNORE_PATTERN));
        }

        private List<NamedPattern> oneCharacterMarkerVariants() {
            return List.of(
                    new NamedPattern("changeset", ALT_CHANGE_SET_ONE_CHARACTER_PATTERN),
                    new NamedPattern("rollback", ALT_ROLLBACK_ONE_CHARACTER_PATTERN),
                    new NamedPattern("preconditions", ALT_PRECONDITIONS_ONE_CHARACTER_PATTERN),
                    new NamedPattern("precondition", ALT_PRECONDITION_ONE_CHARACTER_PATTERN),
                    new NamedPattern("property", ALT_PROPERTY_ONE_CHARACTER_PATTERN),
                    new NamedPattern("comment", ALT_COMMENT_ONE_CHARACTER_PATTERN),
                    new NamedPattern("validCheckSum", ALT_VALID_CHECK_SUM_ONE_CHARACTER_PATTERN),
                    new NamedPattern("ignoreLines", ALT_IGNORE_LINES_ONE_CHARACTER_PATTERN));
        }
    }
}
