package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import liquibase.license.pro.keygen.exception.LicenseVerifyKeyException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * The reading of a signed license response body: one wrapper per array element.
 *
 * <p>{@link #from} verifies every wrapper against the trusted keys and fails the whole response if any
 * wrapper cannot be verified, read or mapped, or if any wrapper's term refuses. The capability,
 * component, database-type and module grants are the unions across the distinct wrappers, and the
 * capacity grants are the sums of their totals; wrappers are counted once per governing-file identity.
 */
public final class SignedLicenseEvidence {

    private final List<RuntimeLicense> granting;
    private final boolean anyInForce;
    private final String keyFingerprint;
    private final Set<String> contributingKeyFingerprints;
    private final String describedEndpoint;
    private final boolean unlicensedConsolidated;
    private final LocalDate latestExpiry;
    private final LocalDate latestEffectiveEnd;

    private SignedLicenseEvidence(List<RuntimeLicense> granting,
            boolean anyInForce,
            String keyFingerprint,
            Set<String> contributingKeyFingerprints,
            String describedEndpoint,
            boolean unlicensedConsolidated,
            LocalDate latestExpiry,
            LocalDate latestEffectiveEnd) {
        this.granting = List.copyOf(granting);
        this.anyInForce = anyInForce;
        this.keyFingerprint = keyFingerprint;
        this.contributingKeyFingerprints = Collections.unmodifiableSet(
                new LinkedHashSet<>(contributingKeyFingerprints));
        this.describedEndpoint = describedEndpoint;
        this.unlicensedConsolidated = unlicensedConsolidated;
        this.latestExpiry = latestExpiry;
        this.latestEffectiveEnd = latestEffectiveEnd;
    }

    /**
     * Verifies every wrapper under {@code data}, maps each to the engine model, de-duplicates them by
     * governing-file identity, and collects the grants.
     *
     * @param data the response's {@code data} payload; must be a non-empty array
     */
    public static SignedLicenseEvidence from(JsonNode data,
                                             String describedEndpoint,
                                             Clock clock,
                                             List<String> trustedKeys)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        // A missing, non-array or empty payload is refused outright with LB-LIC-0023, so an empty
        // response never yields evidence that grants nothing.
        if (data == null || !data.isArray() || data.isEmpty()) {
            throw LiquibaseErrors.enrich(
                    new LicenseAccessResponseException(),
                    "LB-LIC-0023",
                    describedEndpoint,
                    KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
        }
        List<RuntimeLicense> granting = new ArrayList<>();
        Set<String> counted = new LinkedHashSet<>();
        String keyFingerprint = null;
        Set<String> contributingKeyFingerprints = new LinkedHashSet<>();
        // Stays false unless a standalone wrapper is VALID or GRACE. A response made only of
        // dependent wrappers is never in force.
        boolean anyInForce = false;
        boolean statesUnlicensedConsolidated = false;
        LocalDate latestExpiry = null;
        LocalDate latestEffectiveEnd = null;
        for (JsonNode element : data) {
            // Verification comes first. Any unverifiable wrapper aborts the whole response before
            // its contents are mapped.
            KeygenShLicenseFile governing = verified(element, trustedKeys, describedEndpoint);
            if (keyFingerprint == null) {
                // The first verified wrapper's fingerprint is the one reported for the grant.
                keyFingerprint = governing.getKeyFingerprint();
            }
            // Every verified wrapper's fingerprint is recorded, whatever its kind, status or duplication.
            contributingKeyFingerprints.add(governing.getKeyFingerprint());
            // Mapping failures are reported as LB-LIC-0024, like verification failures.
            RuntimeLicense mapped = mapped(governing, clock, describedEndpoint);
            // Terms are judged per wrapper: a single refusing wrapper fails the whole response.
            String refusal = DevVerifyKey.termRefusal(mapped, LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC));
            if (refusal != null) {
                throw LiquibaseErrors.enrich(
                        new LicenseAccessResponseException(),
                        "LB-LIC-0028",
                        describedEndpoint,
                        refusal);
            }
            // Each governing-file identity is counted once.
            if (counted.add(identityOf(governing, element))) {
                granting.add(mapped);
            }
            // Recorded before the standalone check, so even a dependent wrapper can set this flag.
            if (mapped.kind() == LicenseKind.CONSOLIDATED && mapped.status() == LicenseStatus.UNLICENSED) {
                statesUnlicensedConsolidated = true;
            }
            if (!governs(mapped)) {
                // A wrapper that does not stand alone still grants, but adds nothing to the in-force
                // status or to the expiry horizon.
                continue;
            }
            if (mapped.status() == LicenseStatus.VALID || mapped.status() == LicenseStatus.GRACE) {
                anyInForce = true;
            }
            // Track the horizon two ways: the latest raw expiry and the latest effective end
            // (expiry plus grace).
            LocalDate expires = expiryOf(mapped);
            if (expires != null && (latestExpiry == null || expires.isAfter(latestExpiry))) {
                latestExpiry = expires;
            }
            LocalDate coveredUntil = coveredUntil(mapped);
            if (coveredUntil != null && (latestEffectiveEnd == null || coveredUntil.isAfter(latestEffectiveEnd))) {
                latestEffectiveEnd = coveredUntil;
            }
        }
        return new SignedLicenseEvidence(granting, anyInForce, keyFingerprint, contributingKeyFingerprints,
                describedEndpoint, statesUnlicensedConsolidated, latestExpiry, latestEffectiveEnd);
    }

    /**
     * Refuses any claimed value the granted set does not cover, naming the ungranted values.
     */
    public void requireGranted(String claim, Collection<String> claimed, Set<String> granted)
            throws LicenseAccessResponseException {
        // A null claim refuses nothing. Null ids inside the claim are skipped, and every ungranted
        // id is named, in claim order.
        if (claimed == null) {
            return;
        }
        List<String> extra = new ArrayList<>();
        for (String id : claimed) {
            if (id != null && !granted.contains(id)) {
                extra.add(id);
            }
        }
        if (!extra.isEmpty()) {
            throw LiquibaseErrors.enrich(
                    new LicenseAccessResponseException(),
                    "LB-LIC-0025",
                    describedEndpoint,
                    claim,
                    String.join(", ", extra));
        }
    }

    /**
     * Refuses a claimed total that exceeds the granted total.
     */
    public void requireAtMost(String claim, Integer claimed, int granted)
            throws LicenseAccessResponseException {
        // A null claim or one equal to the grant passes. A claim of 12 against a grant of 10 fails
        // with "12 (the licenses grant 10)".
        if (claimed == null || claimed <= granted) {
            return;
        }
        throw LiquibaseErrors.enrich(
                new LicenseAccessResponseException(),
                "LB-LIC-0025",
                describedEndpoint,
                claim,
                claimed + " (the licenses grant " + granted + ")");
    }

    /**
     * The union of the capabilities stated by the counted wrappers.
     */
    public Set<String> grantedCapabilities() {
        // Only counted wrappers contribute. Iteration order follows first appearance across
        // wrappers.
        return unionOf(RuntimeLicense::capabilities);
    }

    public Set<String> grantedComponents() {
        return unionOf(RuntimeLicense::components);
    }

    public Set<String> grantedDbTypes() {
        return unionOf(RuntimeLicense::dbTypesList);
    }

    public Set<String> grantedModuleIds() {
        return unionOf(lic -> lic.modules().keySet());
    }

    public Set<String> grantedTiers() {
        return statedBy(RuntimeLicense::tier);
    }

    public Set<String> grantedSupports() {
        return statedBy(RuntimeLicense::support);
    }

    public int grantedDbTypesTotal() {
        // Unstated totals add nothing. Totals of 5, none and 3 give 8.
        return sumOf(RuntimeLicense::dbTypesCapacity);
    }

    public int grantedDbTargetsTotal() {
        return sumOf(RuntimeLicense::dbTargetsCapacity);
    }

    public String keyFingerprint() {
        return keyFingerprint;
    }

    /**
     * Every trusted-key fingerprint that verified a wrapper in the response.
     */
    public Set<String> contributingKeyFingerprints() {
        return contributingKeyFingerprints;
    }

    /**
     * Whether at least one standalone wrapper is valid or within grace.
     */
    public boolean hasLiveGoverningFile() {
        return anyInForce;
    }

    /**
     * The latest expiry among the standalone wrappers.
     */
    public LocalDate latestExpiry() {
        return latestExpiry;
    }

    /**
     * The latest effective end (expiry plus grace) among the standalone wrappers, kept distinct from
     * {@link #latestExpiry()}.
     */
    public LocalDate latestEffectiveEnd() {
        return latestEffectiveEnd;
    }

    /**
     * Whether a verified wrapper states an unlicensed consolidated grant.
     */
    public boolean statesUnlicensedConsolidated() {
        return unlicensedConsolidated;
    }

    /**
     * Whether the license's kind stands alone.
     */
    private static boolean governs(RuntimeLicense maped) {
        // A null kind never governs.
        return maped.kind() != null && maped.kind().standsAlone();
    }

    // Every verification failure is reported as LB-LIC-0024, with the reason it failed.
    private static KeygenShLicenseFile verified(JsonNode element,
                                                List<String> trustedKeys,
                                                String describedEndpoint)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        try {
            // Only UntrustedLicenseKeyException keeps its own type, carrying the tried
            // fingerprints. Other failures become LicenseAccessResponseException with the cause
            // attached.
            return KeygenShLicenseFile.verify(element.asText(""), trustedKeys, describedEndpoint);
        } catch (UntrustedLicenseKeyException e) {
            throw LiquibaseErrors.enrich(
                    new UntrustedLicenseKeyException().withTriedFingerprints(e.getTriedFingerprints()),
                    "LB-LIC-0024",
                    describedEndpoint,
                    "it verified against none of the trusted keys (tried " + String.join(", ", e.getTriedFingerprints()) + ")",
                    KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
        } catch (LicenseFileException e) {
            throw unreadable(describedEndpoint, e, "it could not be read");
        } catch (LicenseVerifyKeyException e) {
            throw unreadable(describedEndpoint, e,
                    "no usable verify key is available in this Liquibase build to check it against");
        }
    }

    private static RuntimeLicense mapped(KeygenShLicenseFile governing,
                                         Clock clock,
                                         String describedEndpoint)
            throws LicenseAccessResponseException {
        try {
            return LicenseFileAdapter.adapt(governing, clock, describedEndpoint);
        } catch (LicenseFileException e) {
            throw unreadable(describedEndpoint, e, "Liquibase could not read what it states");
        }
    }

    private static LicenseAccessResponseException unreadable(String describedEndpoint,
                                                             Throwable cause,
                                                             String reason) {
        return LiquibaseErrors.enrich(
                new LicenseAccessResponseException(),
                "LB-LIC-0024",
                cause,
                describedEndpoint,
                reason,
                KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
    }

    // The dataset's record id, or the wrapper text without whitespace when no id is stated.
    private static String identityOf(KeygenShLicenseFile governing, JsonNode element) {
        // An empty id falls back to the wrapper text with all whitespace removed, so copies that
        // differ only in spacing count once.
        String id = governing.getDataset().path("data").path("id").asText("");
        return id.isEmpty() ? element.asText("").replaceAll("\\s", "") : id;
    }

    private static LocalDate expiryOf(RuntimeLicense mapped) {
        return mapped.term() == null ? null : mapped.term().expiresAt();
    }

    private static LocalDate coveredUntil(RuntimeLicense mapped) {
        return mapped.term() == null
                ? null : effectiveEnd(mapped.term().expiresAt(), mapped.term().graceDays());
    }

    /**
     * The last day the term covers: {@code expiresAt + graceDays}. A missing grace counts as none; an
     * overflow saturates to {@link LocalDate#MAX}.
     */
    static LocalDate effectiveEnd(LocalDate expiresAt, Integer graceDays) {
        // A null expiry returns null and a null grace returns the expiry unchanged. A negative
        // grace moves the end earlier.
        if (expiresAt == null || graceDays == null) {
            return expiresAt;
        }
        // plusDays throws DateTimeException when the result passes the supported year range.
        // Saturating keeps a huge grace from failing the whole response.
        try {
            return expiresAt.plusDays(graceDays);
        } catch (DateTimeException | ArithmeticException tooLate) {
            return LocalDate.MAX;
        }
    }

    private Set<String> unionOf(Function<RuntimeLicense, Collection<String>> grant) {
        Set<String> union = new LinkedHashSet<>();
        for (RuntimeLicense license : granting) {
            Collection<String> stated = grant.apply(license);
            if (stated != null) {
                stated.stream().filter(Objects::nonNull).forEach(union::add);
            }
        }
        return union;
    }

    private Set<String> statedBy(Function<RuntimeLicense, String> grant) {
        Set<String> stated = new LinkedHashSet<>();
        for (RuntimeLicense license : granting) {
            String value = grant.apply(license);
            if (value != null) {
                stated.add(value);
            }
        }
        return stated;
    }

    private int sumOf(Function<RuntimeLicense, RuntimeLicense.Capacity> capacity) {
        return granting.stream()
                .map(capacity)
                .filter(Objects::nonNull)
                .map(RuntimeLicense.Capacity::total)
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .sum();
    }
}
