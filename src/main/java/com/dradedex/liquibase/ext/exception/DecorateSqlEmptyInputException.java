package com.dradedex.liquibase.ext.exception;

/**
 * A decorate-sql input that holds no SQL, or from which no changeset results.
 */
public class DecorateSqlEmptyInputException extends EnrichableLiquibaseException {

    public DecorateSqlEmptyInputException() {
        super();
    }
}
