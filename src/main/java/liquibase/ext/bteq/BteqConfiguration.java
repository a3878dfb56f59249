package liquibase.ext.bteq;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

/**
 * Every definition below is built once, in the static block, under the BASE prefix
 * "liquibase.bteq".
 */
public class BteqConfiguration implements AutoloadedConfigurations {

    /**
     * Configuration key names used by the BTEQ extension.
     * - keep.temp (Boolean): Keep temporary SQL files
     * - keep.temp.path (String): Directory for temporary files
     * - keep.temp.name (String): Custom name for temporary files
     */
    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.bteq";
        public static final String KEEP_TEMP_BASE = "keep.temp";
        /**
         * Resolves to "keep.temp.name". With getFullKey it becomes
         * "liquibase.bteq.keep.temp.name".
         */
        public static final String KEEP_TEMP_NAME = KEEP_TEMP_BASE + ".name";
        public static final String KEEP_TEMP_PATH = KEEP_TEMP_BASE + ".path";

        private ConfigurationKeys() {
        }

        /**
         * Always prepends BASE and a dot, so pass only the short name. For example,
         * "keep.temp.path" gives "liquibase.bteq.keep.temp.path", and an already full key would
         * get the prefix twice.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }

    public static final ConfigurationDefinition<String> PATH;

    public static final ConfigurationDefinition<Integer> TIMEOUT;

    /**
     * Whether to keep temporary SQL files after execution.
     * Configuration key: liquibase.bteq.keep.temp
     * Default: false
     */
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP;

    /**
     * Directory where temporary SQL files should be saved.
     * Configuration key: liquibase.bteq.keep.temp.path
     */
    public static final ConfigurationDefinition<String> TEMP_PATH;

    /**
     * Custom filename for temporary SQL files.
     * Configuration key: liquibase.bteq.keep.temp.name
     */
    public static final ConfigurationDefinition<String> TEMP_NAME;

    /**
     * Additional command-line arguments to pass to BTEQ.
     * Configuration key: liquibase.bteq.args
     */
    public static final ConfigurationDefinition<String> ARGS;

    /**
     * Path for the BTEQ log output.
     * Configuration key: liquibase.bteq.logfile
     */
    public static final ConfigurationDefinition<String> LOG_FILE;

    /**
     * LOGDATA value used in the .LOGDATA directive.
     * Typically contains the LDAP user credentials (authcid/password).
     * Also used for JWT tokens.
     * Configuration key: liquibase.bteq.logdata
     */
    public static final ConfigurationDefinition<String> LOGDATA;

    /**
     * LOGMECH value used in the .LOGMECH directive. Takes precedence over
     * the LOGMECH parsed from the JDBC URL.
     * Examples: LDAP, KRB5, JWT
     * Configuration key: liquibase.bteq.logmech
     */
    public static final ConfigurationDefinition<String> LOGMECH;

    /**
     * Severity threshold for BTEQ MAXERROR directive (1-8).
     * Default: 1 (strictest).
     * Configuration key: liquibase.bteq.maxerror
     */
    public static final ConfigurationDefinition<Integer> MAXERROR;

    static {
        // Names given to define() are written as literals, not as ConfigurationKeys constants.
        // Renaming a constant therefore does not rename the setting, and both must be kept in
        // step.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);

        PATH = builder.define("path", String.class)
                .setDescription("Path to BTEQ executable")
                .setDefaultValue("bteq")
                .build();

        // The default is 600 seconds, which is ten minutes. The description treats 0 and -1 as no
        // timeout.
        TIMEOUT = builder.define("timeout", Integer.class)
                .setDescription("Timeout in seconds for BTEQ execution (0 or -1 = disabled)")
                .setDefaultValue(600)
                .build();

        // Temp file configuration
        TEMP_KEEP = builder.define("keep.temp", Boolean.class)
                .setDescription("Keep temporary SQL files after execution")
                .setDefaultValue(false)
                .build();

        // No default is set, so this reads as null when unset.
        TEMP_PATH = builder.define("keep.temp.path", String.class)
                .setDescription("Directory for temporary files")
                .build();

        TEMP_NAME = builder.define("keep.temp.name", String.class)
                .setDescription("Custom filename for temporary scripts")
                .build();

        // Additional arguments and logging
        ARGS = builder.define("args", String.class)
                .setDescription("Additional BTEQ command-line arguments")
                .build();

        LOG_FILE = builder.define("logfile", String.class)
                .setDescription("Path for BTEQ log output")
                .build();

        LOGDATA = builder.define("logdata", String.class)
                .setDescription("LOGDATA value for .LOGDATA directive (LDAP authcid/password or JWT token)")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        // No default is set. When unset this is null, and per its description the LOGMECH from the
        // JDBC URL applies.
        LOGMECH = builder.define("logmech", String.class)
                .setDescription("LOGMECH value for .LOGMECH directive (e.g., LDAP, KRB5, JWT). Takes precedence over LOGMECH parsed from the JDBC URL.")
                .build();

        // The 1 to 8 range is described here but not enforced by this definition.
        MAXERROR = builder.define("maxerror", Integer.class)
                .setDescription("MAXERROR severity threshold (1=strictest, 8=errors only)")
                .setDefaultValue(1)
                .build();
    }
}
