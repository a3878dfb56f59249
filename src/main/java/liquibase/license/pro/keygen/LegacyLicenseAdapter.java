package liquibase.license.pro.keygen;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.function.Supplier;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.Location;
import liquibase.license.pro.DradedexTrueLicenseService;
import liquibase.license.pro.keygen.exception.LicenseFileException;

/**
 * Brings a legacy license into the shape of a {@link RuntimeLicense}.
 * <p>
 * The legacy engine, {@link DradedexTrueLicenseService}, is asked for its verdict rather than the
 * expiry date being read out of the file independently.
 */
public final class LegacyLicenseAdapter {

    /** The subject the legacy license is checked against. */
    private static final String LEGACY_SUBJECT = "Liquibase Pro";

    private LegacyLicenseAdapter() {
    }

    /**
     * Installs the given location as a legacy license and adapts its terms.
     *
     * @throws LicenseFileException the location is not a valid legacy license and the engine
     *                              does not report it as expired
     */
    public static RuntimeLicense adapt(Location location) throws LicenseFileException {
        return adapt(location, Clock.systemUTC());
    }

    static RuntimeLicense adapt(final Location location, final Clock clock) throws LicenseFileException {
        return adapt(location, clock, DradedexTrueLicenseService::new);
    }

    /**
     * @param verifierFactory supplies the engine to ask; replaceable so tests can hand back an
     *                        engine with a chosen answer
     */
    static RuntimeLicense adapt(final Location location, final Clock clock,
                                final Supplier<DradedexTrueLicenseService> verifierFactory)
            throws LicenseFileException {
        final DradedexTrueLicenseService legacyVerifier = verifierFactory.get();
        final LicenseInstallResult result = legacyVerifier.installLicense(location);
        // Both a zero install code and a valid verdict for the subject are required before the
        // license counts as active.
        if (result.code == 0 && legacyVerifier.licenseIsValid(LEGACY_SUBJECT)) {
            RuntimeLicense.Term term = termOf(legacyVerifier.getExpirationDate());
            // The clock's zone supplies today's date; with the default UTC clock this matches the
            // UTC date termOf derives.
            return legacy(
                LicenseStatusResolver.resolve(null, LicenseKind.LEGACY, term, LocalDate.now(clock)),
                term, holderOf(legacyVerifier));
        }

        // A license that is not valid but states an expiry date is reported as expired.
        RuntimeLicense.Term stated = termOf(legacyVerifier.getExpirationDate());
        // Any license that is not valid but states an expiry is reported EXPIRED, whatever the
        // install result code says.
        if (stated != null && stated.expiresAt() != null) {
            return legacy(LicenseStatus.EXPIRED, stated, holderOf(legacyVerifier));
        }
        // The install messages are checked first, then the engine's license info.
        if (saysExpired(result) || DradedexTrueLicenseService.saysExpired(legacyVerifier.getLicenseInfo())) {
            // Expired, but no date is known: the term is left unstated rather than guessed.
            return legacy(LicenseStatus.EXPIRED,
                new RuntimeLicense.Term(null, null, null), null);
        }
        // The license is neither valid nor recognisably expired, so the engine's own messages are
        // passed on as the reason.
        throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0015",
            location.name, reasonOf(result));
    }

    /** Whether the install result's messages say the license has expired. */
    static boolean saysExpired(final LicenseInstallResult result) {
        // A null result or null message list never counts as expired.
        return result != null && result.messages != null
                && DradedexTrueLicenseService.saysExpired(String.join(" ", result.messages));
    }

    private static RuntimeLicense legacy(LicenseStatus status, RuntimeLicense.Term term,
                                         RuntimeLicense.Customer holder) {
        return RuntimeLicense.builder()
            .status(status)
            .kind(LicenseKind.LEGACY)
            .sourceMode(SourceMode.KEY)
            .customer(holder)
            .term(term)
            .build();
    }

    /** The installed license's issuee as customer, or null when none is stated. */
    private static RuntimeLicense.Customer holderOf(final DradedexTrueLicenseService legacyVerifier) {
        final LicenseInfo info = legacyVerifier.getLicenseInfoObject();
        final String holder = info == null ? null : info.getIssuedTo();
        // A blank issuee is treated the same as none.
        return holder == null || holder.isBlank() ? null : new RuntimeLicense.Customer(null, holder);
    }

    private static RuntimeLicense.Term termOf(Date expirationDate) {
        if (expirationDate == null) {
            // An all-null term is returned rather than null, so callers can always read it.
            return new RuntimeLicense.Term(null, null, null);
        }
        // The last accepted instant is one millisecond before the expiration; its UTC date is
        // the last day of the term.
        final Instant lastValidInstant = expirationDate.toInstant().minusMillis(1L);
        // For example, an expiration at 00:00:00.000 UTC on a given day gives 23:59:59.999 on the
        // day before, so the day before is the last day of the term.
        return new RuntimeLicense.Term(null, LocalDate.ofInstant(lastValidInstant, ZoneOffset.UTC), null);
    }

    private static String reasonOf(LicenseInstallResult result) {
        if (result.messages == null) {
            return UNSTATED_REASON;
        }
        String joined = String.join(" ", result.messages).trim();
        return joined.isEmpty() ? UNSTATED_REASON : joined;
    }

    private static final String UNSTATED_REASON = "not a valid license";
}
