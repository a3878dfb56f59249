package com.dradedex.liquibase.ext.tools;

/**
 * The SQL*Plus {@code /} line that ends a PL/SQL unit.
 */
public final class SlashTerminator {

    private SlashTerminator() {
    }

    /** Whether the end delimiter, without surrounding whitespace and line breaks, is {@code /}. */
    public static boolean isSlash(String endDelimiter) {
        return endDelimiter != null && endDelimiter.strip().equals("/");
    }
}
