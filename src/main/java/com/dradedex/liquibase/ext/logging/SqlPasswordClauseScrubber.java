package com.dradedex.liquibase.ext.logging;

import java.util.Arrays;

final class SqlPasswordClauseScrubber {

    static final String MASK = "*****";

    /**
     * Matched case-insensitively as word suffixes, so DB_PASSWORD matches. These keywords accept
     * '=', '(' or a directly following quoted value.
     */
    private static final String[] PASSWORD_KEYWORD_SUFFIXES = { "PASSWORD", "SECRET", "SECRET_KEY" };
    /**
     * These keywords introduce a value only through '='.
     */
    private static final String[] ASSIGNMENT_KEYWORD_SUFFIXES = { "SECRET_STRING", "MASTER_KEY", "_TOKEN", "PWD" };

    private static final String QUOTES = "'\"`";

    private final String text;
    private final int length;
    private StringBuilder out;

    private int copied;
    /**
     * Indexed by the quote's position in QUOTES: 0 for ', 1 for " and 2 for `.
     */
    private final int[] scannedLineEnd = { -1, -1, -1 };
    private final int[] lastDoubledQuote = { -1, -1, -1 };
    private final boolean[] oddQuotes = new boolean[3];
    private int parityPos;
    private long[] dollarTags;
    /**
     * While hiddenEnd is not -1, nothing is written. Values met during the scan only push the
     * region further, and maskToLineEnd later masks the whole region in one step.
     */
    private int hiddenEnd = -1;

    private enum Keyword {
        NONE,
        IDENTIFIED,
        PASSWORD,
        ASSIGNMENT
    }

    private SqlPasswordClauseScrubber(String text) {
        this.text = text;
        this.length = text.length();
    }

    /**
     * Returns the input itself when nothing was masked.
     */
    static String scrub(String text) {
        return new SqlPasswordClauseScrubber(text).run();
    }

    private String run() {
        for (int i = 0; i < length;) {
            i = isWordStart(i) ? afterWord(i, wordEnd(i)) : i + 1;
        }

        if (out == null) {
            return text;
        }
        return out.append(text, copied, length).toString();
    }

    /**
     * <p>Handles the word spanning {@code start} to {@code end} and returns the
     * position to resume scanning from.</p>
     *
     * <p>A credential word used as an object key followed by ':' has its quoted
     * value masked directly; otherwise the clause following the keyword is
     * examined according to the keyword's kind.</p>
     */
    private int afterWord(int start, int end) {
        Keyword keyword;
        int afterKey;
        // Only credential words can be object keys whose quoted value is masked directly.
        if ((keyword = classify(start, end)) == Keyword.PASSWORD || keyword == Keyword.ASSIGNMENT) {
            if ((afterKey = afterObjectKey(start, end)) >= 0) {
                return afterKey;
            }
        }
        return switch (keyword) {
            case IDENTIFIED -> afterIdentified(end);
            case PASSWORD -> afterPasswordKeyword(end);
            case ASSIGNMENT -> afterAssignmentKeyword(end);
            case NONE -> end;
        };
    }

    private Keyword classify(int start, int end) {
        if (isWord(start, end, "IDENTIFIED")) {
            return Keyword.IDENTIFIED;
        } else if (endsWithAny(start, end, PASSWORD_KEYWORD_SUFFIXES)) {
            return Keyword.PASSWORD;
        } else if (endsWithAny(start, end, ASSIGNMENT_KEYWORD_SUFFIXES)) {
            return Keyword.ASSIGNMENT;
        }
        return Keyword.NONE;
    }

    private int afterIdentified(int from) {
        int i = skipWhitespace(from);

        // For example, IDENTIFIED WITH plugin BY 'x': the plugin name is skipped as one token.
        if (wordIs(i, "WITH")) {
            // IDENTIFIED WITH <plugin> BY ...
            i = skipWhitespace(skipToken(skipWhitespace(wordEnd(i))));
        }

        if (!wordIs(i, "BY") && !wordIs(i, "AS")) {
            return from;
        }

        // The VALUES or PASSWORD word after BY is skipped only when a quote follows it.
        int value = skipValueKeyword(skipWhitespace(wordEnd(i)));
        i = maskValue(value, true);
        if (hiddenEnd >= 0) {
            hideReplaceAfter(value);
        }
        int next = skipWhitespace(i);
        // When escapes move the close onto a later line, the value was masked through that line. A
        // REPLACE after it is then left to the regular scan.
        if (wordIs(next, "REPLACE") && !escapeMovesClose(value)) {
            i = maskValue(skipWhitespace(wordEnd(next)), true);
        }
        return i;
    }

    /**
     * <p>Extends the hidden region over a {@code REPLACE} clause that follows
     * the value starting at {@code value}.</p>
     */
    private void hideReplaceAfter(int value) {
        int next = skipWhitespace(valueEnd(value));
        if (wordIs(next, "REPLACE")) {
            extendHidden(next);
        }
    }

    /** The end of the value starting at {@code start}. */
    private int valueEnd(int start) {
        if (isDollarQuote(start)) {
            int tagEnd = dollarTagEnd(start);
            int close;
            if ((close = indexedDollarTag(text.substring(start, tagEnd), tagEnd)) < 0) {
                return lineEnd(tagEnd);
            }
            // The position just after the closing tag.
            return close + tagEnd - start;
        }
        if (isQuoteStart(start)) {
            int quoteAt = isQuote(start) ? start : start + 1;
            int close;
            if ((close = latestClose(quoteAt, text.indexOf(text.charAt(quoteAt), quoteAt + 1))) < 0) {
                return lineEnd(quoteAt);
            }
            return close + 1;
        }

        int end;
        for (end = start; end < length && !endsUnquotedValue(text.charAt(end)); end++) {
            // scanning to the end of the unquoted value
        }
        return end;
    }

    private boolean escapeMovesClose(int value) {
        if (!isQuoteStart(value)) {
            return false;
        }

        int quoteAt = isQuote(value) ? value : value + 1;
        int close;
        return (close = text.indexOf(text.charAt(quoteAt), quoteAt + 1)) >= 0
                && lineEnd(latestClose(quoteAt, close)) > lineEnd(close);
    }

    private int skipValueKeyword(int i) {
        if (wordIs(i, "VALUES") || wordIs(i, "PASSWORD")) {
            int afterKeyword = skipWhitespace(wordEnd(i));
            if (isQuoteStart(afterKeyword)) {
                return afterKeyword;
            }
        }
        return i;
    }

    /**
     * <p>Masks the value of an object key, returning the position to resume
     * scanning from.</p>
     *
     * <p>A key (optionally quoted) followed by ':' and a single quoted value is
     * masked between its quotes when the value holds no credential keyword.
     * Otherwise {@code -1} is returned without masking.</p>
     */
    private int afterObjectKey(int start, int end) {
        // For a key written as "password": '...', the key word sits between matching quotes.
        boolean quotedKey = start > 0 && end < length
                && isQuote(start - 1) && text.charAt(end) == text.charAt(start - 1);

        int i;
        if ((i = skipWhitespace(quotedKey ? end + 1 : end)) >= length || text.charAt(i) != ':') {
            return -1;
        }

        int close;
        if ((close = (i = skipWhitespace(i + 1)) < length && isQuote(i) ? objectValueClose(i) : -1) < 0
                || containsValueKeyword(i + 1, close)) {
            return -1;
        }

        // Inside a hidden region the value is not masked separately. The scan resumes just inside
        // the quotes to look for further credentials.
        if (hiddenEnd >= 0) {
            extendHidden(close);
            return i + 1;
        }

        // Quotes inside the value are counted here before mask skips the span, so the line's
        // parity includes them.
        countQuotesUpTo(close);
        mask(i + 1, close);
        return close + 1;
    }

    /**
     * <p>Locates the closing quote of an object value, which must be followed
     * by ',' or '}' (whitespace allowed in between) or by the end of the text.
     * A matching quote followed by anything else, or a line break before the
     * close, yields {@code -1}. Backslash-escaped characters are skipped.</p>
     */
    private int objectValueClose(int open) {
        char quote = text.charAt(open);
        for (int i = open + 1; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) == '\n' || c == '\r') {
                return -1;
            } else if (c == '\\') {
                // A backslash before a line break continues the value onto the next line, so the
                // close is uncertain.
                if (i + 1 < length && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')) {
                    return -1;
                }
                i++;
            } else if (c == quote) {
                int next;
                // For example, {"password": "x", ...} closes at the quote before ','. A quote
                // followed by anything else yields -1 rather than guessing.
                if ((next = skipWhitespace(i + 1)) >= length || text.charAt(next) == ','
                        || text.charAt(next) == '}') {
                    return i;
                }
                return -1;
            }
        }
        return -1;
    }

    private int afterAssignmentKeyword(int from) {
        int i;
        if ((i = skipWhitespace(from)) < length && text.charAt(i) == '=') {
            return maskValue(skipWhitespace(i + 1), true);
        }
        return from;
    }

    private int afterPasswordKeyword(int from) {
        // For example, "DB_PASSWORD" as a quoted identifier is not a password clause.
        if (from < length && isQuote(from)) {
            // the keyword is directly followed by a quote; nothing to mask here
            return from;
        }

        int i = skipWhitespace(from);

        // SET PASSWORD FOR account = '...' is handled only when '=' follows the account name.
        if (wordIs(i, "FOR")) {
            i = skipWhitespace(skipAccountName(skipWhitespace(wordEnd(i))));
            if (i >= length || text.charAt(i) != '=') {
                return from;
            }
        }

        if (i < length && text.charAt(i) == '=') {
            return maskValue(skipWhitespace(i + 1), true);
        } else if (i < length && text.charAt(i) == '(') {
            i = skipWhitespace(i + 1);
        }

        if (!isQuoteStart(i) && !isDollarQuote(i)) {
            return from;
        }
        return maskValue(i, false);
    }

    /**
     * <p>Masks the credential value beginning at {@code start}, selecting the
     * strategy by the value's lexical form and returning the position to resume
     * scanning from. An unquoted value is masked only when {@code allowUnquoted}
     * is true.</p>
     */
    private int maskValue(int start, boolean allowUnquoted) {
        if (start >= length) {
            return start;
        } else if (hiddenEnd >= 0) {
            return reachOfValue(start, allowUnquoted);
        } else if (isDollarQuote(start)) {
            return maskDollarQuoted(start);
        } else if (isQuoteStart(start)) {
            return maskQuoted(isQuote(start) ? start : start + 1);
        } else if (allowUnquoted) {
            return maskUnquoted(start);
        }
        return start;
    }

    /** Extends a hidden credential region to the end of the value beginning at {@code start}. */
    private int reachOfValue(int start, boolean allowUnquoted) {
        if (isDollarQuote(start)) {
            int tagEnd = dollarTagEnd(start);
            // Math.max keeps the region from shrinking when the tag never closes. Returning just
            // inside the value lets the scan look for credentials within it.
            extendHidden(Math.max(start, indexedDollarTag(text.substring(start, tagEnd), tagEnd)));
            return tagEnd;
        } else if (isQuoteStart(start)) {
            int quoteAt = isQuote(start) ? start : start + 1;
            extendHidden(Math.max(quoteAt, latestClose(quoteAt, text.indexOf(text.charAt(quoteAt), quoteAt + 1))));
            return quoteAt + 1;
        }

        if (allowUnquoted) {
            int end;
            for (end = start; end < length && !endsUnquotedValue(text.charAt(end)); end++) {
                // scanning to the end of the unquoted value
            }
            extendHidden(end);
        }
        return start;
    }

    private int maskUnquoted(int start) {
        int leadingWordEnd;
        // For example, PWD=fn('x') is not masked whole. The scan reaches the quoted argument
        // separately.
        if ((leadingWordEnd = wordEnd(start)) > start
                && leadingWordEnd < length && text.charAt(leadingWordEnd) == '(') {
            // a function call: leave it to the scan so its literal arguments
            // are handled individually
            return start;
        }

        int end;
        for (end = start; end < length && !endsUnquotedValue(text.charAt(end)); end++) {
            // scanning to the end of the unquoted value
        }
        if (end > start) {
            mask(start, end);
        }
        return end;
    }

    /**
     * <p>Masks the quoted value opening at {@code quoteAt}, returning the
     * position to resume scanning from.</p>
     *
     * <p>An unterminated value, or one whose close is uncertain (escaped
     * quotes, backslashes, or credential keywords inside), is masked up to the
     * end of its line.</p>
     */
    private int maskQuoted(int quoteAt) {
        char quote;
        String closer = String.valueOf(quote = text.charAt(quoteAt));

        int close;
        if ((close = text.indexOf(quote, quoteAt + 1)) < 0) {
            // An unterminated value is masked from just after the quote to its line end.
            return maskToLineEnd(quoteAt + 1, quoteAt + 1, closer);
        }
        int lineOf;
        if ((lineOf = lineEndingMask(quoteAt, close)) >= 0) {
            return maskToLineEnd(quoteAt + 1, lineOf, closer);
        }
        mask(quoteAt + 1, close);
        return close + 1;
    }

    /**
     * <p>Returns the position whose line end bounds the mask when the value
     * must be masked to the line break, or {@code -1} when the first close
     * ends the value.</p>
     */
    private int lineEndingMask(int quoteAt, int close) {
        char quote = text.charAt(quoteAt);

        // An opening quote preceded by an odd number of the same quote on its line is itself
        // inside a literal. Such a value is masked to the line end.
        if (isInsideLiteral(quoteAt)) {
            return latestClose(quoteAt, close);
        } else if (close + 1 < length && text.charAt(close + 1) == quote
                || containsBackslash(quoteAt + 1, close)) {
            return latestClose(quoteAt, close);
        } else if ((close == quoteAt + 1 && hasDoubledQuoteOnLine(close + 1, quote))
                || containsValueKeyword(quoteAt + 1, close)) {
            // an empty value followed by a doubled quote on the line, or a
            // credential keyword inside the quotes
            return close;
        }
        return -1;
    }

    /** The later of {@code close} and the close found when escapes are taken into account. */
    private int latestClose(int quoteAt, int close) {
        return Math.max(close, EscapedLiteralCloseFinder.latestClose(text, quoteAt));
    }

    /** Whether an odd number of the same quote precedes {@code quoteAt} on its line. */
    private boolean isInsideLiteral(int quoteAt) {
        countQuotesUpTo(quoteAt);
        return oddQuotes[QUOTES.indexOf(text.charAt(quoteAt))];
    }

    private void countQuotesUpTo(int to) {
        // Counting only moves forward. A request for a position before parityPos reuses the
        // current state.
        while (parityPos < to) {
            char c = text.charAt(parityPos);
            int kind = QUOTES.indexOf(c);

            if (c == '\n') {
                // quote parity is tracked per line
                Arrays.fill(oddQuotes, false);
            } else if (kind >= 0) {
                oddQuotes[kind] = !oddQuotes[kind];
            }
            ++parityPos;
        }
    }

    /**
     * <p>Whether the span holds a credential keyword followed by whitespace,
     * '=' or '(' within the span.</p>
     */
    private boolean containsValueKeyword(int start, int end) {
        for (int i = start; i < end;) {
            // The first character only needs to be a letter. The character before the span may be
            // a word character such as the '$' of a dollar tag.
            if (i == start ? !Character.isLetter(text.charAt(i)) : !isWordStart(i)) {
                ++i;
                continue;
            }

            int wordEnd;
            // The word is clipped to the span and must be followed, still inside the span, by
            // whitespace, '=' or '('. For example, 'x PASSWORD=y' inside quotes counts, but 'my
            // password' does not.
            if ((wordEnd = Math.min(wordEnd(i), end)) < end && opensValue(text.charAt(wordEnd))
                    && classify(i, wordEnd) != Keyword.NONE) {
                return true;
            }
            i = wordEnd;
        }
        return false;
    }

    private boolean hasDoubledQuoteOnLine(int from, char quote) {
        int kind = QUOTES.indexOf(quote);

        // The line is scanned once per quote kind. Only the last doubled quote is kept, which is
        // enough because callers ask at increasing positions.
        if (from >= scannedLineEnd[kind]) {
            scannedLineEnd[kind] = lineEnd(from);
            lastDoubledQuote[kind] = -1;

            for (int i = from; i + 1 < scannedLineEnd[kind]; ++i) {
                if (text.charAt(i) == quote && text.charAt(i + 1) == quote) {
                    lastDoubledQuote[kind] = i;
                }
            }
        }
        return lastDoubledQuote[kind] >= from;
    }

    private boolean containsBackslash(int i, int end) {
        for (; i < end; ++i) {
            if (text.charAt(i) == '\\') {
                return true;
            }
        }
        return false;
    }

    private int maskDollarQuoted(int start) {
        int tagEnd = dollarTagEnd(start);
        String tag = text.substring(start, tagEnd);

        int close;
        // An unterminated tag, or a credential keyword inside, masks to the line end. When the tag
        // is unterminated, the line taken is the one holding the opening tag.
        if ((close = nextDollarTag(tag, tagEnd)) < 0 || containsValueKeyword(tagEnd, close)) {
            return maskToLineEnd(tagEnd, close < 0 ? tagEnd : close, tag);
        }
        mask(tagEnd, close);
        return close + tag.length();
    }

    /** Returns the next occurrence of a dollar tag, using the tag index once it exists. */
    private int nextDollarTag(String tag, int from) {
        int at;
        // A plain search is used until the index exists. The first miss builds the index, and
        // every later lookup goes through it.
        if (dollarTags == null && (at = text.indexOf(tag, from)) >= 0) {
            return at;
        }
        return indexedDollarTag(tag, from);
    }

    private int indexedDollarTag(String tag, int from) {
        if (dollarTags == null) {
            dollarTags = indexDollarTags();
        }
        // Each index entry packs the tag hash into the high 32 bits and the position into the low
        // 32, so sorting groups entries by hash and then by position. Searching for hash<<32 |
        // from finds the first candidate at or after from; for example, "$a$" at 10 is stored as
        // hash("$a$")<<32 | 10. The startsWith check filters out hash collisions.
        long hash = tag.hashCode();
        int i;
        if ((i = Arrays.binarySearch(dollarTags, hash << 32 | from)) < 0) {
            i = -i - 1;
        }
        // The arithmetic shift restores the signed hash, so negative hash codes compare correctly.
        for (; i < dollarTags.length && dollarTags[i] >> 32 == hash; ++i) {
            int at = (int) dollarTags[i];
            if (text.startsWith(tag, at)) {
                return at;
            }
        }
        return -1;
    }

    /**
     * <p>Indexes each dollar tag position by the tag hash and position so
     * repeated lookups probe candidates instead of rescanning the text.</p>
     */
    private long[] indexDollarTags() {
        long[] tags = new long[16];
        int count = 0;

        for (int i = text.indexOf('$'); i >= 0; i = text.indexOf('$', i + 1)) {
            int tagEnd;
            // Only a '$' that opens a complete tag such as $$ or $tag$ is indexed.
            if ((tagEnd = dollarTagEnd(i)) > 0) {
                if (count == tags.length) {
                    tags = Arrays.copyOf(tags, count << 1);
                }
                tags[count++] = (long) text.substring(i, tagEnd).hashCode() << 32 | i;
            }
        }

        Arrays.sort(tags = Arrays.copyOf(tags, count));
        return tags;
    }

    private int maskToLineEnd(int start, int lineOf, String closer) {
        // The scan of the hidden region may push hiddenEnd over later lines. The mask therefore
        // runs to the end of the line holding the last credential found.
        hiddenEnd = lineEnd(lineOf);
        scanHidden(start);

        int end = hiddenEnd;
        hiddenEnd = -1;

        // The '\r' of a CRLF break stays unmasked.
        if (end > start && text.charAt(end - 1) == '\r') {
            end--;
        }

        mask(start, end);
        // The original quote or dollar tag is re-appended so the masked literal still looks closed
        // in the output.
        out.append(closer);

        return end;
    }

    /** <p>Scans the hidden region for further credentials that may extend it.</p> */
    private void scanHidden(int i) {
        while (i < hiddenEnd) {
            if (!isWordStart(i)) {
                ++i;
                continue;
            }

            int end = wordEnd(i);

            if (isWord(i, end, "REPLACE")) {
                // Math.max guarantees progress, because maskValue in hidden mode may return its
                // start.
                i = Math.max(end, maskValue(skipWhitespace(end), true));
            } else {
                i = afterWord(i, end);
            }
        }
    }

    /** Extends the hidden region to the end of the line containing {@code at}. */
    private void extendHidden(int at) {
        // The region only ever grows.
        if (at > hiddenEnd) {
            hiddenEnd = lineEnd(at);
        }
    }

    /** Returns the position of the next '\n', or the text end when there is none. */
    private int lineEnd(int from) {
        int newline;
        return (newline = text.indexOf('\n', from)) < 0 ? length : newline;
    }

    /** Copies the unmasked text between credentials and replaces the credential with {@link #MASK}. */
    private void mask(int start, int end) {
        if (out == null) {
            out = new StringBuilder(length);
        }
        // Parity is counted up to the start of the mask and then jumps past it. Quotes inside
        // masked text never affect parity.
        countQuotesUpTo(start);
        parityPos = Math.max(parityPos, end);
        out.append(text, copied, start).append(MASK);
        copied = end;
    }

    private boolean isQuoteStart(int i) {
        if (i >= length) {
            return false;
        } else if (isQuote(i)) {
            return true;
        }

        char c;
        // The N'...' and E'...' prefixes count only when the letter does not end a longer word.
        return ((c = Character.toUpperCase(text.charAt(i))) == 'N' || c == 'E')
                && i + 1 < length && isQuote(i + 1)
                && (i == 0 || !isWordChar(text.charAt(i - 1)));
    }

    private boolean isQuote(int i) {
        return QUOTES.indexOf(text.charAt(i)) >= 0;
    }

    private boolean isDollarQuote(int i) {
        return dollarTagEnd(i) > 0;
    }

    private int dollarTagEnd(int i) {
        if (i >= length || text.charAt(i) != '$') {
            return -1;
        }

        int j = i + 1;

        while (j < length && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
            ++j;
        }

        // A lone '$' or an unclosed tag such as "$1" is not a dollar quote.
        return j < length && text.charAt(j) == '$' ? j + 1 : -1;
    }

    /** Skips an account name, including quoted parts, and returns the position after it. */
    private int skipAccountName(int i) {
        while (i < length) {
            char c = text.charAt(i);

            if (isQuote(i)) {
                int close;
                // An unterminated quote consumes the rest of the text.
                i = (close = text.indexOf(c, i + 1)) < 0 ? length : close + 1;
            } else if (isWordChar(c) || c == '@' || c == '.' || c == '%' || c == '-') {
                ++i;
            } else {
                break;
            }
        }
        return i;
    }

    /** Skips a bare word, or a quoted string, and returns the position after it. */
    private int skipToken(int i) {
        if (i < length && isQuote(i)) {
            int close;
            return (close = text.indexOf(text.charAt(i), i + 1)) < 0 ? length : close + 1;
        }

        while (i < length && !Character.isWhitespace(text.charAt(i))) {
            ++i;
        }
        return i;
    }

    private int skipWhitespace(int i) {
        while (i < length && Character.isWhitespace(text.charAt(i))) {
            ++i;
        }
        return i;
    }

    private boolean isWordStart(int i) {
        return Character.isLetter(text.charAt(i))
                && (i == 0 || !isWordChar(text.charAt(i - 1)));
    }

    private int wordEnd(int i) {
        while (i < length && isWordChar(text.charAt(i))) {
            ++i;
        }
        return i;
    }

    private boolean wordIs(int i, String keyword) {
        return i < length && isWordStart(i) && isWord(i, wordEnd(i), keyword);
    }

    private boolean isWord(int start, int end, String keyword) {
        return end - start == keyword.length()
                && text.regionMatches(true, start, keyword, 0, keyword.length());
    }

    private boolean endsWithAny(int start, int end, String[] suffixes) {
        for (String suffix : suffixes) {
            if (end - start >= suffix.length()
                    && text.regionMatches(true, end - suffix.length(), suffix, 0, suffix.length())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** Whether {@code c} may follow a keyword that introduces a value. */
    private static boolean opensValue(char c) {
        return Character.isWhitespace(c) || c == '=' || c == '(';
    }

    /** Whether {@code c} ends an unquoted credential value. */
    private static boolean endsUnquotedValue(char c) {
        return Character.isWhitespace(c)
                || c == ';' || c == ',' || c == ')' || c == ']'
                || c == '\'' || c == '"';
    }
}
