/*
 * Forwards Liquibase log calls to one wrapped SLF4J logger, picking the SLF4J method from the JUL
 * level: SEVERE to error, WARNING to warn, INFO and CONFIG to info, FINE and FINER to debug,
 * FINEST and ALL to trace.
 */
package liquibase.logging.core;

import java.util.logging.Level;

import org.slf4j.Logger;

/**
 * Liquibase logger implementation that delegates to an SLF4J {@link org.slf4j.Logger},
 * mapping JUL levels to the SLF4J logging methods.
 */
public class Slf4jLogger extends AbstractLogger {

    private final org.slf4j.Logger logger;


    public Slf4jLogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    public void log(Level level, String message, Throwable e) {
        // OFF discards the message before any level is matched, so nothing reaches SLF4J.
        if (Level.OFF.equals(level)) {
            return;
        }
        if (Level.SEVERE.equals(level)) {
            logger.error(message, e);
        } else if (Level.WARNING.equals(level)) {
            logger.warn(message, e);
        } else if (Level.INFO.equals(level) || Level.CONFIG.equals(level)) {
            logger.info(message, e);
        } else if (Level.FINE.equals(level) || Level.FINER.equals(level)) {
            logger.debug(message, e);
        } else if (Level.FINEST.equals(level) || Level.ALL.equals(level)) {
            logger.trace(message, e);
        } else {
            // A level equal to none of the checked ones falls back to info rather than being
            // dropped.
            logger.info(message, e);
        }
    }

}
