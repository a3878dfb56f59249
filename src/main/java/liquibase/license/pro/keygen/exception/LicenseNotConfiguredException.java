package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * No licence source is configured (LB-LIC-0021); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class LicenseNotConfiguredException extends EnrichableLiquibaseException {

    public LicenseNotConfiguredException() {
        super();
    }
}
