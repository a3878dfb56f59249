package com.dradedex.liquibase.ext.config;

import java.nio.file.Path;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseUncheckedBusinessException;
import liquibase.license.pro.keygen.exception.InvalidApiKeyException;
import liquibase.license.pro.keygen.exception.LicenseSettingUnresolvedException;
import liquibase.util.ObjectUtil;

/**
 * Settings for fetching a Liquibase Secure license over HTTP instead of
 * reading a local file. {@link #ENDPOINT_URL Left unset} is the default
 * and means the license comes from a local file; setting it switches the
 * fetched (Keygen) activation path on.
 */
public class KeygenLicenseConfiguration implements AutoloadedConfigurations {

    /** The license-access endpoint. No default — unset means file mode. */
    public static final ConfigurationDefinition<String> ENDPOINT_URL;

    /** How long to wait for the endpoint before falling back to the cache. */
    public static final ConfigurationDefinition<Integer> ENDPOINT_TIMEOUT_SECONDS;

    /** The last successful response, kept across endpoint outages. */
    public static final ConfigurationDefinition<String> CACHE_FILE;

    /** Internal flag, off by default. */
    public static final ConfigurationDefinition<Boolean> TRUST_DEVELOPMENT_KEY;

    /**
     * The platform API key, sent as a bearer token to the license-access
     * endpoint and to the tracking endpoint -- see {@link #getApiKey()}.
     */
    public static final ConfigurationDefinition<String> API_KEY;

    static {
        // Keys here become liquibase.license.endpointUrl and so on. API_KEY below uses its own
        // builder.
        ConfigurationDefinition.Builder builder =
                new ConfigurationDefinition.Builder("liquibase.license");

        // No default: unset means the license comes from a local file.
        ENDPOINT_URL = builder.define("endpointUrl", String.class)
                .setDescription("URL of the license-access endpoint, served identically by "
                        + "Secure Server and by the standalone lightweight service. Unset means the "
                        + "license comes from a local file instead.")
                .build();

        // Default 10. resolve reports an unparsable value as the whole-seconds error.
        ENDPOINT_TIMEOUT_SECONDS = builder.define("endpointTimeoutSeconds", Integer.class)
                .setDefaultValue(10)
                .setDescription("How long to wait for the license-access endpoint before falling "
                        + "back to the cached response.")
                .build();

        // The default path is computed once at class load from user.home. The second argument is
        // the portable form shown in help instead of the expanded path.
        CACHE_FILE = builder.define("cacheFile", String.class)
                .setDefaultValue(Path.of(System.getProperty("user.home"), ".liquibase",
                        "license-access-cache.json").toString(), "~/.liquibase/license-access-cache.json")
                .setDescription("Where the last license-access response is kept, so an endpoint "
                        + "outage does not stop a deployment.")
                .build();
        TRUST_DEVELOPMENT_KEY = builder.define("trustDevelopmentKey", Boolean.class)
                .setDefaultValue(false).setInternal(true).build();

        // Defined under liquibase.platform rather than liquibase.license.
        API_KEY = new ConfigurationDefinition.Builder("liquibase.platform")
                .define("apiKey", String.class)
                .addAliasKey("liquibase.insights.authToken")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .setDescription("API key used to authenticate with the Liquibase Platform. Also sent "
                        + "as a bearer token to the license-access endpoint and, unconditionally, to "
                        + "whatever liquibase.license.tracking.url names -- point both at the same "
                        + "installation, since this one key authenticates to both. Unset means the "
                        + "requests are unauthenticated, which is what a server that does not require "
                        + "a key expects.")
                .build();
    }

    public static String getEndpointUrl() {
        return resolve(ENDPOINT_URL);
    }

    /** An unset timeout means the definition's default, not disabled. */
    public static int getEndpointTimeoutSeconds() {
        // resolve can return null when nothing is set, so the definition default, 10, is used
        // instead.
        Integer seconds = resolve(ENDPOINT_TIMEOUT_SECONDS);
        return seconds == null ? ENDPOINT_TIMEOUT_SECONDS.getDefaultValue() : seconds;
    }

    /** True when the endpoint holds a non-blank URL -- i.e. fetched (Keygen) mode. Read on each call. */
    public static boolean isEndpointConfigured() {
        // A blank value such as "   " counts as unset, which keeps file mode.
        final String url = getEndpointUrl();
        return url != null && !url.isBlank();
    }

    public static Path getCacheFile() {
        return Path.of(resolve(CACHE_FILE));
    }

    /**
     * The platform API key, stripped, or {@code null} when unset or blank.
     *
     * <p>The key is sent as a bearer token header, so a value holding characters
     * that cannot appear in a header value (such as a line break) is refused here,
     * before any request is made.
     */
    public static String getApiKey() {
        // Stripping comes before the header check. So "abc\n" read from a file becomes "abc" and
        // passes, while "ab\ncd" is refused.
        String value = resolve(API_KEY);
        if (value == null) {
            return null;
        }
        String trimmed = value.strip();
        if (trimmed.isEmpty()) {
            // A blank key is treated the same as an unset one.
            return null;
        }
        if (!isSendableAsHeaderValue(trimmed)) {
            // The error names only the setting key, never the rejected value.
            throw LiquibaseErrors.enrich(new InvalidApiKeyException(), "LB-LIC-0027", API_KEY.getKey());
        }
        return trimmed;
    }

    /**
     * Resolves a {@code liquibase.license.*} setting. A failure that is already a
     * LiquibaseUncheckedBusinessException is rethrown unchanged; a number-format
     * failure on the endpoint timeout reports the whole-seconds error; any other
     * runtime failure is reported as an unresolved setting.
     */
    private static <T> T resolve(ConfigurationDefinition<T> definition) {
        try {
            // The business exception is caught first, so an error that already carries its own
            // code is not rewrapped as LB-LIC-0029.
            return definition.getCurrentValue();
        } catch (LiquibaseUncheckedBusinessException alreadyDiagnosed) {
            throw alreadyDiagnosed;
        } catch (RuntimeException e) {
            // Only the timeout gets the whole-seconds error, and only when a NumberFormatException
            // sits somewhere in the cause chain, e.g. for "ten".
            if (ENDPOINT_TIMEOUT_SECONDS.equals(definition) && isNumberFormatFailure(e)) {
                throw notWholeSeconds();
            }
            throw unresolved(definition, e);
        }
    }

    /**
     * Fails with the whole-seconds error when the value cannot be converted to an Integer.
     */
    public static void requireWholeSeconds(Object rawValue) {
        try {
            // The converted value is discarded. This only checks convertibility and reports the
            // same error resolve gives for the timeout.
            ObjectUtil.convert(rawValue, Integer.class);
        } catch (RuntimeException reachedCalculation) {
            throw notWholeSeconds();
        }
    }

    private static LicenseSettingUnresolvedException notWholeSeconds() {
        return LiquibaseErrors.enrich(new LicenseSettingUnresolvedException(),
                "LB-LIC-0031", ENDPOINT_TIMEOUT_SECONDS.getKey());
    }

    /**
     * True for the settings needed to fetch the license: the endpoint, its
     * timeout, the cache file and the API key.
     */
    public static boolean isNeededToFetchLicense(ConfigurationDefinition<?> definition) {
        return ENDPOINT_URL.equals(definition) || ENDPOINT_TIMEOUT_SECONDS.equals(definition)
                || CACHE_FILE.equals(definition) || API_KEY.equals(definition);
    }

    /**
     * Names the setting by its key and the failure by its message, or by its
     * class name when it has no message. The setting's value is not included.
     */
    public static LicenseSettingUnresolvedException unresolved(final ConfigurationDefinition<?> definition,
                                                              final RuntimeException cause) {
        // The cause stays attached to the new exception. A message-less NullPointerException, for
        // example, is named "NullPointerException".
        String detail = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        return LiquibaseErrors.enrich(new LicenseSettingUnresolvedException(),
                "LB-LIC-0029", cause, definition.getKey(), detail);
    }

    /** Number-format, anywhere down the cause chain. */
    private static boolean isNumberFormatFailure(Throwable cause) {
        // Wrapping exceptions can hide the NumberFormatException, so every cause is inspected, not
        // just the top one.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof NumberFormatException) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every character is a tab or a printable ASCII character, i.e.
     * no control characters and nothing at or above DEL.
     */
    private static boolean isSendableAsHeaderValue(final String value) {
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            // ' ' is 32 and DEL is 127, so tab (9) is the only control character allowed. "\r",
            // "\n" and any non-ASCII character such as 'é' are refused.
            if ((c < ' ' && c != '\t') || c >= 127) {
                return false;
            }
        }
        return true;
    }
}
