package liquibase.license.pro.keygen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import liquibase.Scope;

/**
 * The trusted verify-key set: the keys this build accepts a license signature against.
 *
 * <p>The set is exactly the public key(s) built into this Liquibase build ({@link #BAKED}); it is not
 * configurable at runtime.
 */
public final class TrustedVerifyKeys {

    /**
     * One trusted verify key: its hex encoding and the provenance label used in diagnostics.
     */
    public static final class TrustedKey {

        private final String hex;
        private final String source;

        TrustedKey(String hex, String source) {
            this.hex = hex;
            this.source = source;
        }

        /** The verify key as hex. */
        public String hex() {
            return hex;
        }

        /** A human-readable provenance label for diagnostics. */
        public String source() {
            return source;
        }

        /** The key's fingerprint, for diagnostics, or {@code null} when the key cannot be read. */
        public String fingerprint() {
            // Returns null instead of throwing, so one unreadable key does not break diagnostics
            // for the others.
            try {
                return KeygenShLicenseFile.fingerprint(hex);
            } catch (IllegalArgumentException nothex) {
                Scope.getCurrentScope().getLog(TrustedVerifyKeys.class)
                    .fine("A trusted verify key could not be read: " + nothex.getMessage(), nothex);
                return null;
            }
        }
    }

    private TrustedVerifyKeys() {
    }

    /**
     * The trusted verify keys as hex, in the order of {@link #all()}.
     *
     * @return The trusted verify keys as hex.
     */
    public static List<String> hexKeys() {
        // A fresh mutable list on each call, in the same de-duplicated order as all().
        List<String> keys = new ArrayList<>();
        all().forEach(k -> keys.add(k.hex()));
        return keys;
    }

    /**
     * The full trusted set with provenance, de-duplicated by case-insensitive hex.
     */
    public static List<TrustedKey> all() {
        List<TrustedKey> keys = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String hex : BAKED) {
            // Locale.ROOT makes lowercasing independent of the default locale. The first spelling
            // of a key is kept and later case variants are dropped.
            if (seen.add(hex.toLowerCase(Locale.ROOT))) {
                keys.add(new TrustedKey(hex, "built into this Liquibase build"));
            }
        }
        return keys;
    }

    /**
     * The public verify key(s) built into this Liquibase build.
     */
    private static final List<String> BAKED = List.of(
            "d3773468527b0bf13291f809b4a7f2cc71f75e74a76f85d4461bb5ef5a4ddd6b"
    );
}
