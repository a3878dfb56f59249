package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;

/**
 * Settings of the licensed features, and the licence gate their value handlers call.
 */
public class LiquibaseProConfiguration implements AutoloadedConfigurations {

    /**
     * Returns when the licence is valid; otherwise refuses the named setting with the licence message, as an
     * IllegalArgumentException, which a value handler may throw.
     */
    public static void checkLicense(String settingName) {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        try {
            LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{settingName});
        } catch (CommandValidationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
