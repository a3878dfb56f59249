package com.dradedex.liquibase.ext.exception;

import liquibase.exception.Enrichable;
import liquibase.exception.LiquibaseException;

/**
 * Base of the project's checked exceptions whose code, message and suggestion come from
 * {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public abstract class EnrichableLiquibaseException extends LiquibaseException implements Enrichable {

    private String errorCode;
    private String enrichedMessage;
    private String suggestion;

    protected EnrichableLiquibaseException() {
        super();
    }

    protected EnrichableLiquibaseException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getSuggestion() {
        return suggestion;
    }

    @Override
    public void applyEnrichment(String errorCode, String message, String suggestion) {
        this.errorCode = errorCode;
        this.enrichedMessage = message;
        this.suggestion = suggestion;
    }

    @Override
    public String getMessage() {
        return enrichedMessage != null ? enrichedMessage : super.getMessage();
    }
}
