package com.dradedex.liquibase.ext.exception;

/**
 * A decorate-sql input file or folder that cannot be found.
 */
public class DecorateSqlInputFileNotFoundException extends EnrichableLiquibaseException {

    public DecorateSqlInputFileNotFoundException() {
        super();
    }
}
