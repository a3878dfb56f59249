package com.dradedex.liquibase.ext.exception;

/**
 * A decorate-sql input whose bytes cannot be decoded in the charset in force, or that holds NUL characters.
 */
public class DecorateSqlUndecodableInputException extends EnrichableLiquibaseException {

    public DecorateSqlUndecodableInputException() {
        super();
    }
}
