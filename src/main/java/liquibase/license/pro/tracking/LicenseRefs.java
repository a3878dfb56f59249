package liquibase.license.pro.tracking;

/**
 * The reference label of a licence, as usage tracking records it.
 */
public final class LicenseRefs {

    private LicenseRefs() {
    }

    /**
     * {@code <customer id>/<licence id>}, only the licence id when the customer is unknown, or null when the licence
     * id is.
     */
    public static String of(String customerId, String licenseId) {
        if (licenseId == null) {
            return null;
        }
        return customerId == null ? licenseId : customerId + "/" + licenseId;
    }
}
