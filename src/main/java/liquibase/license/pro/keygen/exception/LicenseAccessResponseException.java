package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * A licence endpoint answer that cannot be used (LB-LIC-0012, 0013, 0014, 0023, 0024, 0025, 0028); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class LicenseAccessResponseException extends EnrichableLiquibaseException {

    public LicenseAccessResponseException() {
        super();
    }
}
