/*
 * Builds a multi-line, human-readable license status report from a resolved license, its verdict,
 * the configured source and the trusted verification keys. render calls one section method after
 * another in a fixed order, each appending to a shared list of lines, and joins that list with the
 * platform line separator. Labelled values go through add, which drops null or blank values,
 * passes the rest through ProducerText.safe and pads the label to a fixed column. With a null
 * license, only the verdict, source, endpoint, trusted-key and notice sections can add lines.
 * renderWithoutRuntimeLicense builds a separate, shorter three-line report.
 */
package liquibase.license.pro.keygen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LicenseStatusReport {

    /**
     * Column where every value starts: shorter labels are right-padded with spaces, so "Status:"
     * (7 characters) gets 12 spaces. The longest label, "Trusted verify keys:" at 20 characters,
     * is only written as a bare header without a value.
     */
    static final int LABEL_WIDTH = 19;

    private static final String STATUS = "Status:";
    private static final String COMMANDS = "Commands:";
    private static final String REASON = "Reason:";
    private static final String CODE = "Code:";
    private static final String WHAT_TO_DO = "What to do:";
    private static final String SOURCE = "Source:";
    private static final String LICENSE_ENDPOINT = "License endpoint:";
    private static final String ISSUED_TO = "Issued to:";
    private static final String PRODUCT = "Product:";
    private static final String TIER = "Tier:";
    private static final String SUPPORT = "Support:";
    private static final String VERIFIED_BY_KEY = "Verified by key:";
    private static final String TERM_STARTS = "Term starts:";
    private static final String LICENSE_EXPIRES = "License expires:";
    private static final String GRACE_PERIOD = "Grace period:";
    private static final String THIS_COPY_EXPIRES = "This copy expires:";
    private static final String FILE_WINDOW_ENDS = "File window ends:";
    private static final String CAPABILITIES = "Capabilities:";
    private static final String MODULES = "Modules:";
    private static final String COMPONENTS = "Components:";
    private static final String DATABASE_TYPES = "Database types:";
    private static final String DB_TYPES = "DB types:";
    private static final String DB_TARGETS = "DB targets:";
    private static final String COMPLIANCE = "Compliance:";
    private static final String LICENSE_SERVICE = "License service:";
    private static final String TRUSTED_VERIFY_KEYS = "Trusted verify keys:";
    private static final String NOTICES = "Notices:";
    private static final String LICENSE_TYPE = "License type:";

    private static final String UNLICENSED = "unlicensed";
    private static final String ALLOWED = "allowed";
    private static final String REFUSED = "refused";
    private static final String NONE_CONFIGURED = "none configured";
    private static final String NO_TRUSTED_KEYS = "(none built into this Liquibase build)";
    private static final String UNREADABLE_KEY = "(the build's key could not be read)";
    private static final String UNKNOWN_CUSTOMER = "unknown";
    private static final String NO_STATED_END_DATE = "no stated end date";
    private static final String COMPLIANCE_PENDING = "pending";
    private static final String TEST_LICENSE = "TEST license - for internal demos and tests, not for production use";
    /**
     * Shown as the Code line when a refusal carries no error code, as untyped refusals do.
     */
    private static final String UNTYPED_REFUSAL_CODE = "LB-LIC-0003";

    private static final String FROM_ENDPOINT = "license-access endpoint %s";
    private static final String FROM_FILE = "local license file (from %s)";
    private static final String FROM_PRE_6_KEY = "pre-6 license key (from %s)";
    private static final String FROM_KEY = "license key (from %s)";
    private static final String PRE_6_PATH = "%s, pre-6 format";

    private static final String GRACE_DAYS = "%d days after expiry";
    private static final String CAPACITY_SPLIT = "%d (%d included + %d add-on)";
    private static final String MODULE_ROW = "  %s: %s";
    private static final String KEY_ROW = "  %s - %s";
    private static final String NOTICE_ROW = "  [%s] %s";

    private static final String REFRESH_FILE = "download the license file again then; the license term is unaffected";
    private static final String REFRESH_FILE_ALREADY_STALE = "download the license file again; the license term is unaffected";
    private static final String REFRESH_CACHE = "refreshes once the endpoint next supplies a license";
    private static final String REFRESH_ENDPOINT = "refreshed automatically from the endpoint";

    private static final String INDENT = "  ";
    private static final String LIST_SEPARATOR = ", ";

    private LicenseStatusReport() {
    }

    /**
     * The now instant is used only to decide whether a local license file is already past its
     * freshness window when choosing refresh advice.
     */
    public static String render(RuntimeLicense licence, LicenseVerdict verdict, String source, SourceMode sourceMode,
                                String endpointFallback, List<TrustedVerifyKeys.TrustedKey> trustedKeys, Instant now) {
        List<String> lines = new ArrayList<>();
        addVerdict(licence, verdict, lines);
        addTestLicense(licence, lines);
        addSource(licence, source, sourceMode, lines);
        // The endpoint line appears only when LicenseProvenance.fellBackToNode returns non-blank
        // text, since add drops anything else.
        add(lines, LICENSE_ENDPOINT, LicenseProvenance.fellBackToNode(endpointFallback));
        addIdentity(licence, lines);
        addDates(licence, verdict, now, lines);
        addGrants(licence, lines);
        addCompliance(licence, lines);
        addTrustedKeys(trustedKeys, lines);
        addNotices(verdict, lines);
        return String.join(System.lineSeparator(), lines);
    }

    private static void addVerdict(RuntimeLicense licence, LicenseVerdict verdict, List<String> lines) {
        LicenseStatus status = verdict == null ? null : verdict.status();
        // Status reads unlicensed when there is no license or the verdict has no status; otherwise
        // it is the enum name in lower case, so GRACE becomes grace.
        add(lines, STATUS, licence == null || status == null ? UNLICENSED : status.name().toLowerCase(Locale.ROOT));
        // A null verdict is reported as refused, so a missing verdict never shows commands as
        // allowed.
        add(lines, COMMANDS, verdict != null && verdict.allowed() ? ALLOWED : REFUSED);
        LicenseVerdict.Refusal refusal;
        // Reason, code and suggestion lines appear only for a refused verdict; a blank message or
        // suggestion is then dropped by add.
        if ((refusal = verdict == null ? null : verdict.refusal()) != null) {
            add(lines, REASON, refusal.message());
            add(lines, CODE, refusal.errorCode() == null ? UNTYPED_REFUSAL_CODE : refusal.errorCode());
            add(lines, WHAT_TO_DO, refusal.suggestion());
        }
    }

    private static void addTestLicense(RuntimeLicense licence, List<String> lines) {
        if (licence == null) {
            return;
        }
        // A license counts as a test license when the development key verified it or is among the
        // keys that contributed to it.
        if (DevVerifyKey.FINGERPRINT.equals(licence.keyFingerprint())
                || licence.contributingKeyFingerprints().contains(DevVerifyKey.FINGERPRINT)) {
            add(lines, LICENSE_TYPE, TEST_LICENSE);
        }
    }

    private static void addSource(RuntimeLicense licence, String source, SourceMode sourceMode, List<String> lines) {
        if (licence == null) {
            // Without a license, a configured source is described by the sourceMode argument; a
            // null or blank source reads as none configured.
            add(lines, SOURCE, isStated(source) ? described(sourceMode, source) : NONE_CONFIGURED);
            return;
        }
        // With a license, the description follows the license's own source mode rather than the
        // sourceMode argument.
        String named = isStated(source) ? source : NONE_CONFIGURED;
        if (licence.sourceMode() == SourceMode.LOCAL_FILE) {
            // A source already phrased as a license file path is shown as it is; any other text s
            // becomes "local license file (from s)".
            add(lines, SOURCE, isPath(named) ? named : String.format(FROM_FILE, named));
        } else if (licence.sourceMode() == SourceMode.KEY) {
            boolean legacy = licence.kind() == LicenseKind.LEGACY;
            // A key read from a license file is shown by its path, marked when it is a pre-6 license.
            if (isPath(named)) {
                add(lines, SOURCE, legacy ? String.format(PRE_6_PATH, named) : named);
            } else {
                // A non-path key source s reads "pre-6 license key (from s)" for a legacy license
                // and "license key (from s)" otherwise.
                String keyDescriptor = legacy ? String.format(FROM_PRE_6_KEY, named)
                        : String.format(FROM_KEY, named);
                add(lines, SOURCE, keyDescriptor);
            }
        } else if (licence.sourceMode() == SourceMode.ENDPOINT) {
            String cached = LicenseProvenance.servedFromCache(licence);
            // Non-null text from servedFromCache is appended in parentheses after the endpoint
            // description.
            add(lines, SOURCE, String.format(FROM_ENDPOINT, named) + (cached == null ? "" : " (" + cached + ")"));
        } else {
            // Any other mode, including a null one, shows the source text alone.
            add(lines, SOURCE, named);
        }
    }

    /** The source line before anything is resolved, from the configured source and its mode. */
    private static String described(SourceMode sourceMode, String source) {
        if (sourceMode == SourceMode.ENDPOINT) {
            return String.format(FROM_ENDPOINT, source);
        }
        if (sourceMode == SourceMode.KEY) {
            return String.format(FROM_KEY, source);
        }
        // A local-file source already phrased as a path falls through and is returned unchanged,
        // as is a source with any other mode.
        if (sourceMode == SourceMode.LOCAL_FILE && !isPath(source)) {
            return String.format(FROM_FILE, source);
        }
        return source;
    }

    /** Whether the source is described as a license file path. */
    private static boolean isPath(String source) {
        // Relies on the wording of the source text: only text beginning exactly with "License file
        // '" counts, so a bare filesystem path does not.
        return source != null && source.startsWith("License file '");
    }

    private static void addIdentity(RuntimeLicense licence, List<String> lines) {
        if (licence == null) {
            return;
        }
        // The customer falls back from name to id to "unknown", skipping blank values.
        add(lines, ISSUED_TO, customerOf(licence));
        add(lines, PRODUCT, licence.product());
        add(lines, TIER, licence.tier());
        add(lines, SUPPORT, licence.support());
        add(lines, VERIFIED_BY_KEY, licence.keyFingerprint());
    }

    private static void addDates(RuntimeLicense licence, LicenseVerdict verdict, Instant now, List<String> lines) {
        if (licence == null) {
            return;
        }
        RuntimeLicense.Term term;
        // Term starts appears only when a term with a start date exists.
        if ((term = licence.term()) != null && term.startsAt() != null) {
            add(lines, TERM_STARTS, term.startsAt().toString());
        }
        // Without an end date the line says so rather than being left out.
        add(lines, LICENSE_EXPIRES,
                term == null || term.expiresAt() == null ? NO_STATED_END_DATE : term.expiresAt().toString());
        // A grace period appears only when the term states one; 30 reads "30 days after expiry".
        if (term != null && term.graceDays() != null) {
            add(lines, GRACE_PERIOD, String.format(GRACE_DAYS, term.graceDays()));
        }
        RuntimeLicense.Freshness freshness;
        // A freshness line needs a stale-after instant; without one the dates section ends here.
        if ((freshness = licence.freshness()) == null || freshness.staleAfter() == null) {
            return;
        }
        String label;
        // Only local-file and endpoint licenses get a freshness line, each with its own label;
        // licenses in other modes end the section here.
        if (licence.sourceMode() == SourceMode.LOCAL_FILE) {
            label = FILE_WINDOW_ENDS;
        } else if (licence.sourceMode() == SourceMode.ENDPOINT) {
            label = THIS_COPY_EXPIRES;
        } else {
            return;
        }
        if (verdict != null && verdict.status() == LicenseStatus.EXPIRED) {
            // An expired license gets no refresh advice.
            add(lines, label, day(freshness.staleAfter()));
        } else {
            // Shows the stale-after day in UTC, followed by the refresh advice in parentheses.
            add(lines, label, day(freshness.staleAfter()) + " (" + refreshAdvice(licence, freshness, now) + ")");
        }
    }

    /** How this copy of the license gets refreshed. */
    private static String refreshAdvice(RuntimeLicense licence, RuntimeLicense.Freshness freshness, Instant now) {
        if (licence.sourceMode() == SourceMode.LOCAL_FILE) {
            // A file already past its window is told to be downloaded again now; otherwise it is
            // told to be downloaded again when the window ends.
            return freshness.isPastItsWindow(now) ? REFRESH_FILE_ALREADY_STALE : REFRESH_FILE;
        }
        // Only endpoint licenses reach this point, given the label check in addDates; a copy
        // served from cache waits for the endpoint, while a live copy refreshes by itself.
        return licence.servedFromCache() ? REFRESH_CACHE : REFRESH_ENDPOINT;
    }

    private static void addGrants(RuntimeLicense licence, List<String> lines) {
        if (licence == null) {
            return;
        }
        // Capabilities are copied into a list so addList can join them, in the iteration order of
        // licence.capabilities().
        addList(lines, CAPABILITIES, new ArrayList<>(licence.capabilities()));
        addModules(licence.modules(), lines);
        addList(lines, COMPONENTS, licence.components());
        addList(lines, DATABASE_TYPES, licence.dbTypesList());
        addCapacity(lines, DB_TYPES, licence.dbTypesCapacity());
        addCapacity(lines, DB_TARGETS, licence.dbTargetsCapacity());
    }

    private static void addModules(Map<String, String> modules, List<String> lines) {
        if (modules == null || modules.isEmpty()) {
            return;
        }
        lines.add(MODULES);
        // Modules get a bare header, then one indented row per entry in map iteration order, such
        // as "  id: edition".
        modules.forEach((id, edition) ->
                lines.add(String.format(MODULE_ROW, ProducerText.safe(id), ProducerText.safe(edition))));
    }

    private static void addCapacity(List<String> lines, String label, RuntimeLicense.Capacity capacity) {
        if (capacity == null || capacity.total() == null) {
            return;
        }
        // The split form needs both the included count and a positive add-on; total 5, included 3
        // and add-on 2 reads "5 (3 included + 2 add-on)", while an add-on of 0 reads just "5".
        boolean split = capacity.included() != null && capacity.addOn() != null && capacity.addOn() > 0;
        add(lines, label, split
                ? String.format(CAPACITY_SPLIT, capacity.total(), capacity.included(), capacity.addOn())
                : String.valueOf(capacity.total()));
    }

    private static void addCompliance(RuntimeLicense licence, List<String> lines) {
        // Only endpoint licenses carry a compliance line.
        if (licence == null || licence.sourceMode() != SourceMode.ENDPOINT) {
            return;
        }
        RuntimeLicense.Compliance compliance;
        String status = (compliance = licence.compliance()) == null ? null : compliance.status();
        // Endpoint licenses always show a compliance line; without a stated status it reads as pending.
        add(lines, COMPLIANCE, LicenseNotices.statesCompliance(status) ? status : COMPLIANCE_PENDING);
    }

    private static void addTrustedKeys(List<TrustedVerifyKeys.TrustedKey> trustedKeys, List<String> lines) {
        // The header is always written, so the report lists the keys this build trusts or states
        // that there are none.
        lines.add(TRUSTED_VERIFY_KEYS);
        if (trustedKeys == null || trustedKeys.isEmpty()) {
            lines.add(INDENT + NO_TRUSTED_KEYS);
            return;
        }
        for (TrustedVerifyKeys.TrustedKey trustedKey : trustedKeys) {
            String fingerprint = trustedKey.fingerprint();
            // A key whose fingerprint could not be read is listed with a placeholder, still
            // followed by its source.
            lines.add(String.format(KEY_ROW, fingerprint == null ? UNREADABLE_KEY : fingerprint,
                    trustedKey.source()));
        }
    }

    private static void addNotices(LicenseVerdict verdict, List<String> lines) {
        List<LicenseNotice> notices;
        // A null verdict counts as having no notices, so the whole section, header included, is
        // omitted.
        if ((notices = verdict == null ? List.<LicenseNotice>of() : verdict.notices()).isEmpty()) {
            return;
        }
        lines.add(NOTICES);
        for (LicenseNotice notice : notices) {
            // Each notice row starts with its level in lower case inside square brackets, then the
            // notice text.
            lines.add(String.format(NOTICE_ROW, notice.level().name().toLowerCase(Locale.ROOT), notice.text()));
        }
    }

    /**
     * The report when no runtime license is available: the license service, whether commands run,
     * and why.
     */
    public static String renderWithoutRuntimeLicense(String serviceName, boolean allowed, String reason) {
        // These lines skip add's filtering and ProducerText.safe, so all three lines appear even
        // when a value is blank.
        return String.join(System.lineSeparator(),
                labelled(LICENSE_SERVICE, serviceName),
                labelled(COMMANDS, allowed ? ALLOWED : REFUSED),
                labelled(REASON, reason));
    }

    private static String customerOf(RuntimeLicense licence) {
        RuntimeLicense.Customer customer;
        if ((customer = licence.customer()) == null) {
            return UNKNOWN_CUSTOMER;
        }
        if (isStated(customer.customerName())) {
            return customer.customerName();
        }
        return isStated(customer.customerId()) ? customer.customerId() : UNKNOWN_CUSTOMER;
    }

    private static void addList(List<String> lines, String label, List<String> values) {
        if (values != null && !values.isEmpty()) {
            add(lines, label, String.join(LIST_SEPARATOR, values));
        }
    }

    /** Adds a labelled line only when the value is stated; unstated fields are omitted. */
    private static void add(List<String> lines, String label, String value) {
        if (isStated(value)) {
            lines.add(labelled(label, ProducerText.safe(value)));
        }
    }

    private static String labelled(String label, String value) {
        // The label "Tier:" with value x gives "Tier:", then 14 spaces, then x; a label of 19 or
        // more characters gets no padding.
        return String.format("%-" + LABEL_WIDTH + "s%s", label, value);
    }

    private static String day(Instant instant) {
        // Truncates the instant to its calendar day in UTC, so the day shown does not depend on
        // the local time zone.
        return LocalDate.ofInstant(instant, ZoneOffset.UTC).toString();
    }

    private static boolean isStated(String value) {
        // Null, empty and whitespace-only values all count as unstated.
        return value != null && !value.isBlank();
    }
}
