package com.dradedex.liquibase.ext.exception;

/**
 * A decorate-sql input that holds the other dialect's syntax.
 */
public class DecorateSqlDialectMismatchException extends EnrichableLiquibaseException {

    public DecorateSqlDialectMismatchException() {
        super();
    }
}
