package com.dradedex.liquibase.ext.exception;

/**
 * A decorate-sql batch run that cannot resolve its sources, plan its outputs or write them.
 */
public class DecorateSqlBatchException extends EnrichableLiquibaseException {

    public DecorateSqlBatchException() {
        super();
    }

    public DecorateSqlBatchException(Throwable cause) {
        super(cause);
    }
}
