package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * A licence past its term (LB-LIC-0018); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class ExpiredLicenseException extends EnrichableLiquibaseException {

    public ExpiredLicenseException() {
        super();
    }
}
