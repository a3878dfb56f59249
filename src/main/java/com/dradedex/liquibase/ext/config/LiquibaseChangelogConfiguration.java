/*
 * Registers one autoloaded boolean setting, liquibase.changelog.prettyPrintSql, which controls
 * multi-line reformatting of SQL written to .sql changelogs.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class LiquibaseChangelogConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> PRETTY_PRINT_SQL;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.changelog");
        // Defaults to false, so SQL keeps its single-line form unless the setting is turned on
        // explicitly.
        PRETTY_PRINT_SQL = builder.define("prettyPrintSql", Boolean.class)
                .setDescription("When enabled, reformat single-line SQL emitted by generate-changelog, diff-changelog, "
                        + "and any other command that writes a .sql changelog into a multi-line, git-diff-friendly "
                        + "layout for supported statement shapes. Unrecognized statements pass through unchanged.")
                .setDefaultValue(false)
                .build();
    }
}
