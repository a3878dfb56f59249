package liquibase.license.pro;

import net.java.truelicense.core.p;

/**
 * Builds the licence manager of one tier. It needs no key store or secret, and never throws, because the host
 * builds the licence service while it loads its services.
 */
final class LicensingSchema {

    private LicensingSchema() {
    }

    static p manager(String subject) {
        return new p(subject);
    }
}
