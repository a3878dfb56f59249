/*
 * Holds the license-related settings and two helpers built on them. isLabsLicenseValid asks the
 * license service from the current scope about the Liquibase Labs subject, and
 * checkLabsLicenseAndThrowException turns a negative answer into a command validation error.
 * getLicenseKey picks the winning source: license file, then licenseKey, then the deprecated
 * pro.licenseKey.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.pro.LicenseFileSetting;
import liquibase.license.pro.LicenseTier;
import liquibase.util.StringUtil;

public class LiquibaseLabsConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> LICENSE_KEY;
    public static final ConfigurationDefinition<String> LICENSE_PRO_LICENSE_KEY;
    public static final ConfigurationDefinition<String> LICENSE_FILE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

        LICENSE_KEY = builder.define("licenseKey", String.class)
                .setDescription("Liquibase Secure license key used to unlock paid capabilities. Get a free trial at \n" +
                        "https://liquibase.com/trial and use in CLI or add liquibase.licenseKey=<yourKey> into your defaults file." +
                        " For a Liquibase 6 license file, liquibase.licenseFile=<path> avoids pasting its content.")
                .setValueObfuscator(value -> {
                    if (value == null) {
                        return null;
                    }
                    return "license starting with " + value.substring(0, Math.min(value.length(), 10));
                })
                .build();

        LICENSE_PRO_LICENSE_KEY = builder.define("pro.licenseKey", String.class)
                .setDescription("DEPRECATED: Liquibase Pro license key used to unlock paid capabilities. Get a free trial at\n" +
                        " https://www.liquibase.com/protrial and use in CLI or add liquibase.pro.licenseKey=<yourKey> into your defaults file.")
                .setValueObfuscator(value -> {
                    if (value == null) {
                        return null;
                    }
                    return "license starting with " + value.substring(0, Math.min(value.length(), 10));
                })
                .build();

        LICENSE_FILE = builder.define("licenseFile", String.class)
                .setDescription("Path to a Liquibase Secure license file downloaded from the Liquibase portal. When set, the file is the license and liquibase.licenseKey is not read. A relative path is resolved against the directory Liquibase runs in.")
                .build();
    }

    /**
     * Returns false instead of throwing when no license service factory or no license service is
     * available in the current scope.
     */
    public static boolean isLabsLicenseValid() {
        LicenseServiceFactory factory = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class);
        if (factory == null) {
            return false;
        }

        LicenseService licenseService = factory.getLicenseService();

        if (licenseService == null) {
            return false;
        }

        return licenseService.licenseIsValid("Liquibase Labs");
    }

    /**
     * The exception starts with a null message and is passed to LiquibaseErrors.enrich with code
     * LB-LIC-0002, the Labs tier subject, a trial link and the command names joined by spaces, for
     * example {"update", "sql"} as "update sql".
     */
    public static void checkLabsLicenseAndThrowException(final String[] commandNames) throws CommandValidationException {
        if (!isLabsLicenseValid()) {
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null), "LB-LIC-0002",
                    StringUtil.join(commandNames, " "), LicenseTier.LABS.getSubject(),
                    "https://liquibase.com/trial");
        }
    }

    public static ConfiguredValue<String> getLicenseKey() {
        // When a license file is configured, whatever readOrNull yields is returned and neither
        // key setting is consulted, even if set.
        if (LicenseFileSetting.isConfigured()) {
            return LicenseFileSetting.readOrNull();
        }
        // found() tells a value supplied by some provider from none; licenseKey wins over
        // pro.licenseKey when both are set, and null comes back when neither is, so callers must
        // handle null.
        if (LICENSE_KEY.getCurrentConfiguredValue().found()) {
            return LICENSE_KEY.getCurrentConfiguredValue();
        } else if (LICENSE_PRO_LICENSE_KEY.getCurrentConfiguredValue().found()) {
            return LICENSE_PRO_LICENSE_KEY.getCurrentConfiguredValue();
        } else {
            return null;
        }
    }
}
