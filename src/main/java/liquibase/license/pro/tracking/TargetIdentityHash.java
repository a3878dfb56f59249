package liquibase.license.pro.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.license.LicenseTrack;
import liquibase.license.TargetIdGenerator;

/**
 * The per-target identifier: a domain-separated SHA-256 over the canonical identity from
 * {@link TargetIdGenerator#canonicalIdentity} — JDBC URL, database name, catalog, schema and the
 * additional attributes. Pure.
 */
public final class TargetIdentityHash {

    /**
     * This prefix differs from the IdempotencyKey prefix, so a target hash and an event key never
     * hash the same input.
     */
    private static final String DOMAIN = "liquibase-target-v1:";

    private TargetIdentityHash() {
    }

    /**
     * @param track the track whose target identity is hashed
     */
    public static String of(LicenseTrack track) {
        // The copy keeps the source map's iteration order. A null map stays null rather than
        // becoming empty.
        final LinkedHashMap<String, String> additionalAttributes = toLinkedHashMap(null);
        return Sha256.hex(DOMAIN + TargetIdGenerator.canonicalIdentity(
            track.getJdbcUrl(),
            null,
            track.getCatalog(),
            track.getSchema(),
            additionalAttributes));
    }

    private static LinkedHashMap<String, String> toLinkedHashMap(Map<String, String> attributes) {
        if (attributes == null) {
            return null;
        }
        return new LinkedHashMap<>(attributes);
    }
}
