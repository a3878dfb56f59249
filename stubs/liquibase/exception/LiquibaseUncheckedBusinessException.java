// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.exception;

/**
 * Unchecked exception whose code, message and suggestion come from {@link LiquibaseErrors#enrich}.
 */
public class LiquibaseUncheckedBusinessException extends RuntimeException implements Enrichable {

    private String errorCode;
    private String enrichedMessage;
    private String suggestion;

    public LiquibaseUncheckedBusinessException() {
        super();
    }

    public LiquibaseUncheckedBusinessException(Throwable cause) {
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
