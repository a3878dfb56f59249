/*
 * Turns a delivered license into an ordered, unmodifiable list of plain-sentence notices. The `of`
 * method puts the term notice, if any, first and then the compliance notices, with both helpers
 * appending to one working list. `withFileWindow` can then splice a file download-window notice in
 * after the leading term notices. `forEveryRun` narrows a finished list to the notices that print
 * on every run. The class keeps no state between calls, and its format strings are filled with
 * `String.format`.
 */
package liquibase.license.pro.keygen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The license notices: pre-expiry, grace, the compliance findings (or "pending"), and the file
 * download window, each as a plain sentence.
 */
public final class LicenseNotices {

    /** The pre-expiry window when the license states none. */
    static final int DEFAULT_EXPIRATION_NOTICE_DAYS = 90;

    static final String EXPIRY_TEXT = "This Liquibase Secure license expires on %s, in %d days.";
    static final String EXPIRES_TODAY_TEXT = "This Liquibase Secure license expires today, %s.";
    static final String GRACE_TEXT = "The license term ended on %s; the grace period runs until %s.";
    static final String FILE_WINDOW_TEXT = "The license file's download window ended on %s; download a fresh copy from "
        + "the Liquibase portal. The license term itself runs to %s.";
    static final String NO_STATED_END_DATE = "no stated end date";
    static final String PENDING_TEXT = "License compliance: pending.";
    static final String FINDING_BY_CODE_TEXT = "License compliance finding: %s.";

    private static final String SEVERITY_CRITICAL = "critical";
    private static final String SEVERITY_WARNING = "warning";
    private static final String SEVERITY_WARN = "warn";
    private static final String STATUS_UNKNOWN = "unknown";

    private LicenseNotices() {
    }

    /** Days before expiry at which the expiry notice starts: the license's own setting when stated and non-negative. */
    public static int expirationNoticeDays(RuntimeLicense license) {
        // A null license, null warnings or a null setting all fall through to the 90-day default.
        Integer warned = license == null || license.warnings() == null
            ? null : license.warnings().expirationNoticeDays();
        // A negative setting such as -1 also gives 90, while 0 is kept, so a valid license then
        // gets only the expires-today notice.
        return warned == null || warned < 0 ? DEFAULT_EXPIRATION_NOTICE_DAYS : warned;
    }

    /** The term notice followed by the compliance notices; empty for a null license. */
    public static List<LicenseNotice> of(RuntimeLicense license, LicenseStatus status, LocalDate todayUtc) {
        if (license == null) {
            return List.of();
        }
        List<LicenseNotice> notices = new ArrayList<>();
        addTermNotice(license, status, todayUtc, notices);
        addComplianceNotices(license, notices);
        // The caller receives an unmodifiable copy, so notices cannot be added to it later;
        // `withFileWindow` builds a new list instead.
        return List.copyOf(notices);
    }

    /**
     * The delivered file's own download-window notice, when that window has passed. Empty for
     * {@link SourceMode#ENDPOINT} licenses and when there is no freshness data.
     */
    public static Optional<LicenseNotice> fileWindow(RuntimeLicense license, Instant now) {
        if (license == null || license.sourceMode() == SourceMode.ENDPOINT
            || license.freshness() == null || !license.freshness().isPastItsWindow(now)) {
            return Optional.empty();
        }
        // The window end is shown as the UTC calendar date of `staleAfter`, matching the UTC
        // "today" the gate uses for the term.
        LocalDate windowEnd = LocalDate.ofInstant(license.freshness().staleAfter(), ZoneOffset.UTC);
        LocalDate termEnd = license.term() == null ? null : license.term().expiresAt();
        return Optional.of(new LicenseNotice(LicenseNotice.Kind.FILE_WINDOW, LicenseNotice.Level.WARNING,
            String.format(FILE_WINDOW_TEXT, windowEnd, termEnd == null ? NO_STATED_END_DATE : termEnd)));
    }

    /** Inserts the file window notice, if any, right after the leading term notices. */
    public static List<LicenseNotice> withFileWindow(List<LicenseNotice> notices, RuntimeLicense license, Instant now) {
        Optional<LicenseNotice> window = fileWindow(license, now);
        if (window.isEmpty()) {
            // When there is no window notice, the same list instance comes back unchanged.
            return notices;
        }
        List<LicenseNotice> told = new ArrayList<>(notices);
        int afterTerm = 0;
        // The loop skips only a leading run of EXPIRY or GRACE notices. For [EXPIRY, FINDING] it
        // stops at index 1, so the result is [EXPIRY, FILE_WINDOW, FINDING]; for a list with no
        // term notice it inserts at 0.
        while (afterTerm < told.size()
            && (told.get(afterTerm).kind() == LicenseNotice.Kind.EXPIRY
            || told.get(afterTerm).kind() == LicenseNotice.Kind.GRACE)) {
            afterTerm++;
        }
        told.add(afterTerm, window.get());
        return List.copyOf(told);
    }

    /** The notices that print on every run; empty for null. */
    public static List<LicenseNotice> forEveryRun(List<LicenseNotice> notices) {
        if (notices == null) {
            return List.of();
        }
        return notices.stream()
            .filter(LicenseNotice::printsEveryRun)
            .toList();
    }

    private static void addTermNotice(RuntimeLicense license, LicenseStatus status, LocalDate todayUtc,
                                      List<LicenseNotice> notices) {
        RuntimeLicense.Term term = license.term();
        // A term with no end date gets no term notice, whatever the status.
        if (term == null || term.expiresAt() == null) {
            return;
        }
        if (status == LicenseStatus.GRACE) {
            notices.add(new LicenseNotice(LicenseNotice.Kind.GRACE, LicenseNotice.Level.WARNING,
                String.format(GRACE_TEXT, term.expiresAt(), term.expiresAt().plusDays(term.graceDaysOrZero()))));
            return;
        }
        // Statuses other than GRACE and VALID, such as EXPIRED, get no term notice here; the gate
        // reports those as refusals instead.
        if (status != LicenseStatus.VALID) {
            return;
        }
        // This counts whole days from today to the end date. Today the 1st and an end on the 31st
        // gives 30, which falls inside the default 90 and yields the "in 30 days" notice. A
        // negative count yields nothing.
        long daysLeft = ChronoUnit.DAYS.between(todayUtc, term.expiresAt());
        if (daysLeft == 0) {
            notices.add(new LicenseNotice(LicenseNotice.Kind.EXPIRY, LicenseNotice.Level.WARNING,
                String.format(EXPIRES_TODAY_TEXT, term.expiresAt())));
        } else if (daysLeft > 0 && daysLeft <= expirationNoticeDays(license)) {
            notices.add(new LicenseNotice(LicenseNotice.Kind.EXPIRY, LicenseNotice.Level.WARNING,
                String.format(EXPIRY_TEXT, term.expiresAt(), daysLeft)));
        }
    }

    private static void addComplianceNotices(RuntimeLicense license, List<LicenseNotice> notices) {
        RuntimeLicense.Compliance compliance = license.compliance();
        // With no compliance record, the findings list is empty and the code drops to the pending
        // check with a null status.
        List<RuntimeLicense.Compliance.Finding> findings = compliance == null ? List.of() : compliance.detail();
        if (!findings.isEmpty()) {
            for (RuntimeLicense.Compliance.Finding finding : findings) {
                String text = ProducerText.safe(finding.message());
                // When the message text is null or blank, the notice falls back to naming the
                // finding by its code.
                if (text == null || text.isBlank()) {
                    text = String.format(FINDING_BY_CODE_TEXT, ProducerText.safe(finding.code()));
                }
                // Each finding gives one FINDING notice whose level comes from its severity
                // string.
                notices.add(new LicenseNotice(LicenseNotice.Kind.FINDING, levelOf(finding.severity()), text));
            }
            // Once any finding is reported, no pending notice is added.
            return;
        }
        // A pending notice appears only for ENDPOINT licenses whose compliance status is missing,
        // blank or "unknown". It is INFO level, so it never prints on every run, and the gate
        // strips it on refusal.
        if (!LicenseNotices.statesCompliance(compliance == null ? null : compliance.status())
            && license.sourceMode() == SourceMode.ENDPOINT) {
            notices.add(new LicenseNotice(LicenseNotice.Kind.COMPLIANCE_PENDING, LicenseNotice.Level.INFO, PENDING_TEXT));
        }
    }

    /** Whether a compliance status actually states a position (not blank and not "unknown"). */
    static boolean statesCompliance(String status) {
        // The status is stripped before the check, so " Unknown " counts as stating nothing.
        return status != null && !status.isBlank() && !STATUS_UNKNOWN.equalsIgnoreCase(status.strip());
    }

    private static LicenseNotice.Level levelOf(String severity) {
        if (severity == null) {
            return LicenseNotice.Level.INFO;
        }
        // Matching ignores case and surrounding whitespace. "WARN" and "warning" both map to
        // WARNING, and any other text maps to INFO.
        switch (severity.strip().toLowerCase(Locale.ROOT)) {
            case SEVERITY_CRITICAL:
                return LicenseNotice.Level.CRITICAL;
            case SEVERITY_WARNING:
            case SEVERITY_WARN:
                return LicenseNotice.Level.WARNING;
            default:
                return LicenseNotice.Level.INFO;
        }
    }
}
