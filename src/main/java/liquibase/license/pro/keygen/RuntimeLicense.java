package liquibase.license.pro.keygen;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The engine's internal representation of a Liquibase Pro license.
 *
 * <p>Instances are built by {@link LicenseFileAdapter} from a parsed {@link KeygenShLicenseFile}
 * wrapper and are immutable; collection-valued components (capability codes, the module map, the
 * component and database-type lists, and the contributing key fingerprints) are copied into
 * unmodifiable collections at construction, so the accessors hand back the same contents on every
 * call. The nested value records ({@link Customer}, {@link Term}, {@link Freshness}, {@link Capacity}
 * and the rest) are immutable as well.
 */
public final class RuntimeLicense {

    /**
     * The customer the license is granted to.
     */
    public record Customer(String customerId, String customerName) {
    }

    /**
     * The license term: its start date, its expiry date and the grace window after expiry.
     */
    public record Term(LocalDate startsAt, LocalDate expiresAt, Integer graceDays) {

        /**
         * The configured grace window, or zero when the claim is absent.
         */
        public int graceDaysOrZero() {
            // Unboxing a null graceDays directly would throw, so an absent claim is read as no
            // grace at all.
            return graceDays == null ? 0 : graceDays;
        }
    }

    /**
     * The freshness clock: when the signed grant was obtained and the instant after which it is stale.
     */
    public record Freshness(Instant obtainedAt, Instant staleAfter) {

        /**
         * With five minutes of tolerance, a grant obtained at 12:04 is accepted at 12:00 but one
         * obtained at 12:06 is not, so small clock drift between issuer and host does not mark a
         * grant stale.
         */
        private static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofMinutes(5);

        /**
         * Whether this grant is stale at {@code now}: either it is
         * {@linkplain #isFromTheFuture(Instant) from the future} or it is
         * {@linkplain #isPastItsWindow(Instant) past its window}.
         */
        public boolean isStale(Instant now) {
            // Either condition alone is enough. A Freshness with both instants null is never
            // stale.
            return isFromTheFuture(now) || isPastItsWindow(now);
        }

        /**
         * Whether {@code obtainedAt} lies further than the clock-skew tolerance after {@code now}. A
         * missing {@code obtainedAt} is never from the future.
         */
        public boolean isFromTheFuture(Instant now) {
            // The tolerance is added to now, not subtracted from obtainedAt, so the boundary sits
            // exactly five minutes past now and is exclusive.
            return this.obtainedAt != null && this.obtainedAt.isAfter(now.plus(CLOCK_SKEW_TOLERANCE));
        }

        /**
         * Whether {@code now} is after {@code staleAfter}. A missing {@code staleAfter} is never past
         * its window.
         */
        public boolean isPastItsWindow(Instant now) {
            // The comparison is strict: at exactly staleAfter the grant is still inside its
            // window.
            return this.staleAfter != null && now.isAfter(this.staleAfter);
        }

        /**
         * How long ago the grant was obtained, measured from {@link #obtainedAt()} to {@code now}. A
         * missing {@code obtainedAt} yields {@link Duration#ZERO}.
         */
        public Duration ageAt(Instant now) {
            // The result is negative when obtainedAt lies after now, which can happen within the
            // skew tolerance.
            return this.obtainedAt == null ? Duration.ZERO : Duration.between(this.obtainedAt, now);
        }
    }

    /**
     * A numeric capacity: the granted total and its base/add-on split where the grant states one.
     */
    public record Capacity(Integer total, Integer included, Integer addOn) {

        /**
         * The capacity for an axis the grant does not state.
         */
        public static final Capacity UNSTATED = new Capacity(null, null, null);

        /**
         * A capacity that states only a base total: the whole {@code total} is included and the add-on
         * holds nothing. A {@code null} total yields {@link #UNSTATED}.
         */
        public static Capacity ofBaseTotal(Integer total) {
            // ofBaseTotal(10) gives total 10, included 10, addOn 0. Every unit counts as base.
            return total == null ? UNSTATED : new Capacity(total, total, 0);
        }

        /**
         * A capacity from a flat {@code total} with no base/add-on split behind it. A {@code null} total
         * yields {@link #UNSTATED}.
         */
        public static Capacity ofFlatTotal(Integer total) {
            // ofFlatTotal(10) gives total 10 with included and addOn null, so the split reads as
            // unknown rather than zero.
            return total == null ? UNSTATED : new Capacity(total, null, null);
        }
    }

    /**
     * The file-stated compliance block, verbatim. A missing {@code detail} becomes an empty list.
     */
    public record Compliance(String status, List<Finding> detail) {

        public Compliance {
            // List.copyOf throws NullPointerException on a null finding, so the detail list never
            // holds null entries. The copy is unmodifiable, so later changes to the caller's list
            // do not reach this record.
            detail = detail == null ? List.of() : List.copyOf(detail);
        }

        /**
         * One finding inside {@link Compliance#detail()}.
         */
        public record Finding(String code, String severity, String message) {
        }
    }

    /**
     * The entitlement thresholds stated by the license.
     */
    public record Warnings(Integer dbTargetUtilizationWarnPct,
                           Integer dbTargetUtilizationCriticalPct,
                           Integer expirationNoticeDays,
                           Integer staleReportingDays) {
    }

    /**
     * The usage-tracking configuration stated by the license.
     */
    public record TrackingConfig(Boolean enabled,
                                 String endpoint,
                                 Integer reportIntervalSeconds) {
    }

    /**
     * The renewal lineage block stated by the license.
     */
    public record Renewal(Boolean present,
                          String supersedes,
                          LocalDate startsAt) {
    }

    /**
     * Only fields that are collections or capacities are forced non-null by the builder. Every
     * other field, including status and kind, may be null and callers must check.
     */
    private final LicenseStatus status;
    private final LicenseKind kind;
    private final SourceMode sourceMode;
    private final String tier;
    private final String support;
    private final String product;
    private final Customer customer;
    private final Term term;
    private final Freshness freshness;
    private final Set<String> capabilities;
    private final Map<String, String> modules;
    private final List<String> components;
    private final List<String> dbTypesList;
    private final Capacity dbTypesCapacity;
    private final Capacity dbTargetsCapacity;
    private final String licenseRef;
    private final Boolean secureAutomationEntitled;
    private final Compliance compliance;
    private final Warnings warnings;
    private final TrackingConfig trackingConfig;
    private final Renewal renewal;
    // The wire-format version the file carried, or null when it stated none.
    private final Integer schemaVersion;
    /** The fingerprint of the key that verified the governing wrapper. */
    private final String keyFingerprint;
    /**
     * May differ from keyFingerprint when several wrappers contributed. It is never null, because
     * the builder substitutes an empty set.
     */
    private final Set<String> contributingKeyFingerprints;
    /**
     * A primitive, so an unset builder yields false rather than null.
     */
    private final boolean servedFromCache;

    /**
     * Only Builder.build calls this constructor, so every instance goes through the builder's null
     * substitutions.
     */
    private RuntimeLicense(Builder builder) {
        this.status = builder.status;
        this.kind = builder.kind;
        this.sourceMode = builder.sourceMode;
        this.tier = builder.tier;
        this.support = builder.support;
        this.product = builder.product;
        this.customer = builder.customer;
        this.term = builder.term;
        this.freshness = builder.freshness;
        // The copy into a new LinkedHashSet keeps the builder's iteration order. Because the set
        // is wrapped as unmodifiable, reusing or changing the builder after build does not alter
        // this license.
        this.capabilities = Collections.unmodifiableSet(new LinkedHashSet<>(builder.capabilities));
        // The same order-preserving private copy as for capabilities, so module iteration order
        // matches insertion order.
        this.modules = Collections.unmodifiableMap(new LinkedHashMap<>(builder.modules));
        // List.copyOf yields an unmodifiable list. The builder setter has already rejected null
        // elements.
        this.components = List.copyOf(builder.components);
        this.dbTypesList = List.copyOf(builder.dbTypesList);
        this.dbTypesCapacity = builder.dbTypesCapacity;
        this.dbTargetsCapacity = builder.dbTargetsCapacity;
        this.licenseRef = builder.licenseRef;
        this.secureAutomationEntitled = builder.secureAutomationEntitled;
        this.compliance = builder.compliance;
        this.warnings = builder.warnings;
        this.trackingConfig = builder.trackingConfig;
        this.renewal = builder.renewal;
        this.schemaVersion = builder.schemaVersion;
        this.keyFingerprint = builder.keyFingerprint;
        // The builder setter keeps the caller's set as given. This copy is what detaches it, so
        // changes made to that set after build are not seen here. Changes made before build are
        // seen.
        this.contributingKeyFingerprints = Collections.unmodifiableSet(new LinkedHashSet<>(
                builder.contributingKeyFingerprints));
        this.servedFromCache = builder.servedFromCache;
    }

    /**
     * Returns a builder for a license.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded with this license's values, for derivation without
     * reconstructing every attribute.
     *
     * @return a builder initialized from this license
     */
    public Builder toBuilder() {
        // The accessors return unmodifiable collections, but each builder setter copies them into
        // fresh ones. The returned builder can therefore be changed freely without touching this
        // license.
        return new Builder()
                .status(status)
                .kind(kind)
                .sourceMode(sourceMode)
                .tier(tier)
                .support(support)
                .product(product)
                .customer(customer)
                .term(term)
                .freshness(freshness)
                .capabilities(capabilities)
                .modules(modules)
                .components(components)
                .dbTypesList(dbTypesList)
                .dbTypesCapacity(dbTypesCapacity)
                .dbTargetsCapacity(dbTargetsCapacity)
                .licenseRef(licenseRef)
                .secureAutomationEntitled(secureAutomationEntitled)
                .compliance(compliance)
                .warnings(warnings)
                .trackingConfig(trackingConfig)
                .renewal(renewal)
                .schemaVersion(schemaVersion)
                .keyFingerprint(keyFingerprint)
                .contributingKeyFingerprints(contributingKeyFingerprints)
                .servedFromCache(servedFromCache);
    }

    /** The license status. */
    public LicenseStatus status() {
        return status;
    }

    /** The license kind. */
    public LicenseKind kind() {
        return kind;
    }

    /** The origin this grant was sourced from. */
    public SourceMode sourceMode() {
        return sourceMode;
    }

    /** The tier label. */
    public String tier() {
        return tier;
    }

    /** The support tier. */
    public String support() {
        return support;
    }

    /** The product the license names. */
    public String product() {
        return product;
    }

    /** The customer, when stated. */
    public Customer customer() {
        return customer;
    }

    /** The license term, when stated. */
    public Term term() {
        return term;
    }

    /** The freshness window, when stated. */
    public Freshness freshness() {
        return freshness;
    }

    /** The capability codes. */
    public Set<String> capabilities() {
        // Never null. The set is unmodifiable, so add or remove throws
        // UnsupportedOperationException.
        return capabilities;
    }

    /** The modules: module id to its version. */
    public Map<String, String> modules() {
        // Never null, and unmodifiable.
        return modules;
    }

    /** The granted component ids. */
    public List<String> components() {
        return components;
    }

    /** The granted database-type identifier codes. */
    public List<String> dbTypesList() {
        return dbTypesList;
    }

    /** The database-types capacity. */
    public Capacity dbTypesCapacity() {
        // Never null. An unstated axis is Capacity.UNSTATED, whose fields are all null.
        return dbTypesCapacity;
    }

    /** The database-targets capacity. */
    public Capacity dbTargetsCapacity() {
        // Never null, with the same UNSTATED rule as dbTypesCapacity.
        return dbTargetsCapacity;
    }

    /** The license-reference label. */
    public String licenseRef() {
        return licenseRef;
    }

    /**
     * Whether the license grants secure automation, or {@code null} when unstated.
     */
    public Boolean secureAutomationEntitled() {
        return secureAutomationEntitled;
    }

    /** The file-stated compliance block, verbatim. */
    public Compliance compliance() {
        return compliance;
    }

    /** The entitlement thresholds. */
    public Warnings warnings() {
        return warnings;
    }

    /** The usage-tracking configuration. */
    public TrackingConfig trackingConfig() {
        return trackingConfig;
    }

    /** The renewal lineage block. */
    public Renewal renewal() {
        return renewal;
    }

    /**
     * The wire-format version the file carried, or {@code null} when it stated none.
     */
    public Integer schemaVersion() {
        return schemaVersion;
    }

    /**
     * The fingerprint of the trusted verify key that verified this grant, or {@code null} when none
     * was set.
     */
    public String keyFingerprint() {
        return keyFingerprint;
    }

    /**
     * The fingerprints of every trusted verify key that verified a file contributing to this grant.
     */
    public Set<String> contributingKeyFingerprints() {
        // Never null. Empty when the builder was given none or null.
        return contributingKeyFingerprints;
    }

    /**
     * Whether the grant was served from a cache rather than a live response.
     */
    public boolean servedFromCache() {
        return servedFromCache;
    }

    /**
     * Builds {@link RuntimeLicense} instances.
     */
    public static final class Builder {

        private LicenseStatus status;
        private LicenseKind kind;
        private SourceMode sourceMode;
        private String tier;
        private String support;
        private String product;
        private Customer customer;
        private Term term;
        private Freshness freshness;
        /**
         * These defaults are mutable because the setters replace them with copies. The constructor
         * copies them again before exposing them.
         */
        private Set<String> capabilities = new LinkedHashSet<>();
        private Map<String, String> modules = new LinkedHashMap<>();
        /**
         * Empty immutable defaults mean a license built without these calls exposes empty lists,
         * not null.
         */
        private List<String> components = List.of();
        private List<String> dbTypesList = List.of();
        /**
         * A capacity defaults to UNSTATED rather than null, so summing code can read total()
         * without a null check on the capacity itself.
         */
        private Capacity dbTypesCapacity = Capacity.UNSTATED;
        private Capacity dbTargetsCapacity = Capacity.UNSTATED;
        private String licenseRef;
        private Boolean secureAutomationEntitled;
        private Compliance compliance;
        private Warnings warnings;
        private TrackingConfig trackingConfig;
        private Renewal renewal;
        private Integer schemaVersion;
        private String keyFingerprint;
        /**
         * An empty default keeps the constructor's copy from receiving null.
         */
        private Set<String> contributingKeyFingerprints = Set.of();
        private boolean servedFromCache;

        /**
         * A private constructor leaves builder() and toBuilder() as the only entry points.
         */
        private Builder() {
        }

        /**
         * The license status.
         *
         * @param value the status
         */
        public Builder status(LicenseStatus value) {
            this.status = value;
            return this;
        }

        /**
         * The license kind.
         *
         * @param value the kind
         */
        public Builder kind(LicenseKind value) {
            this.kind = value;
            return this;
        }

        /**
         * The source mode.
         *
         * @param value the source mode
         */
        public Builder sourceMode(SourceMode value) {
            this.sourceMode = value;
            return this;
        }

        /**
         * The tier label.
         *
         * @param value the tier label
         */
        public Builder tier(String value) {
            this.tier = value;
            return this;
        }

        /**
         * The support tier.
         *
         * @param value the support tier
         */
        public Builder support(String value) {
            this.support = value;
            return this;
        }

        /**
         * The product.
         *
         * @param value the product
         */
        public Builder product(String value) {
            this.product = value;
            return this;
        }

        /**
         * The customer.
         *
         * @param value the customer
         */
        public Builder customer(Customer value) {
            this.customer = value;
            return this;
        }

        /**
         * The term.
         *
         * @param value the term
         */
        public Builder term(Term value) {
            this.term = value;
            return this;
        }

        /**
         * The freshness window.
         *
         * @param value the freshness window
         */
        public Builder freshness(Freshness value) {
            this.freshness = value;
            return this;
        }

        /**
         * The capability codes.
         *
         * @param value the capability codes
         */
        public Builder capabilities(Set<String> value) {
            // A null argument resets the set to empty. A non-null argument is copied, so later
            // changes to it do not reach the builder.
            this.capabilities = value == null ? new LinkedHashSet<>() : new LinkedHashSet<>(value);
            return this;
        }

        /**
         * The modules.
         *
         * @param value the module map
         */
        public Builder modules(Map<String, String> value) {
            // A null argument resets the map to empty. Null keys or values in the argument are
            // kept, since LinkedHashMap accepts them.
            this.modules = value == null ? new LinkedHashMap<>() : new LinkedHashMap<>(value);
            return this;
        }

        /**
         * The component ids.
         *
         * @param value the component ids
         */
        public Builder components(List<String> value) {
            // List.copyOf throws NullPointerException if any element is null, so a component list
            // with a null entry is refused here.
            this.components = value == null ? List.of() : List.copyOf(value);
            return this;
        }

        /**
         * The database-type identifier codes.
         *
         * @param value the identifier codes
         */
        public Builder dbTypesList(List<String> value) {
            // The same rule as components: null means empty, and a null element throws
            // NullPointerException.
            this.dbTypesList = value == null ? List.of() : List.copyOf(value);
            return this;
        }

        /**
         * The database-types capacity.
         *
         * @param value the capacity
         */
        public Builder dbTypesCapacity(Capacity value) {
            // Null maps to UNSTATED so the built license never exposes a null capacity.
            this.dbTypesCapacity = value == null ? Capacity.UNSTATED : value;
            return this;
        }

        /**
         * The database-targets capacity.
         *
         * @param value the capacity
         */
        public Builder dbTargetsCapacity(Capacity value) {
            this.dbTargetsCapacity = value == null ? Capacity.UNSTATED : value;
            return this;
        }

        /**
         * The license reference label.
         *
         * @param value the label
         */
        public Builder licenseRef(String value) {
            this.licenseRef = value;
            return this;
        }

        /**
         * The secure automation grant.
         *
         * @param value the grant, or {@code null} when unstated
         */
        public Builder secureAutomationEntitled(Boolean value) {
            this.secureAutomationEntitled = value;
            return this;
        }

        /**
         * The compliance block.
         *
         * @param value the compliance block
         */
        public Builder compliance(Compliance value) {
            this.compliance = value;
            return this;
        }

        /**
         * The entitlement thresholds.
         *
         * @param value the thresholds
         */
        public Builder warnings(Warnings value) {
            this.warnings = value;
            return this;
        }

        /**
         * The usage-tracking configuration.
         *
         * @param value the tracking configuration
         */
        public Builder trackingConfig(TrackingConfig value) {
            this.trackingConfig = value;
            return this;
        }

        /**
         * The renewal lineage block.
         *
         * @param value the renewal block
         */
        public Builder renewal(Renewal value) {
            this.renewal = value;
            return this;
        }

        /**
         * The carried wire-format version, or {@code null} when absent.
         *
         * @param value the wire-format version, or {@code null} when absent
         */
        public Builder schemaVersion(Integer value) {
            this.schemaVersion = value;
            return this;
        }

        /**
         * The verifying key's fingerprint.
         *
         * @param value the fingerprint
         */
        public Builder keyFingerprint(String value) {
            this.keyFingerprint = value;
            return this;
        }

        /**
         * The fingerprints of every trusted key that verified a contributing file in this grant.
         *
         * @param value the contributing fingerprints
         */
        public Builder contributingKeyFingerprints(Set<String> value) {
            // The argument is stored as is, not copied. It is detached only when build runs.
            this.contributingKeyFingerprints = value == null ? Set.of() : value;
            return this;
        }

        /**
         * Marks the grant as served from a cache. Defaults to {@code false}.
         *
         * @param value whether the grant is cache-served
         */
        public Builder servedFromCache(boolean value) {
            this.servedFromCache = value;
            return this;
        }

        /**
         * Builds the immutable license.
         *
         * @return the built license
         */
        public RuntimeLicense build() {
            // Each call builds a new, independent license from the builder's current values. The
            // builder stays usable afterwards.
            return new RuntimeLicense(this);
        }
    }
}
