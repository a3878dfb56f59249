package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.ExpiredLicenseException;
import liquibase.license.pro.keygen.exception.LicenseNotConfiguredException;
import liquibase.license.pro.keygen.exception.StaleLicenseDataException;
import liquibase.license.pro.keygen.exception.UnlicensedByProducerException;

/**
 * The gate: the single decision whether an operation may run, and the reason when it may not.
 *
 * <p>Status ({@code UNLICENSED}, then {@code EXPIRED}) is judged first, by the delivered term; the
 * freshness of the data is judged last, and only when the delivered license is served from cache
 * ({@link SourceMode#ENDPOINT} with {@code servedFromCache}). Named stale-cache causes:
 * {@code LB-LIC-0017} (cached data obtained in the future) and {@code LB-LIC-0011} (cached data past
 * its window).
 *
 * <p>On every refusal the notices are stripped of compliance-pending notices.
 */
public final class LicenseGate {

    private static final String NO_STATED_END_DATE = "no stated end date";
    private static final String A_DATE_BEFORE_TODAY = "a date before today";

    private LicenseGate() {
    }

    /**
     * Evaluates the gate for an acquired delivered license; a null license is refused with the
     * acquisition refusal when there is one, otherwise as not configured.
     */
    public static LicenseVerdict evaluate(RuntimeLicense license, String source, LicenseVerdict.Refusal acquisitionRefusal, Instant now) {
        // A null license skips status resolution, so the verdict carries no status and no notices.
        // A supplied acquisition refusal takes precedence over the generic LB-LIC-0021 refusal,
        // which names the endpoint URL, license key and license file settings.
        if (license == null) {
            return LicenseVerdict.refused(acquisitionRefusal != null ? acquisitionRefusal
                : LicenseVerdict.Refusal.of(LiquibaseErrors.enrich(new LicenseNotConfiguredException(),
                    "LB-LIC-0021", KeygenLicenseConfiguration.ENDPOINT_URL.getKey(),
                    LiquibaseLabsConfiguration.LICENSE_KEY.getKey(),
                    LiquibaseLabsConfiguration.LICENSE_FILE.getKey())), null, List.of());
        }

        // Term dates are compared against the UTC calendar date of now, whatever the host time
        // zone.
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        LicenseStatus status = LicenseStatusResolver.resolve(license.status(), license.kind(), license.term(), today);
        // Notices are built before the status checks so that a refusal still carries them, minus
        // the compliance-pending ones.
        List<LicenseNotice> notices = LicenseNotices.of(license, status, today);

        // UNLICENSED is checked before EXPIRED, and both before freshness, so a refused status is
        // reported even when cached data is also stale.
        if (status == LicenseStatus.UNLICENSED) {
            UnlicensedByProducerException cause = LiquibaseErrors.enrich(new UnlicensedByProducerException(),
                "LB-LIC-0020", source, statedTermEnd(license));
            return refused(LicenseVerdict.Refusal.of(cause), status, notices);
        }
        if (status == LicenseStatus.EXPIRED) {
            ExpiredLicenseException cause = LiquibaseErrors.enrich(new ExpiredLicenseException(),
                "LB-LIC-0018", endedTermEnd(license), KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
            return refused(LicenseVerdict.Refusal.of(cause), status, notices);
        }

        // Adds the delivered file's own download-window notice when that window has passed.
        notices = LicenseNotices.withFileWindow(notices, license, now);

        // The file-window notice is added only after the status checks pass, so UNLICENSED and
        // EXPIRED refusals never include it, while freshness refusals do.
        LicenseVerdict.Refusal freshness;
        if ((freshness = freshnessRefusal(license, source, now)) != null) {
            return refused(freshness, status, notices);
        }
        return LicenseVerdict.allowed(status, notices);
    }

    /**
     * Only compliance-pending notices are dropped; the others keep their order.
     */
    private static LicenseVerdict refused(LicenseVerdict.Refusal refusal, LicenseStatus status, List<LicenseNotice> notices) {
        List<LicenseNotice> told = notices.stream()
            .filter(notice -> notice.kind() != LicenseNotice.Kind.COMPLIANCE_PENDING)
            .toList();
        return LicenseVerdict.refused(refusal, status, told);
    }

    private static LicenseVerdict.Refusal freshnessRefusal(RuntimeLicense license, String source, Instant now) {
        RuntimeLicense.Freshness freshness = license.freshness();
        // Only a cache-served ENDPOINT license is checked for freshness. A license without
        // freshness data, or from any other source mode, is never refused here.
        if (freshness == null || license.sourceMode() != SourceMode.ENDPOINT || !license.servedFromCache()) {
            return null;
        }
        // Future-dated data is tested first, so data obtained after now is reported as LB-LIC-0017
        // even if it is also past its window.
        if (freshness.isFromTheFuture(now)) {
            StaleLicenseDataException cause = LiquibaseErrors.enrich(new StaleLicenseDataException(),
                "LB-LIC-0017", freshness.obtainedAt(), now);
            return LicenseVerdict.Refusal.of(cause);
        }
        if (freshness.isPastItsWindow(now)) {
            StaleLicenseDataException cause = LiquibaseErrors.enrich(new StaleLicenseDataException(),
                "LB-LIC-0011", source, freshness.staleAfter(), freshness.obtainedAt(), statedTermEnd(license));
            return LicenseVerdict.Refusal.of(cause);
        }
        return null;
    }

    /**
     * With no end date, the unlicensed and stale messages say "no stated end date".
     */
    private static Object statedTermEnd(RuntimeLicense license) {
        LocalDate end = license.term() == null ? null : license.term().expiresAt();
        return end == null ? NO_STATED_END_DATE : end;
    }

    /**
     * With no end date, an expired license is worded as having ended on "a date before today".
     */
    private static Object endedTermEnd(RuntimeLicense license) {
        LocalDate end = license.term() == null ? null : license.term().expiresAt();
        return end == null ? A_DATE_BEFORE_TODAY : end;
    }

}
