package liquibase.license.pro.keygen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import liquibase.license.pro.keygen.exception.LicenseVerifyKeyException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * Verifies and decodes a keygen.sh signed license file.
 * <p>
 * The signature is an Ed25519 signature over {@code "license/" + enc}; once it verifies,
 * the base64 {@code enc} payload is decoded as the dataset.
 */
public final class KeygenShLicenseFile {

    private static final String HEADER = "-----BEGIN LICENSE FILE-----";
    private static final String FOOTER = "-----END LICENSE FILE-----";
    private static final String SUPPORTED_ALG = "base64+ed25519";
    private static final String SIGNING_PREFIX = "license/";
    /**
     * The list order is the check order, so when several fields are unusable the first one listed
     * is the one named in the error.
     */
    private static final List<String> REQUIRED_ENVELOPE_FIELDS = List.of("enc", "sig", "alg");
    /** Length of a raw Ed25519 public key. */
    private static final int ED25519_RAW_KEY_BYTES = 32;
    /** A leading byte-order mark is tolerated and stripped before the armor is checked. */
    private static final String BYTE_ORDER_MARK = "\uFEFF";

    /**
     * The X.509 SubjectPublicKeyInfo prefix for an Ed25519 key
     * ({@code SEQUENCE { SEQUENCE { OID 1.3.101.112 }, BIT STRING }}); the 32 raw key bytes
     * are appended to it so the key can be loaded through {@link X509EncodedKeySpec}.
     */
    private static final byte[] ED25519_SPKI_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode dataset;
    private final Set<String> entitlementCodes;
    private final Instant fileWindowStart;
    private final Instant fileWindowEnd;
    private final String keyFingerprint;

    private KeygenShLicenseFile(JsonNode dataset, Set<String> entitlementCodes,
                                Instant fileWindowStart, Instant fileWindowEnd, String keyFingerprint) {
        this.dataset = dataset;
        this.entitlementCodes = Collections.unmodifiableSet(entitlementCodes);
        this.fileWindowStart = fileWindowStart;
        this.fileWindowEnd = fileWindowEnd;
        this.keyFingerprint = keyFingerprint;
    }

    /** Whether the content starts with the license-file header. */
    public static boolean isLicenseFile(String content) {
        // A null content is simply not a license file here, rather than an error.
        return content != null && unarmoredStart(content).startsWith(HEADER);
    }

    private static String unarmoredStart(String serialKey) {
        String stripped = serialKey.strip();
        if (stripped.startsWith(BYTE_ORDER_MARK)) {
            // Whitespace may sit between the byte-order mark and the header, so the remainder is
            // stripped again.
            return stripped.substring(BYTE_ORDER_MARK.length()).strip();
        }
        return stripped;
    }

    /**
     * Verifies the file against trusted public keys and decodes its dataset.
     * <p>
     * Keys are given as hex strings of the raw 32-byte Ed25519 public key. Every usable key is
     * tried in order; the first one the signature verifies against is the signing key.
     *
     * @param locationName where the file came from, for messages
     * @throws UntrustedLicenseKeyException the file verifies against none of the given keys
     * @throws LicenseFileException         the file is mangled or names a signing scheme this
     *         reader does not understand
     * @throws LicenseVerifyKeyException    none of the given keys is usable
     */
    public static KeygenShLicenseFile verify(String armoredFile,
                                             List<String> trustedPublicKeysHex,
                                             String locationName)
            throws LicenseFileException, UntrustedLicenseKeyException, LicenseVerifyKeyException {
        // An absent or empty list is a caller error and throws IllegalArgumentException;
        // LicenseVerifyKeyException is kept for a non-empty list in which no key is usable.
        if (trustedPublicKeysHex == null || trustedPublicKeysHex.isEmpty()) {
            throw new IllegalArgumentException("At least one trusted verification key is required");
        }
        // A bad entry is skipped individually so one mistyped key cannot lock out licenses
        // that verify against a good one beside it; the whole list only fails when none is usable.
        List<PublicKey> trustedKeys = new ArrayList<>();
        // Index-aligned with trustedKeys: entry i of each list describes the same key, so a key
        // and its fingerprint are added together only after both succeed.
        List<String> fingerprints = new ArrayList<>();
        for (String candidate : trustedPublicKeysHex) {
            try {
                byte[] raw = decodeRawPublicKey(candidate);
                trustedKeys.add(loadEd25519PublicKey(raw));
                fingerprints.add(fingerprintOf(raw));
            } catch (IllegalArgumentException e) {
                Scope.getCurrentScope().getLog(KeygenShLicenseFile.class)
                        .warning("Ignoring an unusable license verify key: " + e.getMessage()
                                + " The remaining keys are still tried.");
            }
        }
        // The keys are checked before the file is parsed, so a configuration with no usable key is
        // reported even when the file is malformed as well.
        if (trustedKeys.isEmpty()) {
            throw LiquibaseErrors.enrich(new LicenseVerifyKeyException(), "LB-LIC-0009");
        }

        JsonNode envelope = parseEnvelope(armoredFile, locationName);
        String alg = envelope.path("alg").asText();
        if (!SUPPORTED_ALG.equals(alg)) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0005", alg);
        }
        String enc = envelope.path("enc").asText();
        byte[] signature = decodeSignature(envelope.path("sig").asText(), locationName);
        // The signed bytes are the enc text exactly as it appears in the envelope, so the dataset
        // is not decoded until some key has verified it.
        byte[] signedBytes = (SIGNING_PREFIX + enc).getBytes(StandardCharsets.UTF_8);

        // Keys are tried in configured order, and the first match decides which fingerprint is
        // recorded on the result.
        for (int i = 0; i < trustedKeys.size(); i++) {
            if (signatureVerifies(trustedKeys.get(i), signedBytes, signature, fingerprints.get(i))) {
                return decodeDataset(enc, fingerprints.get(i), locationName);
            }
        }
        // Only usable keys were tried, so keys skipped above are missing from this fingerprint
        // list.
        throw LiquibaseErrors.enrich(new UntrustedLicenseKeyException().withTriedFingerprints(fingerprints),
                "LB-LIC-0004", locationName, String.join(", ", fingerprints));
    }

    /**
     * The fingerprint of a key, as it appears in diagnostics: the hex SHA-256 of the
     * lowercase-hex X.509 SubjectPublicKeyInfo encoding of the key.
     */
    public static String fingerprint(String publicKeyHex) {
        // Unlike verify, an unusable key here is not skipped; the IllegalArgumentException reaches
        // the caller.
        return fingerprintOf(decodeRawPublicKey(publicKeyHex));
    }

    /** Every {@code entitlements} code named in the dataset's included block. */
    public final Set<String> getEntitlementCodes() {
        // An unmodifiable view in first-seen order, with duplicates already collapsed.
        return entitlementCodes;
    }

    /** The fingerprint of the key that signed this file. */
    public final String getKeyFingerprint() {
        return keyFingerprint;
    }

    public final JsonNode getDataset() {
        return dataset;
    }

    /** The dataset's data.attributes block. */
    public final JsonNode getLicenseAttributes() {
        return dataset.path("data").path("attributes");
    }

    /**
     * The window the file itself states (the dataset's meta.issued/meta.expiry), or null when it
     * states none.
     */
    public final Instant getFileWindowStart() {
        return fileWindowStart;
    }

    public final Instant getFileWindowEnd() {
        return fileWindowEnd;
    }

    /**
     * Parses the armored envelope and requires enc, sig and alg to be present as non-blank text;
     * an absent member and an empty one read identically as "" through path().
     */
    private static JsonNode parseEnvelope(String serialKey, String locationName) throws LicenseFileException {
        String trimmed = serialKey == null ? "" : unarmoredStart(serialKey);
        // The length check keeps the header and footer from overlapping: a 28-character header and
        // a 26-character footer need at least 54 characters, or the substring below would have an
        // end before its start.
        if (!trimmed.startsWith(HEADER) || !trimmed.endsWith(FOOTER) || trimmed.length() < HEADER.length() + FOOTER.length()) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", locationName,
                    "missing BEGIN/END LICENSE FILE markers");
        }
        String payload = trimmed.substring(HEADER.length(), trimmed.length() - FOOTER.length())
                .replaceAll("\\s", "");
        JsonNode envelope;
        try {
            // A bad base64 payload fails as IllegalArgumentException; both failure kinds become
            // the same LB-LIC-0006.
            envelope = MAPPER.readTree(Base64.getDecoder().decode(payload));
        } catch (IOException | IllegalArgumentException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                    locationName, "the payload is not base64-encoded JSON");
        }
        for (String field : REQUIRED_ENVELOPE_FIELDS) {
            if (!envelope.hasNonNull(field) || !envelope.path(field).isTextual()
                    || envelope.path(field).asText().isBlank()) {
                throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", locationName,
                        "the payload states no '" + field + "'");
            }
        }
        return envelope;
    }

    private static byte[] decodeSignature(String sigBase64, String locationName) throws LicenseFileException {
        try {
            // Only the standard alphabet is accepted, so a URL-safe encoded signature with '-' or
            // '_' fails here.
            return Base64.getDecoder().decode(sigBase64);
        } catch (IllegalArgumentException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                    locationName, "the signature is not standard base64");
        }
    }

    private static boolean signatureVerifies(PublicKey publicKey, byte[] signedBytes,
                                             byte[] signature, String fingerprint) {
        // Signature is not thread-safe, so a verifier is built per call rather than cached.
        Signature verifier = newEd25519Verifier();
        try {
            verifier.initVerify(publicKey);
            verifier.update(signedBytes);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // One key being unusable must not doom a file that verifies against the key beside it.
            Scope.getCurrentScope().getLog(KeygenShLicenseFile.class).fine(
                    "The license verify key " + fingerprint + " could not be used to check the signature;"
                            + " the remaining keys are still tried", e);
            return false;
        }
    }

    private static Signature newEd25519Verifier() {
        try {
            return Signature.getInstance("Ed25519");
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedLiquibaseException(
                    "This JVM has no security provider that can verify Ed25519 signatures, so no license file can be verified here", e);
        }
    }

    /**
     * Parses the hex key, failing with {@code IllegalArgumentException} for an unusable key so a
     * mistyped entry is skipped like any other.
     */
    private static byte[] decodeRawPublicKey(String publicKeyHex) {
        final byte[] raw;
        try {
            // Surrounding whitespace and upper-case digits are accepted, while a "0x" prefix or an
            // odd number of digits fails to parse.
            raw = HexFormat.of().parseHex(normalizeKeyHex(publicKeyHex));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Public key is not valid hex: expected " + ED25519_RAW_KEY_BYTES + " bytes as plain hex characters, with no 0x prefix", e);
        }
        // 32 bytes means exactly 64 hex digits.
        if (raw.length != ED25519_RAW_KEY_BYTES) {
            throw new IllegalArgumentException(
                    "Ed25519 public key must be " + ED25519_RAW_KEY_BYTES + " bytes, got " + raw.length);
        }
        return raw;
    }

    private static String normalizeKeyHex(String publicKeyHex) {
        // A null key becomes an empty string, which parses to zero bytes and is then rejected by
        // the length check.
        return publicKeyHex == null ? "" : publicKeyHex.strip().toLowerCase(Locale.ROOT);
    }

    /** Wraps the raw key in the SubjectPublicKeyInfo layout X509EncodedKeySpec decodes. */
    private static byte[] spkiEncode(byte[] raw) {
        // The 12-byte prefix plus the 32 raw bytes gives a 44-byte encoding.
        byte[] spki = new byte[ED25519_SPKI_PREFIX.length + raw.length];
        System.arraycopy(ED25519_SPKI_PREFIX, 0, spki, 0, ED25519_SPKI_PREFIX.length);
        System.arraycopy(raw, 0, spki, ED25519_SPKI_PREFIX.length, raw.length);
        return spki;
    }

    private static PublicKey loadEd25519PublicKey(byte[] raw) {
        final KeyFactory keyFactory;
        try {
            // A missing algorithm is thrown as UnexpectedLiquibaseException, not
            // IllegalArgumentException, so verify stops rather than skipping the key.
            keyFactory = KeyFactory.getInstance("Ed25519");
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedLiquibaseException(
                    "This JVM has no security provider that can read Ed25519 public keys, so no license file can be verified here", e);
        }
        try {
            return keyFactory.generatePublic(new X509EncodedKeySpec(spkiEncode(raw)));
        } catch (GeneralSecurityException e) {
            // The key is supplied from configuration, so a bad one is bad input rather than
            // a broken Java environment.
            throw new IllegalArgumentException("Unable to load the key as an Ed25519 public key", e);
        }
    }

    private static String fingerprintOf(byte[] rawPublicKey) {
        String spkiHex = HexFormat.of().formatHex(spkiEncode(rawPublicKey));
        try {
            // The digest covers the ASCII text of the lowercase hex, 88 characters for 44 bytes,
            // and not the bytes themselves; the result is 64 lowercase hex characters. Changing
            // either step changes every reported fingerprint.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(spkiHex.getBytes(StandardCharsets.US_ASCII));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedLiquibaseException(
                    "This JVM has no security provider that can compute SHA-256, so no license key can be fingerprinted here", e);
        }
    }

    static KeygenShLicenseFile decodeDataset(String enc, String keyFingerprint, String locationName) throws LicenseFileException {
        JsonNode dataset;
        try {
            dataset = MAPPER.readTree(Base64.getDecoder().decode(enc));
        } catch (IOException | IllegalArgumentException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                    locationName, "the dataset is not base64-encoded JSON");
        }
        Set<String> codes = new LinkedHashSet<>();
        for (JsonNode included : dataset.path("included")) {
            if ("entitlements".equals(included.path("type").asText())) {
                String code = included.path("attributes").path("code").asText();
                // Entitlements with an empty code are dropped, and a repeated code is kept once,
                // at its first position.
                if (!code.isEmpty()) {
                    codes.add(code);
                }
            }
        }
        JsonNode meta = dataset.path("meta");
        // Once either value is stated, both must parse as ISO-8601 instants, so a meta block that
        // states only one of them is rejected.
        if (meta.hasNonNull("issued") || meta.hasNonNull("expiry")) {
            // Strict on purpose: a malformed stated window is treated as a broken file.
            try {
                Instant windowStart = Instant.parse(meta.path("issued").asText());
                Instant windowEnd = Instant.parse(meta.path("expiry").asText());
                return new KeygenShLicenseFile(dataset, codes, windowStart, windowEnd, keyFingerprint);
            } catch (DateTimeParseException e) {
                throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                        locationName, "the meta block states no usable issued/expiry pair");
            }
        }
        // Both ends stay null only when meta states neither issued nor expiry.
        return new KeygenShLicenseFile(dataset, codes, null, null, keyFingerprint);
    }
}
