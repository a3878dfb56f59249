/*
 * Declares forceRollbackOnErrorPartialChanges under the liquibase namespace, defaulting to false.
 * It also offers checkLicense, which value handlers of licensed settings call with their setting
 * name.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;

/**
 * Settings of the licensed features, and the licence gate their value handlers call.
 */
public class LiquibaseProConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

        FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES = builder.define("forceRollbackOnErrorPartialChanges", Boolean.class)
                .setDescription("When rollback-on-error runs on PostgreSQL, SQL Server or DB2, also roll back the completed "
                        + "changes of the failed changeset. Defaults to false.")
                .setDefaultValue(false)
                .build();
    }

    /**
     * Returns when the licence is valid; otherwise refuses the named setting with the licence message, as an
     * IllegalArgumentException, which a value handler may throw.
     */
    public static void checkLicense(String settingName) {
        // A valid licence returns at once, without building an exception.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        try {
            // The setting name goes in as the only entry of the feature list used in the licence
            // message; the CommandValidationException is kept as the cause.
            LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{settingName});
        } catch (CommandValidationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
