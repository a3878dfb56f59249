/*
 * Builds a configuration value provider from an action's input variables that ranks itself above
 * any provider of the same class already registered. When the action inputs or flow variables
 * carry logfile, logFormat or loglevel keys, it also reconfigures logging while the action runs.
 * The constructor fixes the precedence first and then calls setLogLevel. setLogLevel remembers the
 * logging service it used, so removeHandler can later reapply the outer LOG_LEVEL and LOG_FILE
 * settings through that service. An unrecognised level falls back to INFO and is kept so that
 * warnAboutInvalidLevelIfPresent can report it afterwards.
 */
package com.dradedex.liquibase.ext.flow.provider;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.configuration.ConfigurationValueProvider;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.core.LoggingConfigurationService;
import liquibase.logging.core.Slf4jLogService;

public class  ActionGlobalArgsValueProvider extends AbstractFlowGlobalArgsValueProvider {

    /**
     * Base rank, raised by the constructors: by the count of registered providers of this class,
     * or by an explicit offset.
     */
    private int precedence = 380;

    private LoggingConfigurationService outerLoggingService;
    private String rejectedLevelInput;

    public ActionGlobalArgsValueProvider(Map<String, Object> currentVars) {
        this(currentVars, null);
    }

    public ActionGlobalArgsValueProvider(Map<String, Object> actionInputVars, Map<String, Object> variables) {
        super(actionInputVars);
        // Counts providers of this class already in the configuration's provider set; with two
        // present, precedence becomes 382.
        final SortedSet<ConfigurationValueProvider> valueProviders =
                Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getProviders();

        // Rank above any action providers that are already registered
        int actionGlobalValueProviders = 0;
        for (ConfigurationValueProvider valueProvider : valueProviders) {
            if (valueProvider instanceof ActionGlobalArgsValueProvider) {
                actionGlobalValueProviders++;
            }
        }

        if (actionGlobalValueProviders > 0) {
            precedence += actionGlobalValueProviders;
        }

        // The one-argument constructor passes null for variables, so logging is still configured
        // from the action inputs alone.
        if (actionInputVars != null || variables != null) {
            setLogLevel(actionInputVars, variables);
        }
    }

    private void setLogLevel(Map<String, Object> actionInputVars, Map<String, Object> variables) {
        try {
            String actionLogFile = (String) FlowKeyUtil.getValueWithFuzzyMatching("logfile", actionInputVars);
            String logFormat = (String) FlowKeyUtil.getValueWithFuzzyMatching("logFormat", actionInputVars);
            String actionLogLevel = (String) FlowKeyUtil.getValueWithFuzzyMatching("loglevel", actionInputVars);
            String flowLogLevel = (String) FlowKeyUtil.getValueWithFuzzyMatching("loglevel", variables);

            // When none of the four keys is found, logging is left alone and outerLoggingService
            // stays null, so removeHandler then does nothing.
            if (actionLogFile == null && logFormat == null && actionLogLevel == null && flowLogLevel == null) return;

            Level logLevel = resolveLogLevel(actionInputVars, variables);

            // An action-level log file wins; otherwise the current global LOG_FILE value is
            // reused, so changing only the level keeps the existing file.
            String logFile = actionLogFile != null ? actionLogFile : LiquibaseCommandLineConfiguration.LOG_FILE.getCurrentValue();

            // Picks the service the same way configureLogging does (non-negative priority, highest
            // wins) and keeps it for removeHandler.
            outerLoggingService = Scope.getCurrentScope().getServiceLocator().findInstances(LoggingConfigurationService.class).stream()
                    .filter(svc -> svc.getPriority() >= 0)
                    .max(Comparator.comparingInt(LoggingConfigurationService::getPriority))
                    .orElse(null);

            if (logFormat != null) {
                Map<String, Object> logFormatMap = new HashMap<>();
                logFormatMap.put("liquibase.logFormat", logFormat);
                try {
                    // The child scope exposes liquibase.logFormat to the logging service during
                    // configuration; if the child scope throws, logging is configured again
                    // without the format.
                    Scope.child(logFormatMap, () -> configureLogging(logLevel, logFile));
                } catch (Exception e) {
                    configureLogging(logLevel, logFile);
                }
            } else {
                configureLogging(logLevel, logFile);
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(ActionGlobalArgsValueProvider.class)
                    .info("Unable to configure logging for flow command", e);
        }
    }

    /**
     * The action's loglevel overrides the flow's; with action "warn" and flow "debug", the result
     * is WARNING.
     */
    private Level resolveLogLevel(Map<String, Object> actionInputVars, Map<String, Object> variables) {
        String levelString = (String) FlowKeyUtil.getValueWithFuzzyMatching("loglevel", actionInputVars);
        if (levelString == null) {
            levelString = (String) FlowKeyUtil.getValueWithFuzzyMatching("loglevel", variables);
        }
        if (levelString == null) return Level.INFO;
        Level parsed = parseLogLevel(levelString);
        if (parsed != null) return parsed;
        // Only the raw text is kept, e.g. "verbose", and the warning is left to
        // warnAboutInvalidLevelIfPresent.
        rejectedLevelInput = levelString;
        return Level.INFO;
    }

    /**
     * Maps the SLF4J-style names DEBUG, WARN and ERROR onto java.util.logging levels, in any case.
     * Other input goes to Level.parse, so "finest" yields FINEST, and text Level.parse rejects,
     * such as "foo", yields null.
     */
    static Level parseLogLevel(String levelString) {
        if (levelString == null) return null;
        final String normalized = levelString.toUpperCase(Locale.ROOT);
        switch (normalized) {
            case "DEBUG":
                return Level.FINE;
            case "WARN":
                return Level.WARNING;
            case "ERROR":
                return Level.SEVERE;
            default:
                try {
                    return Level.parse(normalized);
                } catch (IllegalArgumentException e) {
                    return null;
                }
        }
    }

    public void warnAboutInvalidLevelIfPresent() {
        if (rejectedLevelInput != null) {
            Scope.getCurrentScope().getUI().sendErrorMessage("WARNING: Unknown log level \""
                    + rejectedLevelInput + "\". Valid values: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST. Defaulting to INFO.");
        }
    }

    /**
     * Reapplies the outer level, its was-default flag and the current LOG_FILE through the service
     * captured in setLogLevel; a failure is logged as a warning and is not thrown.
     */
    public void removeHandler() {
        if (outerLoggingService == null) return;
        try {
            ConfiguredValue<Level> outerLevel = LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentConfiguredValue();
            outerLoggingService.configure(
                    outerLevel.getValue(),
                    outerLevel.wasDefaultValueUsed(),
                    LiquibaseCommandLineConfiguration.LOG_FILE.getCurrentValue(),
                    Slf4jLogService.isCLIOwnsLogContext()
            );
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(ActionGlobalArgsValueProvider.class)
                    .warning("Unable to restore outer logging configuration after flow action", e);
        }
    }

    /**
     * Does nothing if no service has a non-negative priority; the was-default flag is always
     * passed as false because the level here is explicitly chosen.
     */
    private void configureLogging(Level logLevel, String logFile) {
        Scope.getCurrentScope().getServiceLocator().findInstances(LoggingConfigurationService.class).stream()
                .filter(svc -> svc.getPriority() >= 0)
                .max(Comparator.comparingInt(LoggingConfigurationService::getPriority))
                .ifPresent(svc -> svc.configure(logLevel, false, logFile, Slf4jLogService.isCLIOwnsLogContext()));
    }

    /**
     * Skips both the registered-provider count and the logging setup; offset 5 gives precedence
     * 385.
     */
    public ActionGlobalArgsValueProvider(Map<String, Object> currentVars, int offset) {
        super(currentVars);
        precedence += offset;
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }
}
