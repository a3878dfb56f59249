package com.dradedex.liquibase.ext.util;

/**
 * String helpers of the extension.
 */
public final class ProStringUtil {

    private static final String PRO_MARK = "[PRO] ";

    private ProStringUtil() {
    }

    /**
     * Marks a setting description as a licensed feature; it checks nothing. Null gives null.
     */
    public static String markWithPro(String description) {
        return description == null ? null : PRO_MARK + description;
    }
}
