/*
 * Declares the usage-tracking settings under liquibase.license.tracking and adds two accessors
 * that validate raw values before use. payloadVersion accepts only 1 or 2, and retryDelaysMillis
 * parses the comma-separated retry string through parseRetryDelaysMillis; both log a warning
 * through the current Scope and return a built-in default rather than throwing. The spool
 * directory and the required flag have no accessor here and are read directly from their
 * definitions.
 */
package com.dradedex.liquibase.ext.config;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration for usage tracking.
 *
 * <p>What an operator can tune is the payload version, the offline spool,
 * the enforcement policy and the retry schedule. All keys live under
 * {@code liquibase.license.tracking}.
 */
public class UsageTrackingConfiguration implements AutoloadedConfigurations {

    /**
     * Serves both as the definition's default and as the value payloadVersion falls back to, so
     * the two stay aligned.
     */
    private static final int DEFAULT_PAYLOAD_VERSION = 2;

    /**
     * Immutable fallback schedule holding the same numbers as the string default of
     * RETRY_DELAYS_MILLIS below; the two must be changed together.
     */
    private static final List<Long> DEFAULT_RETRY_DELAYS_MILLIS = List.of(1000L, 5000L, 25000L);

    public static final ConfigurationDefinition<Integer> PAYLOAD_VERSION;
    public static final ConfigurationDefinition<String> SPOOL_DIR;
    public static final ConfigurationDefinition<Boolean> REQUIRED;
    public static final ConfigurationDefinition<String> RETRY_DELAYS_MILLIS;

    static {
        ConfigurationDefinition.Builder builder =
                new ConfigurationDefinition.Builder("liquibase.license.tracking");

        PAYLOAD_VERSION = builder.define("payloadVersion", Integer.class)
                .setDefaultValue(DEFAULT_PAYLOAD_VERSION)
                .setDescription("Version of the usage data sent for license tracking. "
                        + "2, the default, adds the versioned usage event (command, result, CLI version, "
                        + "hashed node, idempotency key) and never carries the license key. 1 is the format "
                        + "Liquibase 5 sends; use it only if the server receiving usage does not read version 2.")
                .build();

        SPOOL_DIR = builder.define("spoolDir", String.class)
                .setDescription("Directory where usage that could not be delivered is saved. Saved usage "
                        + "is sent again at the start of the next run and removed once accepted. Unset, nothing "
                        + "is saved. Files are owner-only where the file system allows it; version 1 usage can "
                        + "carry a pre-6 license key, so choose a directory only the running user can read.")
                .build();

        REQUIRED = builder.define("required", Boolean.class)
                .setDefaultValue(Boolean.FALSE)
                .setDescription("When true, a run whose usage is not accepted fails with LB-TRK-0001 "
                        + "instead of printing a warning. Off by default, so a tracking failure never blocks "
                        + "a database operation.")
                .build();

        // Stored as a raw string; it is only checked when retryDelaysMillis parses it.
        RETRY_DELAYS_MILLIS = builder.define("retryDelaysMillis", String.class)
                .setDefaultValue("1000,5000,25000")
                .setDescription("Comma-separated waits, in milliseconds, between tries when the usage "
                        + "tracking server does not answer.")
                .setHidden(true)
                .build();
    }

    /**
     * The version of the usage payload to send, defaulting to 2 when the
     * configured value is absent or not one the client can produce.
     */
    public static int payloadVersion() {
        Integer configured = PAYLOAD_VERSION.getCurrentValue();
        // Any value other than 1 or 2 is rejected, e.g. 3 logs a warning naming the key and
        // returns 2; null is tested first so the comparisons never unbox it.
        if (configured == null || (configured != 1 && configured != 2)) {
            Scope.getCurrentScope().getLog(UsageTrackingConfiguration.class).warning(
                    "Ignoring invalid value '" + configured + "' for " + PAYLOAD_VERSION.getKey() + "; using 2.");
            return DEFAULT_PAYLOAD_VERSION;
        }
        return configured;
    }

    /**
     * The retry schedule, falling back to the default when the configured value
     * is not a comma-separated list of non-negative millisecond values. A bad
     * value is logged rather than failing the run.
     */
    public static List<Long> retryDelaysMillis() {
        String configured = RETRY_DELAYS_MILLIS.getCurrentValue();
        List<Long> parsed = parseRetryDelaysMillis(configured);
        // Null from the parser covers every rejection, so one warning handles blank input, bad
        // numbers and negatives alike; callers get either the shared immutable default or a fresh
        // ArrayList, so they should not modify the result.
        if (parsed == null) {
            Scope.getCurrentScope().getLog(UsageTrackingConfiguration.class).warning(
                    "Ignoring invalid value '" + configured + "' for " + RETRY_DELAYS_MILLIS.getKey()
                            + "; expected a comma-separated list of non-negative numbers. Using the default "
                            + "schedule " + DEFAULT_RETRY_DELAYS_MILLIS + ".");
            return DEFAULT_RETRY_DELAYS_MILLIS;
        }
        return parsed;
    }

    private static List<Long> parseRetryDelaysMillis(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        List<Long> delays = new ArrayList<>();
        // String.split drops trailing empty pieces, so "500," parses to [500], while ",500" or
        // "500,,2000" leaves an empty piece that fails parseLong and rejects the whole value.
        for (String part : raw.split(",")) {
            long value;
            try {
                // Each piece is trimmed, so "1000, 5000" is accepted; a number beyond the long
                // range also throws NumberFormatException and rejects the list.
                value = Long.parseLong(part.trim());
            } catch (NumberFormatException notANumber) {
                return null;
            }
            // Zero is allowed, meaning no wait; only negatives are refused.
            if (value < 0L) {
                return null;
            }
            delays.add(value);
        }
        // A value made only of commas, such as ",", splits into no pieces, so the empty list is
        // treated as invalid too.
        return delays.isEmpty() ? null : delays;
    }
}
