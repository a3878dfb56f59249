package liquibase.license.pro.tracking;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import liquibase.license.LicenseTrack;
import liquibase.license.User;
import liquibase.license.pro.keygen.RuntimeLicense;
import liquibase.license.pro.keygen.SourceMode;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * <p>The schema-v2 usage event, built from an aggregated {@link LicenseTrack} and the run's
 * {@link RunContext}. Null fields are left out of the JSON.
 *
 * <p>{@code jdbcUrl}/{@code schema}/{@code catalog} are passed through
 * {@link ConnectionIdentityMask}, and {@code timestamps.event} is the run's single
 * {@link RunContext#eventInstant()}, reused for both the idempotency key and the event time.
 */
@Getter
@Builder
@ToString
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class UsageEventV2 {

    /** The wire schema version stamped on every event. */
    public static final int SCHEMA_VERSION = 2;

    private static final String PRODUCT = "liquibase-secure";

    /** Source mode for a licence whose {@link SourceMode} is {@code ENDPOINT}. */
    private static final String ENDPOINT = "endpoint";
    /** Source mode for every other licence, or none. */
    private static final String LOCAL_FILE = "local-file";

    /**
     * A primitive int, so it is always written, even though NON_NULL omits null fields.
     */
    private final int schemaVersion;
    private final String licenseRef;
    private final String licenseHandle;
    private final String sourceMode;
    private final String complianceStatus;
    private final String trackingId;
    private final List<User> users;
    private final String jdbcUrl;
    private final String schema;
    private final String catalog;
    private final String databaseName;
    private final String targetId;
    private final Map<String, String> additionalAttributes;
    /**
     * These are boxed, so a null flag is left out of the JSON rather than written as false.
     */
    private final Boolean target;
    private final Boolean reference;
    private final String dbTypeCode;
    private final Node node;
    private final String product;
    private final String cliVersion;
    private final Execution execution;
    private final String targetIdentityHash;
    private final Timestamps timestamps;
    private final String idempotencyKey;

    /**
     * Build a schema-v2 event from an aggregated {@link LicenseTrack} and the shared {@link RunContext},
     * masking the connection identity and deriving the idempotency key over the run's identity.
     */
    public static UsageEventV2 from(LicenseTrack track, RunContext context) {
        // The licence may be null, and every helper below maps a null licence to a null field or
        // the local-file default.
        RuntimeLicense license = context.license();
        // The licence identity: the licence ref, falling back to the licence handle when there is none.
        String licenseIdentity = (license == null ? null : license.licenseRef());
        // If there is neither a licence ref nor a handle, the identity stays null and is passed to
        // the key as null.
        if (licenseIdentity == null) {
            licenseIdentity = context.licenseHandle();
        }
        // The event time: the one run instant reused verbatim for the idempotency key and timestamps.event.
        String eventInstant = context.eventInstant().toString();
        // The target fingerprint, computed from the raw (unmasked) track.
        String targetIdentityHash = TargetIdentityHash.of(track);
        // targetId for the key falls back to the fingerprint when unstamped.
        String targetIdentity = track.getTargetId() != null ? track.getTargetId() : targetIdentityHash;

        // The idempotency key depends on the licence identity, tracking id, hashed host, command,
        // target identity and event instant. Changing any input or its source changes the key, so
        // a resent event would no longer deduplicate. A stamped targetId keys the event even
        // though targetIdentityHash is still sent.
        return UsageEventV2.builder()
                .schemaVersion(SCHEMA_VERSION)
                .licenseRef(licenseRef(license))
                .licenseHandle(context.licenseHandle())
                .sourceMode(sourceModeOf(license))
                .complianceStatus(complianceStatusOf(license))
                .trackingId(context.trackingId())
                .users(track.getUsers())
                // Mask the connection identity and its qualifiers.
                .jdbcUrl(ConnectionIdentityMask.identifier(track.getJdbcUrl()))
                .schema(ConnectionIdentityMask.part(track.getSchema()))
                .catalog(ConnectionIdentityMask.part(track.getCatalog()))
                .databaseName(track.getDatabaseName())
                .targetId(track.getTargetId())
                .additionalAttributes(track.getAdditionalAttributes())
                .target(track.isTarget())
                .reference(track.isReference())
                .dbTypeCode(track.getDbTypeCode())
                .node(new Node(context.hashedHostname()))
                .product(PRODUCT)
                .cliVersion(context.cliVersion())
                .execution(new Execution(context.command(), context.result()))
                .targetIdentityHash(targetIdentityHash)
                .timestamps(new Timestamps(eventInstant))
                .idempotencyKey(IdempotencyKey.of(
                        licenseIdentity, context.trackingId(),
                        context.hashedHostname(), context.command(), targetIdentity, eventInstant))
                .build();
    }

    /**
     * The coarse source mode: {@code "endpoint"} when the licence's {@link SourceMode} is
     * {@code ENDPOINT}, otherwise {@code "local-file"}.
     */
    private static String sourceModeOf(RuntimeLicense license) {
        // This never returns null, so sourceMode is always present. Any mode other than ENDPOINT,
        // or no licence, reads as local-file.
        return license != null && license.sourceMode() == SourceMode.ENDPOINT ? ENDPOINT : LOCAL_FILE;
    }

    /**
     * A null licence gives a null ref, which drops licenseRef from the JSON.
     */
    private static String licenseRef(RuntimeLicense license) {
        return license == null ? null : license.licenseRef();
    }

    /**
     * A null result from either a missing licence or missing compliance drops complianceStatus
     * from the JSON.
     */
    private static String complianceStatusOf(RuntimeLicense license) {
        return (license == null || license.compliance() == null) ? null : license.compliance().status();
    }

    /** The hashed node. */
    public record Node(String hashedHostname) {
    }

    /** The execution: the run's command and its outcome. */
    public record Execution(String command, String result) {
    }

    /** The event time shared by the wire and the idempotency key. */
    public record Timestamps(String event) {
    }
}
