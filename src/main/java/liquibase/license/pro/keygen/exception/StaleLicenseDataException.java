package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * Licence data past its freshness window (LB-LIC-0011, 0017); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class StaleLicenseDataException extends EnrichableLiquibaseException {

    public StaleLicenseDataException() {
        super();
    }
}
