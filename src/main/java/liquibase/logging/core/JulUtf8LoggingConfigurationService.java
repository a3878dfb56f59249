package liquibase.logging.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.zip.GZIPOutputStream;

import liquibase.Scope;
import liquibase.integration.commandline.FlushingStreamHandler;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.ExceptionMessageSanitizerChain;
import liquibase.logging.LogService;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.util.StringUtil;

/**
 * {@link LoggingConfigurationService} backed by {@link java.util.logging} (JUL), writing the
 * {@code --log-file} in UTF-8.
 */
public class JulUtf8LoggingConfigurationService implements LoggingConfigurationService {

    /** JUL file handler, lazily allocated on the first {@code --log-file} configuration. */
    private volatile StreamHandler fileHandler;

    /** Path of the file currently backed by {@link #fileHandler}; {@code null} when none. */
    private volatile String currentLogFile;

    /** Whether a {@code --log-file} appender is currently installed. */
    private volatile boolean fileAppenderActive;

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * Returns whether a {@code --log-file} appender is currently installed, reporting what was
     * configured rather than whether the file exists at the moment of the check.
     */
    @Override
    public boolean isFileAppenderActive() {
        return fileAppenderActive;
    }

    /**
     * Applies the CLI's JUL configuration. Does nothing unless {@code cliOwnsContext} is set. A failure
     * to open the requested {@code --log-file} is wrapped in {@link UncheckedIOException} so a bad path
     * surfaces to the CLI user without checked exceptions in the SPI signature.
     *
     * @throws UncheckedIOException if {@code cliOwnsContext} is {@code true} and the
     *                              {@code --log-file} cannot be opened.
     */
    @Override
    public void configure(final Level logLevel,
                          final boolean wasDefaultLogLevelUsed,
                          final String logFile,
                          final boolean cliOwnsContext) {
        // Without CLI ownership, global JUL state such as the root logger and system properties is
        // left alone.
        if (!cliOwnsContext) {
            return;
        }
        // Marked before doConfigure, so the mark stays even when opening the log file fails.
        Slf4jLogService.markCliOwnsLogContext();
        try {
            doConfigure(logLevel, wasDefaultLogLevelUsed, logFile);
        } catch (IOException e) {
            // The path goes through the log-file path sanitizer before it is placed in the
            // message.
            throw new UncheckedIOException(
                    "Failed to configure JUL logging with UTF-8 --log-file: "
                            + LoggingConfigurationService.defaultSanitizeLogFilePath(logFile),
                    e);
        }
    }

    private void doConfigure(final Level logLevel,
                             final boolean wasDefaultLogLevelUsed,
                             final String logFile)
            throws IOException {
        applyJavaLogServiceParent();
        // Must be set before configureFileHandler builds a SimpleFormatter that reads this
        // property. In the pattern, 1 is the time as date and clock, 4 the level, 2 the source, 5
        // the message and 6 the throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "[%1$tF %1$tT] %4$s [%2$s] %5$s%6$s%n");
        Logger rootLogger = Logger.getLogger("");
        Level fileLogLevelOverride = configureFileHandler(rootLogger, logLevel, wasDefaultLogLevelUsed, logFile);
        // With a log file, console handlers are set OFF, so output goes to the file only.
        Level cliLogLevel = (logFile != null) ? Level.OFF : logLevel;
        // Runs after configureFileHandler because the override it applies comes from there.
        applyLevelToChannels(logLevel, fileLogLevelOverride);
        applyLevelToRootHandlers(rootLogger, cliLogLevel);
    }

    /**
     * Installs, replaces or removes the file handler based on {@code --log-file}. A {@code .gz}
     * path gets gzip-compressed output; without {@code logFile} there is no file handler. Returns a
     * level override for the channel loggers: when {@code logLevel} is {@link Level#OFF} only because
     * it was the default, the file handler is raised to {@link Level#SEVERE} and the channels follow.
     */
    private Level configureFileHandler(final Logger rootLogger,
                                       final Level logLevel,
                                       final boolean wasDefaultLogLevelUsed,
                                       final String logFile)
            throws IOException {
        if (logFile == null) {
            removeFileHandlerIfPresent(rootLogger);
            return null;
        }
        // A new path closes and clears the old handler first, so the null check below installs one
        // for the new path. The same path keeps the open handler.
        replaceHandlerIfPathChanged(rootLogger, logFile);
        if (fileHandler == null) {
            installFileHandler(rootLogger, logFile);
        }
        fileHandler.setLevel(logLevel);
        // A default OFF would leave the file empty, so the file and the channels get SEVERE
        // instead.
        if (logLevel == Level.OFF && wasDefaultLogLevelUsed) {
            fileHandler.setLevel(Level.SEVERE);
            return Level.SEVERE;
        }
        return null;
    }

    /**
     * Sets the {@code liquibase} JUL logger as parent of the active {@link JavaLogService}, if that
     * is the scope's log service.
     */
    private void applyJavaLogServiceParent() {
        LogService logService = Scope.getCurrentScope().get(Scope.Attr.logService, LogService.class);
        Logger liquibaseLogger = Logger.getLogger("liquibase");
        if (logService instanceof JavaLogService) {
            ((JavaLogService) logService).setParent(liquibaseLogger);
        }
    }

    private void replaceHandlerIfPathChanged(final Logger rootLogger, final String logFile) {
        if (fileHandler != null && !logFile.equals(currentLogFile)) {
            removeFileHandlerIfPresent(rootLogger);
        }
    }

    private void removeFileHandlerIfPresent(final Logger rootLogger) {
        if (fileHandler == null) {
            return;
        }
        // Detached from the root logger before closing, so no record is published to a closed
        // handler.
        rootLogger.removeHandler(fileHandler);
        fileHandler.close();
        fileHandler = null;
        currentLogFile = null;
        fileAppenderActive = false;
    }

    private void installFileHandler(final Logger rootLogger, final String logFile)
            throws IOException {
        // Append mode keeps earlier content of an existing file.
        OutputStream logOutputStream = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class)
                .openResourceOutputStream(logFile, new OpenOptions().setAppend(true));
        if (logFile.toLowerCase(Locale.ROOT).endsWith(".gz")) {
            try {
                // The constructor writes the gzip header and may throw. Sync flush pushes each
                // flushed record into the file instead of holding it in the deflater.
                logOutputStream = new GZIPOutputStream(logOutputStream, true);
            } catch (IOException headerFailure) {
                // Closes the raw stream so a failed header does not leave the file open.
                closeQuietly(logOutputStream);
                throw headerFailure;
            }
        }
        final StreamHandler handler;
        try {
            handler = new FlushingStreamHandler(logOutputStream, new SimpleFormatter());
            // setEncoding is declared to throw an IOException subtype, and the stream is closed on
            // that path as well.
            handler.setEncoding(StandardCharsets.UTF_8.name());
        } catch (IOException handlerFailure) {
            closeQuietly(logOutputStream);
            throw handlerFailure;
        }
        JavaLogService.setFormatterOnHandler(
                Scope.getCurrentScope().get(Scope.Attr.logService, LogService.class), handler);
        // Wrapped before addHandler, so no record reaches the file unmasked.
        maskCredentialsInText(handler);
        rootLogger.addHandler(handler);
        fileHandler = handler;
        currentLogFile = logFile;
        fileAppenderActive = true;
    }

    private static void closeQuietly(OutputStream logOutputStream) {
        if (logOutputStream == null) {
            return;
        }
        try {
            logOutputStream.close();
        } catch (IOException ignored) {
            // Best-effort cleanup; do not mask the original IOException.
        }
    }

    /**
     * Sets the level on the channels chosen by {@code --log-channels}.
     * {@code fileLogLevelOverride} replaces {@code logLevel} when set.
     */
    private void applyLevelToChannels(final Level logLevel, final Level fileLogLevelOverride) {
        Level effectiveLevel = (fileLogLevelOverride != null) ? fileLogLevelOverride : logLevel;
        for (String configuredChannel : resolveChannels(logLevel)) {
            // "all" in a list maps to the root logger, whose name is empty.
            String channel = configuredChannel.equalsIgnoreCase("all") ? "" : configuredChannel;
            Logger.getLogger(channel).setLevel(effectiveLevel);
        }
    }

    private List<String> resolveChannels(final Level logLevel) {
        String configured = LiquibaseCommandLineConfiguration.LOG_CHANNELS.getCurrentValue();
        if (configured.equalsIgnoreCase("all")) {
            // "all" sets both the root logger and the liquibase logger.
            return new ArrayList<>(Arrays.asList("", "liquibase"));
        }
        List<String> channels = StringUtil.splitAndTrim(configured, ",");
        if (logLevel == Level.OFF) {
            // With OFF, the root logger is also set, to OFF or the SEVERE override.
            channels.add("");
        }
        return channels;
    }

    /**
     * Sets every {@link ConsoleHandler} on the JUL root logger to {@code cliLogLevel} and reapplies
     * the Liquibase formatter and credential masking to every root handler.
     */
    private void applyLevelToRootHandlers(final Logger rootLogger, final Level cliLogLevel) {
        LogService logService = Scope.getCurrentScope().get(Scope.Attr.logService, LogService.class);
        // This includes the file handler just installed.
        for (Handler handler : rootLogger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                handler.setLevel(cliLogLevel);
            }
            // The formatter is set before masking, so the wrap applies to the formatter that is
            // actually in use.
            JavaLogService.setFormatterOnHandler(logService, handler);
            maskCredentialsInText(handler);
        }
    }

    /**
     * Wraps {@code handler}'s formatter in a {@link SanitizingFormatter} (runs it, then masks the
     * formatted line) only when the formatter is exactly a {@link SimpleFormatter}. Other formatters
     * are left untouched.
     */
    private static void maskCredentialsInText(final Handler handler) {
        Formatter formatter = handler.getFormatter();
        // The exact-class test means a SanitizingFormatter, or any SimpleFormatter subclass, is
        // never wrapped again when this runs repeatedly over the same handlers.
        if (formatter == null || formatter.getClass() != SimpleFormatter.class) {
            return;
        }
        // The chain is resolved from the configuring scope and reused for every record this
        // formatter handles.
        ExceptionMessageSanitizerChain chain = ExceptionMessageSanitizerChain.forCurrentScope();
        chain.mask(""); // warm the sanitizer SPI lookup on the caller thread
        handler.setFormatter(new SanitizingFormatter((SimpleFormatter) formatter, chain));
    }
}
