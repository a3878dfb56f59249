package liquibase.license.pro.keygen;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseEndpointException;
import liquibase.license.pro.keygen.exception.StaleLicenseDataException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * Obtains a licence from the license endpoint, falling back to the cached body when the endpoint cannot
 * be reached or its body cannot be read.
 * <p>
 * The body is read the same way whether it came from the endpoint or from the cache. A cached body that
 * is past its freshness window is refused, unless its licence has expired anyway.
 * </p>
 */
public final class EndpointLicenseSource {

  private final LicenseAccessClient client;
  private final LicenseAccessCache cache;
  private final Clock clock;
  private final List<String> trustedKeys;

  public EndpointLicenseSource(
      LicenseAccessClient client,
      LicenseAccessCache cache,
      Clock clock,
      List<String> trustedKeys) {
    this.client = client;
    this.cache = cache;
    this.clock = clock;
    this.trustedKeys = trustedKeys;
  }

  /**
   * The freshly fetched licence, else the cached one if it is still usable.
   */
  public final RuntimeLicense obtain(String endpointUrl)
      throws LicenseEndpointException, StaleLicenseDataException,
      LicenseAccessResponseException, UntrustedLicenseKeyException {
    // The instant is read once, so every check in this call judges against the same moment.
    Instant now = clock.instant();
    // Messages use only this description, so the URL's path and query never reach the log.
    String named = EndpointUrl.describe(endpointUrl);

    String body;
    try {
      // Only LicenseEndpointException falls back to the cache; any other exception propagates.
      body = client.fetch(endpointUrl);
    } catch (LicenseEndpointException e) {
      return fromCache(endpointUrl, named, now, e);
    }

    RuntimeLicense license;
    try {
      // A fetched body stamped in the future is moved to now. A cached one with such a stamp is
      // refused in fromCache instead.
      license = reanchoredIfStampedInTheFuture(
          LicenseAccessResponseAdapter.adapt(body, named, clock, trustedKeys), named, now);
    } catch (LicenseAccessResponseException | UntrustedLicenseKeyException unreadable) {
      // A body that arrived and cannot be read is no worse a reason than one that never arrived.
      return fromCache(endpointUrl, named, now, unreadable);
    }
    // Only a body that could be read is cached.
    cache.write(body, endpointUrl);
    // The body is cached before its status is resolved, so an expired but readable licence is
    // still cached.
    return withResolvedStatus(license, now);
  }

  /**
   * The cache's answer, once the endpoint has given none.
   * <p>
   * When there is no cached body, or it cannot be read, what the endpoint did is what is thrown.
   * </p>
   */
  private RuntimeLicense fromCache(String endpointUrl, String named, Instant now,
      LiquibaseException unanswered)
      throws LicenseEndpointException, StaleLicenseDataException,
      LicenseAccessResponseException, UntrustedLicenseKeyException {
    String cached = cache.read(endpointUrl);
    if (cached == null) {
      // If the endpoint's body or signing key was the problem, that error is thrown rather than a
      // generic outage.
      rethrowWhatTheEndpointAnswered(unanswered);
      throw noLicenseAvailable(endpointUrl, named, unanswered);
    }
    RuntimeLicense license;
    try {
      license = LicenseAccessResponseAdapter.adapt(cached, named, clock, trustedKeys);
    } catch (LicenseAccessResponseException e) {
      // A cached licence of an unsupported kind stops the run with its own error, even over the
      // endpoint's failure.
      if (LicenseAccessResponseAdapter.isUnsupportedByItsLicenses(e)) {
        throw e;
      }
      Scope.getCurrentScope().getLog(getClass()).fine("The cached license at " + cache.location()
          + " could not be read, so what the endpoint did is what stopped the run", e);
      rethrowWhatTheEndpointAnswered(unanswered);
      throw noLicenseAvailable(endpointUrl, named, unanswered);
    }
    // A future stamp on a cached body would stretch its freshness window, so it is refused rather
    // than moved to now.
    refuseIfStampedInTheFuture(license, now);
    RuntimeLicense resolved = withResolvedStatus(license, now);
    // EXPIRED goes through unchanged, so the expiry message still reaches it.
    RuntimeLicense.Freshness freshness = resolved.freshness();
    // This check runs after status resolution, so an expired licence skips it and still gets its
    // expiry message.
    if (resolved.status() != LicenseStatus.EXPIRED && freshness != null
        && freshness.isPastItsWindow(now)) {
      throw LiquibaseErrors.enrich(new StaleLicenseDataException(), "LB-LIC-0011",
          named, freshness.staleAfter(), freshness.obtainedAt(), statedTermEnd(resolved));
    }
    LicenseConsole.warn("Using the cached license from "
        + (freshness == null ? "an earlier run" : freshness.obtainedAt())
        + " because " + named + " did not supply a license (" + unanswered.getMessage() + ").");
    return resolved.toBuilder().servedFromCache(true).build();
  }

  /**
   * Rethrows the endpoint's failure when it was about the body it sent or the key that signed it.
   */
  private static void rethrowWhatTheEndpointAnswered(LiquibaseException unanswered)
      throws LicenseAccessResponseException, UntrustedLicenseKeyException {
    if (unanswered instanceof LicenseAccessResponseException licenses) {
      throw licenses;
    }
    if (unanswered instanceof UntrustedLicenseKeyException trust) {
      throw trust;
    }
  }

  /**
   * The endpoint failure itself when it already carries an error code, otherwise {@code LB-LIC-0010}
   * naming the endpoint and the scrubbed cause.
   */
  private static LicenseEndpointException noLicenseAvailable(String endpointUrl, String named,
      LiquibaseException outage) {
    // An error code that is already present is kept, and the cause is not wrapped in LB-LIC-0010.
    if (outage instanceof LicenseEndpointException failure && failure.getErrorCode() != null) {
      return failure;
    }
    return LiquibaseErrors.enrich(new LicenseEndpointException(), "LB-LIC-0010",
        outage, named, scrubbed(outage, endpointUrl));
  }

  /**
   * Refuses a cached body stamped as obtained after now.
   */
  private static void refuseIfStampedInTheFuture(RuntimeLicense license, Instant now)
      throws StaleLicenseDataException {
    RuntimeLicense.Freshness freshness = license.freshness();
    if (freshness != null && freshness.isFromTheFuture(now)) {
      throw LiquibaseErrors.enrich(new StaleLicenseDataException(), "LB-LIC-0017",
          freshness.obtainedAt(), now);
    }
  }

  /**
   * A fetched body stamped after now, moved to start now while keeping its stated lifetime.
   */
  private static RuntimeLicense reanchoredIfStampedInTheFuture(RuntimeLicense license,
      String named, Instant now) {
    RuntimeLicense.Freshness freshness = license.freshness();
    if (freshness == null || !freshness.isFromTheFuture(now)) {
      return license;
    }
    // With no staleAfter, or one before obtainedAt, the lifetime is zero and the data is stale
    // from now. For example, stamped 10:00 and stale at 12:00, seen at 09:00, it becomes 09:00 to
    // 11:00.
    Duration stated = freshness.staleAfter() == null
        ? Duration.ZERO : Duration.between(freshness.obtainedAt(), freshness.staleAfter());
    Duration lifetime = stated.isNegative() ? Duration.ZERO : stated;
    Scope.getCurrentScope().getLog(EndpointLicenseSource.class).warning("The license data from "
        + named + " states that it was issued at " + freshness.obtainedAt() + ", which is "
        + Duration.between(now, freshness.obtainedAt()) + " ahead of this host. Check the clock"
        + " on both; until they agree, this run treats the data as issued now.");
    return license.toBuilder()
        .freshness(new RuntimeLicense.Freshness(now, now.plus(lifetime)))
        .build();
  }

  // The URL is scrubbed out of the cause's message, so the message does not put it back in the log.
  private static String scrubbed(Throwable cause, String endpointUrl) {
    String message = cause.getMessage();
    // A null or blank message is replaced by the exception's class name, so the cause is never
    // empty.
    return message == null || message.isBlank()
        ? cause.getClass().getSimpleName() : EndpointUrl.hide(message, endpointUrl);
  }

  /**
   * The licence, with its status resolved against its term as of today in UTC.
   */
  private static RuntimeLicense withResolvedStatus(RuntimeLicense license, Instant now) {
    // Using the UTC date means the same instant gives the same day on every host.
    LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
    LicenseStatus resolved = LicenseStatusResolver.resolve(license.status(), license.kind(),
        license.term(), today);
    // When the status is unchanged, the same instance is returned.
    return resolved == license.status() ? license : license.toBuilder().status(resolved).build();
  }

  /**
   * The end of a term as it was written down, or a note that it states none.
   */
  private static Object statedTermEnd(RuntimeLicense license) {
    LocalDate expiresAt = license.term() == null ? null : license.term().expiresAt();
    return expiresAt == null ? "no stated end date" : expiresAt;
  }

}
