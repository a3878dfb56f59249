package liquibase.logging.core;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.jul.LevelChangePropagator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.status.WarnStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.LogFormat;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.util.StringUtil;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * {@link LoggingConfigurationService} backed by Logback. Only active when
 * {@code logback-classic} is on the classpath.
 *
 * <p>When the CLI owns the logging context, {@link #configure} resets the Logback
 * {@code LoggerContext}, bridges JUL to SLF4J, sets {@code ROOT} to {@code WARN},
 * attaches either a {@code FILE} appender (when a log file is given and can be opened)
 * or a {@code STDERR} console appender, and applies the effective level to the
 * configured log channels. Otherwise it leaves the context untouched.
 *
 * All Logback types live inside {@link LogbackConfigurer}, which is only loaded when used.
 */
public class Slf4jLoggingConfigurationService implements LoggingConfigurationService {

    private static final String SANITIZED_EXCEPTION = "sanitizedEx";
    /**
     * The pattern ends with the custom sanitizedEx word. It only parses because buildEncoder
     * registers a converter for it.
     */
    private static final String LOG_PATTERN = "[%d{yyyy-MM-dd HH:mm:ss}] %level [%logger] %msg%n%" + SANITIZED_EXCEPTION;
    private static final String CONSOLE_APPENDER_NAME = "STDERR";
    private static final String ALL_CHANNELS = "all";
    /**
     * Written only by LogbackConfigurer.configure. It stays false when the CLI does not own the
     * context.
     */
    private static volatile boolean fileAppenderActive = false;
    /**
     * Ensures the JVM shutdown hook that stops the {@code LoggerContext} is registered only once.
     */
    private static final AtomicBoolean SHUTDOWN_HOOK_INSTALLED = new AtomicBoolean(false);

    /**
     * Whether a {@code FILE} appender was attached by the last CLI configuration.
     */
    @Override
    public boolean isFileAppenderActive() {
        return fileAppenderActive;
    }

    @Override
    public int getPriority() {
        try {
            Class.forName("ch.qos.logback.classic.LoggerContext");
            return 2;
        } catch (ClassNotFoundException e) {
            return -1; // Logback not on the classpath, so this service should not be active.
        }
    }

    @Override
    public void configure(
            Level logLevel,
            boolean wasDefaultLogLevelUsed,
            String logFile,
            boolean cliOwnsContext) {
        LogbackConfigurer.configure(logLevel, wasDefaultLogLevelUsed, logFile, cliOwnsContext);
    }

    /**
     * Attaches a {@link LogbackStructuredJsonEncoder}-backed console appender to the
     * {@code "liquibase"} logger of the bound {@link LoggerContext} and returns {@code true}.
     * Returns {@code false} when no Logback {@link LoggerContext} is bound, or when a
     * {@link LinkageError} or {@link RuntimeException} occurs.
     */
    public static boolean tryConfigureJsonForEmbedded(String logLevel) {
        try {
            return LogbackConfigurer.doConfigureJsonForEmbedded(logLevel);
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    /**
     * Sanitizes a value (e.g. a log file path) for inclusion in a log message.
     * {@code null} is mapped to the literal string {@code "null"}.
     */
    private static String sanitizeForLog(String value) {
        if (value == null) {
            return "null";
        }
        return LoggingConfigurationService.defaultSanitizeLogFilePath(value);
    }

    /**
     * Holds every reference to {@code ch.qos.logback.*} in this service so that Logback
     * classes are only loaded when this class is actually used.
     */
    private static final class LogbackConfigurer {

        /**
         * Applies the CLI logging configuration.
         *
         * @param cliOwnsContext when {@code false}, returns without touching the
         *                       {@link LoggerContext}; when {@code true}, the context is reset
         *                       and reconfigured.
         */
        static void configure(Level logLevel, boolean wasDefaultLogLevelUsed, String logFile, boolean cliOwnsContext) {
            if (!cliOwnsContext) {
                return;
            }
            // Marked before the context is touched, so Slf4jLogService reports CLI ownership from
            // this point on.
            Slf4jLogService.markCliOwnsLogContext();

            // Start from a clean context so repeated runs don't stack appenders.
            LoggerContext context = getLogbackContext();
            context.reset();
            // reset() also removes the previous FILE appender, so the flag is cleared to match
            // before it is rebuilt.
            fileAppenderActive = false;

            // Redirect JUL -> SLF4J.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
            // Propagate Logback level changes to JUL.
            LevelChangePropagator levelChangePropagator = new LevelChangePropagator();
            levelChangePropagator.setContext(context);
            // JUL loggers otherwise keep their own levels, and JUL's default INFO threshold would
            // discard FINE records before they reach the bridge. The propagator is re-added on
            // each run because reset() dropped the previous listeners.
            levelChangePropagator.setResetJUL(true);
            levelChangePropagator.start();
            context.addListener(levelChangePropagator);

            ch.qos.logback.classic.Level effectiveLevel = resolveEffectiveLevel(logLevel, wasDefaultLogLevelUsed, logFile);
            // ROOT defaults to WARN here. configureChannels runs later and may override it, for
            // "all" or OFF.
            context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(ch.qos.logback.classic.Level.WARN);

            Encoder<ILoggingEvent> encoder = buildEncoder(context);
            if (logFile != null) {
                OutputStreamAppender<ILoggingEvent> fileAppender =
                        buildFileAppender(context, logFile, effectiveLevel, encoder);
                if (fileAppender != null) {
                    context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(fileAppender);
                    fileAppenderActive = true;
                } else {
                    // The log file could not be opened: fall back to the console.
                    fileAppenderActive = false;
                    context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(buildConsoleAppender(context, encoder));
                    // ROOT has no level override yet and the console appender is already attached.
                    // This warning therefore passes ROOT's WARN and is visible.
                    context.getLogger("liquibase").warn(
                        "Failed to open log file '" + sanitizeForLog(logFile)
                            + "'; falling back to console output.");
                }
            } else {
                fileAppenderActive = false;
                context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(buildConsoleAppender(context, encoder));
            }

            configureChannels(context, effectiveLevel, logLevel);
            // The same cached context is reused across runs, so a hook registered on the first run
            // still stops the current context.
            ensureShutdownHookInstalled(context);
        }

        /**
         * Registers a JVM shutdown hook (at most once) that stops the {@link LoggerContext},
         * so attached appenders are stopped and their streams closed before the JVM exits.
         */
        private static void ensureShutdownHookInstalled(LoggerContext context) {
            // compareAndSet makes concurrent or repeated configure calls register the hook only
            // once.
            if (!SHUTDOWN_HOOK_INSTALLED.compareAndSet(false, true)) {
                return;
            }
            Runtime.getRuntime().addShutdownHook(new Thread(
                    () -> {
                        try {
                            // Stopping the context closes the appenders' streams. For .gz files
                            // this writes the gzip trailer, without which the file would be
                            // truncated.
                            context.stop();
                        } catch (Exception ignored) {
                            // JVM is already exiting; there is nowhere to report failures.
                        }
                    },
                    "liquibase-logback-shutdown"));
        }

        /**
         * Returns a {@link LogbackStructuredJsonEncoder} when {@code --log-format=JSON} (or
         * {@code --log-format=JSON_PRETTY}) was configured, otherwise builds the standard
         * {@link PatternLayout}-driven {@link LayoutWrappingEncoder}.
         */
        private static Encoder<ILoggingEvent> buildEncoder(LoggerContext context) {
            // Only an explicitly configured log format switches to JSON. The default value keeps
            // the pattern layout.
            if (LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentConfiguredValue().found()) {
                LogFormat logFormat = LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
                if (LogFormat.JSON.equals(logFormat) || LogFormat.JSON_PRETTY.equals(logFormat)) {
                    LogbackStructuredJsonEncoder jsonEncoder = new LogbackStructuredJsonEncoder();
                    jsonEncoder.setContext(context);
                    jsonEncoder.start();
                    return jsonEncoder;
                }
            }
            PatternLayout patternLayout = new PatternLayout();
            patternLayout.setContext(context);
            patternLayout.setPattern(LOG_PATTERN);
            // Every alias of Logback's level conversion word is overridden. The pattern uses
            // JulLevelConverter whichever alias it is written with.
            patternLayout.getInstanceConverterMap().put("level", JulLevelConverter::new);
            patternLayout.getInstanceConverterMap().put("p", JulLevelConverter::new);
            patternLayout.getInstanceConverterMap().put("le", JulLevelConverter::new);
            // Registered before start(), which parses the pattern. The sanitizedEx word would be
            // unknown otherwise.
            patternLayout.getInstanceConverterMap().put(
                    SANITIZED_EXCEPTION, SanitizingThrowableConverter::new);
            patternLayout.start();
            LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
            encoder.setContext(context);
            encoder.setLayout(patternLayout);
            encoder.setCharset(StandardCharsets.UTF_8);
            encoder.start();
            return encoder;
        }

        /**
         * Resolves the effective logback log level by crossing the --log-level and --log-file options.
         * <ul>
         *   <li>no --log-file provided: use --log-level as provided</li>
         *   <li>--log-file provided and --log-level specified: use --log-level as provided</li>
         *   <li>--log-file provided and --log-level unspecified: jump from OFF to ERROR</li>
         * </ul>
         *
         * @param logLevel the {@code --log-level}
         * @param wasDefaultLogLevelUsed {@code true} when {@code --log-level} was not specified by the user
         * @param logFile the {@code --log-file}, may be {@code null}
         * @return the effective logback log level
         */
        private static ch.qos.logback.classic.Level resolveEffectiveLevel(
                Level logLevel, boolean wasDefaultLogLevelUsed, String logFile) {
            // Example: --log-file given and --log-level omitted (default OFF) gives ERROR, so the
            // file still records errors. An explicit --log-level=OFF stays OFF.
            if (logFile != null && logLevel == Level.OFF && wasDefaultLogLevelUsed) {
                return ch.qos.logback.classic.Level.ERROR;
            }
            return toLogback(logLevel);
        }

        private static LoggerContext getLogbackContext() {
            Object factory = Slf4jLogService.getSlf4jLoggerFactory();
            if (factory instanceof LoggerContext) {
                return (LoggerContext) factory;
            }
            throw new IllegalStateException("Logback LoggerContext not found. Check that"
                    + " logback-classic is the active SLF4J binding on the Liquibase classloader.");
        }

        /**
         * Applies the effective level to each channel from {@link #resolveChannelNames}; an empty
         * channel name stands for the {@code ROOT} logger.
         *
         * @param context the logback {@link LoggerContext} to apply the channel configuration against
         * @param effectiveLevel the resolved effective logback log level
         * @param logLevel the original {@code --log-level}
         */
        private static void configureChannels(
                LoggerContext context,
                ch.qos.logback.classic.Level effectiveLevel,
                Level logLevel) {
            for (String channel : resolveChannelNames(logLevel)) {
                // The empty name produced by resolveChannelNames stands for ROOT.
                context.getLogger(channel.isEmpty() ? Logger.ROOT_LOGGER_NAME : channel).setLevel(effectiveLevel);
            }
        }

        /**
         * Resolves the channel names whose level is set by {@link #configureChannels}.
         *
         * <ul>
         *   <li>If the configured log channels equal {@link #ALL_CHANNELS all} (ignoring case),
         *   the root logger and the {@code liquibase} logger are returned.</li>
         *   <li>Otherwise, the configured comma-separated channels are returned, plus the root
         *   logger when the log level is {@code OFF}.</li>
         * </ul>
         *
         * @param logLevel the original {@code --log-level}
         * @return the list of channels that's affected by the operation
         */
        private static List<String> resolveChannelNames(Level logLevel) {
            String configuredChannels =
                LiquibaseCommandLineConfiguration.LOG_CHANNELS.getCurrentValue();

            // Example: "ALL" gives ROOT plus "liquibase".
            if (configuredChannels.equalsIgnoreCase(ALL_CHANNELS)) {
                return new ArrayList<>(Arrays.asList("", "liquibase"));
            }

            // Example: "liquibase.parser, liquibase.executor" gives those two trimmed names.
            List<String> channelsToConfigure = new ArrayList<>(
                StringUtil.splitAndTrim(configuredChannels, ","));

            if (logLevel == Level.OFF) {
                // With OFF, ROOT is also silenced. Otherwise loggers outside the listed channels
                // would still print at WARN.
                channelsToConfigure.add("");
            }

            return channelsToConfigure;
        }

        /**
         * Builds the console appender, writing to {@code System.err}.
         */
        private static ConsoleAppender<ILoggingEvent> buildConsoleAppender(
                LoggerContext context,
                Encoder<ILoggingEvent> encoder) {
            ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
            appender.setContext(context);
            appender.setName(CONSOLE_APPENDER_NAME);
            appender.setTarget("System.err");
            appender.setEncoder(encoder);
            appender.start();
            return appender;
        }

        /**
         * Builds the {@code FILE} appender on a stream opened through
         * {@link PathHandlerFactory#openResourceOutputStream(String, OpenOptions)}, gzipped when the
         * file name ends in {@code .gz}. Returns {@code null} if the file cannot be opened or the
         * appender fails to start.
         */
        private static OutputStreamAppender<ILoggingEvent> buildFileAppender(
                LoggerContext context,
                String logFile,
                ch.qos.logback.classic.Level level,
                Encoder<ILoggingEvent> encoder) {
            ThresholdFilter filter = new ThresholdFilter();
            // The file gets its own threshold because ROOT stays at WARN. With effective ERROR,
            // WARN events from other loggers still reach ROOT but are kept out of the file.
            filter.setLevel(level.toString());
            filter.start();

            boolean gzip = logFile.toLowerCase(Locale.ROOT).endsWith(".gz");
            OutputStream stream;
            try {
                OutputStream fileStream = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class)
                        .openResourceOutputStream(logFile, new OpenOptions().setAppend(true).setCreateIfNeeded(true));
                if (gzip) {
                    try {
                        // syncFlush=true makes each flush push pending compressed data to the file
                        // instead of holding it in the deflater.
                        stream = new GZIPOutputStream(fileStream, true);
                    } catch (IOException headerFailure) {
                        // The gzip wrapper failed while writing its header and never took over the
                        // file stream, so it is closed here.
                        closeQuietly(fileStream);
                        throw headerFailure;
                    }
                } else {
                    stream = fileStream;
                }
            } catch (IOException e) {
                // No appender is attached yet, so the failure goes to Logback's status manager.
                // The caller then falls back to the console and logs a warning.
                context.getStatusManager().add(new WarnStatus(
                        "Failed to open log file '" + sanitizeForLog(logFile) + "': "
                                + sanitizeForLog(e.getMessage()),
                        Slf4jLoggingConfigurationService.class.getName()));
                return null;
            }

            OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
            appender.setContext(context);
            appender.setName("FILE");
            appender.setEncoder(encoder);
            appender.addFilter(filter);
            appender.setOutputStream(stream);
            appender.start();

            // An appender that failed to start is treated like a file that could not be opened.
            if (!appender.isStarted()) {
                // The caller discards a null result, so the stream would otherwise stay open.
                closeQuietly(stream);
                return null;
            }
            return appender;
        }

        private static void closeQuietly(OutputStream stream) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Nothing useful to report.
            }
        }

        private static ch.qos.logback.classic.Level toLogback(Level julLevel) {
            if (Level.SEVERE.equals(julLevel)) {
                return ch.qos.logback.classic.Level.ERROR;
            } else if (Level.WARNING.equals(julLevel)) {
                return ch.qos.logback.classic.Level.WARN;
            } else if (Level.INFO.equals(julLevel) || Level.CONFIG.equals(julLevel)) {
                return ch.qos.logback.classic.Level.INFO;
            } else if (Level.FINE.equals(julLevel) || Level.FINER.equals(julLevel)) {
                return ch.qos.logback.classic.Level.DEBUG;
            } else if (Level.FINEST.equals(julLevel) || Level.ALL.equals(julLevel)) {
                return ch.qos.logback.classic.Level.TRACE;
            } else if (Level.OFF.equals(julLevel)) {
                return ch.qos.logback.classic.Level.OFF;
            }
            // Null or non-standard JUL levels map to INFO.
            return ch.qos.logback.classic.Level.INFO;
        }

        /**
         * Returns {@code false} when no Logback {@link LoggerContext} is bound; otherwise attaches
         * a JSON-encoded console appender to the non-additive {@code "liquibase"} logger and
         * returns {@code true}.
         *
         * <p>Any previously attached {@code STDERR} appender is detached first, so repeated calls
         * do not stack console appenders.
         */
        static boolean doConfigureJsonForEmbedded(String logLevel) {
            Object factory = Slf4jLogService.getSlf4jLoggerFactory();
            if (!(factory instanceof LoggerContext)) {
                return false;
            }
            LoggerContext loggerContext = (LoggerContext) factory;
            LogbackStructuredJsonEncoder jsonEncoder = new LogbackStructuredJsonEncoder();
            jsonEncoder.setContext(loggerContext);
            jsonEncoder.start();

            Logger liquibaseLogger = loggerContext.getLogger("liquibase");
            // Keep Liquibase events from also reaching the root logger's appenders.
            liquibaseLogger.setAdditive(false);
            // Only change the level when one is given.
            if (logLevel != null) {
                liquibaseLogger.setLevel(toLogbackFromString(logLevel));
            }
            // Only the "liquibase" logger is searched. A ROOT STDERR appender set up by configure
            // stays, but additivity is off so it no longer receives these events.
            Appender<ILoggingEvent> existing = liquibaseLogger.getAppender(CONSOLE_APPENDER_NAME);
            if (existing != null) {
                // Stopped before detaching so the replaced appender releases its resources.
                existing.stop();
                liquibaseLogger.detachAppender(existing);
            }
            liquibaseLogger.addAppender(buildConsoleAppender(loggerContext, jsonEncoder));
            return true;
        }

        private static ch.qos.logback.classic.Level toLogbackFromString(String levelStr) {
            if (levelStr == null) {
                return ch.qos.logback.classic.Level.INFO;
            }
            // JUL level names are mapped explicitly.
            switch (levelStr.toUpperCase(Locale.ROOT)) {
                case "SEVERE":
                    return ch.qos.logback.classic.Level.ERROR;
                case "WARNING":
                    return ch.qos.logback.classic.Level.WARN;
                case "CONFIG":
                    return ch.qos.logback.classic.Level.INFO;
                case "FINE":
                case "FINER":
                    return ch.qos.logback.classic.Level.DEBUG;
                case "FINEST":
                case "ALL":
                    return ch.qos.logback.classic.Level.TRACE;
                default:
                    break;
            }
            // Anything else is parsed as a Logback level name, defaulting to INFO.
            ch.qos.logback.classic.Level parsed = ch.qos.logback.classic.Level.toLevel(levelStr, null);
            if (parsed != null) {
                return parsed;
            }
            return ch.qos.logback.classic.Level.INFO;
        }
    }
}
