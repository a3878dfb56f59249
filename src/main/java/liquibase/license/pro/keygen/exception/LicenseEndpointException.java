package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * A licence endpoint that supplied no licence (LB-LIC-0010, 0026); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class LicenseEndpointException extends EnrichableLiquibaseException {

    public LicenseEndpointException() {
        super();
    }
}
