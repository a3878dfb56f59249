/*
 * Checks that Slf4jLogService is the host's default log service and sends Liquibase messages to
 * Logback loggers. It also checks how JUL levels map to Logback levels and how log names are
 * chosen from a class's package, interfaces or superclasses. Events are captured by ListAppenders
 * attached to loggers of the shared Logback context. Those loggers are set to TRACE so that no
 * event is filtered out before it reaches them. Appenders are detached afterwards because that
 * context is global.
 */
package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.dradedex.liquibase.ext.database.core.ProMariaDBDatabase;
import com.dradedex.liquibase.ext.logging.CredentialMessageSanitizer;
import liquibase.Scope;
import liquibase.change.core.CreateTableChange;
import liquibase.serializer.LiquibaseSerializable;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class Slf4jLogServiceTest {

    /**
     * Logback's AppenderBase drops events while it is not started, so the context and start() come
     * before attaching; captured events collect in the public list field.
     */
    private static ListAppender<ILoggingEvent> attach(Logger logger) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.setContext(logger.getLoggerContext());
        appender.start();
        logger.addAppender(appender);
        return appender;
    }

    @Test
    void hostRoutesLiquibaseMessagesToLogback() {
        assertInstanceOf(Slf4jLogService.class,
                Scope.getCurrentScope().getSingleton(LogServiceFactory.class).getDefaultLogService());
        // A CreateTableChange message must reach liquibase.change, the name that getLogName gives
        // this class further down.
        Logger logger = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("liquibase.change");
        logger.setLevel(Level.TRACE);
        ListAppender<ILoggingEvent> appender = attach(logger);
        try {
            Scope.getCurrentScope().getLog(CreateTableChange.class).fine("test fine message");
            ILoggingEvent event = appender.list.get(0);
            assertEquals("test fine message", event.getFormattedMessage());
            // JUL FINE arrives as Logback DEBUG.
            assertEquals(Level.DEBUG, event.getLevel());
        } finally {
            logger.detachAppender(appender);
            // A null level makes the logger inherit from its parent again.
            logger.setLevel(null);
        }
    }

    @Test
    void mapsJulLevelsAndDropsOff() {
        Logger logger = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("test.levels");
        logger.setLevel(Level.TRACE);
        ListAppender<ILoggingEvent> appender = attach(logger);
        Slf4jLogger slf4jLogger = new Slf4jLogger(logger);
        // Level.parse("850") makes a level whose value lies between INFO (800) and WARNING (900);
        // the expected list maps it to INFO, like CONFIG (700).
        java.util.logging.Level[] julLevels = {java.util.logging.Level.SEVERE, java.util.logging.Level.WARNING,
                java.util.logging.Level.INFO, java.util.logging.Level.CONFIG, java.util.logging.Level.FINE,
                java.util.logging.Level.FINER, java.util.logging.Level.FINEST, java.util.logging.Level.ALL,
                java.util.logging.Level.OFF, java.util.logging.Level.parse("850")};
        for (java.util.logging.Level level : julLevels) {
            // Each message is its level's name, so the captured list pairs each JUL level with the
            // Logback level it produced.
            slf4jLogger.log(level, level.getName(), null);
        }
        List<String> seen = appender.list.stream().map(e -> e.getMessage() + "=" + e.getLevel())
                .collect(Collectors.toList());
        // OFF is absent from the expected list: logging at OFF produces no event. FINE and FINER
        // give DEBUG; FINEST and ALL give TRACE.
        assertEquals(List.of("SEVERE=ERROR", "WARNING=WARN", "INFO=INFO", "CONFIG=INFO", "FINE=DEBUG", "FINER=DEBUG",
                "FINEST=TRACE", "ALL=TRACE", "850=INFO"), seen);
        logger.detachAppender(appender);
    }

    @Test
    void namesLoggersAfterTheLiquibaseArea() {
        Slf4jLogService service = new Slf4jLogService();
        // A class in a liquibase subpackage is named after the segment under liquibase, so
        // liquibase.change.core gives liquibase.change; a class directly in liquibase gives plain
        // liquibase.
        assertEquals("liquibase.change", service.getLogName(CreateTableChange.class));
        assertEquals("liquibase", service.getLogName(Scope.class));
        // outside liquibase.*: an interface's area, else a superclass's, else plain liquibase
        assertEquals("liquibase.logging", service.getLogName(CredentialMessageSanitizer.class));
        assertEquals("liquibase.database", service.getLogName(ProMariaDBDatabase.class));
        assertEquals("liquibase", service.getLogName(String.class));
        // A proxy class that implements only LiquibaseSerializable still gets plain liquibase, so
        // that interface alone gives no area.
        Class<?> serializableOnly = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LiquibaseSerializable.class}, (p, m, a) -> null).getClass();
        assertEquals("liquibase", service.getLogName(serializableOnly));
    }
}
