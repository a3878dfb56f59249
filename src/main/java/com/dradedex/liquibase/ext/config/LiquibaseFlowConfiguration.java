/*
 * Declares one hidden setting, verboseToString, under the liquibase.flow namespace; it defaults to
 * false. It is registered when the class loads through AutoloadedConfigurations, and readers use
 * the FLOW_VERBOSE_TO_STRING constant.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of flow files.
 */
public class LiquibaseFlowConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> FLOW_VERBOSE_TO_STRING;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.flow");
        FLOW_VERBOSE_TO_STRING = builder.define("verboseToString", Boolean.class)
                .setDescription("If true, flow actions are described with all their fields in logs and messages")
                .setDefaultValue(false)
                .setHidden(true)
                .build();
    }
}
