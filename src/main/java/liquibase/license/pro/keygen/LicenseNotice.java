package liquibase.license.pro.keygen;

/** A license notice: term ending, grace, compliance posture, file download window. */
public record LicenseNotice(LicenseNotice.Kind kind, LicenseNotice.Level level, String text) {

    public enum Kind { EXPIRY, GRACE, FILE_WINDOW, FINDING, COMPLIANCE_PENDING }

    public enum Level { INFO, WARNING, CRITICAL }

    /** Notices above info level, other than pending compliance, print on every run. */
    public final boolean printsEveryRun() {
        // Pending compliance never prints every run at any level, and INFO notices never do.
        return level != Level.INFO && kind != Kind.COMPLIANCE_PENDING;
    }
}
