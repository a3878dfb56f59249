package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The development verify key.
 * <p>
 * It is trusted only when {@link KeygenLicenseConfiguration#TRUST_DEVELOPMENT_KEY} is set to true, and
 * a licence it signed must then have a term of at most one calendar month from its start, grace included.
 * </p>
 */
public final class DevVerifyKey {

  /** The raw Ed25519 verify key, 32 bytes. */
  static final String HEX =
      "9236c50dc5e77e49d3eabf8bb577ad5b0c08fc502dec3b949d367352cd505e92";

  /** Fingerprint of {@link #HEX}, in the form {@link KeygenShLicenseFile} reports on a file. */
  static final String FINGERPRINT = KeygenShLicenseFile.fingerprint(HEX);

  private DevVerifyKey() {
  }

  /**
   * Trusted keys, with the development key included only when the internal setting enables it.
   * When it does, a warning is raised once.
   */
  public static List<TrustedVerifyKeys.TrustedKey> trustedKeys() {
    // The keys are copied into a new list, so adding the development key leaves the list from
    // TrustedVerifyKeys.all() untouched.
    List<TrustedVerifyKeys.TrustedKey> keys = new ArrayList<>(TrustedVerifyKeys.all());
    if (developmentKeyEnabled()) {
      // compareAndSet lets only the first caller across threads warn, until forgetWarnings resets
      // it.
      if (WARNED_ENABLED.compareAndSet(false, true)) {
        LicenseConsole.warn("This build trusts the development verify key. Licences it signed are for "
            + "internal demos and tests only.");
      }
      keys.add(new TrustedVerifyKeys.TrustedKey(HEX, "development key, enabled by an internal setting"));
    }
    return keys;
  }

  /**
   * Whether the setting is true. A value that is not true or false warns once and counts as off.
   */
  private static boolean developmentKeyEnabled() {
    try {
      // Boolean.TRUE.equals makes an unset (null) value count as off.
      return Boolean.TRUE.equals(KeygenLicenseConfiguration.TRUST_DEVELOPMENT_KEY.getCurrentValue());
    } catch (IllegalArgumentException e) {
      if (WARNED_MALFORMED.compareAndSet(false, true)) {
        LicenseConsole.warn(KeygenLicenseConfiguration.TRUST_DEVELOPMENT_KEY.getKey()
            + " is not true or false; trusting the release key only.");
      }
      return false;
    }
  }

  private static final AtomicBoolean WARNED_ENABLED = new AtomicBoolean();

  private static final AtomicBoolean WARNED_MALFORMED = new AtomicBoolean();

  /**
   * Why a licence signed by the enabled development key is refused, or null when it is not refused.
   *
   * <p>Licences signed by any other key are never refused here. Where the term states no start, a
   * consolidated licence is taken to start when it was obtained.
   */
  static String termRefusal(RuntimeLicense verified, LocalDate today) {
    // The fingerprint is checked first, so licences from other keys never cause the setting to be
    // read.
    if (!FINGERPRINT.equals(verified.keyFingerprint()) || !developmentKeyEnabled()) {
      return null;
    }
    RuntimeLicense.Term term = verified.term();
    LocalDate start = term == null ? null : term.startsAt();
    if (start == null && verified.kind() == LicenseKind.CONSOLIDATED
        && verified.freshness() != null && verified.freshness().obtainedAt() != null) {
      start = LocalDate.ofInstant(verified.freshness().obtainedAt(), ZoneOffset.UTC);
    }
    // A missing term gives no dates and zero grace, and that is refused below.
    return termRefusal(start, term == null ? null : term.expiresAt(),
        term == null ? 0 : term.graceDaysOrZero(), today);
  }

  /**
   * {@link #termRefusal(RuntimeLicense, LocalDate)} on the term's dates; null when the term fits in one
   * calendar month from its start, grace included, and has started.
   */
  static String termRefusal(LocalDate start, LocalDate expiresAt, int graceDays, LocalDate today) {
    if (start == null || expiresAt == null) {
      return "it states no start or no end date, so its term cannot be bounded";
    }
    if (start.isAfter(today)) {
      return "it starts on " + start + ", after today (" + today + ")";
    }
    // Negative grace counts as zero, so it never shortens the term.
    LocalDate end = expiresAt.plusDays(Math.max(0, graceDays));
    // plusMonths clamps to the month's last day, so a start on the 31st of January allows up to
    // the last day of February. An end equal to that day is accepted.
    LocalDate latest = start.plusMonths(1);
    if (end.isAfter(latest)) {
      return "grace included it runs to " + end + ", past " + latest
          + ", one calendar month from its start on " + start;
    }
    return null;
  }

  /** Forgets raised warnings, so they are raised again. */
  static void forgetWarnings() {
    // These are the only resets, so each warning appears once per process unless this is called.
    WARNED_ENABLED.set(false);
    WARNED_MALFORMED.set(false);
  }

  /**
   * The hex of every trusted key.
   */
  public static List<String> hexKeys() {
    List<String> hex = new ArrayList<>();
    trustedKeys().forEach(key -> hex.add(key.hex()));
    return hex;
  }
}
