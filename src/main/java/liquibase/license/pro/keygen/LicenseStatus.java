package liquibase.license.pro.keygen;

/**
 * The state of a licence; the status report prints {@code name()} in lower case.
 */
public enum LicenseStatus {
    VALID,
    GRACE,
    EXPIRED,
    UNLICENSED
}
