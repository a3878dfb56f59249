/*
 * Static helpers for native tool runs: a timeout check, strict true/false parsing of a property,
 * platform-specific executable naming, and pulling a name out of an LDAP-style URL. No state is
 * shared; each method stands alone.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.exception.InvalidNativeExecutorTimeoutException;

import java.util.Properties;

import liquibase.exception.LiquibaseErrors;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StringUtil;

public class NativeRunnerUtil {

    public static final String LDAP_URL = "ldap://";

    public static void validateTimeout(Integer timeout) {
        if (timeout == null) {
            return;
        }
        // Null (no timeout) and -1 are accepted; any other value of zero or below, such as 0 or
        // -5, throws with code LB-EXE-0005, and positive values pass.
        if (timeout.equals(-1)) {
            return;
        }
        if (timeout <= 0) {
            throw LiquibaseErrors.enrich(new InvalidNativeExecutorTimeoutException(), "LB-EXE-0005", timeout);
        }
    }

    public static Boolean getBooleanFromProperties(Properties properties, String key) {
        String val;
        // A missing or empty value skips the check and reaches Boolean.valueOf, which yields
        // false.
        if ((val = properties.getProperty(key)) != null && !val.isEmpty()) {
            val = val.toLowerCase();
            if (!val.equals("true") && !val.equals("false")) {
                throw new UnexpectedLiquibaseException("Invalid value '" + val + "' for property '" + key + "'. Must be 'true' or 'false'.  Learn more at https://docs.liquibase.com");
            }
        }
        return Boolean.valueOf(val);
    }

    public static String getExecutable(String executableName) {
        if (StringUtil.trimToEmpty(System.getProperties().getProperty("os.name")).toLowerCase().startsWith("windows")) {
            return String.format("%s.exe", executableName);
        }
        return executableName;
    }

    public static String handleLdapUrl(String rest) {
        if (!rest.contains(LDAP_URL)) {
            return rest;
        }
        return rest.replace(LDAP_URL, "").split("/")[1].split(",")[0];
    }
}
