package com.dradedex.liquibase.ext.logging.structured;

import liquibase.logging.mdc.customobjects.ExceptionDetails;

/**
 * Shapes the {@link ExceptionDetails} MDC value for structured log lines.
 */
public final class ExceptionDetailsMdcEnricher {

    private ExceptionDetailsMdcEnricher() {
    }

    /**
     * A copy whose {@code exception} text starts on its own line, as the encoder's own
     * {@code exception} element does; the original is left unchanged.
     */
    public static Object withLeadingNewline(ExceptionDetails details) {
        if (details == null) {
            return null;
        }
        ExceptionDetails copy = new ExceptionDetails();
        copy.setPrimaryException(details.getPrimaryException());
        copy.setPrimaryExceptionReason(details.getPrimaryExceptionReason());
        copy.setPrimaryExceptionSource(details.getPrimaryExceptionSource());
        String exception = details.getException();
        if (exception != null && !exception.startsWith(System.lineSeparator())) {
            exception = System.lineSeparator() + exception;
        }
        copy.setException(exception);
        return copy;
    }
}
