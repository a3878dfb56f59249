package liquibase.license.pro.keygen.exception;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * The licence producer states that no licence applies (LB-LIC-0020); code and message come from {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class UnlicensedByProducerException extends EnrichableLiquibaseException {

    public UnlicensedByProducerException() {
        super();
    }
}
