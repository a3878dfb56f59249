package com.dradedex.liquibase.ext.exception;

import liquibase.exception.LiquibaseException;

/**
 * A snapshot whose arguments or result fail validation.
 */
public class SnapshotValidationException extends LiquibaseException {

    public SnapshotValidationException(String message) {
        super(message);
    }
}
