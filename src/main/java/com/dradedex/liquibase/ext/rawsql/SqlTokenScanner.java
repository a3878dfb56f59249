/*
 * Breaks a SQL clause into tokens one at a time. Each next() call skips whitespace and comments
 * from the shared position, notes whether that skipped span held a newline, then picks a scanner
 * from the first character: quoted string, delimited identifier, @variable, number, word or
 * N-prefixed string, else one-character punctuation. finish moves the position to the token end,
 * so position() and reset() let a caller look ahead and back up. The ends of quotes and comments
 * come from SqlScanSupport.
 */
package com.dradedex.liquibase.ext.rawsql;

/**
 * Word-level tokenizer over a SQL clause.
 * Skips whitespace and comments (honoring the caller's nested-comment setting);
 * returns raw lexemes with no case folding. Callers fold case via
 * {@link Token#isWord(String)} (case-insensitive, only matches word tokens)
 * or {@link Token#text()}.
 */
final class SqlTokenScanner {

    enum Kind { WORD, VARIABLE, DELIMITED_IDENTIFIER, STRING, NUMBER, PUNCTUATION }

    /**
     * A lexeme with its source span; {@code precededByNewline} tells whether the skipped
     * whitespace and comments before it contained a newline.
     */
    record Token(String text, int start, int end, Kind kind, boolean precededByNewline) {

        final boolean isWord(String keyword) {
            return kind == Kind.WORD && text.equalsIgnoreCase(keyword);
        }

        final boolean isAnyWord(String... keywords) {
            for (String keyword : keywords) {
                if (isWord(keyword)) {
                    return true;
                }
            }
            return false;
        }

        final boolean isPunctuation(char c) {
            return kind == Kind.PUNCTUATION && text.length() == 1 && text.charAt(0) == c;
        }
    }

    private final String sql;
    private final int len;
    private final boolean nestedComments;
    private int pos;
    /**
     * Set by next before it calls finish, so each token carries whether its own leading trivia
     * crossed a '\n'; a lone '\r' does not count.
     */
    private boolean pendingNewlineBefore;

    SqlTokenScanner(String sql, boolean nestedComments) {
        // A null clause is scanned as empty, so the first next() returns null.
        this.sql = sql == null ? "" : sql;
        this.len = this.sql.length();
        this.nestedComments = nestedComments;
        this.pos = 0;
    }

    final int position() {
        return pos;
    }

    /**
     * The offset is not checked; passing a value read earlier from position() makes the scanner
     * yield the same tokens again.
     */
    final void reset(int position) {
        this.pos = position;
    }

    /** Returns the next lexeme, or {@code null} at end of input. */
    final Token next() {
        final int triviaStart = pos;
        final int i = skipTrivia(pos);
        pendingNewlineBefore = containsNewline(triviaStart, i);
        // The position is pinned to the end, so later calls keep returning null.
        if (i >= len) {
            pos = len;
            return null;
        }
        final char c = sql.charAt(i);
        if (c == '\'') {
            return finish(i, SqlScanSupport.skipSingleQuoted(sql, i + 1, len), Kind.STRING);
        }
        if (c == '"') {
            return finish(i, SqlScanSupport.skipDoubleQuoted(sql, i + 1, len), Kind.DELIMITED_IDENTIFIER);
        }
        if (c == '[') {
            return finish(i, SqlScanSupport.skipBracketed(sql, i + 1, len), Kind.DELIMITED_IDENTIFIER);
        }
        if (c == '@') {
            return finish(i, scanWordChars(i + 1), Kind.VARIABLE);
        }
        if (Character.isDigit(c)) {
            return finish(i, scanNumber(i), Kind.NUMBER);
        }
        if (SqlScanSupport.isWordStart(c)) {
            return scanWordOrNationalString(i);
        }
        return finish(i, i + 1, Kind.PUNCTUATION);
    }

    private Token scanWordOrNationalString(int i) {
        final int end = scanWordChars(i);
        // Only a single letter N or n directly followed by a quote starts a national string:
        // N'abc' yields one STRING token "N'abc'", while Name'x' yields the WORD "Name" because
        // end is past i + 1.
        if (end == i + 1 && Character.toUpperCase(sql.charAt(i)) == 'N' && end < len && sql.charAt(end) == '\'') {
            return finish(i, SqlScanSupport.skipSingleQuoted(sql, end + 1, len), Kind.STRING);
        }
        return finish(i, end, Kind.WORD);
    }

    private int scanWordChars(int i) {
        while (i < len && SqlScanSupport.isWordChar(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    private int scanNumber(int i) {
        // Digits and dots are taken in any order, so "1.2.3" is one NUMBER token; for "1e5" the
        // scan stops at 'e' and gives "1", and "e5" follows as a WORD.
        while (i < len && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
            i++;
        }
        return i;
    }

    private Token finish(int start, int end, Kind kind) {
        pos = end;
        return new Token(sql.substring(start, end), start, end, kind, pendingNewlineBefore);
    }

    private boolean containsNewline(int i, int to) {
        while (i < to) {
            if (sql.charAt(i) == '\n') {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Loops so that mixed runs such as a space, a line comment and a block comment are all skipped
     * before the next token starts.
     */
    private int skipTrivia(int i) {
        while (i < len) {
            final char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
                i = SqlScanSupport.skipLineComment(sql, i + 2, len);
            } else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
                i = SqlScanSupport.skipBlockComment(sql, i + 2, len, nestedComments);
            } else {
                break;
            }
        }
        return i;
    }
}
