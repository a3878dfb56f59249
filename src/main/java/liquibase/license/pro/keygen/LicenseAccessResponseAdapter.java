package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * Reads the license-access endpoint's response as the runtime model. The signed license files
 * embedded in the response are verified first, and every effective claim of the response is
 * checked against what those files grant.
 */
public final class LicenseAccessResponseAdapter {

	/**
	 * The contract version this adapter implements. A response stating a newer version is read
	 * as far as this version states, with a warning.
	 */
	public static final int SUPPORTED_SCHEMA_VERSION = 1;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Error codes that are reported as they are for a response of a newer contract version, rather
	 * than as a contract version mismatch.
	 */
	private static final Set<String> UNSUPPORTED_BY_ITS_LICENSES = Set.of(
			"LB-LIC-0024",
			"LB-LIC-0025",
			"LB-LIC-0028");

	private LicenseAccessResponseAdapter() {
	}

	/**
	 * Reads a raw response body as the runtime model, naming the endpoint in every refusal.
	 *
	 * @param body the response body; must be a JSON object
	 * @throws LicenseAccessResponseException (LB-LIC-0013) if the body is not a readable
	 *                                        response object - not JSON or not a JSON object
	 * @throws UntrustedLicenseKeyException   if the signed evidence is not from a trusted key
	 */
	public static RuntimeLicense adapt(String body, String describedEndpoint, Clock clock,
			List<String> trustedKeyFingerprints)
			throws LicenseAccessResponseException, UntrustedLicenseKeyException {
		JsonNode response;
		try {
			// A null body is parsed as empty text, which yields no object and is refused by the
			// object check below rather than by this catch.
			response = MAPPER.readTree(body == null ? "" : body);
		} catch (Exception e) {
			throw unreadable(describedEndpoint, "the body is not JSON", e);
		}
		// Null covers a parser that returns nothing for empty content; a missing node or any array
		// or scalar fails the object check.
		if (response == null || !response.isObject()) {
			throw unreadable(describedEndpoint, "the body is not a JSON object");
		}
		return adapt(response, describedEndpoint, clock, trustedKeyFingerprints);
	}

	/**
	 * Reads an already-parsed response object as the runtime model. The {@code schemaVersion} is
	 * read before any other field; when a response of a newer version fails to read, the failure is
	 * reported as a contract version mismatch (LB-LIC-0012), unless its error code is one reported
	 * as it is.
	 */
	static RuntimeLicense adapt(JsonNode response, String describedEndpoint, Clock clock,
			List<String> trustedKeyFingerprints)
			throws LicenseAccessResponseException, UntrustedLicenseKeyException {
		// Read outside the try so that its own refusals (LB-LIC-0013 and LB-LIC-0012 for versions
		// below 1) are never rewrapped below.
		int schemaVersion = readSchemaVersion(response, describedEndpoint);
		try {
			return read(response, describedEndpoint, schemaVersion, clock, trustedKeyFingerprints);
		} catch (LicenseAccessResponseException e) {
			// Only a newer version's failure is rewrapped as a version mismatch, keeping the
			// original as its cause. UntrustedLicenseKeyException is not caught, so it always
			// passes through unchanged.
			if (schemaVersion > SUPPORTED_SCHEMA_VERSION && !isUnsupportedByItsLicenses(e)) {
				throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0012", e, schemaVersion,
						SUPPORTED_SCHEMA_VERSION, KeygenLicenseConfiguration.ENDPOINT_URL.getKey(), describedEndpoint);
			}
			throw e;
		}
	}

	/**
	 * Whether the failure is one reported as it is even for a response of a newer contract version.
	 */
	static boolean isUnsupportedByItsLicenses(LicenseAccessResponseException failure) {
		return UNSUPPORTED_BY_ITS_LICENSES.contains(failure.getErrorCode());
	}

	private static RuntimeLicense read(JsonNode response, String describedEndpoint, int schemaVersion, Clock clock,
			List<String> trustedKeyFingerprints)
			throws LicenseAccessResponseException, UntrustedLicenseKeyException {
		// path() yields a missing node for an absent field, so the reads below see empty arrays
		// and objects rather than null, and an absent "effective" claims nothing.
		JsonNode license = response.path("license");
		JsonNode effective = response.path("effective");

		// The signed files are verified before any claim is read; every grant check below compares
		// against this evidence.
		SignedLicenseEvidence evidence = SignedLicenseEvidence.from(license.path("files"), describedEndpoint,
				clock, trustedKeyFingerprints);

		// every effective claim must lie within what the signed license files grant
		evidence.requireGranted("capabilities", readStringSet(effective.path("capabilities")),
				evidence.grantedCapabilities());
		evidence.requireGranted("components", readStrings(effective.path("components")), evidence.grantedComponents());
		evidence.requireGranted("dbTypesList", readStrings(effective.path("dbTypesList")),
				evidence.grantedDbTypes());
		evidence.requireGranted("modules", readModules(effective.path("modules")).keySet(),
				evidence.grantedModuleIds());
		// An unstated tier or support becomes an empty list, so there is then no claim to check.
		evidence.requireGranted("tier", stated(effective, "tier"), evidence.grantedTiers());
		evidence.requireGranted("support", stated(effective, "support"), evidence.grantedSupports());
		// A capacity that is not an object reads as UNSTATED rather than null, so total() below
		// can always be called.
		RuntimeLicense.Capacity dbTypesCapacity = readCapacity(effective.path("dbTypesCapacity"), describedEndpoint);
		RuntimeLicense.Capacity dbTargetsCapacity = readCapacity(effective.path("dbTargetsCapacity"), describedEndpoint);
		evidence.requireAtMost("dbTypesCapacity.total", dbTypesCapacity.total(), evidence.grantedDbTypesTotal());
		evidence.requireAtMost("dbTargetsCapacity.total", dbTargetsCapacity.total(), evidence.grantedDbTargetsTotal());
		// the stated term may not run past what the signed licenses state
		RuntimeLicense.Term term = readTerm(license.path("term"), describedEndpoint);
		// Two checks: the expiry date alone, then the expiry plus grace days against the latest
		// signed cover.
		requireTermWithin(term, evidence, describedEndpoint);
		requireCoverWithin(term, evidence, describedEndpoint);
		LicenseStatus status = statusOf(license, describedEndpoint);
		/*
		 A live status needs a signed license that governs on its own and is still in force, and is
		 refused when the signed files state an unlicensed consolidated license.
		 */
		if (evidence.statesUnlicensedConsolidated() || !evidence.hasLiveGoverningFile()) {
			requireNotLive(status, describedEndpoint);
		}

		// Forced only after the live-status check, so a stated expired status becomes unlicensed,
		// while valid or grace has already been refused.
		if (evidence.statesUnlicensedConsolidated()) {
			status = LicenseStatus.UNLICENSED;
		}

		// a stated secure automation entitlement needs the automation component in the signed grants
		Boolean secureAutomationEntitled = bool(license, "secureAutomationEntitled");
		// Only an explicit true needs the grant; false or an unstated value passes without one.
		if (Boolean.TRUE.equals(secureAutomationEntitled)) {
			evidence.requireGranted("secureAutomationEntitled", List.of("automation"),
					evidence.grantedComponents());
		}

		// The list and module fields are read again from the same nodes checked above, so the
		// model holds the same values that were checked.
		return RuntimeLicense.builder()
				.status(status)
				.sourceMode(SourceMode.ENDPOINT)
				.schemaVersion(schemaVersion)
				.keyFingerprint(evidence.keyFingerprint())
				.contributingKeyFingerprints(evidence.contributingKeyFingerprints())
				.tier(text(effective, "tier"))
				.support(text(effective, "support"))
				.product(text(license, "product"))
				.customer(readCustomer(license.path("customer")))
				.term(term)
				.freshness(readFreshness(response, describedEndpoint))
				.licenseRef(text(license, "licenseRef"))
				// an omitted entitlement stays null rather than false
				.secureAutomationEntitled(secureAutomationEntitled)
				.capabilities(readStringSet(effective.path("capabilities")))
				.modules(readModules(effective.path("modules")))
				.components(readStrings(effective.path("components")))
				.dbTypesList(readStrings(effective.path("dbTypesList")))
				.dbTypesCapacity(dbTypesCapacity)
				.dbTargetsCapacity(dbTargetsCapacity)
				.renewal(readRenewal(effective.path("renewal"), describedEndpoint))
				.compliance(readCompliance(response.path("compliance")))
				.warnings(readWarnings(response.path("warnings"), describedEndpoint))
				.trackingConfig(readTracking(response.path("tracking"), describedEndpoint))
				.build();
	}

	/**
	 * The contract version the response states. A missing or unreadable version is refused as an
	 * unreadable response (LB-LIC-0013), a version below 1 as a contract version mismatch
	 * (LB-LIC-0012); a newer version is read with a warning.
	 */
	private static int readSchemaVersion(JsonNode response, String describedEndpoint)
			throws LicenseAccessResponseException {
		// An explicit JSON null counts as not stated.
		if (!response.hasNonNull("schemaVersion")) {
			throw unreadable(describedEndpoint, "the response states no schemaVersion");
		}
		JsonNode stated = response.path("schemaVersion");
		// isNumber refuses a quoted "1". An exact integral 1.0 is accepted as 1, 1.5 is refused,
		// and 3000000000 is refused as beyond int range.
		if (!stated.isNumber() || !stated.canConvertToExactIntegral() || !stated.canConvertToInt()) {
			throw unreadable(describedEndpoint,
					"unreadable integer in schemaVersion ('" + describe(stated) + "')");
		}
		int version = stated.intValue();
		// Thrown here before adapt's try, so this mismatch is reported directly and never
		// rewrapped.
		if (version <= 0) {
			throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0012", version,
					SUPPORTED_SCHEMA_VERSION, KeygenLicenseConfiguration.ENDPOINT_URL.getKey(), describedEndpoint);
		}
		// A newer version is only warned about here; reading continues, and any later failure is
		// rewrapped in adapt.
		if (version > SUPPORTED_SCHEMA_VERSION) {
			Scope.getCurrentScope().getLog(LicenseAccessResponseAdapter.class).warning("The license endpoint " + describedEndpoint
					+ " speaks license-access contract version " + version
					+ " and this Liquibase implements version " + SUPPORTED_SCHEMA_VERSION
					+ ". The fields this version states were read and the rest ignored; upgrade Liquibase to read"
					+ " the whole response.");
		}
		return version;
	}

	private static LicenseStatus statusOf(JsonNode license, String describedEndpoint)
			throws LicenseAccessResponseException {
		String status = text(license, "status");
		if (status == null) {
			throw unreadable(describedEndpoint, "the response states no license status");
		}
		// Matching is case-sensitive: "VALID" is refused as unrecognised.
		switch (status) {
			case "valid":
				return LicenseStatus.VALID;
			case "grace":
				return LicenseStatus.GRACE;
			case "expired":
				return LicenseStatus.EXPIRED;
			case "unlicensed":
				return LicenseStatus.UNLICENSED;
			default:
				throw unreadable(describedEndpoint,
						"the response reports an unrecognised license status '" + status + "'");
		}
	}

	/**
	 * The stated expiry may not be later than the latest expiry the signed licenses state, and is
	 * refused when no signed license states one.
	 */
	private static void requireTermWithin(RuntimeLicense.Term term, SignedLicenseEvidence evidence,
			String describedEndpoint) throws LicenseAccessResponseException {
		LocalDate claimed = term.expiresAt();
		// An unstated expiry claims nothing, so there is nothing to bound.
		if (claimed == null) {
			return;
		}

		LocalDate granted = evidence.latestExpiry();
		if (granted == null) {
			throw ungranted(describedEndpoint, "term.expiresAt",
					claimed + " (no signed license states an end date)");
		}
		// An expiry equal to the granted one is accepted; only a later one is refused.
		if (claimed.isAfter(granted)) {
			throw ungranted(describedEndpoint, "term.expiresAt", claimed + " (the licenses run to " + granted + ")");
		}
	}

	/**
	 * The stated expiry plus grace days may not reach past the latest cover the signed licenses
	 * state, and is refused when no signed license states an end.
	 */
	private static void requireCoverWithin(RuntimeLicense.Term term, SignedLicenseEvidence evidence,
			String describedEndpoint) throws LicenseAccessResponseException {
		// Null means no cover is claimed, and nothing is checked.
		LocalDate claimed = SignedLicenseEvidence.effectiveEnd(term.expiresAt(), term.graceDays());
		if (claimed == null) {
			return;
		}

		LocalDate granted = evidence.latestEffectiveEnd();
		// Unlike the date check, a missing granted end and an overrun share one refusal with two
		// details.
		if (granted == null || claimed.isAfter(granted)) {
			throw ungranted(describedEndpoint, "term.expiresAt with term.graceDays", "cover to " + claimed +
					(granted == null ? " (no signed license states an end date)"
							: " (the licenses cover to " + granted + ")"));
		}
	}

	/**
	 * Refuses a valid or grace status.
	 */
	private static void requireNotLive(LicenseStatus status, String describedEndpoint)
			throws LicenseAccessResponseException {
		// Expired and unlicensed pass; only the live statuses are refused.
		if (status == LicenseStatus.VALID || status == LicenseStatus.GRACE) {
			throw ungranted(describedEndpoint, "license.status", status.name().toLowerCase(Locale.ROOT)
					+ " (no license it served licenses an installation on its own and is still in force)");
		}
	}

	/**
	 * The field as a list of its value, or an empty list when it is not stated.
	 */
	private static List<String> stated(JsonNode node, String field) {
		String value = text(node, field);
		return value == null ? List.of() : List.of(value);
	}

	/**
	 * The response is fresh from {@code issuedAt} for {@code ttlSeconds}; a missing or unreadable
	 * value of either is refused.
	 */
	private static RuntimeLicense.Freshness readFreshness(JsonNode response, String describedEndpoint)
			throws LicenseAccessResponseException {
		Instant issuedAt = instant(response, "issuedAt", describedEndpoint);
		if (issuedAt == null) {
			throw unreadable(describedEndpoint, "no issuedAt stated");
		}
		Integer ttlSeconds = integer(response, "ttlSeconds", describedEndpoint);
		if (ttlSeconds == null) {
			throw unreadable(describedEndpoint, "no ttlSeconds stated");
		}
		// Instant.plusSeconds throws when the end would pass the largest Instant; that is reported
		// as unreadable rather than escaping.
		try {
			return new RuntimeLicense.Freshness(issuedAt, issuedAt.plusSeconds(ttlSeconds));
		} catch (DateTimeException | ArithmeticException e) {
			throw unreadable(describedEndpoint, "unreadable issuedAt/ttlSeconds", e);
		}
	}

	private static RuntimeLicense.Term readTerm(JsonNode term, String describedEndpoint)
			throws LicenseAccessResponseException {
		return new RuntimeLicense.Term(
				date(term, "startsAt", describedEndpoint),
				date(term, "expiresAt", describedEndpoint),
				integer(term, "graceDays", describedEndpoint));
	}

	private static RuntimeLicense.Customer readCustomer(JsonNode customer) {
		// A missing or non-object customer gives no customer at all, not an empty one.
		if (!customer.isObject()) {
			return null;
		}

		return new RuntimeLicense.Customer(
				text(customer, "customerId"),
				text(customer, "customerName"));
	}

	private static RuntimeLicense.Capacity readCapacity(JsonNode capacity, String describedEndpoint)
			throws LicenseAccessResponseException {
		// Absent or non-object capacity is UNSTATED, never null.
		if (!capacity.isObject()) {
			return RuntimeLicense.Capacity.UNSTATED;
		}
		return new RuntimeLicense.Capacity(
				integer(capacity, "total", describedEndpoint),
				integer(capacity, "included", describedEndpoint),
				integer(capacity, "addOn", describedEndpoint));
	}

	private static RuntimeLicense.Renewal readRenewal(JsonNode renewal, String describedEndpoint)
			throws LicenseAccessResponseException {
		if (!renewal.isObject()) {
			return null;
		}

		return new RuntimeLicense.Renewal(
				bool(renewal, "present"),
				text(renewal, "supersedes"),
				date(renewal, "startsAt", describedEndpoint));
	}

	private static RuntimeLicense.Compliance readCompliance(JsonNode compliance) {
		if (!compliance.isObject()) {
			return null;
		}

		List<RuntimeLicense.Compliance.Finding> findings = new ArrayList<>();
		// An absent detail iterates nothing, giving an empty list of findings.
		for (JsonNode finding : compliance.path("detail")) {
			findings.add(new RuntimeLicense.Compliance.Finding(
					text(finding, "code"),
					text(finding, "severity"),
					text(finding, "message")));
		}
		return new RuntimeLicense.Compliance(text(compliance, "status"), findings);
	}

	private static RuntimeLicense.Warnings readWarnings(JsonNode warnings, String describedEndpoint)
			throws LicenseAccessResponseException {
		if (!warnings.isObject()) {
			return null;
		}

		return new RuntimeLicense.Warnings(
				integer(warnings, "dbTargetUtilizationWarnPct", describedEndpoint),
				integer(warnings, "dbTargetUtilizationCriticalPct", describedEndpoint),
				integer(warnings, "expirationNoticeDays", describedEndpoint),
				integer(warnings, "staleReportingDays", describedEndpoint));
	}

	private static RuntimeLicense.TrackingConfig readTracking(JsonNode tracking, String describedEndpoint)
			throws LicenseAccessResponseException {
		if (!tracking.isObject()) {
			return null;
		}

		return new RuntimeLicense.TrackingConfig(
				bool(tracking, "enabled"),
				text(tracking, "endpoint"),
				integer(tracking, "reportIntervalSeconds", describedEndpoint));
	}

	private static Map<String, String> readModules(JsonNode modules) {
		Map<String, String> read = new LinkedHashMap<>();
		// A non-object yields no properties and so no modules; a nested value's asText is read as
		// its text form.
		modules.properties()
				.forEach(entry -> read.put(entry.getKey(), entry.getValue().asText()));
		return read;
	}

	private static Set<String> readStringSet(JsonNode array) {
		// Duplicates collapse to their first occurrence, and the order of first appearance is
		// kept.
		return new LinkedHashSet<>(readStrings(array));
	}

	private static List<String> readStrings(JsonNode array) {
		List<String> read = new ArrayList<>();
		// Elements are read with asText: a number becomes its digits, and a nested object or array
		// becomes empty text. An absent array reads as empty.
		array.forEach(node -> read.add(node.asText()));
		return read;
	}

	private static String text(JsonNode node, String field) {
		return node.hasNonNull(field) ? node.path(field).asText() : null;
	}

	private static Boolean bool(JsonNode node, String field) {
		// Jackson's asBoolean conversion means only true, the text "true" or a non-zero number
		// read as true; anything else reads as false.
		return node.hasNonNull(field) ? node.path(field).asBoolean() : null;
	}

	/**
	 * Null when the field is absent or null; any other value that is not an {@code int} is refused
	 * as unreadable (LB-LIC-0013).
	 */
	private static Integer integer(JsonNode node, String field, String describedEndpoint)
			throws LicenseAccessResponseException {
		if (!node.hasNonNull(field)) {
			return null;
		}
		JsonNode value = node.path(field);
		// Stricter than schemaVersion: 5.0 is refused here, because a floating-point node is not
		// an integral number.
		if (!value.isIntegralNumber() || !value.canConvertToInt()) {
			throw unreadable(describedEndpoint,
					"unreadable integer in " + field + " ('" + describe(value) + "')");
		}
		return value.intValue();
	}

	private static Instant instant(JsonNode node, String field, String describedEndpoint)
			throws LicenseAccessResponseException {
		String value = text(node, field);
		if (value == null) {
			return null;
		}

		try {
			// Needs the ISO-8601 instant form; a bare date is refused as unreadable.
			return Instant.parse(value);
		} catch (DateTimeParseException e) {
			throw unreadable(describedEndpoint, "unreadable instant in " + field + " ('" + value + "')", e);
		}
	}

	private static LocalDate date(JsonNode node, String field, String describedEndpoint)
			throws LicenseAccessResponseException {
		String value = text(node, field);
		if (value == null) {
			return null;
		}

		// longer values are offset date-times, read as their UTC date
		try {
			// Ten characters is the length of a bare ISO date. Any longer value is shifted to UTC,
			// so a time of 01:00 at an offset of +02:00 falls on the previous UTC day.
			return value.length() > 10
					? OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDate()
					: LocalDate.parse(value);
		} catch (DateTimeParseException e) {
			throw unreadable(describedEndpoint, "unreadable date in " + field + " ('" + value + "')", e);
		}
	}

	private static String describe(JsonNode value) {
		return value.isValueNode() ? value.asText() : value.toString();
	}

	private static LicenseAccessResponseException unreadable(String describedEndpoint, String detail) {
		return unreadable(describedEndpoint, detail, null);
	}

	private static LicenseAccessResponseException ungranted(String describedEndpoint, String claimName,
			String detail) {
		// LB-LIC-0025 is one of the codes reported as it is, so grant refusals keep their code
		// even for a newer contract version.
		return LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0025", describedEndpoint,
				claimName, detail);
	}

	private static LicenseAccessResponseException unreadable(String describedEndpoint, String detail,
			Throwable cause) {
		// LB-LIC-0013 is not among those codes, so for a newer contract version adapt rewraps it
		// as LB-LIC-0012.
		return LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0013", cause, describedEndpoint,
				detail, KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
	}
}
