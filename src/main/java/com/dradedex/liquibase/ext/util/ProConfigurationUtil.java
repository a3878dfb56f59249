package com.dradedex.liquibase.ext.util;

/**
 * Facts about the distribution this extension runs in.
 */
public final class ProConfigurationUtil {

    private ProConfigurationUtil() {
    }

    /**
     * Whether this is the licensed command-line distribution. This build is an extension loaded by the open-source
     * host, so it never is.
     */
    public static boolean isProDistribution() {
        return false;
    }
}
