package com.dradedex.liquibase.ext.exception;

import liquibase.exception.LiquibaseUncheckedBusinessException;

/**
 * A native executor timeout that is neither positive nor -1 (no limit).
 */
public class InvalidNativeExecutorTimeoutException extends LiquibaseUncheckedBusinessException {

    public InvalidNativeExecutorTimeoutException() {
        super();
    }
}
