package liquibase.logging.core;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback pattern converter that prints an event's level under its java.util.logging name, as the
 * host's own log lines do (ERROR as SEVERE, WARN as WARNING, DEBUG as FINE, TRACE as FINEST).
 */
public class JulLevelConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        return LogbackStructuredJsonEncoder.toJulLevelName(event.getLevel());
    }
}
