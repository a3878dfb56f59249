package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * No usable trusted verify key in this build (LB-LIC-0009); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class LicenseVerifyKeyException extends EnrichableLiquibaseException {

    public LicenseVerifyKeyException() {
        super();
    }
}
