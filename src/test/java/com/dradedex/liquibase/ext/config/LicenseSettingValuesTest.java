/*
 * Checks how licence settings read from the Liquibase scope are parsed, trimmed, validated or
 * given defaults. Each getter is called once with nothing in scope to see its default. It is then
 * called inside a child scope holding a single key, so the getter sees that value; the child scope
 * ends when the runner returns, so no value reaches later checks. A bad value either throws a
 * coded exception or quietly falls back to the default, depending on the setting.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.Scope;
import liquibase.license.pro.keygen.exception.InvalidApiKeyException;
import liquibase.license.pro.keygen.exception.LicenseSettingUnresolvedException;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseSettingValuesTest {

    /**
     * Runs the getter in a child scope holding exactly one setting. Map.of rejects a null key or
     * value, so an unset setting cannot be expressed through this helper; those cases call the
     * getter directly instead.
     */
    private static <T> T with(String key, Object value, Scope.ScopedRunnerWithReturn<T> runner) throws Exception {
        return Scope.child(Map.of(key, value), runner);
    }

    @Test
    void endpointTimeoutMustBeWholeSeconds() throws Exception {
        String key = "liquibase.license.endpointTimeoutSeconds";
        // With no value in scope the timeout is 10. Text that is not a whole number, such as
        // "ten", is refused with code LB-LIC-0031 rather than falling back.
        assertEquals(10, KeygenLicenseConfiguration.getEndpointTimeoutSeconds());
        assertEquals(30, with(key, "30", KeygenLicenseConfiguration::getEndpointTimeoutSeconds));
        LicenseSettingUnresolvedException e = assertThrows(LicenseSettingUnresolvedException.class,
                () -> with(key, "ten", KeygenLicenseConfiguration::getEndpointTimeoutSeconds));
        assertEquals("LB-LIC-0031", e.getErrorCode());
    }

    @Test
    void apiKeyIsStrippedAndRefusedWhenAHeaderCannotCarryIt() throws Exception {
        String key = "liquibase.platform.apiKey";
        assertNull(KeygenLicenseConfiguration.getApiKey());
        // A key of only whitespace counts as absent. Surrounding whitespace, including a trailing
        // newline, is stripped, so " abc\n" yields "abc".
        assertNull(with(key, "   ", KeygenLicenseConfiguration::getApiKey));
        assertEquals("abc", with(key, " abc\n", KeygenLicenseConfiguration::getApiKey));
        // The second setting name supplies the key when the first one is unset.
        assertEquals("xyz", with("liquibase.insights.authToken", "xyz", KeygenLicenseConfiguration::getApiKey));
        // A newline inside the key and a non-ASCII character are both refused. The message is also
        // checked not to repeat the rejected value.
        for (String bad : new String[]{"ab\ncd", "é"}) {
            InvalidApiKeyException e = assertThrows(InvalidApiKeyException.class,
                    () -> with(key, bad, KeygenLicenseConfiguration::getApiKey));
            assertEquals("LB-LIC-0027", e.getErrorCode());
            assertFalse(e.getMessage().contains(bad), e.getMessage());
        }
    }

    @Test
    void endpointAndCacheFile() throws Exception {
        String key = "liquibase.license.endpointUrl";
        assertFalse(with(key, "  ", KeygenLicenseConfiguration::isEndpointConfigured));
        assertTrue(with(key, "https://licence.test/access", KeygenLicenseConfiguration::isEndpointConfigured));
        assertEquals(Path.of(System.getProperty("user.home"), ".liquibase", "license-access-cache.json"),
                KeygenLicenseConfiguration.getCacheFile());
    }

    @Test
    void trackingPayloadVersionAndRetryDelaysFallBackToTheirDefaults() throws Exception {
        String version = "liquibase.license.tracking.payloadVersion";
        assertEquals(1, with(version, 1, UsageTrackingConfiguration::payloadVersion));
        assertEquals(2, with(version, 2, UsageTrackingConfiguration::payloadVersion));
        // Only 1 and 2 are honoured as given; 0 and 3 both come back as 2, the default.
        assertEquals(2, with(version, 0, UsageTrackingConfiguration::payloadVersion));
        assertEquals(2, with(version, 3, UsageTrackingConfiguration::payloadVersion));

        String delays = "liquibase.license.tracking.retryDelaysMillis";
        List<Long> fallback = List.of(1000L, 5000L, 25000L);
        assertEquals(fallback, UsageTrackingConfiguration.retryDelaysMillis());
        // The list is split on commas with spaces trimmed, and one trailing comma is tolerated, so
        // "1000," gives a single delay.
        assertEquals(List.of(0L, 250L), with(delays, "0, 250", UsageTrackingConfiguration::retryDelaysMillis));
        assertEquals(List.of(1000L), with(delays, "1000,", UsageTrackingConfiguration::retryDelaysMillis));
        // An empty middle entry, a negative number, a lone comma or a non-number each discard the
        // whole value. The result is then the default 1000, 5000, 25000, not the valid entries
        // alone.
        for (String bad : new String[]{"1000,,5000", "-1", ",", "x"}) {
            assertEquals(fallback, with(delays, bad, UsageTrackingConfiguration::retryDelaysMillis), bad);
        }
    }
}
