package liquibase.license.pro;

/**
 * The licence tiers this build knows, each checked by its own licence manager.
 */
public enum LicenseTier {

    PRO("Liquibase Pro", 1),
    LABS("Liquibase Labs", 2);

    private final String subject;
    private final int value;

    LicenseTier(String subject, int value) {
        this.subject = subject;
        this.value = value;
    }

    /**
     * The licence subject that callers pass to {@code licenseIsValid}.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Rank of the tier; when several are installed, the highest is used.
     */
    public int getValue() {
        return value;
    }

    /**
     * The tiers whose licence also satisfies this one, or null when there are none.
     */
    public LicenseTier[] getSupersetLicenses() {
        return this == PRO ? new LicenseTier[]{LABS} : null;
    }

    /**
     * The tier with the given subject, or null.
     */
    public static LicenseTier fromSubject(String subject) {
        for (LicenseTier tier : values()) {
            if (tier.subject.equals(subject)) {
                return tier;
            }
        }
        return null;
    }
}
