/*
 * Declares two settings under the liquibase namespace in a static block. They exist once the class
 * is loaded through the AutoloadedConfigurations mechanism: customLogDataFile, a path with no
 * default, and proStrict, a flag that defaults to false. Other classes read them through these
 * constants.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Command line settings of the extension that sit directly under {@code liquibase}.
 */
public class ExtendedLiquibaseCommandLineConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> CUSTOM_LOG_DATA_FILE;
    public static final ConfigurationDefinition<Boolean> PRO_STRICT;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

        // No default: the structured log encoder applies exclusions only when a file was given.
        CUSTOM_LOG_DATA_FILE = builder.define("customLogDataFile", String.class)
                .setDescription("Path to a YAML file whose liquibase.excludeData and liquibase.command.<name> "
                        + "entries remove keys from structured (JSON) log lines")
                .build();

        PRO_STRICT = builder.define("proStrict", Boolean.class)
                .setDescription("If true, validation also checks the rollback changes of each changeset")
                .setDefaultValue(false)
                .build();
    }
}
