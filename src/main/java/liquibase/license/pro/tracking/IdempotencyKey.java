package liquibase.license.pro.tracking;

/**
 * The client-computed per-event dedup key. Domain-separated, so it cannot collide with a target
 * identity hash; the six inputs are joined with newlines in a fixed order, and a {@code null}
 * slot hashes as the empty slot while the literal {@code "unknown"} in that slot hashes
 * differently. Pure.
 */
public final class IdempotencyKey {

    /**
     * Changing this prefix changes every key, so events would no longer deduplicate against keys
     * already sent.
     */
    private static final String DOMAIN = "liquibase-usage-event-v2:";

    private IdempotencyKey() {
    }

    public static String of(
        String licenseIdentity,
        String trackingId,
        String hashedHostname,
        String command,
        String targetId,
        String eventInstant
    ) {
        // The argument order is part of the key, and the digest is kept whole rather than
        // truncated.
        return Sha256.hex(DOMAIN + String.join("\n",
            nz(licenseIdentity), nz(trackingId), nz(hashedHostname),
            nz(command), nz(targetId), nz(eventInstant)));
    }

    private static String nz(String value) {
        // Null and the empty string produce the same key.
        return value == null ? "" : value;
    }
}
