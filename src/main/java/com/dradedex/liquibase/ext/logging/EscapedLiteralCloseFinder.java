package com.dradedex.liquibase.ext.logging;

/**
 * Finds the end of a quoted literal whose body may hold escaped quotes: a backslash escapes the
 * next character and a doubled quote stands for one quote. The search runs across line ends.
 */
final class EscapedLiteralCloseFinder {

    private EscapedLiteralCloseFinder() {
    }

    /**
     * Returns the index of the quote that closes the literal opened at {@code quoteAt}, or -1 when
     * the literal is never closed.
     */
    static int latestClose(String text, int quoteAt) {
        char quote = text.charAt(quoteAt);
        int i = quoteAt + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                i += 2;
            } else if (c == quote) {
                if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    i += 2;
                } else {
                    return i;
                }
            } else {
                i++;
            }
        }
        return -1;
    }
}
