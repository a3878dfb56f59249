package com.dradedex.liquibase.ext.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Announces who an access token authenticates as, by asking {@code GET /whoami} on the paired Platform.
 *
 * <p>One question per process. Strictly advisory - every failure ends in a debug line and no announcement - and
 * silent against anything that is not a personal access token.
 */
public final class PlatformIdentity {

	/** Connect and request timeout for the lookup. */
	private static final Duration TIMEOUT = Duration.ofSeconds(5);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * This guards only announcementOnce. recheckInactiveToken and fetchAnnouncement ignore it.
	 */
	private static final AtomicBoolean ASKED = new AtomicBoolean(false);

	/**
	 * The inactive-token refusal last read from {@code /whoami}, or derived from a known expiry that has passed.
	 * {@code null} when the last answer did not refuse an inactive token.
	 */
	private static volatile AccessTokenMessages.Refusal inactiveTokenRefusal;

	/**
	 * The expiry date from the last {@code 200} answer, used to recognise a token that has expired since.
	 */
	private static volatile KnownExpiry knownExpiry;

	/**
	 * The SHA-256 of the token whose answer {@code inactiveTokenRefusal} and {@code knownExpiry} describe.
	 */
	private static volatile String askedTokenHash;

	/** The {@code expires_at} read off an authenticated answer, with the token it described. */
	private static final class KnownExpiry {
		private final Instant at;
		private final String raw;
		private final String name;
		private final String prefix;

		private KnownExpiry(Instant at, String raw, String name, String prefix) {
			this.at = at;
			this.raw = raw;
			this.name = name;
			this.prefix = prefix;
		}
	}

	private PlatformIdentity() {
	}

	/**
	 * Announces who {@code authToken} authenticates as - once per process, on whichever caller gets here first.
	 * No API root or no token means nothing to ask and nothing to announce.
	 *
	 * @param apiRoot the paired Platform API root, {@code null} when unpaired
	 * @param authToken the access token, {@code null} when anonymous
	 * @param warningPrefix prepended to the first expiry warning line, {@code ""} for none
	 * @param debug sink for the debug-level failure lines
	 * @return the lines to print, empty when there is nothing to announce
	 */
	public static List<String> announcementOnce(String apiRoot, String authToken, String warningPrefix,
							 Consumer<String> debug) {
		if (isBlank(apiRoot) || isBlank(authToken)) {
			return Collections.emptyList();
		}
		// compareAndSet lets exactly one caller make the request, even under concurrency. Every
		// other caller gets an empty list, not the winner's lines.
		if (!ASKED.compareAndSet(false, true)) {
			return Collections.emptyList();
		}
		return fetchAnnouncement(apiRoot, authToken, warningPrefix, debug, ZoneId.systemDefault());
	}

	/**
	 * The inactive-token refusal read from the last {@code /whoami} answer, or {@code null} when that answer did not
	 * refuse an inactive token.
	 */
	public static AccessTokenMessages.Refusal inactiveTokenRefusal() {
		return inactiveTokenRefusal;
	}

	/**
	 * As {@link #inactiveTokenRefusal()}, but asks {@code /whoami} again when the token differs from the one last
	 * asked about, or when a refusal is held; otherwise a known expiry that has passed becomes an expired refusal.
	 *
	 * @param apiRoot the paired Platform API root, as for
	 * {@link #announcementOnce(String, String, String, Consumer)}
	 * @param authToken the access token, {@code null} when anonymous
	 * @param debug sink for the debug-level failure lines
	 * @return the refusal, or {@code null}
	 */
	public static AccessTokenMessages.Refusal recheckInactiveToken(String apiRoot, String authToken,
			Consumer<String> debug) {
		return recheckInactiveToken(apiRoot, authToken, debug, Instant.now(), ZoneId.systemDefault());
	}

	/**
	 * As {@link #recheckInactiveToken(String, String, Consumer)}, with the clock and the timezone a wire date is read
	 * in made explicit.
	 */
	static AccessTokenMessages.Refusal recheckInactiveToken(String apiRoot, String authToken, Consumer<String> debug,
			Instant now, ZoneId zone) {
		if (isBlank(apiRoot) || isBlank(authToken)) {
			return inactiveTokenRefusal;
		}
		// Tokens are compared by hash, so the raw token is never stored in static state. A
		// different token, or no earlier request (hash null), triggers a fresh request that
		// replaces the remembered answer.
		if (!hash(authToken).equals(askedTokenHash)) {
			fetchAnnouncement(apiRoot, authToken, "", debug, zone);
			return inactiveTokenRefusal;
		}
		// A held refusal is asked about again on every recheck, so a token that works again clears
		// it.
		if (inactiveTokenRefusal != null) {
			fetchAnnouncement(apiRoot, authToken, "", debug, zone);
			return inactiveTokenRefusal;
		}
		KnownExpiry expiry;
		// Reading into a local keeps a concurrent fetch that clears knownExpiry from nulling it
		// between the check and its use. An expiry equal to now already counts as passed.
		if ((expiry = knownExpiry) != null && !now.isBefore(expiry.at)) {
			// No request is made on this path. The refusal is built from the remembered name,
			// prefix and raw date.
			inactiveTokenRefusal = AccessTokenMessages.expired(expiry.name, expiry.prefix, expiry.raw, zone);
		}
		return inactiveTokenRefusal;
	}

	/** Re-arms the one-shot and clears the remembered answer. Tests only. */
	public static void resetForTesting() {
		ASKED.set(false);
		inactiveTokenRefusal = null;
		knownExpiry = null;
		askedTokenHash = null;
	}

	/**
	 * Seats a refusal without a request, and spends the one-shot. Tests only.
	 */
	public static void refusedForTesting(AccessTokenMessages.Refusal refusal) {
		ASKED.set(true);
		inactiveTokenRefusal = refusal;
	}

	/** Spends the one-shot. Tests only. */
	public static void markAskedForTesting() {
		ASKED.set(true);
	}

	/**
	 * One GET to {@code /whoami}, interpreted into the announcement lines. The remembered answer is cleared first and
	 * replaced by what this request returns.
	 */
	static List<String> fetchAnnouncement(String apiRoot, String authToken, String warningPrefix,
						 Consumer<String> debug, ZoneId zone) {
		// State is cleared before the request, so a failed or non-classifying request leaves no
		// stale refusal or expiry. The hash is set even on failure, so a later recheck with the
		// same token re-asks only if a refusal is held.
		inactiveTokenRefusal = null;
		knownExpiry = null;
		askedTokenHash = hash(authToken);
		String url = PlatformApiRoot.resolve(apiRoot, "/whoami");
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.GET()
				.timeout(TIMEOUT)
				.header("Authorization", "Bearer " + authToken)
				.header("Accept", "application/json")
				.build();
			// Redirects are never followed, so a 3xx is handled like any other non-200 status and
			// the Authorization header goes to the resolved URL only.
			HttpResponse<String> response = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NEVER)
				.connectTimeout(TIMEOUT)
				.build()
				.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				debug.accept("Identity lookup at " + PlatformApiRoot.redactCredentials(url)
					+ " returned HTTP " + response.statusCode());
				AccessTokenMessages.Refusal refusal =
					AccessTokenMessages.refusal(response.statusCode(), response.body(), zone);
				// Credential-type mismatches are not kept, since they say nothing about whether
				// the token can still authenticate.
				if (refusal != null && refusal.isInactiveToken()) {
					inactiveTokenRefusal = refusal;
				}
				return Collections.emptyList();
			}
			// The expiry is remembered even when the announcement below comes out empty, for
			// example with no owner email.
			knownExpiry = expiryOf(response.body(), debug);
			return announcement(response.body(), warningPrefix, zone, debug);
		} catch (IllegalArgumentException e) {
			// The URL or the Authorization header was rejected before any request was sent.
			debug.accept("Identity lookup skipped: the API root or the auth token cannot be sent as a request");
			return Collections.emptyList();
		} catch (InterruptedException e) {
			// This restores the interrupt flag so that callers further up still see it.
			Thread.currentThread().interrupt();
			debug.accept("Identity lookup interrupted");
			return Collections.emptyList();
		} catch (Exception e) {
			debug.accept("Identity lookup at " + PlatformApiRoot.redactCredentials(url) + " failed: " + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * The announcement a {@code 200} body carries: the identity line for a personal access token, nothing for any
	 * other credential, and the expiry warning lines beneath the identity line when the token expires soon.
	 */
	static List<String> announcement(String responseBody, String warningPrefix, ZoneId zone, Consumer<String> debug) {
		JsonNode body;
		try {
			body = isBlank(responseBody) ? MAPPER.missingNode() : MAPPER.readTree(responseBody);
		} catch (Exception e) {
			debug.accept("Identity lookup returned an unreadable body: " + e.getMessage());
			return Collections.emptyList();
		}
		// asText(null) yields null for a missing field, so a body without credential_type gives no
		// announcement.
		if (body == null || !"personal_access_token".equals(body.path("credential_type").asText(null))) {
			return Collections.emptyList();
		}
		String email = body.path("owner").path("email").asText(null);
		if (isBlank(email)) {
			return Collections.emptyList();
		}
		JsonNode token = body.path("token");
		String tokenName = token.path("name").asText(null);
		String tokenPrefix = token.path("prefix").asText(null);

		List<String> lines = new ArrayList<>();
		lines.add(AccessTokenMessages.authenticatedAs(email, tokenPrefix));
		// The server decides what "soon" means here. EXPIRING_SOON_DAYS is not consulted, and a
		// non-numeric days_remaining suppresses the warning.
		if (token.path("expiring_soon").asBoolean(false) && token.path("days_remaining").isNumber()) {
			String[] warning = AccessTokenMessages.expiringSoon(
				tokenName, tokenPrefix, token.path("expires_at").asText(null),
				token.path("days_remaining").asInt(), zone);
			// Only the first warning line carries the prefix. The second line is the follow-up
			// advice.
			lines.add(warningPrefix + warning[0]);
			lines.add(warning[1]);
		}
		return lines;
	}

	/**
	 * Reads the token's {@code expires_at} out of a {@code 200} body, or {@code null} when there is none or it
	 * cannot be parsed.
	 */
	private static KnownExpiry expiryOf(String responseBody, Consumer<String> debug) {
		try {
			JsonNode body = isBlank(responseBody) ? MAPPER.missingNode() : MAPPER.readTree(responseBody);
			if (body == null || !"personal_access_token".equals(body.path("credential_type").asText(null))) {
				return null;
			}
			JsonNode token = body.path("token");
			String raw;
			if (isBlank(raw = token.path("expires_at").asText(null))) {
				return null;
			}
			// An expires_at that Instant.parse rejects is caught below, giving null and a debug
			// line.
			return new KnownExpiry(Instant.parse(raw), raw, token.path("name").asText(null),
				token.path("prefix").asText(null));
		} catch (Exception e) {
			debug.accept("Identity lookup gave no usable token expiry: " + e.getMessage());
			return null;
		}
	}

	private static String hash(String token) {
		try {
			// String.valueOf keeps a null token from throwing; it hashes as the text "null".
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(token).getBytes(StandardCharsets.UTF_8));
			// Each byte becomes two hex digits, so the 32-byte digest gives a 64-character string.
			StringBuilder hex = new StringBuilder(digest.length << 1);
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
