/*
 * Runs a CommandScope inside a child Scope that tells the command framework neither to send its
 * exception to the UI nor to show it in the log, so handling the failure is left to the caller.
 */
package com.dradedex.liquibase.ext.command;

import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;

/**
 * Runs an internal command as a nested command of the one that is running.
 */
public final class InternalCommandScopeValidationFilter {

    private InternalCommandScopeValidationFilter() {
    }

    /**
     * Executes the scope and returns its results. A failure reaches the caller as the exception of
     * {@link CommandScope#execute()}, without the nested command reporting it to the user or the log.
     */
    public static CommandResults executeAsNested(CommandScope commandScope) throws CommandExecutionException {
        final Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(CommandScope.DO_NOT_SEND_EXCEPTION_TO_UI, true);
        scopeValues.put(CommandScope.SUPPRESS_SHOWING_EXCEPTION_IN_LOG, true);
        try {
            return Scope.child(scopeValues, commandScope::execute);
        } catch (CommandExecutionException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CommandExecutionException(e);
        }
    }
}
