package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration for the {@code decorateSql} command verb.
 *
 * <p>When set, synthesized changesets default to the given native executor
 * (e.g. {@code "sqlplus"} or {@code "sqlcmd"}) without an explicit
 * {@code --executor} flag. Unset (the default) means JDBC execution.
 *
 * <p>The setting is hidden.
 */
public class RawSqlConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> EXECUTOR;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.rawSql");

        // No default and no value handler, so an unset key reads as null and any string is passed
        // through as given, not only sqlplus or sqlcmd.
        EXECUTOR = builder.define("executor", String.class)
                .setDescription("Default native executor (sqlplus or sqlcmd) for decorateSql's synthesized changesets when no --executor flag is passed. " +
                        "Defaults to unset (JDBC execution).")
                .setHidden(true)
                .build();
    }
}
