package com.dradedex.liquibase.ext.exception;

/**
 * A SQL Server script with {@code GO <count>} lines that a changelog cannot repeat.
 */
public class DecorateSqlGoRepeatCountException extends EnrichableLiquibaseException {

    public DecorateSqlGoRepeatCountException() {
        super();
    }
}
