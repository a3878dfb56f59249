package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.logging.Logger;
import liquibase.serializer.LiquibaseSerializable;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * {@link liquibase.logging.LogService} that returns {@link Slf4jLogger} instances,
 * which wrap SLF4J loggers. Only active when {@code logback-classic} is on the classpath.
 */
public class Slf4jLogService extends AbstractLogService {

    /**
     * Per-class cache of the loggers handed out by {@link #getLog(Class)}.
     */
    private final Map<Class<?>, Slf4jLogger> loggers = new ConcurrentHashMap<>();

    /**
     * Cached {@link ILoggerFactory} used to obtain SLF4J loggers. Lazily initialized under
     * the class lock by {@link #getSlf4jLoggerFactory()}.
     */
    private static volatile Object cachedFactory;

    /**
     * Returns the cached SLF4J {@link ILoggerFactory}, or {@code null} if
     * {@link #getSlf4jLoggerFactory()} has not yet been called.
     */
    public static Object getCachedFactory() {
        return cachedFactory;
    }

    /**
     * Set to {@code true} once the CLI has taken ownership of the Logback {@code LoggerContext}.
     */
    private static volatile boolean cliOwnsLogContext = false;

    /**
     * Marks the Logback context as owned by the CLI. Called by
     * {@link Slf4jLoggingConfigurationService} when it configures the context for the CLI.
     */
    public static void markCliOwnsLogContext() {
        cliOwnsLogContext = true;
    }

    /**
     * Returns {@code true} once the CLI has taken ownership of the Logback {@code LoggerContext}.
     */
    public static boolean isCLIOwnsLogContext() {
        return cliOwnsLogContext;
    }

    @Override
    public int getPriority() {
        // Only active when logback-classic is on the classpath.
        try {
            Class.forName("ch.qos.logback.classic.LoggerContext");
            return 6;
        } catch (ClassNotFoundException e) {
            return -1;
        }
    }

    @Override
    public Logger getLog(Class clazz) {
        // One logger per class. The first call for a class also resolves the shared factory
        // through LogbackHolder.
        return loggers.computeIfAbsent(clazz, c -> LogbackHolder.newLogger(getLogName(c)));
    }

    /**
     * Returns an {@link ILoggerFactory} to use for SLF4J logger lookups.
     * <p>
     * <b>Resolution order:</b>
     * <ol>
     *   <li>The cached factory, if already resolved.</li>
     *   <li>The factory bound via {@link org.slf4j.LoggerFactory#getILoggerFactory()}, if it is a
     *       {@link LoggerContext}. Its appenders are left untouched; only when it is in Logback's
     *       default console-only state is its root level set to {@link Level#INFO}.</li>
     *   <li>Otherwise the first {@link SLF4JServiceProvider} found via {@link ServiceLoader} whose
     *       factory is a {@link LoggerContext}; that context is reset.</li>
     *   <li>Otherwise the factory bound via {@link org.slf4j.LoggerFactory#getILoggerFactory()}.</li>
     * </ol>
     *
     * @return the {@link ILoggerFactory} used for {@link #getLog(Class)} lookups.
     */
    public static Object getSlf4jLoggerFactory() {
        // Unlocked fast path reading the volatile field. Only the first resolution takes the class
        // lock in initFactory.
        if (cachedFactory != null) {
            return cachedFactory;
        }
        return LogbackHolder.initFactory();
    }

    /**
     * Holds the Logback-specific references so they are only loaded when a logger
     * or the factory is actually requested.
     */
    private static final class LogbackHolder {

        /**
         * Calling this is what first resolves the factory, so Logback types load only once a
         * logger is actually requested.
         */
        static Slf4jLogger newLogger(String name) {
            return new Slf4jLogger(
                ((ILoggerFactory) getSlf4jLoggerFactory()).getLogger(name)
            );
        }

        /**
         * Resolves and caches the {@link ILoggerFactory}. Synchronized on
         * {@code Slf4jLogService.class} so concurrent callers initialize it only once.
         */
        static Object initFactory() {
            synchronized (Slf4jLogService.class) {
                // Checked again under the lock because another thread may have resolved the
                // factory after the unlocked check in getSlf4jLoggerFactory.
                if (cachedFactory == null) {
                    ILoggerFactory hostFactory = LoggerFactory.getILoggerFactory();
                    if (hostFactory instanceof LoggerContext) {
                        LoggerContext loggerContext = (LoggerContext) hostFactory;
                        // Logback left in its unconfigured default state: raise the root level to INFO.
                        if (isAutoConfiguredByBasicConfigurator(loggerContext)) {
                            // Logback's default configuration leaves ROOT at DEBUG. A context that
                            // was configured some other way keeps its own levels.
                            loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(
                                Level.INFO);
                        }
                        // Use the host's LoggerContext as-is.
                        cachedFactory = hostFactory;
                        return cachedFactory;
                    }
                    // No Logback LoggerContext bound: look for a provider that supplies one,
                    // using the thread context classloader.
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    // The first provider whose factory is a LoggerContext wins. Providers after it
                    // are never initialized.
                    for (SLF4JServiceProvider provider : ServiceLoader.load(SLF4JServiceProvider.class, cl)) {
                        // initialize() must come before getLoggerFactory(), as the SLF4J provider
                        // contract expects.
                        provider.initialize();
                        ILoggerFactory factory = provider.getLoggerFactory();
                        if (factory instanceof LoggerContext) {
                            LoggerContext loggerContext = (LoggerContext) factory;
                            // reset() drops whatever configuration this freshly loaded context set
                            // up for itself. The host's bound factory is not touched.
                            loggerContext.reset();
                            cachedFactory = loggerContext;
                            break;
                        }
                    }

                    // A non-Logback factory is cached as-is. Callers that need a LoggerContext,
                    // such as getLogbackContext, then fail or back off.
                    if (cachedFactory == null) {
                        // No Logback context available: use the bound factory without resetting anything.
                        cachedFactory = hostFactory;
                    }
                }
                return cachedFactory;
            }
        }

        /**
         * Returns {@code true} when the {@code ROOT} logger of {@code context} has exactly one
         * appender, a {@link ConsoleAppender} whose target is {@code System.out}, which is the
         * shape Logback's default configuration leaves behind.
         */
        static boolean isAutoConfiguredByBasicConfigurator(LoggerContext context) {
            ch.qos.logback.classic.Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders();
            // Exactly one appender is required.
            if (!it.hasNext()) {
                return false;
            }
            Appender<ILoggingEvent> candidate = it.next();
            if (it.hasNext()) {
                return false;
            }
            // Only a System.out console target matches. A host that configured a System.err
            // console or a second appender keeps its root level.
            return candidate instanceof ConsoleAppender
                && "System.out".equals(((ConsoleAppender<?>) candidate).getTarget());
        }
    }

    String getLogName(Class<?> clazz) {
        if (clazz == null) {
            // A null class still gets a usable logger name.
            return "unknown";
        }

        if (clazz.getPackage() == null) {
            // Classes with no package, such as arrays and primitives, use their full class name.
            return clazz.getName();
        }

        String packageName = clazz.getPackage().getName();

        // Examples: liquibase -> liquibase
        //           liquibase.change.core -> liquibase.change
        if (packageName.equals("liquibase")) {
            return "liquibase";
        } else if (packageName.startsWith("liquibase.")) {
            // \w stops at the next dot, so only the first segment after "liquibase." is kept. For
            // example "liquibase.change.core" and "liquibase.change" both give "liquibase.change".
            return packageName.replaceFirst("(liquibase\\.\\w+)\\.?.*", "$1");
        } else {
            // Otherwise use the log name of an interface or superclass, skipping LiquibaseSerializable.
            for (Class<?> iface : clazz.getInterfaces()) {
                if (!iface.equals(LiquibaseSerializable.class))  {
                    String ifaceLogName = getLogName(iface);
                    if (!ifaceLogName.equals("liquibase")) {
                        return ifaceLogName;
                    }
                }
            }

            Class<?> superclass = clazz.getSuperclass();
            if (superclass != null && !superclass.equals(Object.class)) {
                String superName = getLogName(superclass);
                if (!superName.equals("liquibase")) {
                    return superName;
                }
            }
        }

        return "liquibase";
    }
}
