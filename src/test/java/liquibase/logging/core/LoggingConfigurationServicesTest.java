package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.read.ListAppender;
import liquibase.Scope;
import liquibase.change.core.CreateTableChange;
import liquibase.integration.commandline.FlushingStreamHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The two CLI-style logging set-ups, called directly (host 4.33.0 never calls them). They change global logging
 * state (Logback context, JUL root handlers, a system property), so each test restores what it changed.
 */
class LoggingConfigurationServicesTest {

    private static final String LINE = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] ";
    private static final String SECRET_FAILURE = "CREATE USER test IDENTIFIED BY 'pw5secret'";

    @TempDir
    Path dir;

    private static Handler[] rootHandlers;
    private static java.util.logging.Level rootLevel;
    private static String simpleFormat;

    @BeforeAll
    static void saveGlobalState() {
        rootHandlers = Logger.getLogger("").getHandlers();
        rootLevel = Logger.getLogger("").getLevel();
        simpleFormat = System.getProperty("java.util.logging.SimpleFormatter.format");
    }

    @AfterEach
    void restoreGlobalState() throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
            if (!Arrays.asList(rootHandlers).contains(handler)) {
                handler.close();
            }
        }
        Arrays.stream(rootHandlers).forEach(root::addHandler);
        root.setLevel(rootLevel);
        Logger.getLogger("liquibase").setLevel(null);
        if (simpleFormat == null) {
            System.clearProperty("java.util.logging.SimpleFormatter.format");
        } else {
            System.setProperty("java.util.logging.SimpleFormatter.format", simpleFormat);
        }
        LoggerContext context = logback();
        context.reset();
        new ContextInitializer(context).autoConfig();
        context.start();
        Field owned = Slf4jLogService.class.getDeclaredField("cliOwnsLogContext");
        owned.setAccessible(true);
        owned.set(null, false);
    }

    @AfterAll
    static void uninstallBridge() {
        SLF4JBridgeHandler.uninstall();
    }

    private static LoggerContext logback() {
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    private static void logbackSevere(String message, Throwable failure) {
        Scope.getCurrentScope().getLog(CreateTableChange.class).severe(message, failure);
    }

    private static <T> T withScope(Map<String, Object> values, Callable<T> body) throws Exception {
        return Scope.child(values, body::call);
    }

    // --- Logback -------------------------------------------------------------------------------------------------

    @Test
    void logbackDefaultOffWithFileWritesSevereLinesWithMaskedTraces() throws Exception {
        Path file = dir.resolve("lb.log");
        new Slf4jLoggingConfigurationService().configure(java.util.logging.Level.OFF, true, file.toString(), true);
        assertTrue(Slf4jLogService.isCLIOwnsLogContext());
        Scope.getCurrentScope().getLog(CreateTableChange.class).warning("test warning");
        logbackSevere("test severe", new IllegalStateException(SECRET_FAILURE));
        String text = Files.readString(file);
        assertTrue(text.matches("(?s)" + LINE + "SEVERE \\[liquibase\\.change] test severe\\R"
                + "java\\.lang\\.IllegalStateException: CREATE USER test IDENTIFIED BY '\\*\\*\\*\\*\\*'\\R.*"), text);
        assertFalse(text.contains("test warning") || text.contains("pw5secret"), text);
    }

    @Test
    void logbackGzipFileIsCompleteOnceTheContextStops() throws Exception {
        Path file = dir.resolve("lb.log.gz");
        new Slf4jLoggingConfigurationService().configure(java.util.logging.Level.FINE, false, file.toString(), true);
        Scope.getCurrentScope().getLog(CreateTableChange.class).fine("test zipped");
        logback().stop();
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.matches(LINE + "FINE \\[liquibase\\.change] test zipped\\R"), text);
        }
    }

    @Test
    void logbackFallsBackToStderrWhenTheFileCannotBeOpened() throws Exception {
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            new Slf4jLoggingConfigurationService().configure(java.util.logging.Level.INFO, false, dir.toString(), true);
        } finally {
            System.setErr(oldErr);
        }
        assertNotNull(logback().getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("STDERR"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("WARNING [liquibase] Failed to open log file '" + dir
                + "'; falling back to console output."), err.toString(StandardCharsets.UTF_8));
    }

    @Test
    void logbackLevelsFollowTheLogChannels() throws Exception {
        LoggerContext context = logback();
        Slf4jLoggingConfigurationService service = new Slf4jLoggingConfigurationService();
        withScope(Map.of("liquibase.logChannels", "ALL"), () -> {
            service.configure(java.util.logging.Level.FINE, false, null, true);
            return null;
        });
        assertEquals(Level.DEBUG, context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
        assertEquals(Level.DEBUG, context.getLogger("liquibase").getLevel());

        withScope(Map.of("liquibase.logChannels", "liquibase.parser, liquibase.executor"), () -> {
            service.configure(java.util.logging.Level.FINE, false, null, true);
            return null;
        });
        assertEquals(Level.WARN, context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
        assertEquals(Level.DEBUG, context.getLogger("liquibase.executor").getLevel());
        assertEquals(null, context.getLogger("liquibase").getLevel());

        service.configure(java.util.logging.Level.OFF, false, null, true);
        assertEquals(Level.OFF, context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
    }

    @Test
    void logbackContextIsLeftAloneUnlessTheCliOwnsIt() {
        LoggerContext context = logback();
        ListAppender<ch.qos.logback.classic.spi.ILoggingEvent> marker = new ListAppender<>();
        marker.setName("testmarker");
        context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).addAppender(marker);
        new Slf4jLoggingConfigurationService().configure(java.util.logging.Level.FINE, false,
                dir.resolve("x.log").toString(), false);
        assertSame(marker, context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("testmarker"));
        assertFalse(Files.exists(dir.resolve("x.log")));
        assertFalse(Slf4jLogService.isCLIOwnsLogContext());
    }

    // --- java.util.logging ---------------------------------------------------------------------------------------

    private static List<Handler> fileHandlers() {
        return Arrays.stream(Logger.getLogger("").getHandlers()).filter(h -> h instanceof FlushingStreamHandler).toList();
    }

    private static void julLog(java.util.logging.Level level, String message, Throwable failure) {
        Scope.getCurrentScope().getLog(CreateTableChange.class).log(level, message, failure);
    }

    @Test
    void julWritesUtf8FilesMaskedAndReplacesThemWhenThePathChanges() throws Exception {
        JulUtf8LoggingConfigurationService service = new JulUtf8LoggingConfigurationService();
        ConsoleHandler console = new ConsoleHandler();
        Logger.getLogger("").addHandler(console);
        Path first = dir.resolve("first.log");
        Path second = dir.resolve("second.log.gz");
        withScope(Map.of(Scope.Attr.logService.name(), new JavaLogService()), () -> {
            service.configure(java.util.logging.Level.INFO, false, first.toString(), true);
            julLog(java.util.logging.Level.INFO, "Grüße ✓ test", null);
            julLog(java.util.logging.Level.SEVERE, "test failed", new IllegalStateException(SECRET_FAILURE));
            assertEquals(java.util.logging.Level.OFF, console.getLevel());
            Handler firstHandler = fileHandlers().get(0);

            service.configure(java.util.logging.Level.INFO, false, first.toString(), true);
            assertSame(firstHandler, fileHandlers().get(0));
            service.configure(java.util.logging.Level.INFO, false, second.toString(), true);
            assertEquals(1, fileHandlers().size());
            julLog(java.util.logging.Level.INFO, "test second", null);
            service.configure(java.util.logging.Level.INFO, false, null, true);
            assertEquals(List.of(), fileHandlers());
            return null;
        });
        String text = Files.readString(first, StandardCharsets.UTF_8);
        assertTrue(text.matches("(?s)" + LINE + "INFO \\[.*] Grüße ✓ test\\R.*IDENTIFIED BY '\\*\\*\\*\\*\\*'.*"), text);
        assertFalse(text.contains("pw5secret") || text.contains("test second"), text);
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(second))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("] INFO [") );
        }
        assertTrue(Arrays.stream(Logger.getLogger("").getHandlers()).map(Handler::getFormatter)
                .allMatch(f -> !(f instanceof java.util.logging.SimpleFormatter)
                        || f.getClass() != java.util.logging.SimpleFormatter.class));
    }

    @Test
    void julDefaultOffWithFileRaisesFileAndChannelsToSevere() throws Exception {
        JulUtf8LoggingConfigurationService service = new JulUtf8LoggingConfigurationService();
        Path file = dir.resolve("severe.log");
        withScope(Map.of(Scope.Attr.logService.name(), new JavaLogService()), () -> {
            service.configure(java.util.logging.Level.OFF, true, file.toString(), true);
            julLog(java.util.logging.Level.WARNING, "test warning", null);
            julLog(java.util.logging.Level.SEVERE, "test severe", null);
            return null;
        });
        assertEquals(java.util.logging.Level.SEVERE, fileHandlers().get(0).getLevel());
        assertEquals(java.util.logging.Level.SEVERE, Logger.getLogger("liquibase").getLevel());
        String text = Files.readString(file);
        assertTrue(text.contains("test severe") && !text.contains("test warning"), text);
    }

    @Test
    void julReportsAnUnopenableFileWithItsEscapedPath() throws Exception {
        Path unopenable = Files.createDirectory(dir.resolve("a\nb"));
        UncheckedIOException failure = assertThrows(UncheckedIOException.class,
                () -> new JulUtf8LoggingConfigurationService().configure(java.util.logging.Level.INFO, false,
                        unopenable.toString(), true));
        assertTrue(failure.getMessage().endsWith(dir + "/a\\nb"), failure.getMessage());
    }

    @Test
    void logFilePathEscapesLineBreakingAndControlCharacters() {
        String[][] rows = {{"a\nb", "a\\nb"}, {"a\rb", "a\\rb"}, {"a\u000Bb", "a\\u000Bb"}, {"a\u000Cb", "a\\u000Cb"},
                {"a\u001Bb", "a\\u001Bb"}, {"a\u0085b", "a\\u0085b"}, {"a\u2028b", "a\\u2028b"},
                {"a\u2029b", "a\\u2029b"}, {"a\0b", "a\\u0000b"}, {"/tmp/ü b.log", "/tmp/ü b.log"}};
        for (String[] row : rows) {
            assertEquals(row[1], LoggingConfigurationService.defaultSanitizeLogFilePath(row[0]));
        }
        assertEquals(null, LoggingConfigurationService.defaultSanitizeLogFilePath(null));
    }
}
