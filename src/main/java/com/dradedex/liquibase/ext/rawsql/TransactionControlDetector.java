package com.dradedex.liquibase.ext.rawsql;

/**
 * Finds COMMIT / ROLLBACK transaction-control keywords in a raw SQL clause.
 *
 * <p>Quote- and comment-aware (via {@link SqlScanSupport}): keywords inside
 * string literals, double quotes, optional {@code q'...'} strings, and comments
 * are ignored. {@code ROLLBACK TO [SAVEPOINT] name} is skipped — it is not a
 * rollback statement.</p>
 */
public final class TransactionControlDetector {

    /** The transaction-control keyword found. */
    public enum Keyword { COMMIT, ROLLBACK }

    private TransactionControlDetector() {
    }

    /**
     * The first top-level {@code COMMIT} or {@code ROLLBACK} keyword
     * (outside any literal, identifier quote, or comment), or {@code null}
     * when neither is present.
     *
     * @param sql the raw SQL clause text
     */
    public static Keyword firstMatch(String sql) {
        return firstMatch(sql, false);
    }

    /**
     * @param alternativeQuoting {@code true} to also skip {@code q'...'} strings —
     *     see {@link SqlScanSupport#isQQuoteStart}
     */
    public static Keyword firstMatch(String sql, boolean alternativeQuoting) {
        if (sql == null || sql.isEmpty()) {
            return null;
        }
        final int len = sql.length();
        int i = 0;
        while (i < len) {
            final char c = sql.charAt(i);
            // Literals and comments are tested before words, so a COMMIT inside '...' or after
            // "--" is never seen.
            final int skipped = skipQuotedOrComment(sql, i, len, alternativeQuoting);
            if (skipped > i) {
                i = skipped;
                continue;
            }
            if (SqlScanSupport.isWordStart(c)) {
                int end = i + 1;
                while (end < len && SqlScanSupport.isWordChar(sql.charAt(end))) {
                    end++;
                }
                // The whole word is consumed before matching, and scanning resumes after it, so a
                // keyword is only ever tested at a word start.
                if (SqlScanSupport.matchesIgnoreCase(sql, i, end, "COMMIT")) {
                    return Keyword.COMMIT;
                }
                if (SqlScanSupport.matchesIgnoreCase(sql, i, end, "ROLLBACK")
                        && !nextWordIsTo(sql, end, len)) {
                    return Keyword.ROLLBACK;
                }
                i = end;
                continue;
            }
            // Characters that start no word, quote or comment are stepped over one at a time.
            i++;
        }
        return null;
    }

    /**
     * Skips a quoted span, comment, or alternative-quoted string
     * starting at {@code i}.
     *
     * @return the index just past the skipped span, or {@code i} when the
     *     span is plain text
     */
    private static int skipQuotedOrComment(String sql, int i, int len, boolean alternativeQuoting) {
        final char c = sql.charAt(i);
        if (alternativeQuoting) {
            // With an N prefix the q-quote check moves one character on, so Nq'...' is skipped as
            // well. skipQQuoted starts past the q and its quote.
            final int q = Character.toUpperCase(c) == 'N' ? i + 1 : i;
            if (SqlScanSupport.isQQuoteStart(sql, q)) {
                return SqlScanSupport.skipQQuoted(sql, q + 2, len);
            }
        }
        if (c == '\'') {
            return SqlScanSupport.skipSingleQuoted(sql, i + 1, len);
        }
        if (c == '"') {
            return SqlScanSupport.skipDoubleQuoted(sql, i + 1, len);
        }
        if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
            return SqlScanSupport.skipLineComment(sql, i + 2, len);
        }
        if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
            return SqlScanSupport.skipBlockComment(sql, i + 2, len);
        }
        return i;
    }

    /**
     * Whether the next word after {@code from} is {@code TO} — i.e. the
     * {@code ROLLBACK} ending at {@code from} was really {@code ROLLBACK TO
     * [SAVEPOINT]}. Anything other than whitespace, comments, or a word
     * following the keyword leaves it as a statement.
     */
    private static boolean nextWordIsTo(String sql, int from, int len) {
        int i = from;
        while (i < len) {
            final char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
                i = SqlScanSupport.skipLineComment(sql, i + 2, len);
            } else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
                i = SqlScanSupport.skipBlockComment(sql, i + 2, len);
            } else {
                break;
            }
        }
        // End of input or a non-word such as ';' after ROLLBACK means it stands as a statement.
        if (i >= len || !SqlScanSupport.isWordStart(sql.charAt(i))) {
            return false;
        }
        int end = i + 1;
        while (end < len && SqlScanSupport.isWordChar(sql.charAt(end))) {
            end++;
        }
        return SqlScanSupport.matchesIgnoreCase(sql, i, end, "TO");
    }
}
