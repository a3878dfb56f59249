/*
 * Declares the reporting settings as autoloaded Liquibase configuration definitions, all built in
 * one static block from a single builder rooted at "liquibase", so each short key in
 * ConfigurationKeys becomes a full key such as liquibase.reports.enabled. Most definitions also
 * register the singular-prefix form, liquibase.report.*, as an alias, so either spelling resolves
 * to the same value. Callers read values through the public static definitions, and
 * ConfigurationKeys.getFullKey rebuilds the same full key from a short key for code that needs the
 * string.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

public class ReportConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> ENABLED;
    public static final ConfigurationDefinition<ReportFormat> FORMAT;
    public static final ConfigurationDefinition<String> NAME;
    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<Boolean> OPEN;
    public static final ConfigurationDefinition<Boolean> QUIET;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_SQL;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_EXCEPTION;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_SKIPPED;
    public static final ConfigurationDefinition<Integer> DRIFT_MAX_DETAILED_OBJECTS;

    static {
        // One builder serves every definition, so each key below resolves against the "liquibase"
        // base; moving a setting to another prefix means changing its ConfigurationKeys entry, not
        // this line.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);

        // Reporting stays on unless turned off, because the default is TRUE; setting either
        // liquibase.reports.enabled or the alias liquibase.report.enabled to false disables it.
        ENABLED = builder.define(ConfigurationKeys.REPORT_ENABLED, Boolean.class)
                .setDescription(ProStringUtil.markWithPro("Enable or disable reporting."))
                .addAliasKey("liquibase.report.enabled")
                .setDefaultValue(Boolean.TRUE)
                .build();

        // HTML is both the default and the only value the description admits; the setting is
        // hidden, so it is left out of normal help listings.
        FORMAT = builder.define(ConfigurationKeys.REPORT_FORMAT, ReportFormat.class)
                .setDescription(ProStringUtil.markWithPro("The format of the report. Currently, can only be set to \"html\"."))
                .addAliasKey("liquibase.report.format")
                .setDefaultValue(ReportFormat.HTML)
                .setHidden(true)
                .build();

        // The default name comes from ReportCommandArguments.REPORT_NAME_EXAMPLE, so changing that
        // constant changes the name used when none is configured.
        NAME = builder.define(ConfigurationKeys.REPORT_NAME, String.class)
                .setDescription(ProStringUtil.markWithPro("The name of the reports."))
                .addAliasKey("liquibase.report.name")
                .setDefaultValue(ReportCommandArguments.REPORT_NAME_EXAMPLE)
                .build();

        // Defaults to ".", the current directory, when no path is set.
        PATH = builder.define(ConfigurationKeys.REPORT_PATH, String.class)
                .setDescription(ProStringUtil.markWithPro("The path to the directory to generate the reports."))
                .addAliasKey("liquibase.report.path")
                .setDefaultValue(".")
                .build();

        // Unlike most settings here, no alias is registered, so only liquibase.reports.open is
        // read.
        OPEN = builder.define(ConfigurationKeys.REPORT_OPEN, Boolean.class)
                .setDescription(ProStringUtil.markWithPro("Open the newly generated report in your default browser."))
                .setDefaultValue(true)
                .build();

        QUIET = builder.define(ConfigurationKeys.QUIET, Boolean.class)
                .setDescription(ProStringUtil.markWithPro("Minimize the amount of logging when generating reports."))
                .addAliasKey("liquibase.report.quiet")
                .setDefaultValue(false)
                .setHidden(true)
                .build();

        SUPPRESS_SQL = builder.define(ConfigurationKeys.SUPPRESS_SQL, Boolean.class)
                .setDescription(ProStringUtil.markWithPro("Global setting to prevent the display of changeset SQL in operation reports."))
                .addAliasKey("liquibase.report.suppressSql")
                .setDefaultValue(false)
                .build();

        // Three aliases cover the singular and plural spellings under both the report and reports
        // prefixes, and each resolves to the one primary key liquibase.reports.suppressException.
        SUPPRESS_EXCEPTION = builder.define(ConfigurationKeys.SUPPRESS_EXCEPTION, Boolean.class)
                .setDescription(ProStringUtil.markWithPro("Global setting to prevent the display of exceptions in operation reports."))
                .addAliasKey("liquibase.reports.suppressExceptions")
                .addAliasKey("liquibase.report.suppressException")
                .addAliasKey("liquibase.report.suppressExceptions")
                .setDefaultValue(false)
                .build();

        SUPPRESS_SKIPPED = builder.define(ConfigurationKeys.SUPPRESS_SKIPPED, Boolean.class)
                .setDescription(ProStringUtil.markWithPro("Global setting to exclude skipped (filtered out) changesets from operation reports."))
                .addAliasKey("liquibase.report.suppressSkipped")
                .setDefaultValue(false)
                .build();

        // Integer threshold defaulting to 10,000 detailed objects; its alias nests under
        // liquibase.report.drift rather than reports.drift.
        DRIFT_MAX_DETAILED_OBJECTS = builder.define(ConfigurationKeys.DRIFT_MAX_DETAILED_OBJECTS, Integer.class)
                .setDescription(ProStringUtil.markWithPro("Maximum number of diff objects for which detailed SQL and JSON will be included in drift reports. Above this threshold, only summary information is generated to prevent out-of-memory errors."))
                .addAliasKey("liquibase.report.drift.maxDetailedObjects")
                .setDefaultValue(10_000)
                .build();

    }

    /**
     * Every definition above is built from these constants, so renaming one here renames the
     * primary key while the hard-coded alias strings stay as they are.
     */
    public static class ConfigurationKeys {
        public static final String BASE = "liquibase";
        public static final String REPORT_FORMAT = "reports.format";
        public static final String REPORT_NAME = "reports.name";
        public static final String REPORT_PATH = "reports.path";
        public static final String REPORT_ENABLED = "reports.enabled";
        public static final String REPORT_OPEN = "reports.open";
        public static final String QUIET = "reports.quiet";
        public static final String SUPPRESS_SQL = "reports.suppressSql";
        public static final String SUPPRESS_EXCEPTION = "reports.suppressException";
        public static final String SUPPRESS_SKIPPED = "reports.suppressSkipped";
        public static final String DRIFT_MAX_DETAILED_OBJECTS = "reports.drift.maxDetailedObjects";

        /**
         * Prefixes BASE and a dot, e.g. getFullKey(REPORT_PATH) gives liquibase.reports.path;
         * nothing checks that the name matches a defined setting.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }
}
