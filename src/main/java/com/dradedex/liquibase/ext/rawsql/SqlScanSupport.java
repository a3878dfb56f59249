package com.dradedex.liquibase.ext.rawsql;

/**
 * Lexical primitives shared by the raw-SQL scanners. Each {@code skip*} method takes the index just after the
 * construct's opener and returns the index just past the construct, or {@code len} when it is unterminated.
 */
public final class SqlScanSupport {

    private SqlScanSupport() {
    }

    /** A {@code '...'} literal; {@code ''} is an escaped quote. */
    public static int skipSingleQuoted(String sql, int from, int len) {
        return skipQuoted(sql, from, len, '\'');
    }

    /** A {@code "..."} identifier; {@code ""} is an escaped quote. */
    public static int skipDoubleQuoted(String sql, int from, int len) {
        return skipQuoted(sql, from, len, '"');
    }

    /** A {@code [...]} identifier; {@code ]]} is an escaped bracket. */
    public static int skipBracketed(String sql, int from, int len) {
        return skipQuoted(sql, from, len, ']');
    }

    private static int skipQuoted(String sql, int from, int len, char closer) {
        int i = from;
        while (i < len) {
            if (sql.charAt(i) == closer) {
                if (i + 1 < len && sql.charAt(i + 1) == closer) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return len;
    }

    /** A {@code --} comment; returns the index of the line break that ends it, or {@code len}. */
    public static int skipLineComment(String sql, int afterDashes, int len) {
        int i = afterDashes;
        while (i < len && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
            i++;
        }
        return i;
    }

    /** A {@code /* ... *}{@code /} comment, not nested. */
    public static int skipBlockComment(String sql, int from, int len) {
        return skipBlockComment(sql, from, len, false);
    }

    public static int skipBlockComment(String sql, int from, int len, boolean nested) {
        int end = blockCommentEnd(sql, from, len, nested);
        return end < 0 ? len : end;
    }

    /** Like {@link #skipBlockComment(String, int, int, boolean)}, but -1 when the comment is unterminated. */
    public static int blockCommentEnd(String sql, int from, int len, boolean nested) {
        int depth = 1;
        int i = from;
        while (i < len) {
            char c = sql.charAt(i);
            if (c == '*' && i + 1 < len && sql.charAt(i + 1) == '/') {
                i += 2;
                if (--depth == 0) {
                    return i;
                }
                continue;
            }
            if (nested && c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
                depth++;
                i += 2;
                continue;
            }
            i++;
        }
        return -1;
    }

    /** Whether an Oracle alternative quote ({@code q'} or {@code Q'}) starts at {@code pos}. */
    public static boolean isQQuoteStart(String sql, int pos) {
        return pos >= 0 && pos + 1 < sql.length()
                && (sql.charAt(pos) == 'q' || sql.charAt(pos) == 'Q') && sql.charAt(pos + 1) == '\'';
    }

    /**
     * An Oracle alternative-quoted literal; {@code atDelimiter} is the index of the opening delimiter. The closer is
     * the mirrored delimiter followed by {@code '}.
     */
    public static int skipQQuoted(String sql, int atDelimiter, int len) {
        if (atDelimiter >= len) {
            return len;
        }
        char open = sql.charAt(atDelimiter);
        char close;
        switch (open) {
            case '[': close = ']'; break;
            case '(': close = ')'; break;
            case '{': close = '}'; break;
            case '<': close = '>'; break;
            default: close = open;
        }
        for (int i = atDelimiter + 1; i + 1 < len; i++) {
            if (sql.charAt(i) == close && sql.charAt(i + 1) == '\'') {
                return i + 2;
            }
        }
        return len;
    }

    public static boolean isWordStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    public static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    public static boolean isOracleIdentifierExtension(char c) {
        return c == '$' || c == '#';
    }

    public static boolean isTsqlIdentifierExtension(char c) {
        return c == '@' || c == '#' || c == '$';
    }

    /** Whether {@code sql[start, end)} equals {@code word}, ignoring case. */
    public static boolean matchesIgnoreCase(String sql, int start, int end, String word) {
        return end - start == word.length() && sql.regionMatches(true, start, word, 0, word.length());
    }
}
