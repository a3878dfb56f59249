package liquibase.license.pro.keygen;

import java.util.Locale;

public enum LicenseKind {
    /** An original term. */
    BASE("base"),
    /** An overlay on a base license. */
    ADD_ON("add-on"),
    /** A renewal term. */
    RENEWAL("renewal"),
    /** A consolidated record. */
    CONSOLIDATED("consolidated"),
    /** A legacy entitlement. */
    LEGACY("legacy");

    private final String wireName;

    LicenseKind(String wireName) {
        this.wireName = wireName;
    }

    public final String wireName() {
        return wireName;
    }

    /** Parses a wire name, ignoring case and surrounding whitespace; null when absent or unknown. */
    public static LicenseKind fromWire(String wireName) {
        if (wireName == null) {
            return null;
        }
        // Case is folded with Locale.ROOT after stripping, so " Add-On " parses as ADD_ON on any
        // default locale.
        String normalized = wireName.strip().toLowerCase(Locale.ROOT);
        for (LicenseKind kind : values()) {
            if (kind.wireName.equals(normalized)) {
                return kind;
            }
        }
        return null;
    }

    /** Whether a file of this kind alone constitutes a license (an add-on does not). */
    public final boolean standsAlone() {
        return this != ADD_ON;
    }
}
