package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;

/**
 * Shared lexical walk that skips leading whitespace and SQL comments at the start of a SQL
 * string.
 *
 * <ul>
 *   <li>Ordinary comments are {@code --} line comments and {@code /&#42; ... &#42;/} block comments,
 *       optionally nested.
 *   <li>Executable comments use MySQL/MariaDB-style prefixes {@code /&#42;! ... &#42;/} or {@code
 *       /&#42;M! ... &#42;/}; when requested they are treated as SQL rather than as comments.
 * </ul>
 */
public final class SqlLeadingComments {

    /** Whether only comments are present, SQL has started, or a block comment is unterminated. */
    public enum LeadingContent {
        /** Only whitespace and complete comments appear before end-of-string. */
        COMMENT_ONLY,
        /** A leading block comment is not terminated. */
        UNTERMINATED_BLOCK_COMMENT,
        /** Non-comment SQL begins before end-of-string. */
        SQL
    }

    /**
     * Both values are negative, so they stay apart from any offset into the string.
     */
    private static final int NOT_A_COMMENT = -1;
    private static final int UNTERMINATED_COMMENT = -2;

    private SqlLeadingComments() {}

    /**
     * Classifies whether {@code sql} begins with comments only.
     *
     * @param sql input
     * @param executableCommentPrefixes whether {@code /&#42;!}/{@code /&#42;M!} blocks count as SQL instead of comments
     * @param nestedBlockComments whether nested {@code /&#42;}...{@code &#42;/} blocks are supported
     */
    public static LeadingContent classify(
            String sql, boolean executableCommentPrefixes, boolean nestedBlockComments) {
        // A null string is reported as SQL, not as comment-only.
        if (sql == null) {
            return LeadingContent.SQL;
        }
        int i = 0;
        while (i < sql.length()) {
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
                continue;
            }
            final int next =
                    advancePastComment(sql, i, executableCommentPrefixes, nestedBlockComments);
            if (next == NOT_A_COMMENT) {
                return LeadingContent.SQL;
            }
            if (next == UNTERMINATED_COMMENT) {
                return LeadingContent.UNTERMINATED_BLOCK_COMMENT;
            }
            i = next;
        }
        return LeadingContent.COMMENT_ONLY;
    }

    /**
     * Returns the offset of the first character that is not leading whitespace/comment, treating
     * {@code /&#42;!}/{@code /&#42;M!} blocks as ordinary comments. If only comments remain, returns
     * {@code sql.length()}.
     */
    public static int leadingSqlOffset(String sql, boolean nestedBlockComments) {
        return leadingSqlOffset(sql, 0, nestedBlockComments);
    }

    /**
     * @param fromInclusive scan start (typically {@code 0})
     */
    public static int leadingSqlOffset(String sql, int fromInclusive, boolean nestedBlockComments) {
        int i = fromInclusive;
        while (i < sql.length()) {
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
                continue;
            }
            final int next = advancePastComment(sql, i, false, nestedBlockComments);
            if (next == NOT_A_COMMENT) {
                return i;
            }
            // An unterminated block comment swallows the rest, so the offset returned is the
            // string length, the same as for comment-only input.
            if (next == UNTERMINATED_COMMENT) {
                return sql.length();
            }
            i = next;
        }
        return i;
    }

    private static int advancePastComment(
            String sql, int i, boolean executableCommentPrefixes, boolean nestedBlockComments) {
        // A line comment ends just past its '\n'; with no '\n' it runs to the end of the string. A
        // lone '\r' does not end it.
        if (sql.startsWith("--", i)) {
            int nl = sql.indexOf('\n', i + 2);
            return (nl < 0) ? sql.length() : nl + 1;
        }
        if (sql.startsWith("/*", i) && !(executableCommentPrefixes && isExecutableComment(sql, i))) {
            // blockCommentEnd reports -1 for a comment with no closing delimiter; any other value
            // becomes the next scan position.
            int end = SqlScanSupport.blockCommentEnd(sql, i + 2, sql.length(), nestedBlockComments);
            return (end == -1) ? UNTERMINATED_COMMENT : end;
        }
        return NOT_A_COMMENT;
    }

    private static boolean isExecutableComment(String sql, int i) {
        return sql.startsWith("/*!", i) || sql.startsWith("/*M!", i);
    }
}
