package liquibase.license.pro.tracking;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.pro.keygen.RuntimeLicense;
import liquibase.license.pro.keygen.RuntimeLicenseSource;
import liquibase.util.LiquibaseUtil;
import liquibase.util.NetUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemProperties;

/**
 * The invocation being tracked: the license snapshot, the identity handles, the command and
 * outcome, and the event instant (truncated to whole seconds). Pure data; gathered by
 * {@link #current(liquibase.license.LicenseTrackList, Clock)}.
 *
 * @param license           the runtime license snapshot, or {@code null} when the license service
 *                          does not provide one
 * @param licenseHandle     the handle of the key this run presented, derived from {@code null}
 *                          when no license service is available or no key was presented
 * @param trackingId        the configured tracking id, else the derived {@code user@hostname}
 * @param hashedHostname    the local hashed hostname
 * @param cliVersion        the Liquibase version
 * @param eventInstant      the event instant
 * @param command           the command, from {@code LicenseTrackList}, else {@link #UNKNOWN}
 * @param result            the outcome, same source and fallback
 */
public record RunContext(
    RuntimeLicense license,
    String licenseHandle,
    String trackingId,
    String hashedHostname,
    String cliVersion,
    Instant eventInstant,
    String command,
    String result
) {

    /** The state of a fact that was not stated for this run. */
    public static final String UNKNOWN = "unknown";

    public static RunContext current(LicenseTrackList track, Clock clock) {
        final LicenseService licenseService = licenseService();
        // The runtime license is present only when the service also implements
        // RuntimeLicenseSource. Truncation drops the fraction, so 10:15:30.999 becomes 10:15:30.
        return new RunContext(
            licenseService instanceof RuntimeLicenseSource source ? source.getRuntimeLicense() : null,
            LicenseHandle.of(presentedKey(licenseService)),
            resolvedTrackingId(),
            NodeIdentity.localHashedHostname(),
            LiquibaseUtil.getBuildVersion(),
            clock.instant().truncatedTo(ChronoUnit.SECONDS),
            stated(track.getCommand()),
            stated(track.getOutcome()));
    }

    /**
     * Null becomes "unknown", so here an absent fact and a stated "unknown" look the same, though
     * IdempotencyKey tells them apart.
     */
    private static String stated(String value) {
        return value == null ? UNKNOWN : value;
    }

    private static LicenseService licenseService() {
        final LicenseServiceFactory factory = Scope.getCurrentScope()
            .getSingleton(LicenseServiceFactory.class);
        // This is null when no LicenseServiceFactory is registered in the current scope.
        return factory == null ? null : factory.getLicenseService();
    }

    /** The key this run presented, when one was configured. */
    private static String presentedKey(LicenseService licenseService) {
        if (licenseService == null) {
            return null;
        }
        final ConfiguredValue<String> presented = licenseService.getLicenseKey();
        // Only a found value counts as presented; a null or unfound ConfiguredValue gives null.
        return presented != null && presented.found() ? presented.getValue() : null;
    }

    /**
     * The configured {@link liquibase.license.LicenseTrackingArgs#TRACKING_ID}, else the derived
     * {@code user@hostname}.
     */
    private static String resolvedTrackingId() {
        final ConfiguredValue<String> configured = LicenseTrackingArgs.TRACKING_ID
            .getCurrentConfiguredValue();
        // A found tracking id is returned as configured, without stripping or checking.
        if (configured.found()) {
            return configured.getValue();
        }
        // StringUtils.joinWith writes a null element as empty, so a missing user name gives
        // "@hostname".
        return StringUtils.joinWith("@", SystemProperties.getUserName(), NetUtil.getLocalHostName());
    }
}
