package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseUncheckedBusinessException;

/**
 * An API key setting that is not a usable key (LB-LIC-0027); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class InvalidApiKeyException extends LiquibaseUncheckedBusinessException {

    public InvalidApiKeyException() {
        super();
    }
}
