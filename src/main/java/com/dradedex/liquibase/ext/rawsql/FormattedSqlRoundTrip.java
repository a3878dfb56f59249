package com.dradedex.liquibase.ext.rawsql;

import java.util.List;

import liquibase.util.StringUtil;

/**
 * Checks whether a list of statements, written into one SQL body with a
 * {@code ;} after each, reads back as the same statements through
 * {@link liquibase.util.StringUtil#processMultiLineSQL}.
 *
 * <p>Bodies of at least {@link #FULL_CHECK_LIMIT} characters are only split
 * when {@link #mayBeMisread} finds a construct that could make the reading
 * differ.
 */
public final class FormattedSqlRoundTrip {

    /** Body length, in characters, from which the full check runs only when {@link #mayBeMisread} asks for it. */
    static final int FULL_CHECK_LIMIT = 1024 * 1024;

    private FormattedSqlRoundTrip() {
    }

    /**
     * Joins the statements into one body, splits it back and reports the
     * first statement that does not read back as it was written.
     *
     * @param statements the raw statements
     * @return the index of the first statement that reads back differently,
     *         the index of the last statement when the reading yields more
     *         statements than were written, or -1 when every statement reads
     *         back as it was written
     */
    public static int firstMisreadStatement(List<String> statements) {
        final String body = body(statements);
        // Below 1,048,576 characters the body is always split. At or above that, a body without
        // risky constructs is taken as reading back unchanged.
        if (body.length() >= FULL_CHECK_LIMIT && !mayBeMisread(body)) {
            return -1;
        }
        // Comments are kept and statements are split, so each piece can be compared with its
        // written text.
        final String[] reread = StringUtil.processMultiLineSQL(body, false, true, null, null);
        for (int i = 0; i < statements.size(); i++) {
            // When the reading has fewer pieces, the first statement without a piece is the one
            // reported.
            if (i >= reread.length || !readsBackAsWritten(reread[i], statements.get(i))) {
                return i;
            }
        }
        // Every statement reads back; extra pieces in the reading count
        // against the last statement.
        return reread.length == statements.size() ? -1 : statements.size() - 1;
    }

    /** One body, every statement terminated with {@code ;} and a newline, in order. */
    private static String body(List<String> statements) {
        final StringBuilder body = new StringBuilder();
        for (String statement : statements) {
            // The newline ends any trailing line comment, so the next statement starts outside it.
            body.append(asGenerated(statement)).append(";\n");
        }
        return body.toString();
    }

    /** The statement text as it is written into the body: trimmed, trailing separator off. */
    private static String asGenerated(String statement) {
        final String trimmed = statement.trim();
        // " SELECT 1 ; " becomes "SELECT 1". Only one ';' is removed, so "x;;" becomes "x;".
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }

    /**
     * Whether the reading of one statement is the statement as it was written.
     *
     * <p>A statement that ends inside a line comment swallows the terminator
     * written after it, so it reads back with that {@code ;} attached; that
     * reading also counts as written.
     */
    private static boolean readsBackAsWritten(String reread, String statement) {
        final String generated = asGenerated(statement);
        // "SELECT 1 -- note" reads back as "SELECT 1 -- note;", which still counts as written.
        return reread.equals(generated)
                || (reread.equals(generated + ";") && endsInsideLineComment(generated));
    }

    /** Whether the statement ends with a line comment that has not been closed. */
    private static boolean endsInsideLineComment(String statement) {
        final int len = statement.length();
        int i = ChangeSetSynthesizer.lastSignificantEnd(statement, true, false);
        boolean inLineComment = false;
        while (i < len) {
            if (statement.startsWith("--", i)) {
                i = SqlScanSupport.skipLineComment(statement, i + 2, len);
                // This is true only when the comment runs to the end. Any later block comment or
                // character resets it.
                inLineComment = i == len;
            } else if (statement.startsWith("/*", i)) {
                i = SqlScanSupport.skipBlockComment(statement, i + 2, len, false);
                inLineComment = false;
            } else {
                i++;
                inLineComment = false;
            }
        }
        return inLineComment;
    }

    /**
     * Whether the body holds a construct that could make the splitter read it
     * differently from how it was written:
     *
     * <ul>
     *   <li>a backslash or a backquote</li>
     *   <li>a block comment opener {@code /*} or a line comment opener {@code --}</li>
     *   <li>a bracket that {@link #bracketMayDiffer} flags</li>
     *   <li>a quote that completes a {@code q'} or {@code nq'} opener</li>
     *   <li>the word {@code BEGIN}</li>
     *   <li>a line that starts with {@code /} or the word {@code GO}</li>
     * </ul>
     */
    static boolean mayBeMisread(String body) {
        for (int i = 0; i < body.length(); i++) {
            final char c = body.charAt(i);
            // One hit is enough to force the full check, so adding a condition can only make the
            // check run more often.
            if (c == '\\' || c == '`'
                    || (c == '/' && next(body, i) == '*')
                    || (c == '-' && next(body, i) == '-')
                    || (c == '[' && bracketMayDiffer(body, i))
                    || (c == '\'' && closesQQuoteOpener(body, i))
                    || (isWordStart(body, i) && wordAt(body, i, "begin"))
                    || (startsLine(body, i) && (c == '/' || wordAt(body, i, "go")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a bracketed word may be read differently. Only a bracket that
     * closes with a single {@code ]} before any quote, {@code ;} or line end
     * is certain; a doubled {@code ]]}, a quote or separator inside, or a
     * bracket that never closes is flagged.
     */
    private static boolean bracketMayDiffer(String body, int open) {
        for (int i = open + 1; i < body.length(); i++) {
            final char c = body.charAt(i);
            if (c == ']') {
                // "[a]" is certain, while "[a]]" is flagged.
                return next(body, i) == ']';
            }
            if (c == '\'' || c == '"' || c == ';' || c == '\n' || c == '\r') {
                return true;
            }
        }
        // A bracket that never closes is flagged.
        return true;
    }

    /**
     * Whether the quote follows a {@code q} or {@code nq} prefix (in any case)
     * that starts a word, so that together they open a {@code q'...'} literal.
     */
    private static boolean closesQQuoteOpener(String body, int quote) {
        final int q = quote - 1;
        if (q < 0 || Character.toLowerCase(body.charAt(q)) != 'q') {
            return false;
        }
        // With an 'n' before the 'q', word-start is judged at the 'n', so "nq'" counts the same as
        // "q'".
        final int start = q > 0 && Character.toLowerCase(body.charAt(q - 1)) == 'n' ? q - 1 : q;
        // "q'" at a word start counts, "seq'" does not, and "1q'" does, since the word begins with
        // a digit.
        return isWordStart(body, start);
    }

    /** Whether {@code word} is present at {@code at}, ignoring case, and ends there. */
    private static boolean wordAt(String body, int at, String word) {
        final int end = at + word.length();
        return body.regionMatches(true, at, word, 0, word.length())
                && (end >= body.length() || !isWordChar(body.charAt(end)));
    }

    /** Whether {@code i} is the first character of the word it sits in, or sits in a word that begins with a digit. */
    private static boolean isWordStart(String body, int i) {
        int j = i;
        while (j > 0 && isWordChar(body.charAt(j - 1))) {
            j--;
        }
        // "2begin" counts as a word start at 'b', because its word begins with a digit.
        return j == i || Character.isDigit(body.charAt(j));
    }

    /** Whether {@code i} is the first character of its line. */
    private static boolean startsLine(String body, int i) {
        // Only column 0 counts, so an indented "/" or "GO" does not pass this test.
        return i == 0 || body.charAt(i - 1) == '\n' || body.charAt(i - 1) == '\r';
    }

    private static char next(String body, int i) {
        // '\0' past the end never matches the characters compared against.
        return i + 1 < body.length() ? body.charAt(i + 1) : '\0';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '$' || c == '_' || c == '@' || c == '#';
    }
}
