package com.dradedex.liquibase.ext.logging;

import liquibase.logging.ExceptionMessageSanitizer;

/**
 * Masks passwords and secrets in SQL clauses and key/value pairs, then credentials in URL
 * authorities ({@code scheme://user:pass@host}).
 */
public class CredentialMessageSanitizer implements ExceptionMessageSanitizer {

    @Override
    public String sanitizeMessage(String message) {
        if (message == null) {
            return null;
        }
        return AuthorityCredentialScrubber.scrub(SqlPasswordClauseScrubber.scrub(message));
    }
}
