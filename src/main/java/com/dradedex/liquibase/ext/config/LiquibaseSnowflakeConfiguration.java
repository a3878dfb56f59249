/*
 * Declares four Snowflake authentication settings under liquibase.snowflake.auth: type, private
 * key path, key passphrase and token. Each value handler, for a non-null value, calls
 * LiquibaseProConfiguration.checkLicense with the setting's hyphenated name and returns the value
 * as a string, so the license check happens when a configured value is resolved, not when the
 * class loads.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

public class LiquibaseSnowflakeConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> AUTHENTICATION_TYPE;
    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PATH;
    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PASSPHRASE;
    public static final ConfigurationDefinition<String> AUTHENTICATION_TOKEN;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.snowflake");

        AUTHENTICATION_TYPE = builder.define("auth.type", String.class)
                .setDescription(ProStringUtil.markWithPro("The type or mechanism of Snowflake database authentication"))
                .setValueHandler(value -> {
                    // An unset value returns null before the license check, so leaving the setting
                    // out never calls checkLicense.
                    if (value == null) return null;
                    LiquibaseProConfiguration.checkLicense("auth-type");
                    return value.toString();
                })
                .build();

        // The description refers to auth.type, but this handler does not check that a type is set.
        PRIVATE_KEY_FILE_PATH = builder.define("auth.privateKeyPath", String.class)
                .setDescription(ProStringUtil.markWithPro("Path to private key used for PKI Authentication type. Usually requires 'snowflake-auth-type' property configured."))
                .setValueHandler(value -> {
                    if (value == null) return null;
                    LiquibaseProConfiguration.checkLicense("auth-private-key-path");
                    return value.toString();
                })
                .build();

        PRIVATE_KEY_FILE_PASSPHRASE = builder.define("auth.privateKeyPassphrase", String.class)
                .setDescription(ProStringUtil.markWithPro("Passphrase of the encrypted private key used for PKI Authentication type. Usually requires 'snowflake-auth-type' property configured."))
                .setValueHandler(value -> {
                    // Same null short-circuit: the license is checked only for a supplied
                    // passphrase.
                    if (value == null) return null;
                    LiquibaseProConfiguration.checkLicense("auth-private-key-passphrase");
                    return value.toString();
                })
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        AUTHENTICATION_TOKEN = builder.define("auth.token", String.class)
                .setDescription(ProStringUtil.markWithPro("Value of the token used for specified Authentication type. Usually requires 'snowflake-auth-type' property configured."))
                .setValueHandler(value -> {
                    if (value == null) return null;
                    LiquibaseProConfiguration.checkLicense("auth-token");
                    return value.toString();
                })
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
    }

}
