/*
 * Defines the settings for a history table of database-changing operations and answers two
 * questions from them: which table name a given database should use, and whether history recording
 * is on. The five definitions are built once in the static block under the liquibase prefix, each
 * with a databasechangeloghistory alias. Values are read through getCurrentValue on each call, so
 * a changed configuration is seen by the next call.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Arrays;
import java.util.Locale;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Table;
import liquibase.util.ExceptionUtil;
import liquibase.util.ValueHandlerUtil;

public class DatabaseChangelogHistoryConfiguration implements AutoloadedConfigurations {

    private static final ConfigurationDefinition<Boolean> ENABLED;
    private static final ConfigurationDefinition<String> TABLE_NAME;
    public static final ConfigurationDefinition<Integer> SEVERITY;
    public static final ConfigurationDefinition<Boolean> CAPTURE_SQL;
    public static final ConfigurationDefinition<Boolean> CAPTURE_EXTENSIONS;
    private static final String DEFAULT_TABLE_NAME = "DATABASECHANGELOGHISTORY";

    /**
     * Starts from the configured name and lowercases it with Locale.US for PostgreSQL, so the
     * result does not vary with the default locale, then lets the database apply its own
     * object-name correction; with the default name, PostgreSQL gets databasechangeloghistory
     * before correction.
     */
    public static String getTableName(Database database) {
        String tableName = TABLE_NAME.getCurrentValue();
        if (database instanceof PostgresDatabase) {
            tableName = tableName.toLowerCase(Locale.US);
        }

        return database.correctObjectName(tableName, Table.class);
    }

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");
        ENABLED = builder.define("dbclhistory.enabled", Boolean.class)
                .setDescription(ProStringUtil.markWithPro("This property enables Liquibase Secure users to store a record of all database changing liquibase operations in a new table DATABASECHANGELOGHISTORY. This table includes records of rollback, dropalls, and repeated runOnChange type activity, which is not available in the standard DATABASECHANGELOG table."))
                .setDefaultValue(false)
                .addAliasKey("databasechangeloghistory.enabled")
                .build();

        TABLE_NAME = builder.define("dbclhistory.tableName", String.class)
                .setHidden(true)
                .setDefaultValue(DEFAULT_TABLE_NAME)
                .addAliasKey("databasechangeloghistory.tableName")
                .build();

        // Severity is constrained to the values 0 through 4 and defaults to 1.
        SEVERITY = builder.define("dbclhistory.severity", Integer.class)
                .setDefaultValue(1)
                .setValueHandler(input -> ValueHandlerUtil.getIntegerWithConstraints(input,
                        "The severity must be set to one of the allowed values: ",
                        Arrays.asList(0, 1, 2, 3, 4)))
                .addAliasKey("databasechangeloghistory.severity")
                .setDescription("The exit code to use if an exception is encountered while recording history events")
                .build();

        CAPTURE_SQL = builder.define("dbclhistory.captureSql", Boolean.class)
                .setDefaultValue(true)
                .addAliasKey("databasechangeloghistory.captureSql")
                .setDescription("If true, executed SQL is captured in the history table")
                .build();

        // Has three aliases, including the shortened captureExts form under both prefixes.
        CAPTURE_EXTENSIONS = builder.define("dbclhistory.captureExtensions", Boolean.class)
                .setDefaultValue(true)
                .addAliasKey("dbclhistory.captureExts")
                .addAliasKey("databasechangeloghistory.captureExtensions")
                .addAliasKey("databasechangeloghistory.captureExts")
                .setDescription("If true, extensions are captured in the history table")
                .build();
    }

    public static boolean isHistoryEnabled() {
        // Both a valid license and an explicit true are required; Boolean.TRUE.equals treats a
        // null value as disabled instead of throwing.
        boolean isEnabled = LicenseServiceUtils.isProLicenseValid() && Boolean.TRUE.equals(ENABLED.getCurrentValue());
        // The result is recorded on the current scope's analytics event inside doSilently, so a
        // failure there does not prevent the return.
        ExceptionUtil.doSilently(() -> Scope.getCurrentScope().getAnalyticsEvent().setDbclhEnabled(isEnabled));
        return isEnabled;
    }
}
