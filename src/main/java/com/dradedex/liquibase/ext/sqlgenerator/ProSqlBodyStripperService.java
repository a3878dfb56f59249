/*
 * Removes trailing comments and whitespace from a SQL body. The public method alternates between
 * stripping a trailing block comment and a trailing line comment, moving a shared end index back
 * until neither changes it, then trims whitespace before that index. The original string instance
 * is returned when nothing was removed.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import liquibase.sqlgenerator.SqlBodyStripperService;

public class ProSqlBodyStripperService implements SqlBodyStripperService {


    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public String stripSqlCommentsAndWhitespacesFromTheEnd(String sql) {
        if (sql == null || sql.isEmpty()) {
            return sql;
        }
        int end = sql.length();
        boolean modified = true;
        while (modified) {
            modified = false;
            int afterBlock = tailWithoutBlockComment(sql, end);
            if (afterBlock != end) {
                end = afterBlock;
                modified = true;
            }
            int afterLine = tailWithoutLineComment(sql, end);
            if (afterLine != end) {
                end = afterLine;
                modified = true;
            }
        }
        while (end > 0 && Character.isWhitespace(sql.charAt(end - 1))) {
            end--;
        }
        if (end == sql.length()) {
            return sql;
        }
        return sql.substring(0, end);
    }

    /**
     * If the string {@code sql.substring(0, endExclusive)} ends with a block comment, returns
     * the index of the opening slash (start of the comment). Otherwise
     * returns {@code endExclusive} (no block comment at the tail).
     */
    private static int tailWithoutBlockComment(String sql, int endExclusive) {
        if (endExclusive < 4) {
            return endExclusive;
        }
        // walk back over trailing whitespace and slashes to the closing star-slash
        int i = endExclusive;
        while (i > 0) {
            char c = sql.charAt(i - 1);
            if (Character.isWhitespace(c)) {
                i--;
                continue;
            }
            if (c != '/') {
                return endExclusive;
            }
            if (i - 2 < 0) {
                return endExclusive;
            }
            if (sql.charAt(i - 2) == '*') {
                break;
            }
            i--;
        }
        // sql[i-2] == '*' and sql[i-1] == '/' ends a comment; find the matching
        // open slash for block style
        if (i < 2 || sql.charAt(i - 1) != '/' || sql.charAt(i - 2) != '*') {
            return endExclusive;
        }
        for (int p = i - 2; p > 0; p--) {
            if (sql.charAt(p) == '*' && sql.charAt(p - 1) == '/') {
                if (p < 3 || sql.charAt(p - 2) != '\\') {
                    return p - 1;
                }
            }
        }
        return endExclusive;
    }

    private static int tailWithoutLineComment(String sql, int endExclusive) {
        if (endExclusive < 2) {
            return endExclusive;
        }
        int leadWs = 0;
        while (leadWs < endExclusive && Character.isWhitespace(sql.charAt(leadWs))) {
            leadWs++;
        }
        // An all-whitespace prefix leaves nothing to cut.
        if (leadWs == endExclusive) {
            return endExclusive;
        }
        int trailWs = 0;
        while (trailWs < endExclusive - leadWs && Character.isWhitespace(sql.charAt(endExclusive - 1 - trailWs))) {
            trailWs++;
        }
        // Stopping one short of the last non-whitespace character keeps charAt(i + 1) in range and
        // ignores a lone trailing dash.
        final int loopBound = endExclusive - trailWs - 1;
        if (loopBound <= 0) {
            return endExclusive;
        }
        boolean startOfNewLine = false;
        int idxOfDoubleDash = -1;
        // Tracks the first -- on the current line, and a CR or LF resets it, so only a -- on the
        // last line counts. Example: SELECT 1, newline, -- done, newline returns 9, the index of
        // the dashes.
        for (int i = 0; i < loopBound; i++) {
            char c = sql.charAt(i);
            if (c == '-') {
                if (sql.charAt(i + 1) == '-') {
                    if (idxOfDoubleDash < 0) {
                        idxOfDoubleDash = i;
                    }
                    // a '--' comment start clears the "new line" state
                    startOfNewLine = false;
                }
            } else if (!Character.isWhitespace(c)) {
                if (startOfNewLine) {
                    idxOfDoubleDash = -1;
                }
            } else if (c == '\r' || c == '\n') {
                startOfNewLine = true;
                idxOfDoubleDash = -1;
            }
        }
        if (idxOfDoubleDash < 0) {
            return endExclusive;
        }
        return idxOfDoubleDash;
    }
}
