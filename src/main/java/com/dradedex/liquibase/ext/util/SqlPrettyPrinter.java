package com.dradedex.liquibase.ext.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Re-prints selected single-line SQL statements for readability:
 *
 * <ul>
 *   <li>{@code CREATE TABLE} and {@code CREATE INDEX}: column list reshaped to one column per line,
 *       indented by two spaces.
 *   <li>{@code ALTER TABLE … ADD …}: column-list part reshaped, and any embedded
 *       {@code REFERENCES xxx ON DELETE … ON UPDATE …} clauses broken onto separate
 *       continuation lines.
 *   <li>{@code CREATE VIEW} / {@code CREATE MATERIALIZED VIEW}: each depth-0 keyword
 *       ({@code AS SELECT}, {@code FROM}, {@code WHERE}, {@code GROUP BY}, {@code HAVING},
 *       {@code UNION [ALL]}, {@code ORDER BY}, join keywords) starts a fresh line.
 *   <li>{@code CREATE SEQUENCE}: each option ({@code AS}, {@code START WITH},
 *       {@code INCREMENT BY}, {@code MINVALUE}, {@code MAXVALUE}, {@code CACHE}/{@code NOCACHE},
 *       {@code ORDER}/{@code NOORDER}, {@code CYCLE}/{@code NOCYCLE}) on its own line.
 *   <li>{@code IF EXISTS(…) BEGIN … END} MSSQL extended-property snippets: newlines inserted at
 *       the {@code BEGIN} / {@code END} boundaries, parameters on their own lines.
 *   <li>{@code CREATE TYPE … AS (col1 type1, col2 type2, …)} (PostgreSQL composite form): each
 *       attribute on its own line inside the parentheses. Enum forms ({@code AS ENUM (…)}) are
 *       left untouched by this rule.
 * </ul>
 *
 * <p>All splits respect depth-aware string-literal and comment traversal so that delimiters
 * inside nested parens or quoted strings never trigger a break. Statements that already contain
 * line breaks are left as they are.
 */
public final class SqlPrettyPrinter {

    private static final String COLUMN_LIST_INDENT = "  ";

    /** Continuation indent for MSSQL extended property parameters and lines. */
    private static final String EXTPROP_INDENT = "    ";

    /** Indent of the line following a {@code BEGIN}. */
    private static final String EXTPROP_BEGIN_CONTINUATION = "  ";

    private static final Pattern CREATE_TABLE_RX = Pattern.compile(
            "\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:GLOBAL|LOCAL)\\s+)?(?:(?:TEMPORARY|TEMP|UNLOGGED|FOREIGN|STREAMING|DYNAMIC|TRANSIENT|HYBRID|EXTERNAL|ICEBERG|EVENT|MULTISET)\\s+)?TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[^\\s(]+\\s*",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern CREATE_INDEX_RX = Pattern.compile(
            "\\s*CREATE\\s+(?:(?:UNIQUE|BITMAP|CLUSTERED|NONCLUSTERED|HASH|SPATIAL|FULLTEXT|COLUMNSTORE)\\s+)*INDEX\\s+"
                    + "(?:CONCURRENTLY\\s+)?(?:IF\\s+NOT\\s+EXISTS\\s+)?[^\\s(]+\\s+ON\\s+[^\\s(]+\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only PRIMARY KEY, FOREIGN KEY or UNIQUE may follow ADD. The head stops before the column
     * list's '('.
     */
    private static final Pattern ALTER_ADD_CONSTRAINT_RX = Pattern.compile(
            "\\s*ALTER\\s+TABLE\\s+[^\\s(]+\\s+ADD\\s+(?:CONSTRAINT\\s+[^\\s(]+\\s+)?"
                    + "(?:PRIMARY\\s+KEY|FOREIGN\\s+KEY|UNIQUE)\\s*",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern FK_REFERENCES =
            Pattern.compile("\\s+(REFERENCES)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern FK_ON_UPDATE =
            Pattern.compile("\\s+(ON\\s+UPDATE)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern FK_ON_DELETE =
            Pattern.compile("\\s+(ON\\s+DELETE)\\s+", Pattern.CASE_INSENSITIVE);

    private static final Pattern CREATE_VIEW_RX = Pattern.compile(
            "\\s*(?:CREATE|RECREATE)\\s+(?:OR\\s+(?:REPLACE|ALTER)\\s+)?(?:(?:NO\\s+)?FORCE\\s+)?"
                    + "(?:(?:NON)?EDITIONABLE\\s+)?(?:(?:TEMPORARY|TEMP)\\s+)?(?:SECURE\\s+)?(?:RECURSIVE\\s+)?"
                    + "(?:MATERIALIZED\\s+)?VIEW\\s+",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern CREATE_SEQUENCE_RX = Pattern.compile(
            "\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:TEMPORARY|TEMP)\\s+)?SEQUENCE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[^\\s(;]+\\s*",
            Pattern.CASE_INSENSITIVE);

    /**
     * The lookahead demands '(' right after AS (whitespace allowed), so AS ENUM (…) never matches.
     * The match ends before the '(' itself.
     */
    private static final Pattern CREATE_TYPE_RX =
            Pattern.compile("\\s*CREATE\\s+TYPE\\s+[^\\s(]+\\s+AS\\s*(?=\\()", Pattern.CASE_INSENSITIVE);

    private static final Pattern SEQ_AS = Pattern.compile("\\s+(AS)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_START_WITH =
            Pattern.compile("\\s+(START\\s+WITH)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_INCREMENT_BY =
            Pattern.compile("\\s+(INCREMENT\\s+BY)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_MINVALUE =
            Pattern.compile("\\s+(MINVALUE)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_MAXVALUE =
            Pattern.compile("\\s+(MAXVALUE)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_CACHE = Pattern.compile(
            "\\s+((?:NO\\s+)?)(CACHE(?:\\s+\\d+)?|NOCACHE)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_ORDER = Pattern.compile(
            "\\s+(NOORDER|ORDER)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_CYCLE = Pattern.compile(
            "\\s+(NOCYCLE|CYCLE)\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern VIEW_AS_SELECT =
            Pattern.compile("\\s+(AS)\\s+(SELECT)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_FROM =
            Pattern.compile("\\s+(FROM)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_WHERE =
            Pattern.compile("\\s+(WHERE)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_GROUP_BY =
            Pattern.compile("\\s+(GROUP\\s+BY)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_ORDER_BY =
            Pattern.compile("\\s+(ORDER\\s+BY)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_HAVING =
            Pattern.compile("\\s+(HAVING)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_UNION =
            Pattern.compile("\\s+(UNION(?:\\s+ALL)?)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_JOIN = Pattern.compile(
            "\\s+((?:(?:INNER|LEFT(?:\\s+OUTER)?|RIGHT(?:\\s+OUTER)?|FULL(?:\\s+OUTER)?|CROSS)\\s+)?JOIN)\\s+",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern MSSQL_EXTPROP_RX = Pattern.compile(
            "\\s*IF\\s+EXISTS\\s*\\(.*?sp_(?:add|update)extendedproperty\\s+.*END\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern EXTPROP_PARAM_SEP =
            Pattern.compile("\\s*,\\s*(@[a-zA-Z0-9_]+\\s*=)");
    private static final Pattern EXTPROP_BEGIN =
            Pattern.compile("\\s*BEGIN\\s+");
    private static final Pattern EXTPROP_END_ELSE =
            Pattern.compile("\\s+END\\s+ELSE\\s+");
    private static final Pattern EXTPROP_END_TERM =
            Pattern.compile("\\s+END\\s*(;?)\\s*$");
    private static final Pattern EXTPROP_IF_EXISTS_OPEN =
            Pattern.compile("IF\\s+EXISTS\\s*\\(\\s*");
    private static final Pattern EXTPROP_PAREN_BEGIN =
            Pattern.compile("\\s*\\)\\s+BEGIN");
    private static final Pattern EXTPROP_FROM =
            Pattern.compile("\\s+FROM\\s+");
    private static final Pattern EXTPROP_WHERE =
            Pattern.compile("\\s+WHERE\\s+");
    private static final Pattern EXTPROP_AND =
            Pattern.compile("\\s+AND\\s+");

    private SqlPrettyPrinter() {}

    /** Top-level entry point; never modifies whitespace inside string literals or comments. */
    public static String prettyPrint(String sql) {
        // Null and empty input are returned as they are.
        if (sql == null || sql.isEmpty()) {
            return sql;
        }
        // matches() is used, so the whole statement must end in END, an optional ';' and
        // whitespace.
        Matcher extProp = MSSQL_EXTPROP_RX.matcher(sql);
        if (extProp.matches()) {
            return formatMssqlExtProp(sql);
        }
        final Matcher createTable = CREATE_TABLE_RX.matcher(sql);
        // lookingAt anchors at the start but not the end. The leading \s* in each head pattern
        // allows indentation.
        if (createTable.lookingAt()) {
            return reshapeParenColumnList(sql, createTable, COLUMN_LIST_INDENT);
        }
        final Matcher createIndex = CREATE_INDEX_RX.matcher(sql);
        if (createIndex.lookingAt()) {
            return reshapeParenColumnList(sql, createIndex, COLUMN_LIST_INDENT);
        }
        final Matcher alterAdd = ALTER_ADD_CONSTRAINT_RX.matcher(sql);
        if (alterAdd.lookingAt()) {
            return formatAlterTableAddConstraint(sql, alterAdd);
        }
        if (CREATE_VIEW_RX.matcher(sql).lookingAt()) {
            return formatCreateView(sql);
        }
        if (CREATE_SEQUENCE_RX.matcher(sql).lookingAt()) {
            return formatCreateSequence(sql);
        }
        Matcher createType = CREATE_TYPE_RX.matcher(sql);
        if (createType.lookingAt()) {
            return reshapeParenColumnList(sql, createType, COLUMN_LIST_INDENT);
        }
        return sql;
    }

    /**
     * Returns {@code true} when {@code text} already contains a line break outside of any string
     * literal or comment, in which case it is not rewritten.
     */
    private static boolean isAlreadyMultiLine(String text) {
        int i = 0;
        int n = text.length();
        while (i < n) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            // Both '\n' and '\r' count, so input with any line-break style is left as it is.
            if (c == '\n' || c == '\r') {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Detects the line terminator style used in {@code sql} so that reshaped column lists
     * match the input (preserves {@code \r\n}).
     */
    private static String lineTerminator(String sql) {
        // "\r\n" is checked before a lone '\r', so CRLF input keeps CRLF.
        if (sql.contains("\r\n")) {
            return "\r\n";
        }
        if (sql.indexOf('\r') >= 0) {
            return "\r";
        }
        return "\n";
    }

    // ===== CREATE TABLE / CREATE INDEX / ALTER TABLE ADD / CREATE TYPE =====

    /**
     * Common reshape for parenthesised lists: locates the open paren after the matched head,
     * splits the contents on top-level commas, and emits each piece on its own line under
     * {@code indent}.
     */
    private static String reshapeParenColumnList(String sql, Matcher headerMatcher, String indent) {
        // The first '(' from one character before the header end is taken as the list opener.
        // Math.max keeps the start index from going negative.
        int openParen = sql.indexOf('(', Math.max(0, headerMatcher.end() - 1));
        if (openParen == -1) {
            return sql;
        }
        int closeParen = findMatchingParen(sql, openParen);
        if (closeParen == -1) {
            return sql;
        }
        String body = sql.substring(openParen + 1, closeParen);
        if (isAlreadyMultiLine(body)) {
            return sql;
        }
        List<String> columns = splitAtTopLevelComma(body);
        // A single item is left alone, e.g. a one-column index. "a," also yields only ["a"],
        // because an empty tail is dropped.
        if (columns.size() < 2) {
            return sql;
        }
        // Whitespace before '(' is dropped because appendColumnsOnOwnLines always writes " (".
        // E.g. "CREATE TABLE t  (a INT, b INT)" becomes "CREATE TABLE t (", "  a INT,", "  b INT",
        // ")".
        StringBuilder rebuilt = new StringBuilder(sql.substring(0, openParen).stripTrailing());
        appendColumnsOnOwnLines(rebuilt, columns, indent, lineTerminator(sql));
        // Everything after the closing ')' is copied unchanged.
        rebuilt.append(sql, closeParen + 1, sql.length());
        return rebuilt.toString();
    }

    private static void appendColumnsOnOwnLines(StringBuilder builder, List<String> columns, String indent, String eol) {
        builder.append(" (").append(eol);
        for (int i = 0; i < columns.size(); i++) {
            builder.append(indent).append(columns.get(i));
            builder.append(i < columns.size() - 1 ? ("," + eol) : eol);
        }
        builder.append(')');
    }

    /** Reshape the column list of {@code ALTER TABLE … ADD …} and break inline FK clauses. */
    private static String formatAlterTableAddConstraint(String sql, Matcher headerMatch) {
        // The original sql is tested, not result, because the reshape itself inserts line breaks
        // that would otherwise block the FK breaks below.
        String result = reshapeParenColumnList(sql, headerMatch, COLUMN_LIST_INDENT);
        if (isAlreadyMultiLine(sql)) {
            return result;
        }
        // Only depth-0 keywords are broken, always with a bare "\n" regardless of lineTerminator.
        // $1 keeps the keyword's original case.
        result = replaceAllAtDepth(result, FK_REFERENCES, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, FK_ON_UPDATE, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, FK_ON_DELETE, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        return result;
    }

    // ===== CREATE VIEW ====================================================

    private static String formatCreateView(String sql) {
        if (isAlreadyMultiLine(sql)) {
            return sql;
        }
        String result = sql;
        // AS stays on the header line and SELECT opens the next. "CREATE VIEW v AS SELECT a FROM
        // t" becomes "CREATE VIEW v AS", "  SELECT a", "  FROM t". Depth 0 keeps keywords inside
        // subqueries or calls in place.
        result = replaceAllAtDepth(result, VIEW_AS_SELECT, " $1\n" + COLUMN_LIST_INDENT + "$2 ", 0);
        result = replaceAllAtDepth(result, VIEW_FROM, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, VIEW_WHERE, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, VIEW_GROUP_BY, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, VIEW_HAVING, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, VIEW_ORDER_BY, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, VIEW_JOIN, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, VIEW_UNION, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        return result;
    }

    // ===== CREATE SEQUENCE ================================================

    private static String formatCreateSequence(String sql) {
        if (isAlreadyMultiLine(sql)) {
            return sql;
        }
        String result = sql;
        // Each break leaves "\n  " before its keyword, and that still counts as the leading
        // whitespace the later patterns need.
        result = replaceAllAtDepth(result, SEQ_AS, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, SEQ_START_WITH, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, SEQ_INCREMENT_BY, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, SEQ_MINVALUE, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        result = replaceAllAtDepth(result, SEQ_MAXVALUE, "\n" + COLUMN_LIST_INDENT + "$1 ", 0);
        // Group 1 keeps an optional NO with its original spacing, so " NO CACHE" becomes the line
        // "  NO CACHE" and " CACHE 20" becomes "  CACHE 20". No trailing space is added, because
        // the pattern stops at the word boundary.
        result = replaceAllAtDepth(result, SEQ_CACHE, "\n" + COLUMN_LIST_INDENT + "$1$2", 0);
        result = replaceAllAtDepth(result, SEQ_ORDER, "\n" + COLUMN_LIST_INDENT + "$1", 0);
        result = replaceAllAtDepth(result, SEQ_CYCLE, "\n" + COLUMN_LIST_INDENT + "$1", 0);
        return result;
    }

    // ===== MSSQL extended property ========================================

    private static String formatMssqlExtProp(String sql) {
        if (isAlreadyMultiLine(sql)) {
            return sql;
        }
        if (!MSSQL_EXTPROP_RX.matcher(sql).matches()) {
            return sql;
        }
        String result = sql;
        // Unlike the detection pattern, the EXTPROP_ patterns are case-sensitive, so only
        // upper-case keywords are broken. E.g. ", @name = N'x'" becomes "," and then "    @name =
        // N'x'" on the next line.
        result = replaceAllAtDepth(result, EXTPROP_PARAM_SEP, ",\n" + EXTPROP_INDENT + "$1", 0);
        // BEGIN is broken before END ELSE is handled. The END ELSE match then consumes the space
        // before BEGIN, and its replacement writes that space back.
        result = replaceAllAtDepth(
                result,
                EXTPROP_BEGIN,
                " BEGIN\n" + EXTPROP_BEGIN_CONTINUATION,
                0);
        result = replaceAllAtDepth(result, EXTPROP_END_ELSE, "\nEND ELSE ", 0);
        // The pattern is anchored at the end, so only the final END moves. $1 keeps an optional
        // ';' and trailing whitespace is dropped, e.g. " END ; " becomes "\nEND;".
        result = replaceAllAtDepth(result, EXTPROP_END_TERM, "\nEND$1", 0);
        // This break is at depth 0. The four that follow run at depth 1, inside the EXISTS
        // parentheses.
        result = replaceAllAtDepth(result, EXTPROP_IF_EXISTS_OPEN, "IF EXISTS(\n" + EXTPROP_INDENT, 0);
        // This runs after BEGIN was already broken, so ") BEGIN" moves to its own line and the
        // body stays on the line after it.
        result = replaceAllAtDepth(result, EXTPROP_PAREN_BEGIN, "\n) BEGIN", 1);
        result = replaceAllAtDepth(result, EXTPROP_FROM, "\n" + EXTPROP_INDENT + "FROM ", 1);
        result = replaceAllAtDepth(result, EXTPROP_WHERE, "\n" + EXTPROP_INDENT + "WHERE ", 1);
        // Six spaces put AND two columns deeper than EXTPROP_INDENT.
        result = replaceAllAtDepth(result, EXTPROP_AND, "\n      AND ", 1);
        return result;
    }

    // ===== Shared paren / literal helpers =================================

    /**
     * Splits {@code text} at top-level commas — i.e. commas not nested inside parentheses
     * and not inside any string literal or comment.
     */
    public static List<String> splitAtTopLevelComma(String text) {
        List<String> segments = new ArrayList<>();
        int start = 0;
        int depth = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // A stray ')' drives depth below zero, and after that no comma counts as a split
                // point.
                depth--;
            } else if (c == ',' && depth == 0) {
                // Segments are trimmed, so "a,,b" gives ["a", "", "b"]. Only an empty final
                // segment is dropped.
                segments.add(text.substring(start, i).trim());
                start = i + 1;
            }
            i++;
        }
        String tail = text.substring(start).trim();
        if (!tail.isEmpty()) {
            segments.add(tail);
        }
        return segments;
    }

    /**
     * Returns the index of the {@code )} that matches the {@code (} at {@code openPos},
     * honoring nesting, string literals and comments, or {@code -1} if there is none. Throws
     * {@link IllegalArgumentException} if the character at {@code openPos} is not {@code '('}.
     */
    public static int findMatchingParen(String text, int openPos) {
        // reshapeParenColumnList only ever passes the index of a '(' it found.
        if (openPos < 0 || openPos >= text.length() || text.charAt(openPos) != '(') {
            throw new IllegalArgumentException(
                    "openPos must reference an opening '(' character");
        }
        int depth = 1;
        int i = openPos + 1;
        int n = text.length();
        while (i < n) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * If {@code i} points at the start of a string literal, quoted identifier, or comment,
     * returns the index immediately past that construct; otherwise returns {@code i} unchanged.
     */
    private static int skipLiteralOrComment(String text, int i) {
        int n = text.length();
        char c = text.charAt(i);
        // For N'...' literals the N is stepped over together with the quoted text.
        if ((c == 'N' || c == 'n') && i + 1 < n && text.charAt(i + 1) == '\'') {
            return skipSingleQuoted(text, i + 1);
        }
        if (c == '\'') {
            return skipSingleQuoted(text, i);
        }
        if (c == '"') {
            return skipPairEscaped(text, i + 1, '"');
        }
        if (c == '[') {
            // Bracket identifiers have no escape for ']'. When one is unterminated, skipUntil
            // returns the length and the +1 gives length+1, which every i < n loop treats as the
            // end.
            return skipUntil(text, i + 1, ']') + 1;
        }
        if (c == '`') {
            return skipPairEscaped(text, i + 1, '`');
        }
        if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
            // The skip stops on the '\n' rather than past it. isAlreadyMultiLine therefore sees
            // that newline, so a -- comment followed by a line break makes the text count as
            // multi-line.
            return skipUntil(text, i + 2, '\n');
        }
        if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
            // Block comments do not nest here; an unterminated one runs to the end of the text.
            return skipBlockComment(text, i + 2);
        }
        return i;
    }

    private static int skipSingleQuoted(String text, int openQuotePos) {
        int n = text.length();
        int i = openQuotePos + 1;
        while (i < n) {
            if (text.charAt(i) == '\'') {
                // A doubled quote is an escaped quote inside the literal; backslashes have no
                // special meaning. An unterminated literal runs to the end.
                if (i + 1 < n && text.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    /** Skips from {@code i} (just past an opening delimiter) to past the matching close. */
    private static int skipPairEscaped(String text, int i, char delimiter) {
        int n = text.length();
        while (i < n) {
            // A doubled delimiter ("" or ``) is an escape, not the close.
            if (text.charAt(i) == delimiter) {
                if (i + 1 < n && text.charAt(i + 1) == delimiter) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    private static int skipUntil(String text, int i, char terminator) {
        int n = text.length();
        while (i < n && text.charAt(i) != terminator) {
            i++;
        }
        return i;
    }

    private static int skipBlockComment(String text, int i) {
        int n = text.length();
        while (i + 1 < n && !(text.charAt(i) == '*' && text.charAt(i + 1) == '/')) {
            i++;
        }
        // Math.min keeps an unterminated comment at the text length rather than one or two past
        // it.
        return Math.min(i + 2, n);
    }

    /**
     * Like {@link Matcher#replaceAll(String)} but only for matches that start at paren-depth
     * {@code targetDepth} outside string literals and comments. Group references
     * ({@code $0..$9}) in {@code replacement} are expanded; other {@code $} text is kept.
     */
    private static String replaceAllAtDepth(String text, Pattern pattern, String replacement, int targetDepth) {
        // Matches are tried only where the scan is outside literals and comments and at
        // targetDepth. Inside a whitespace run they are tried only at its first character, so a
        // pattern opening with \s+ always consumes the whole run and the replacement decides the
        // new spacing.
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int cursor = 0;
        int depth = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
                i++;
                continue;
            }
            if (c == ')') {
                depth--;
                i++;
                continue;
            }
            if (depth == targetDepth) {
                matcher.region(i, n);
                if (matcher.lookingAt()) {
                    out.append(text, cursor, i)
                            .append(expandReplacementGroups(replacement, matcher));
                    // A match may itself cross parens. E.g. EXTPROP_PAREN_BEGIN starts at depth 1
                    // but consumes the closing ')', so depth is 0 after it.
                    depth += netParenDelta(text, i, matcher.end());
                    i = matcher.end();
                    cursor = i;
                    continue;
                }
                // After a failed try at the start of a whitespace run, the rest of the run is
                // skipped with no further tries.
                if (Character.isWhitespace(c)) {
                    while (i < n && Character.isWhitespace(text.charAt(i))) {
                        i++;
                    }
                    continue;
                }
            }
            i++;
        }
        out.append(text, cursor, n);
        return out.toString();
    }

    /** Expands only single-digit group references in {@code replacement}; leaves other {@code $} text alone. */
    private static String expandReplacementGroups(String replacement, Matcher matcher) {
        // Without groups the replacement is returned verbatim, so any $n in it stays literal text.
        if (matcher.groupCount() == 0 || replacement.indexOf('$') < 0) {
            return replacement;
        }
        StringBuilder expanded = new StringBuilder(replacement.length());
        int pos = 0;
        int len = replacement.length();
        while (pos < len) {
            char ch = replacement.charAt(pos);
            // Only one digit is read: "$12" expands group 1 followed by a literal 2. A reference
            // past groupCount keeps its '$' as text, and an unmatched optional group expands to
            // nothing.
            if (ch == '$' && pos + 1 < len && Character.isDigit(replacement.charAt(pos + 1))) {
                int groupIdx = replacement.charAt(pos + 1) - '0';
                if (groupIdx <= matcher.groupCount()) {
                    String group = matcher.group(groupIdx);
                    if (group != null) {
                        expanded.append(group);
                    }
                    pos += 2;
                    continue;
                }
            }
            expanded.append(ch);
            pos++;
        }
        return expanded.toString();
    }

    /**
     * Computes the net paren delta across {@code text} from {@code i} to {@code toExclusive},
     * ignoring parens inside string literals or comments.
     */
    private static int netParenDelta(String text, int i, int toExclusive) {
        int delta = 0;
        while (i < toExclusive) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                // A literal or comment running past toExclusive is cut off there, so the loop ends
                // at the match end.
                i = Math.min(skip, toExclusive);
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                delta++;
            } else if (c == ')') {
                delta--;
            }
            i++;
        }
        return delta;
    }
}
