package com.dradedex.liquibase.ext.logging;

final class AuthorityCredentialScrubber {

    static final String MASKED_AUTHORITY = "*****:*****@";

    private AuthorityCredentialScrubber() {
    }

    static String scrub(String text) {
        StringBuilder out = null;
        int copied = 0;

        int i = 0;
        while (i < text.length()) {
            if (!isRunChar(text.charAt(i))) {
                i++;
                continue;
            }

            int runEnd = runEnd(text, i);
            int[] match;
            if ((match = findInRun(text, i, runEnd)) != null) {
                if (out == null) {
                    out = new StringBuilder(text.length());
                }
                out.append(text, copied, match[0]).append(MASKED_AUTHORITY);
                copied = match[1];
            }
            i = runEnd;
        }

        if (out == null) {
            return text;
        }
        return out.append(text, copied, text.length()).toString();
    }

    private static int runEnd(String text, int end) {
        while (end < text.length() && isRunChar(text.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int[] findInRun(String text, int i, int end) {
        int lastAt;
        if ((lastAt = lastAtInRun(text, i, end)) < i) {
            return null;
        }

        int userStart = i;
        while (i < end) {
            char c;
            if ((c = text.charAt(i)) == '@' || (c == ':' && i == userStart)) {
                userStart = i + 1;
            } else if (c == ':') {
                if (lastAt >= i + 2) {
                    return new int[] { userStart, lastAt + 1 };
                }
                return null;
            }
            i++;
        }
        return null;
    }

    private static int lastAtInRun(String text, int start, int i) {
        i--;
        while (i >= start && text.charAt(i) != '@') {
            i--;
        }
        return i;
    }

    private static boolean isRunChar(char c) {
        if (c == '/' || c == ' ' || c == '\t' || c == '\n' || c == '\u000B' || c == '\f' || c == '\r') {
            return false;
        }
        return true;
    }
}
