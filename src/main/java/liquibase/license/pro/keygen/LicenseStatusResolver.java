/*
 * Combines a reported status with the license kind, its term and today's UTC date to decide
 * whether a license is valid, in grace, expired or unlicensed.
 */
package liquibase.license.pro.keygen;

import java.time.LocalDate;

public final class LicenseStatusResolver {

    private LicenseStatusResolver() {
    }

    public static LicenseStatus resolve(LicenseStatus reported, LicenseKind kind,
                                        RuntimeLicense.Term term, LocalDate todayUtc) {
        if (reported == LicenseStatus.UNLICENSED) {
            return LicenseStatus.UNLICENSED;
        }
        LocalDate expiresAt;
        expiresAt = term == null ? null : term.expiresAt();
        // A legacy license reported as expired without an end date stays expired.
        if (reported == LicenseStatus.EXPIRED && kind == LicenseKind.LEGACY && expiresAt == null) {
            return LicenseStatus.EXPIRED;
        }
        if (expiresAt == null) {
            return kind == LicenseKind.LEGACY ? LicenseStatus.VALID : LicenseStatus.UNLICENSED;
        }
        if (!todayUtc.isAfter(expiresAt)) {
            return LicenseStatus.VALID;
        }
        // With expiry on day D and 7 grace days, days D+1 through D+7 are grace, and D+8 onward is
        // expired.
        if (todayUtc.isAfter(expiresAt.plusDays(term.graceDaysOrZero()))) {
            return LicenseStatus.EXPIRED;
        }
        return LicenseStatus.GRACE;
    }
}
