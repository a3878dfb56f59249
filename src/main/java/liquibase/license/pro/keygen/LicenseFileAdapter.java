package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import liquibase.license.pro.tracking.LicenseRefs;

/**
 * Reads a signed Keygen license file as the runtime model, from the {@code metadata} of its
 * license attributes.
 */
public final class LicenseFileAdapter {

	private LicenseFileAdapter() {
	}

	/**
	 * Reads the license file as a runtime license, naming {@code locationName} in every refusal.
	 */
	public static RuntimeLicense adapt(KeygenShLicenseFile file, Clock clock, String locationName)
			throws LicenseFileException {
		// An absent metadata object is a missing node, so every field read from it below comes out
		// null or empty rather than failing.
		JsonNode metadata = file.getLicenseAttributes()
				.path("metadata");
		JsonNode grants = grantsOf(metadata);
		RuntimeLicense.Term term = readTerm(metadata, locationName);
		// Kind may be null, which adapt accepts and adaptStandalone refuses.
		LicenseKind kind = LicenseKind.fromWire(text(metadata, "kind"));
		List<String> components = readStrings(grants.path("components"));
		RuntimeLicense.Customer customer = readCustomer(metadata.path("customer"));

		return RuntimeLicense.builder()
				.status(
						LicenseStatusResolver.resolve(reportedStatus(metadata, kind), kind, term, LocalDate.now(clock))
				)
				.kind(kind)
				.sourceMode(SourceMode.LOCAL_FILE)
				// the tier stated in the metadata takes precedence over the one in the grants
				.tier(firstStated(text(metadata, "tier"), text(grants, "tier")))
				.support(text(metadata, "support"))
				.product(text(metadata, "product"))
				.customer(customer)
				.term(term)
				.licenseRef(
						LicenseRefs.of(customer.customerId(), text(file.getDataset()
								.path("data"), "id"))
				)
				.freshness(new RuntimeLicense.Freshness(file.getFileWindowStart(), file.getFileWindowEnd()))
				.capabilities(file.getEntitlementCodes())
				.modules(readModules(grants.path("modules"), locationName))
				.components(components)
				.dbTypesList(readStrings(grants.path("dbTypesList")))
				.dbTypesCapacity(capacity(kind, grants, "dbTypesCapacity", locationName))
				.dbTargetsCapacity(capacity(kind, grants, "dbTargetsCapacity", locationName))
				.secureAutomationEntitled(components.isEmpty() ? null : components.contains("automation"))
				.keyFingerprint(file.getKeyFingerprint())
				.contributingKeyFingerprints(file.getKeyFingerprint() == null
						? Set.of()
						: Set.of(file.getKeyFingerprint())
				)
				.build();
	}

	/**
	 * {@linkplain #adapt Adapts} the file and refuses it (LB-LIC-0008) unless it states a kind
	 * that stands alone.
	 */
	public static RuntimeLicense adaptStandalone(KeygenShLicenseFile file, Clock clock, String locationName)
			throws LicenseFileException {
		RuntimeLicense license = adapt(file, clock, locationName);
		LicenseKind kind = license.kind();
		// A null kind is reported as "none".
		if (kind == null || !kind.standsAlone()) {
			throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0008", kind == null ? "none" : kind.wireName(), KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
		}
		return license;
	}

	/**
	 * The status the file states, which is taken only for a consolidated license stating
	 * {@code unlicensed}; otherwise null, and the status is derived from the term.
	 */
	private static LicenseStatus reportedStatus(JsonNode metadata, LicenseKind kind) {
		// Any other stated status, or any status of another kind, is ignored in favour of the one
		// derived from the term.
		if (kind == LicenseKind.CONSOLIDATED && "unlicensed".equals(text(metadata, "status"))) {
			return LicenseStatus.UNLICENSED;
		}
		return null;
	}

	/**
	 * The grants sit under {@code effective} when that is an object, otherwise under {@code grants}.
	 */
	private static JsonNode grantsOf(JsonNode metadata) {
		JsonNode effective = metadata.path("effective");
		// An effective object wins even when grants is also present.
		return effective.isObject() ? effective : metadata.path("grants");
	}

	/** The preferred value, or the fallback when the preferred one is not stated. */
	private static String firstStated(String preferred, String fallback) {
		return preferred == null ? fallback : preferred;
	}

	private static RuntimeLicense.Term readTerm(JsonNode metadata, String locationName)
			throws LicenseFileException {
		// the term's expiry and grace days fall back to metadata.validUntil and metadata.graceDays
		JsonNode term = metadata.path("term");
		LocalDate startsAt = date(term, "startsAt", locationName);
		LocalDate expiresAt = date(term, "expiresAt", locationName);
		// term.expiresAt wins over metadata.validUntil whenever both are stated.
		if (expiresAt == null) {
			expiresAt = date(metadata, "validUntil", locationName);
		}
		Integer graceDays = integer(term, "graceDays", locationName);
		if (graceDays == null) {
			graceDays = integer(metadata, "graceDays", locationName);
		}
		return new RuntimeLicense.Term(startsAt, expiresAt, graceDays);
	}

	/** The customer is stated either as a bare id or as an object of id and name. */
	private static RuntimeLicense.Customer readCustomer(JsonNode customer) {
		// A bare id gives no name; a missing customer gives a customer with null id and name.
		if (customer.isTextual()) {
			return new RuntimeLicense.Customer(customer.asText(), null);
		}
		return new RuntimeLicense.Customer(text(customer, "customerId"), text(customer, "customerName"));
	}

	/**
	 * The modules as module id to edition. A stated value that is not an object grants no modules
	 * and is only logged.
	 */
	private static Map<String, String> readModules(JsonNode modules, String locationName) {
		Map<String, String> read = new LinkedHashMap<>();
		// An absent or null modules value grants none without logging; only a value of the wrong
		// type is logged.
		if (!modules.isMissingNode() && !modules.isNull() && !modules.isObject()) {
			Scope.getCurrentScope().getLog(LicenseFileAdapter.class).fine("The license file in "
					+ locationName + " states 'modules' as " + modules.getNodeType()
					+ " rather than an object of module id to edition, so it grants no modules here.");
			return read;
		}
		modules.properties()
				.forEach(entry -> read.put(entry.getKey(), entry.getValue().asText()));
		return read;
	}

	private static List<String> readStrings(JsonNode array) {
		List<String> read = new ArrayList<>();
		array.forEach(node -> read.add(node.asText()));
		return read;
	}

	/**
	 * A consolidated license states a flat total; any other kind a base total.
	 */
	private static RuntimeLicense.Capacity capacity(LicenseKind kind, JsonNode grants, String field,
			String locationName)
			throws LicenseFileException {
		Integer total = integer(grants, field, locationName);
		if (kind == LicenseKind.CONSOLIDATED) {
			return RuntimeLicense.Capacity.ofFlatTotal(total);
		}
		return RuntimeLicense.Capacity.ofBaseTotal(total);
	}

	/**
	 * Null when the field is absent or null; any other value that is not an {@code int} is refused
	 * (LB-LIC-0006).
	 */
	private static Integer integer(JsonNode node, String field, String locationName)
			throws LicenseFileException {
		if (!node.hasNonNull(field)) {
			return null;
		}
		JsonNode value = node.path(field);
		// An integral value beyond int range is refused rather than truncated.
		if (!value.isIntegralNumber() || !value.canConvertToInt()) {
			throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", locationName, "unreadable integer in " + field + " ('" + describe(value) + "')");
		}
		return value.intValue();
	}

	private static String describe(JsonNode value) {
		return value.isValueNode() ? value.asText() : value.toString();
	}

	private static String text(JsonNode node, String field) {
		return node.hasNonNull(field) ? node.path(field)
				.asText() : null;
	}

	private static LocalDate date(JsonNode node, String field, String locationName)
			throws LicenseFileException {
		String value = text(node, field);
		if (value == null) {
			return null;
		}

		// longer values are offset date-times, read as their UTC date
		try {
			return value.length() > 10
					? OffsetDateTime.parse(value)
							.withOffsetSameInstant(ZoneOffset.UTC)
							.toLocalDate()
					: LocalDate.parse(value);
		} catch (DateTimeParseException e) {
			throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e, locationName, "unreadable date in " + field + " ('" + value + "')");
		}
	}
}
