package liquibase.license.pro.keygen;

import java.util.List;

import liquibase.exception.Enrichable;

/**
 * Immutable outcome of a license check. A verdict is allowed exactly when it has no refusal, and
 * its status is set separately.
 */
public final class LicenseVerdict {

    /**
     * The reason a verdict refuses. The typed variant carries the exception together with its
     * {@code getErrorCode()} and {@code getSuggestion()}; the untyped variant has only a message and
     * a suggestion, and its code is null.
     */
    public record Refusal(String errorCode, String message, String suggestion, Enrichable typed) {

        /**
         * The bound makes the argument both a Throwable and Enrichable, which is what lets
         * typedCause cast it back to Throwable.
         */
        public static <E extends Throwable & Enrichable> Refusal of(final E typed) {
            return new Refusal(((Enrichable) typed).getErrorCode(), typed.getMessage(),
                    ((Enrichable) typed).getSuggestion(), (Enrichable) typed);
        }

        public static Refusal untyped(final String message, final String suggestion) {
            return new Refusal(null, message, suggestion, null);
        }

        /** The typed exception behind the refusal. Null for untyped. */
        public final Throwable typedCause() {
            // Only refusals built by of are guaranteed a Throwable here. A record built directly
            // with some other Enrichable fails this cast.
            return (Throwable) this.typed;
        }
    }

    private final Refusal refusal;
    private final LicenseStatus status;
    private final List<LicenseNotice> notices;

    private LicenseVerdict(final Refusal refusal, final LicenseStatus status, final List<LicenseNotice> notices) {
        this.refusal = refusal;
        this.status = status;
        // A null list becomes empty. List.copyOf also rejects null elements and makes the copy
        // unmodifiable.
        this.notices = notices == null ? List.of() : List.copyOf(notices);
    }

    public static LicenseVerdict allowed(final LicenseStatus status, final List<LicenseNotice> notices) {
        return new LicenseVerdict(null, status, notices);
    }

    public static LicenseVerdict refused(final Refusal refusal, final LicenseStatus status,
                                         final List<LicenseNotice> notices) {
        return new LicenseVerdict(refusal, status, notices);
    }

    /**
     * Depends only on the refusal, so an allowed verdict can still carry a GRACE or EXPIRED
     * status.
     */
    public final boolean allowed() {
        return refusal == null;
    }

    public final Refusal refusal() {
        return refusal;
    }

    /** The refusal's typed code, or null when allowed or untyped. */
    public final String errorCode() {
        return refusal == null ? null : refusal.errorCode();
    }

    public final LicenseStatus status() {
        return status;
    }

    public final List<LicenseNotice> notices() {
        return notices;
    }
}
