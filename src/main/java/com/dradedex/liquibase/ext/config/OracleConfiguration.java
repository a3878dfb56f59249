package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration for Oracle-specific behavior during Liquibase execution.
 *
 * <p>These settings apply to changesets executed over JDBC and are separate from
 * {@link SqlplusConfiguration}, which is used by native SQL*Plus execution.
 */
public class OracleConfiguration implements AutoloadedConfigurations {

    /**
     * Shares the SQL*Plus enum and parser, so liquibase.oracle.failOptions accepts the same
     * spellings as the sqlplus key and falls back to NONE the same way.
     */
    public static final ConfigurationDefinition<SqlplusConfiguration.SqlplusFailOptions> FAIL_OPTIONS;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);

        FAIL_OPTIONS = builder.define(ConfigurationKeys.FAIL_OPTIONS, SqlplusConfiguration.SqlplusFailOptions.class)
                .setDescription("Control whether Oracle compiler warnings and errors fail changesets executed over JDBC. Values: ALL, WARNINGS, ERRORS, NONE")
                .setDefaultValue(SqlplusConfiguration.SqlplusFailOptions.NONE)
                .setValueHandler(SqlplusConfiguration::parseFailOptions)
                .build();
    }

    /**
     * Derived from the full key, e.g. "liquibase.oracle.failOptions" becomes
     * "--oracle-fail-options".
     */
    public static String getFailOptionsCliFlag() {
        return SqlplusConfiguration.toCliFlag(FAIL_OPTIONS.getKey());
    }

    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.oracle";
        public static final String FAIL_OPTIONS = "failOptions";
    }
}
