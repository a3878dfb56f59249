package liquibase.logging.core;

import java.util.Comparator;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.plugin.Plugin;

/**
 * Plugin point for configuring logging. External JARs can provide
 * alternative implementations to override the default logging configuration.
 */
public interface LoggingConfigurationService extends Plugin {

    /**
     * Priority of this implementation; a negative priority marks it inactive.
     */
    int getPriority();

    /**
     * Configure the logging infrastructure.
     *
     * @param logLevel the configured log level
     * @param wasDefaultLogLevelUsed whether the log level is the default, not one the user gave
     * @param logFile the log filename
     * @param cliOwnsContext whether the CLI owns the logging context; when false nothing is changed
     */
    void configure(Level logLevel, boolean wasDefaultLogLevelUsed, String logFile, boolean cliOwnsContext);

    /**
     * Whether this implementation actually writes logs to a file. Implementations that
     * route to another sink should override this to return false. Default
     * returns {@code true}.
     */
    default boolean isFileAppenderActive() {
        return true;
    }
    /**
     * Returns the highest-priority active {@link LoggingConfigurationService}
     * implementation in the current scope. Priority &lt; 0 is treated as
     * inactive; priority &gt;= 0 is active. Returns null if no active implementation is registered.
     */
    static LoggingConfigurationService findActive() {
        return Scope.getCurrentScope().getServiceLocator()
                .findInstances(LoggingConfigurationService.class).stream()
                .filter(svc -> svc.getPriority() >= 0)
                .max(Comparator.comparingInt(LoggingConfigurationService::getPriority))
                .orElse(null);
    }

    /**
     * Returns true when the active {@link LoggingConfigurationService} writes to a file.
     * Falls back to true when no service is active.
     */
    static boolean isLogFileAppenderActive() {
        LoggingConfigurationService active = findActive();
        return active == null || active.isFileAppenderActive();
    }


    /**
     * Returns an escaped log file path. Implementations may override this to
     * apply custom rules; the default escapes these characters:
     * <ul>
     *   <li>{@code \n}, {@code \r}, {@code U+000B}, {@code U+000C}, {@code U+001B},
     *       {@code U+0085}, {@code U+2028}, {@code U+2029}
     *       &rarr; replaced with a literal escape sequence.</li>
     *   <li>{@code \0} (NUL)
     *       &rarr; replaced with the literal {@code \u0000} marker.</li>
     * </ul>
     * Returns {@code null} when {@code path} is {@code null}.
     *
     * @param path filesystem path; may be {@code null}
     * @return the escaped path or {@code null} when input is {@code null}
     */
    default String sanitizeLogFilePath(String path) {
        return defaultSanitizeLogFilePath(path);
    }

    /**
     * Default escaping used by {@link #sanitizeLogFilePath(String)}, also usable
     * without a service instance.
     *
     * @param path filesystem path; may be {@code null}
     * @return the escaped path or {@code null} when input is {@code null}
     */
    static String defaultSanitizeLogFilePath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder escaped = null;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            String replacement = escapeIfInjectionChar(c);
            if (replacement != null) {
                if (escaped == null) {
                    escaped = new StringBuilder(path.length() + 8);
                    escaped.append(path, 0, i);
                }
                escaped.append(replacement);
            } else if (escaped != null) {
                escaped.append(c);
            }
        }
        return escaped == null ? path : escaped.toString();
    }

    private static String escapeIfInjectionChar(char c) {
        switch (c) {
            case '\n': return "\\n";
            case '\r': return "\\r";
            case '\0': return "\\u0000";
            case '\u000B': return "\\u000B"; // VT
            case '\u000C': return "\\u000C"; // FF
            case '\u0085': return "\\u0085"; // NEL
            case '\u2028': return "\\u2028"; // LS
            case '\u2029': return "\\u2029"; // PS
            case '\u001B': return "\\u001B"; // ANSI ESC
            default: return null;
        }
    }
}
