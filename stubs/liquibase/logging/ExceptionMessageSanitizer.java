// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.logging;

/**
 * Masks secrets in message or stack-trace text; implementations are found through the service locator.
 */
public interface ExceptionMessageSanitizer {

    /** Returns the text with its secrets masked; null leaves the text as it was. */
    String sanitizeMessage(String message);
}
