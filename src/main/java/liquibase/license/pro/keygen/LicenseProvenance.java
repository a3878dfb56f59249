package liquibase.license.pro.keygen;

/**
 * Provenance clauses: a delivered license served from cache, and the fallback to the license
 * configured on this node.
 */
final class LicenseProvenance {

    /** A cache-served license, with the time its data was obtained. */
    static final String SERVED_FROM_CACHE = "served from cache since %s; the license endpoint did not supply a license";
    /** A cache-served license without freshness data. */
    static final String SERVED_FROM_CACHE_UNDATED = "served from cache; the license endpoint did not supply a license";
    static final String FELL_BACK_TO_NODE = "Liquibase falls back to the license configured on this node.";

    private LicenseProvenance() {
    }

    /** The clause for a cache-served ENDPOINT license, or null otherwise. */
    static String servedFromCache(RuntimeLicense license) {
        // These are the same conditions under which the gate checks freshness, so the clause
        // appears exactly for licenses that can be refused as stale.
        if (license == null || license.sourceMode() != SourceMode.ENDPOINT || !license.servedFromCache()) {
            return null;
        }
        if (license.freshness() == null) {
            return SERVED_FROM_CACHE_UNDATED;
        }
        return String.format(SERVED_FROM_CACHE, license.freshness().obtainedAt());
    }

    /** The stated reason followed by the node fallback sentence; null when no reason was given. */
    static String fellBackToNode(String reason) {
        // A null or blank reason yields no fallback sentence at all.
        if (reason == null || reason.isBlank()) {
            return null;
        }
        String stated = reason.strip();
        // A reason of "Endpoint unreachable" gains ". " before the fallback sentence, while "Timed
        // out!" gains only a space.
        boolean endsSentence = stated.endsWith(".") || stated.endsWith("!") || stated.endsWith("?");
        return stated + (endsSentence ? " " : ". ") + FELL_BACK_TO_NODE;
    }
}
