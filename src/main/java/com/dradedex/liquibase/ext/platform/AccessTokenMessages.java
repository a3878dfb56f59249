package com.dradedex.liquibase.ext.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Builds the user-facing text for a personal access token's lifecycle - the identity line, the
 * expiry warning, and the refusals - from {@code /whoami} answers and their rejections.
 *
 * <ul>
 * <li>The name clause is optional in every sentence that carries one: a token with no name is described as
 *     "personal access token (tkn_a3b\u2026)", never with empty quotes.
 * <li>Dates are human ("5 Jul 2025"), not wire ISO-8601, in the {@code d MMM yyyy} format.
 * </ul>
 */
public final class AccessTokenMessages {

	/**
	 * Days remaining within which a token counts as expiring soon.
	 */
	public static final int EXPIRING_SOON_DAYS = 14;

	/**
	 * This has no closing punctuation. Callers append either "." or REPLACE_THE_VALUE, which
	 * starts with a comma and ends the sentence.
	 */
	static final String CREATE_A_NEW_ONE = "Create a new one under Your account → Personal access tokens";
	static final String REPLACE_THE_VALUE = ", then replace the auth token value in your Liquibase configuration.";

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Locale.ENGLISH keeps the month abbreviation ("Jul") independent of the default locale.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

	/**
	 * The root cause of a {@code 401} or {@code 403}, read from its response body. {@code message} is a sentence
	 * and {@code suggestion} the next step.
	 */
	public static final class Refusal {
		private final Kind kind;
		private final String message;
		private final String suggestion;

		Refusal(Kind kind, String message, String suggestion) {
			this.kind = kind;
			this.message = message;
			this.suggestion = suggestion;
		}

		/**
		 * The condition, for a caller that must act on what the token is doing rather than phrase a message.
		 */
		public Kind getKind() {
			return kind;
		}

		public String getMessage() {
			return message;
		}

		/** The recommended next step, to be printed after {@link #getMessage()}. */
		public String getSuggestion() {
			return suggestion;
		}

		/**
		 * Whether the token itself cannot authenticate until it is replaced in the configuration. A
		 * credential-type mismatch says nothing about the token itself.
		 */
		public boolean isInactiveToken() {
			// Every kind except CREDENTIAL_TYPE_MISMATCH counts as inactive, so a newly added Kind
			// is inactive by default.
			return kind != Kind.CREDENTIAL_TYPE_MISMATCH;
		}
	}

	/** What kind of condition a {@link Refusal} describes. */
	public enum Kind {
		/** {@code 401} {@code token_expired}: the token reached its expiry date. */
		EXPIRED,
		/** {@code 401} {@code token_revoked}: the token was revoked for a reason other than owner deactivation. */
		REVOKED,
		/** {@code 401} {@code token_revoked} {@code revocation_reason: owner_deactivated}. */
		REVOKED_OWNER_DEACTIVATED,
		/** {@code 401} {@code token_suspended}: personal access tokens are turned off for the workspace. */
		SUSPENDED,
		/** {@code 403} {@code credential_type_mismatch}: a credential of the wrong type was supplied. */
		CREDENTIAL_TYPE_MISMATCH
	}

	private AccessTokenMessages() {
	}

	/**
	 * Interprets a {@code 401} or {@code 403} as its root cause.
	 *
	 * @param statusCode the HTTP status
	 * @param responseBody the response body, which is where the conditions below arrive
	 * @return the refusal, or {@code null} when the status is not one this class reads, or the body does not
	 * classify
	 */
	public static Refusal refusal(int statusCode, String responseBody) {
		return refusal(statusCode, responseBody, ZoneId.systemDefault());
	}

	/** As {@link #refusal(int, String)}, with the timezone a bare wire date is read in made explicit. */
	public static Refusal refusal(int statusCode, String responseBody, ZoneId zone) {
		// Only 401 and 403 are read. Any other status, including 200, gives null whatever the body
		// says.
		if (statusCode != 401 && statusCode != 403) {
			return null;
		}
		// parse never throws. Blank, malformed or non-object bodies all become a missing node
		// whose fields read as null, so the code check below returns null.
		JsonNode body = parse(responseBody);
		String code = text(body, "code");
		if (code == null) {
			return null;
		}

		// A 403 is classified by its code alone, with no credential_type check. That is why it can
		// describe any credential, not only a personal access token.
		if (statusCode == 403) {
			if ("credential_type_mismatch".equals(code)) {
				return credentialTypeMismatch(text(body, "required_credential_type"),
					text(body, "supplied_credential_type"));
			}
			return null;
		}

		// token_suspended counts whatever credential_type says. Every other 401 code must name a
		// personal access token, or the result is null.
		boolean accessToken = "token_suspended".equals(code)
			|| "personal_access_token".equals(text(body, "credential_type"));
		if (!accessToken) {
			return null;
		}

		String descriptor = describeToken(text(body, "token_name"), text(body, "token_prefix"));
		String workspace = workspace(text(body, "workspace_name"));

		switch (code) {
			case "token_expired":
				return expired(text(body, "token_name"), text(body, "token_prefix"), text(body, "expired_at"), zone);
			case "token_revoked": {
				String on = on(text(body, "revoked_at"), zone);
				if ("owner_deactivated".equals(text(body, "revocation_reason"))) {
					return new Refusal(Kind.REVOKED_OWNER_DEACTIVATED,
						capitalize(descriptor) + " was revoked" + on + " because its owner’s account was deactivated.",
						"Contact an administrator of " + workspace + " if you still need access.");
				}
				return new Refusal(Kind.REVOKED,
					capitalize(descriptor) + " was revoked" + on + " and cannot be used again.",
					CREATE_A_NEW_ONE + ".");
			}
			case "token_suspended":
				// "Your token" already names the token, so only describeName follows it: "Your
				// token “ci” (tkn_a3b…) is suspended".
				return new Refusal(Kind.SUSPENDED,
					"Personal access tokens are turned off for " + workspace + ".",
					"Your token" + describeName(text(body, "token_name"), text(body, "token_prefix"))
						+ " is suspended, not revoked. It works again if an administrator turns personal access"
						+ " tokens back on.");
			default:
				return null;
		}
	}

	/**
	 * The identity line announced before the run.
	 */
	public static String authenticatedAs(String email, String tokenPrefix) {
		String token = isBlank(tokenPrefix)
			? "personal access token"
			: "personal access token " + tokenPrefix + "…";
		return "Authenticated as " + email + " (" + token + ")";
	}

	/**
	 * The expiry warning, as two lines: the expiry, then what to do.
	 *
	 * @param tokenName the token name, or {@code null}
	 * @param tokenPrefix the token prefix, or {@code null}
	 * @param expiresAtIsoInstant the expiry date as wire ISO-8601, or {@code null}
	 * @param daysRemaining whole days until expiry; zero or negative reads "today"
	 */
	public static String[] expiringSoon(String tokenName, String tokenPrefix, String expiresAtIsoInstant, int daysRemaining) {
		return expiringSoon(tokenName, tokenPrefix, expiresAtIsoInstant, daysRemaining, ZoneId.systemDefault());
	}

	/** As {@link #expiringSoon(String, String, String, int)}, with the timezone a wire date is read in made explicit. */
	public static String[] expiringSoon(String tokenName, String tokenPrefix, String expiresAtIsoInstant, int daysRemaining, ZoneId zone) {
		// A value of 0 or -3 reads "today", 1 reads "in 1 day" and 5 reads "in 5 days".
		String remaining = daysRemaining <= 0
			? "today"
			: "in " + daysRemaining + (daysRemaining == 1 ? " day" : " days");
		return new String[] {
			capitalize(describeToken(tokenName, tokenPrefix)) + " expires" + on(expiresAtIsoInstant, zone) + ", " + remaining + ".",
			CREATE_A_NEW_ONE + REPLACE_THE_VALUE
		};
	}

	public static Refusal expired(String tokenName, String tokenPrefix, String expiredAt, ZoneId zone) {
		return new Refusal(Kind.EXPIRED,
			capitalize(describeToken(tokenName, tokenPrefix)) + " expired" + on(expiredAt, zone) + ".",
			CREATE_A_NEW_ONE + REPLACE_THE_VALUE);
	}

	private static Refusal credentialTypeMismatch(String required, String supplied) {
		String message = "The Liquibase Platform requires " + article(required) + " here, but "
			+ article(supplied) + " was supplied.";
		String suggestion;
		// Only service_token and console_session get tailored advice. Any other or missing type
		// falls back to the generic apiKey sentence built with article().
		if ("service_token".equals(required)) {
			suggestion = "Set liquibase.platform.apiKey to a service token for this command.";
		} else if ("console_session".equals(required)) {
			suggestion = "This can only be done signed in to the Liquibase Platform, not with a token.";
		} else {
			suggestion = "Set liquibase.platform.apiKey to " + article(required) + ".";
		}
		return new Refusal(Kind.CREDENTIAL_TYPE_MISMATCH, message, suggestion);
	}

	/** Descriptor of a token: {@code personal access token “name” (prefix…)}, cases fitted by the caller. */
	private static String describeToken(String tokenName, String tokenPrefix) {
		return "personal access token" + describeName(tokenName, tokenPrefix);
	}

	/** {@code “name” (prefix…)} for a sentence that already names the token, or an empty string. */
	private static String describeName(String tokenName, String tokenPrefix) {
		StringBuilder text = new StringBuilder();
		// A blank name and a blank prefix each drop their own part. With both blank the result is
		// "", leaving just "personal access token".
		if (!isBlank(tokenName)) {
			text.append(" “").append(tokenName).append('”');
		}
		if (!isBlank(tokenPrefix)) {
			text.append(" (").append(tokenPrefix).append("…)");
		}
		return text.toString();
	}

	private static String workspace(String workspaceName) {
		return isBlank(workspaceName) ? "your workspace" : "workspace " + workspaceName;
	}

	/** Indefinite article for a credential type named on the wire, or the type itself if it is one this build has not seen. */
	private static String article(String credentialType) {
		if ("service_token".equals(credentialType)) {
			return "a service token";
		}
		if ("personal_access_token".equals(credentialType)) {
			return "a personal access token";
		}
		if ("console_session".equals(credentialType)) {
			return "a signed-in session";
		}
		if (isBlank(credentialType)) {
			return "another credential type";
		}
		// An unrecognised type is echoed as its raw wire value, with no article.
		return credentialType;
	}

	/** {@code " on 5 Jul 2025"}, or an empty string when there is no date to read. */
	private static String on(String isoInstant, ZoneId zone) {
		if (isBlank(isoInstant)) {
			return "";
		}
		try {
			// The zone decides the printed day: "2025-07-05T23:30:00Z" read in UTC+2 prints " on 6
			// Jul 2025". Anything Instant.parse rejects drops the date clause instead of failing.
			return " on " + DATE.format(Instant.parse(isoInstant).atZone(zone));
		} catch (DateTimeParseException e) {
			return "";
		}
	}

	private static JsonNode parse(String responseBody) {
		if (isBlank(responseBody)) {
			return MAPPER.missingNode();
		}
		try {
			JsonNode node = MAPPER.readTree(responseBody);
			// A null from readTree is mapped to a missing node so that text() can always call
			// path().
			return node == null ? MAPPER.missingNode() : node;
		} catch (Exception e) {
			return MAPPER.missingNode();
		}
	}

	private static String text(JsonNode node, String field) {
		JsonNode value = node.path(field);
		// Non-text values such as numbers, JSON null or objects, and empty strings, all read as
		// absent. Whitespace-only text passes here and is caught later by isBlank.
		return value.isTextual() && !value.asText().isEmpty() ? value.asText() : null;
	}

	private static String capitalize(String text) {
		// This throws on an empty string. Every caller passes text that starts with "personal
		// access token", so it never is empty.
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
