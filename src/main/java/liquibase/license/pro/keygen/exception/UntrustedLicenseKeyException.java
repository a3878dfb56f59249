package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

import java.util.Collections;
import java.util.List;

/**
 * A licence that verifies against none of the trusted keys (LB-LIC-0004, 0024); code and message come from
 * {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class UntrustedLicenseKeyException extends EnrichableLiquibaseException {

    private List<String> triedFingerprints = Collections.emptyList();

    public UntrustedLicenseKeyException() {
        super();
    }

    /**
     * Records the fingerprints of the keys that were tried.
     */
    public UntrustedLicenseKeyException withTriedFingerprints(List<String> fingerprints) {
        this.triedFingerprints = fingerprints == null ? Collections.emptyList() : fingerprints;
        return this;
    }

    public List<String> getTriedFingerprints() {
        return triedFingerprints;
    }
}
