package com.dradedex.liquibase.ext.parser;

import org.apache.commons.lang3.Strings;

/**
 * Finds the last rollback-reference attribute in a rollback body while ignoring any matching text
 * that appears inside this dialect's string/literal or comment syntax. One parameterized scanner serves both
 * dialects, selected by the constants below.
 *
 * <p>Masking is dialect-specific:
 *
 * <ul>
 *   <li>SQL ({@link #SQL}) masks single-quoted literals, {@code --} line comments and block comments.
 *   <li>MongoSH ({@link #MONGOSH}) masks single-, double- and backtick-quoted literals with backslash escapes,
 *       {@code //} line comments and block comments, and also masks everything inside braces, so only
 *       top-level text is considered.
 * </ul>
 *
 * <p>{@link #isReference} reports whether the body contains an unmasked {@code changesetId} attribute.
 * {@link #attribute} reads an attribute's raw textual value from text that is not masked.
 */
public final class FormattedRollbackReferenceScanner {

    /** SQL rollback blocks: masks single-quoted literals and comments. */
    public static final FormattedRollbackReferenceScanner SQL = new FormattedRollbackReferenceScanner(
        "'", false, "--", false);

    /**
     * MongoSH rollback blocks: masks single-/double-/backtick-quoted literals, honors backslash escapes, treats
     * {@code //} as the line-comment delimiter and masks text inside braces.
     */
    public static final FormattedRollbackReferenceScanner MONGOSH = new FormattedRollbackReferenceScanner(
        "'\"`", true, "//", true);

    private static final String CHANGE_SET_ID_KEY = "changesetId";
    private static final String[] ATTRIBUTE_KEYS = { "changesetId:", "changesetAuthor:", "changesetPath:" };
    // Single-letter prefixes that may directly precede an opening quote (e.g. N'...'), as long as the letter
    // is not itself part of a longer word (see opensLiteral).
    private static final String LITERAL_PREFIXES = "NnEeXxBbQq";
    private static final String BLOCK_COMMENT_START = "/*";
    private static final String BLOCK_COMMENT_END = "*/";

    private final String literalQuotes;
    private final boolean backslashEscapes;
    private final String lineComment;
    private final boolean maskBraces;

    private FormattedRollbackReferenceScanner(String literalQuotes, boolean backslashEscapes, String lineComment,
                                              boolean maskBraces) {
        this.literalQuotes = literalQuotes;
        this.backslashEscapes = backslashEscapes;
        this.lineComment = lineComment;
        this.maskBraces = maskBraces;
    }

    /**
     * The match ignores case and needs no trailing colon, so any unmasked "changesetid" text
     * counts.
     */
    public final boolean isReference(String change) {
        return lastIndexOutsideLiterals(change, CHANGE_SET_ID_KEY) >= 0;
    }

    /**
     * Returns null when the key is absent, when the value is empty, or when the value is itself
     * the next key. For example, "changesetId:\nchangesetAuthor: a" gives null rather than
     * "changesetAuthor:".
     */
    public final String attribute(String change, String attribute) {
        int index = lastIndexOutsideLiterals(change, attribute + ":");
        if (index < 0) {
            return null;
        }

        // The +1 skips the colon; the loop then skips any whitespace, line breaks included. For
        // "changesetId: 12", the value starts at 11 + 1 = 12 and moves to 13.
        int valueStart = index + attribute.length() + 1;
        while (valueStart < change.length() && Character.isWhitespace(change.charAt(valueStart))) {
            valueStart++;
        }

        String value = readValue(change, valueStart);
        if (value.isEmpty() || startsWithAttributeKey(value)) {
            return null;
        }
        return value;
    }

    private static boolean startsWithAttributeKey(String value) {
        for (String key : ATTRIBUTE_KEYS) {
            if (value.regionMatches(true, 0, key, 0, key.length())) {
                return true;
            }
        }
        return false;
    }

    private int lastIndexOutsideLiterals(String change, String key) {
        // This quick case-insensitive check avoids building the mask when the key appears nowhere.
        if (!Strings.CI.contains(change, key)) {
            return -1;
        }

        String masked = maskLiterals(change);
        // The scan runs backward, so the last unmasked occurrence wins. The masked copy keeps the
        // input's length, so the index applies to the original text.
        for (int index = masked.length() - key.length(); index >= 0; index--) {
            if (masked.regionMatches(true, index, key, 0, key.length())) {
                return index;
            }
        }
        return -1;
    }

    private String maskLiterals(String change) {
        StringBuilder masked = new StringBuilder(change);
        int braceDepth = 0;
        int inputIndex = 0;
        while (inputIndex < change.length()) {
            // Comments and literals are stepped over whole, so quotes inside a comment open no
            // literal, and braces inside either are never counted.
            int nextIndex = skipCommentOrLiteral(change, masked, inputIndex);
            if (nextIndex < 0) {
                braceDepth = braceDepth(change.charAt(inputIndex), braceDepth);
                nextIndex = inputIndex + 1;
            }
            // Depth is updated before blanking, so an opening brace is blanked and a closing brace
            // that returns depth to 0 is kept.
            blankWhileInBraces(masked, inputIndex, nextIndex, braceDepth);
            inputIndex = nextIndex;
        }
        return masked.toString();
    }

    /** The index just past the comment or literal starting at {@code index}, or -1 if none starts there. */
    private int skipCommentOrLiteral(String change, StringBuilder masked, int index) {
        // A line comment runs through its newline; without one it runs to the end of the text.
        if (change.startsWith(lineComment, index)) {
            return blankRange(masked, index, indexOrEnd(change, "\n", index));
        }
        if (change.startsWith(BLOCK_COMMENT_START, index)) {
            return blankRange(masked, index,
                indexOrEnd(change, BLOCK_COMMENT_END, index + BLOCK_COMMENT_START.length()));
        }
        // A quote opens a literal only when it does not follow a word character, or when it
        // follows one prefix letter that is not part of a longer word. So N'x' opens a literal,
        // while AN'x' and don't do not.
        if (literalQuotes.indexOf(change.charAt(index)) >= 0 && opensLiteral(change, index)) {
            return maskLiteral(change, masked, index);
        }
        return -1;
    }

    private static int blankRange(StringBuilder masked, int start, int end) {
        for (int maskIndex = start; maskIndex < end; maskIndex++) {
            masked.setCharAt(maskIndex, ' ');
        }
        return end;
    }

    private static boolean opensLiteral(String change, int quoteIndex) {
        if (quoteIndex == 0 || !isWordChar(change.charAt(quoteIndex - 1))) {
            return true;
        }
        return LITERAL_PREFIXES.indexOf(change.charAt(quoteIndex - 1)) >= 0 && (quoteIndex == 1 || !isWordChar(change.charAt(quoteIndex - 2)));
    }

    private static boolean isWordChar(char value) {
        return Character.isLetterOrDigit(value) || value == '_';
    }

    private int braceDepth(char value, int braceDepth) {
        if (!maskBraces) {
            return 0;
        }
        if (value == '{') {
            return braceDepth + 1;
        }
        if (value == '}') {
            // The depth is clamped at 0, so a stray closing brace cannot make later braces
            // unbalanced.
            return Math.max(0, braceDepth - 1);
        }
        return braceDepth;
    }

    private static void blankWhileInBraces(StringBuilder masked, int index, int end, int braceDepth) {
        if (braceDepth <= 0) {
            return;
        }
        for (int maskIndex = index; maskIndex < end; maskIndex++) {
            masked.setCharAt(maskIndex, ' ');
        }
    }

    private int maskLiteral(String change, StringBuilder masked, int quoteIndex) {
        int endQuote = literalEnd(change, quoteIndex);
        // An unclosed quote is treated as an ordinary character, and nothing after it is blanked.
        if (endQuote < 0) {
            return quoteIndex + 1;
        }
        // The quote characters stay and only the content is blanked. In SQL, 'it''s' is read as
        // two adjacent literals with the same effect.
        for (int maskIndex = quoteIndex + 1; maskIndex < endQuote; maskIndex++) {
            masked.setCharAt(maskIndex, ' ');
        }
        return endQuote + 1;
    }

    private int literalEnd(String change, int quoteIndex) {
        char quote = change.charAt(quoteIndex);
        for (int index = quoteIndex + 1; index < change.length(); index++) {
            char value = change.charAt(index);
            // The backslash skips the next character, so \" does not end a double-quoted MongoSH
            // literal.
            if (backslashEscapes && value == '\\') {
                index++;
                continue;
            }
            if (value == quote) {
                return index;
            }
        }
        return -1;
    }

    private static String readValue(String change, int valueStart) {
        String quotedValue = quotedValue(change, valueStart);
        if (quotedValue != null) {
            return quotedValue;
        }
        return bareValue(change, valueStart);
    }

    /**
     * Reads a single- or double-quoted value starting at {@code valueStart}, or returns null if no quote
     * starts there or it is never closed.
     */
    private static String quotedValue(String change, int valueStart) {
        // Only single and double quotes start a quoted value, in both dialects; a backtick value
        // is read bare.
        if (valueStart >= change.length()
            || (change.charAt(valueStart) != '"' && change.charAt(valueStart) != '\'')) {
            return null;
        }

        int valueEnd = change.indexOf(change.charAt(valueStart), valueStart + 1);
        if (valueEnd <= 0) {
            return null;
        }

        // The value ends at the next matching quote with no escape handling, and it is trimmed
        // inside the quotes.
        return change.substring(valueStart + 1, valueEnd).trim();
    }

    private static String bareValue(String change, int index) {
        StringBuilder value = new StringBuilder();
        // A bare value stops at a space or tab. A line break is dropped and reading continues,
        // unless the text right after it starts another key. So "abc\ndef" gives "abcdef", and
        // "1\nchangesetAuthor: x" gives "1".
        while (index < change.length() && !isHorizontalSpace(change.charAt(index))) {
            if (change.charAt(index) == '\n' || change.charAt(index) == '\r') {
                index = afterLineBreaks(change, index);
                if (index >= change.length() || startsWithAttributeKey(change.substring(index))) {
                    break;
                }
                continue;
            }
            value.append(change.charAt(index));
            index++;
        }
        return value.toString();
    }

    private static int afterLineBreaks(String change, int index) {
        while (index < change.length() && (change.charAt(index) == '\n' || change.charAt(index) == '\r')) {
            index++;
        }
        return index;
    }

    private static int indexOrEnd(String change, String delimiter, int fromIndex) {
        int endIndex = change.indexOf(delimiter, fromIndex);
        // The returned end includes the delimiter; a missing delimiter means the rest of the text.
        return endIndex < 0 ? change.length() : endIndex + delimiter.length();
    }

    private static boolean isHorizontalSpace(char value) {
        return value == ' ' || value == '\t';
    }
}
