package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * A licence file that cannot be read or used (LB-LIC-0005, 0006, 0008, 0015, 0022); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class LicenseFileException extends EnrichableLiquibaseException {

    public LicenseFileException() {
        super();
    }
}
