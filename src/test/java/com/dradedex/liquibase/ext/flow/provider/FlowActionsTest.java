/*
 * Tests the flow exit action, ActionGlobalArgsValueProvider and FlowKeyUtil, which carry flow-step
 * arguments into results and configuration. The exit action is built from a values map holding
 * cmdArgs and a variables map, then validated and executed against a mocked CommandResultsBuilder.
 * The recorded addResult calls show the exit code and message it reports. The provider is
 * registered into the live LiquibaseConfiguration and unregistered in finally, so the global table
 * name returns to its default.
 */
package com.dradedex.liquibase.ext.flow.provider;

import com.dradedex.liquibase.ext.flow.action.ExitCommandAction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

/**
 * The "exit" flow action and flow arguments served as configuration values.
 */
class FlowActionsTest {

    /**
     * Puts cmdArgs under the cmdArgs key that fromAction reads. The variables map feeds ${...}
     * substitution in the argument values.
     */
    private static ExitCommandAction exit(Map<String, Object> cmdArgs, Map<String, Object> variables) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("cmdArgs", cmdArgs);
        return (ExitCommandAction) new ExitCommandAction().fromAction(values, variables);
    }

    @Test
    void exitActionValidatesAndReportsExitCodeAndMessage() throws Exception {
        // Absent or empty arguments both pass validation.
        exit(null, null).validate("exit");
        exit(Map.of(), null).validate("exit");

        // continueOnError together with any exit argument is refused at validation, with the exact
        // message below.
        ExitCommandAction withContinue = exit(Map.of("exitMessage", "bye"), null);
        withContinue.setContinueOnError(true);
        CommandValidationException refused = assertThrows(CommandValidationException.class, () -> withContinue.validate("exit"));
        assertEquals("A flow exit action cannot set continueOnError together with exit arguments. "
                + "Remove continueOnError, or remove the exit arguments.", refused.getMessage());

        // A non-integer exitCode fails validate with a CommandExecutionException, and execute
        // refuses it the same way.
        ExitCommandAction bad = exit(Map.of("exitCode", "abc"), null);
        CommandExecutionException invalid = assertThrows(CommandExecutionException.class, () -> bad.validate("exit"));
        assertEquals("Invalid integer for 'exitCode': abc", invalid.getMessage());
        assertThrows(CommandExecutionException.class, () -> bad.execute(mock(CommandResultsBuilder.class)));

        Map<String, Object> cmdArgs = new LinkedHashMap<>();
        // Keys match exitCode and exitMessage in any case. ${code} becomes the integer 3, ${step}
        // becomes two, and the unknown variable is left as written.
        cmdArgs.put("EXITCODE", "${code}");
        cmdArgs.put("ExitMessage", "stopped at ${step} ${unknown}");
        ExitCommandAction action = exit(cmdArgs, Map.of("code", 3, "step", "two"));
        action.validate("exit");
        CommandResultsBuilder results = mock(CommandResultsBuilder.class);
        action.execute(results);
        verify(results).addResult("exitCode", 3);
        verify(results).addResult("exitMessage", "stopped at two ${unknown}");

        results = mock(CommandResultsBuilder.class);
        exit(Map.of("exitCode", 4), null).execute(results);
        verify(results).addResult("exitCode", 4);
        // Without exitMessage, no message result is added at all.
        verify(results, never()).addResult(eq("exitMessage"), anyString());

        results = mock(CommandResultsBuilder.class);
        exit(Map.of("other", "x"), null).execute(results);
        // Unrecognised arguments, or none at all, still report exit code 0.
        verify(results).addResult("exitCode", 0);
        results = mock(CommandResultsBuilder.class);
        exit(null, null).execute(results);
        verify(results).addResult("exitCode", 0);
    }

    @Test
    void actionArgumentsServeConfigurationUnderFuzzyKeysWithRisingPrecedence() throws Exception {
        LiquibaseConfiguration configuration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        // The first one-argument provider gets precedence 380 and the next gets 381, so precedence
        // rises with each provider made. The two-argument form with 2 below gives 382.
        ActionGlobalArgsValueProvider first = new ActionGlobalArgsValueProvider(Map.of("database-changelog-table-name", "FLOW_DBCL"));
        assertEquals(380, first.getPrecedence());
        configuration.registerProvider(first);
        try {
            // The kebab-case key reaches the global setting through the real configuration lookup.
            assertEquals("FLOW_DBCL", GlobalConfiguration.DATABASECHANGELOG_TABLE_NAME.getCurrentValue());
            ActionGlobalArgsValueProvider second = new ActionGlobalArgsValueProvider(Map.of());
            assertEquals(381, second.getPrecedence());
        } finally {
            // Unregistering in finally keeps the override from leaking into other tests; the
            // default check after this block confirms it.
            configuration.unregisterProvider(first);
        }
        assertEquals("DATABASECHANGELOG", GlobalConfiguration.DATABASECHANGELOG_TABLE_NAME.getCurrentValue());

        for (String key : new String[]{"log-level", "LOG_LEVEL", "liquibase.logLevel"}) {
            // The kebab-case, upper snake-case and full property forms of the key all answer
            // liquibase.logLevel.
            ActionGlobalArgsValueProvider provider = new ActionGlobalArgsValueProvider(Map.of(key, "debug"), 2);
            assertEquals(382, provider.getPrecedence());
            assertNotNull(provider.getProvidedValue("liquibase.logLevel"), key);
            assertEquals("debug", provider.getProvidedValue("liquibase.logLevel").getValue());
        }
        // A null argument map gives no value rather than failing.
        assertNull(new ActionGlobalArgsValueProvider(null, 0).getProvidedValue("liquibase.logLevel"));
    }

    @Test
    void parseLogLevel() {
        // Names are matched ignoring case: debug maps to FINE, WARN to WARNING and Error to
        // SEVERE. The text 800, which is INFO's integer value, parses to INFO; an unknown name or
        // null gives null.
        Object[][] table = {
                {"debug", Level.FINE}, {"WARN", Level.WARNING}, {"Error", Level.SEVERE}, {"info", Level.INFO},
                {"finest", Level.FINEST}, {"off", Level.OFF}, {"800", Level.INFO}, {"loud", null}, {null, null}};
        for (Object[] row : table) {
            assertEquals(row[1], ActionGlobalArgsValueProvider.parseLogLevel((String) row[0]), String.valueOf(row[0]));
        }
    }

    @Test
    void flowKeysDropPrefixAndSeparatorsAndFirstMatchWins() {
        // Normalising drops a leading liquibase. or LIQUIBASE_ prefix along with dashes and
        // underscores, but keeps dots and case. A prefix that is not at the start, as in
        // my-liquibase.x, is left in place.
        assertEquals("loglevel", FlowKeyUtil.normalizeKey("liquibase.log-level"));
        assertEquals("LOGLEVEL", FlowKeyUtil.normalizeKey("LIQUIBASE_LOG_LEVEL"));
        assertEquals("sql.loglevel", FlowKeyUtil.normalizeKey("liquibase.sql.log_level"));
        assertEquals("myliquibase.x", FlowKeyUtil.normalizeKey("my-liquibase.x"));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("log-level", "first");
        map.put("LOG_LEVEL", "second");
        // Both keys match liquibase.logLevel, and the first in map order wins, which the
        // LinkedHashMap fixes. No key matches logFile, so the result is null.
        assertEquals("first", FlowKeyUtil.getValueWithFuzzyMatching("liquibase.logLevel", map));
        assertNull(FlowKeyUtil.getValueWithFuzzyMatching("logFile", map));
    }
}
