/*
 * Declares the settings for running scripts through the native SQL*Plus executable, all under the
 * liquibase.sqlplus prefix, together with the enums and helpers that interpret them. Fail options
 * are parsed leniently by parseFailOptions, which the definition installs as its value handler and
 * which OracleConfiguration reuses for its JDBC setting; toCliFlag turns a definition's full key
 * into the matching command-line flag for both classes. Settings defined without a default, such
 * as path, timeout and args, have no default value to fall back on when unset.
 */
package com.dradedex.liquibase.ext.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.util.StringUtil;

public class SqlplusConfiguration implements AutoloadedConfigurations {
    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<Integer> TIMEOUT;
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP;
    public static final ConfigurationDefinition<String> ARGS;
    public static final ConfigurationDefinition<String> TEMP_NAME;
    public static final ConfigurationDefinition<String> TEMP_PATH;
    public static final ConfigurationDefinition<Boolean> TEMP_OVERWRITE;
    public static final ConfigurationDefinition<String> SQLERROR;
    public static final ConfigurationDefinition<Boolean> CREATE_SPOOL;
    public static final ConfigurationDefinition<String> USERNAME;
    public static final ConfigurationDefinition<String> PASSWORD;
    public static final ConfigurationDefinition<SqlplusFailOptions> FAIL_OPTIONS;
    public static final ConfigurationDefinition<SlashTerminatorValidationMode> SLASH_TERMINATOR_VALIDATION;

    static {
        // Every name below is appended to liquibase.sqlplus, e.g. "keep.temp.name" becomes
        // liquibase.sqlplus.keep.temp.name.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);

        PATH = builder.define("path", String.class)
                .setDescription("Path to sqlplus executable")
                .build();

        TIMEOUT = builder.define("timeout", Integer.class)
                .setDescription("Seconds to wait for sqlplus timeout")
                .build();

        // Hidden from help output; the name, path and overwrite settings that follow share its
        // keep.temp prefix.
        TEMP_KEEP = builder.define("keep.temp", Boolean.class)
                .setDescription("If true, do not delete temporary sql files generated")
                .setHidden(true)
                .build();

        TEMP_NAME = builder.define("keep.temp.name", String.class)
                .setDescription("Optionally, specify a custom filename")
                .build();

        TEMP_PATH = builder.define("keep.temp.path", String.class)
                .setDescription("Optionally, specify the path in which to store the temporary files. If not specified, the files will be stored in the system's temp directory.")
                .build();

        TEMP_OVERWRITE = builder.define("keep.temp.overwrite", Boolean.class)
                .setDescription("If true, overwrite any files in the specified directory with the same name")
                .build();

        ARGS = builder.define("args", String.class)
                .setDescription("Extra arguments which will be passed to the sqlplus executable")
                .build();

        SQLERROR = builder.define("sqlerror", String.class)
                .setDescription("Value to be used for the WHENEVER clause when sqlplus executes")
                .build();

        CREATE_SPOOL = builder.define("createSpool", Boolean.class)
                .setDescription("If true, create an Oracle spool file")
                .build();

        USERNAME = builder.define("username", String.class)
                .setDescription("Optionally, specify the username to use when executing. If not specified, the regular username will be used.")
                .build();

        PASSWORD = builder.define("password", String.class)
                .setDescription("Optionally, specify the pasword to use when executing. If not specified, the regular password will be used.")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        // The value handler runs parseFailOptions on whatever was configured, so strings such as
        // "Errors" or "warning" map to enum constants and an unrecognised string becomes NONE.
        FAIL_OPTIONS = builder.define("failOptions", SqlplusFailOptions.class)
                .setDescription("Control whether compiler warnings and errors fail deployed scripts. Values: ALL, WARNINGS, ERRORS, NONE")
                .setDefaultValue(SqlplusFailOptions.NONE)
                .setValueHandler(SqlplusConfiguration::parseFailOptions)
                .build();

        SLASH_TERMINATOR_VALIDATION = builder.define("slashTerminatorValidation", SlashTerminatorValidationMode.class)
                .setDescription("Controls slash terminator validation behavior: HALT (throw exception), LOG (warn and continue), FIX (auto-correct and continue, default). Validation prevents SqlPlus hangs and double execution issues.")
                .setDefaultValue(SlashTerminatorValidationMode.FIX)
                .build();
    }

    /**
     * Controls slash terminator validation behavior in script preprocessing.
     */
    public enum SlashTerminatorValidationMode {
        /** Throw exception on malformed slash terminators (strictest) */
        HALT,
        /** Log warnings but continue with malformed input */
        LOG,
        /** Auto-fix malformed slash terminators and continue (default) */
        FIX
    }

    static SqlplusFailOptions parseFailOptions(Object value) {
        if (value == null) {
            return SqlplusFailOptions.NONE;
        }
        if (value instanceof SqlplusFailOptions) {
            return (SqlplusFailOptions) value;
        }
        String normalized = String.valueOf(value).toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "all":
                return SqlplusFailOptions.ALL;
            case "error":
            case "errors":
                return SqlplusFailOptions.ERRORS;
            case "warning":
            case "warnings":
                return SqlplusFailOptions.WARNINGS;
            default:
                return SqlplusFailOptions.NONE;
        }
    }

    /**
     * Short names relative to BASE; the definitions above pass their names as literals rather than
     * these constants, so a renamed setting must be changed in both places for getFullKey to keep
     * naming a real setting.
     */
    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.sqlplus";
        public static final String KEEP_TEMP_BASE = "keep.temp";
        public static final String KEEP_TEMP_NAME = "keep.temp.name";
        public static final String KEEP_TEMP_PATH = "keep.temp.path";
        public static final String KEEP_TEMP_OVERWRITE = "keep.temp.overwrite";
        public static final String SQLERROR = "sqlerror";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String FAIL_OPTIONS = "failOptions";

        /**
         * Joins BASE and the name with a dot, e.g. getFullKey(SQLERROR) gives
         * liquibase.sqlplus.sqlerror.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }

    /**
     * Declaration order matters to getFailOptionsAllowedValues, which lists the constants in this
     * order.
     */
    public enum SqlplusFailOptions {
        NONE,
        WARNINGS,
        ERRORS,
        ALL
    }

    /**
     * Traced through toCliFlag, liquibase.sqlplus.failOptions becomes --sqlplus-fail-options.
     */
    public static String getFailOptionsCliFlag() {
        return toCliFlag(FAIL_OPTIONS.getKey());
    }

    /**
     * Produces "none | warnings | errors | all" from the constants in declaration order,
     * lower-cased to match the forms parseFailOptions accepts.
     */
    public static String getFailOptionsAllowedValues() {
        return Arrays.stream(SqlplusFailOptions.values())
                .map(value -> value.name().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(" | "));
    }

    /**
     * Convert a dot-separated config key (e.g. "liquibase.sqlplus.username")
     * to its CLI flag (e.g. "--sqlplus-username").
     */
    static String toCliFlag(String propertyKey) {
        // Strips the leading liquibase prefix first, then kebab-cases camel-case words and turns
        // the remaining dots into hyphens; for example liquibase.oracle.failOptions becomes
        // oracle.failOptions, then oracle.fail-options, then --oracle-fail-options.
        return "--" + StringUtil.toKabobCase(propertyKey.replaceFirst("^liquibase.", ""))
                .replace(".", "-");
    }
}
