// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.exception;

/**
 * An exception that {@link LiquibaseErrors#enrich} can give an error code, message and suggestion.
 */
public interface Enrichable {

    /** The code set by enrich, or null before enrich has run. */
    String getErrorCode();

    String getSuggestion();

    /** The only writer; called by {@link LiquibaseErrors} alone. */
    void applyEnrichment(String errorCode, String message, String suggestion);
}
