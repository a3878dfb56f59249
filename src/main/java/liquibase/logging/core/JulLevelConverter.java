package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback pattern converter that prints an event's level under its java.util.logging name, as the
 * host's own log lines do (ERROR as SEVERE, WARN as WARNING, DEBUG as FINE, TRACE as FINEST).
 */
public class JulLevelConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        Level level = event.getLevel();
        switch (level.toInt()) {
            case Level.ERROR_INT: return "SEVERE";
            case Level.WARN_INT: return "WARNING";
            case Level.INFO_INT: return "INFO";
            case Level.DEBUG_INT: return "FINE";
            case Level.TRACE_INT: return "FINEST";
            default: return level.toString();
        }
    }
}
