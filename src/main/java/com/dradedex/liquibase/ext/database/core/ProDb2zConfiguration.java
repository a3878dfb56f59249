package com.dradedex.liquibase.ext.database.core;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;

/**
 * DB2z configuration properties, defined in their own namespace.
 */
public class ProDb2zConfiguration implements AutoloadedConfigurations {

    public static final String LIQUIBASE_DB2Z_NAMESPACE = "liquibase.db2z";

    /**
     * Database name for tracking tables in DB2 z/OS
     */
    public static final ConfigurationDefinition<String> CHANGELOG_TABLES_DATABASE;

    static {
        // The final field must be assigned or class initialization must fail, so any error is
        // printed and rethrown.
        try {
            ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(LIQUIBASE_DB2Z_NAMESPACE);
            // The full key is liquibase.db2z.trackingTables.location.database.
            CHANGELOG_TABLES_DATABASE = builder.define("trackingTables.location.database", String.class)
                    .setDescription("The database name for the Liquibase tracking tables on DB2 z/OS")
                    .build();
        } catch (Exception e) {
            System.err.println("Error initializing ProDb2zConfiguration: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Error initializing ProDb2zConfiguration", e);
        }
    }

    /**
     * Validates that a Pro license is present for DB2z-specific configuration properties.
     * If the property is set but no valid Pro license is found, logs a warning.
     *
     * @param value the property value to check
     * @param propertyName the full property name for the warning message
     * @return the value unchanged
     */
    public static String validateLicenseForProperty(String value, String propertyName) {
        // Null or empty values skip the license check. A missing license only logs a warning, and
        // the value is still returned.
        if (value != null && !value.isEmpty() && !LicenseServiceUtils.isProLicenseValid()) {
            Scope.getCurrentScope().getLog(ProDb2zConfiguration.class).warning(
                    "The DB2z configuration property '" + propertyName + "' requires a valid Liquibase Pro license. " +
                    "Visit https://www.product.example/purchase to purchase a license."
            );
        }
        return value;
    }

    /**
     * Checks if a Pro license is valid and throws an exception if not.
     *
     * @throws CommandValidationException if no valid Pro license is found
     */
    public static void checkProLicenseForDb2zFeatures() throws CommandValidationException {
        // Unlike validateLicenseForProperty, a missing license here throws instead of warning.
        LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{"DB2z custom configuration"});
    }

}
