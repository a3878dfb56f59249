package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;
import liquibase.util.CollectionUtil;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Flow control action "exit". Its cmdArgs may hold exitCode and exitMessage, matched ignoring
 * case, and execute reports them as results for the parent flow command.
 */
public class ExitCommandAction extends Action {

    private Map<String, Object> cmdArgs = new HashMap<>();
    private static final String CMD_ARGS = "cmdArgs";

    @Override
    public String toString() {
        if (Boolean.TRUE.equals(LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getCurrentValue())) {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
        } else {
            return String.format("'%s' %s", getType(), getCommand());
        }
    }

    public Map<String, Object> getCmdArgs() {
        return cmdArgs;
    }

    public void setCmdArgs(Map<String, Object> cmdArgs) {
        this.cmdArgs = cmdArgs;
    }

    public String getCommand() {
        return "exit";
    }

    public String getType() {
        return "control";
    }

    @Override
    public Action fromAction(Map<String, Object> values, Map<String, Object> variables) {
        ExitCommandAction action = new ExitCommandAction();
        // The cmdArgs entry is cast unchecked to a map, and flow variables are expanded before the
        // new action stores it.
        action.setCmdArgs(FlowVariableExpander.expandVariables((Map<String, Object>) values.get(CMD_ARGS), variables));
        return action;
    }

    public void validate(String alias) throws CommandExecutionException {
        if (cmdArgs == null || cmdArgs.isEmpty()) {
            // By default, validation should never fail because no specified exit
            // code means the flow falls through and continues on to the next step.
            return;
        }
        // The lookup ignores case, so "EXITCODE" also matches; the result is null when the key is
        // absent.
        String exitCodeKey = CollectionUtil.findKeyInMapIgnoreCase("exitCode", cmdArgs);

        Boolean continueOnError = getContinueOnError();

        // Cannot specify both continueOnError and exit arguments
        if (Boolean.TRUE.equals(continueOnError)) {
            // continueOnError is rejected with any non-empty cmdArgs, even one holding only
            // exitMessage.
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null), "LB-FLW-0001");
        }

        validateExitStatus(exitCodeKey);
    }

    /**
     * Parses the exitCode value as a decimal int, so "3" gives 3. It returns 0 when the key is
     * absent, and a non-numeric string such as "abc" becomes a CommandExecutionException.
     */
    private int validateExitStatus(String exitCodeKey) throws CommandExecutionException {
        int exitCode = 0;
        String exitCodeStr = null;
        try {
            if (exitCodeKey != null) {
                exitCodeStr = (String) cmdArgs.get(exitCodeKey);
                exitCode = Integer.parseInt(exitCodeStr);
            }
        } catch (NumberFormatException nfe) {
            throw new CommandExecutionException("Invalid integer for 'exitCode': " + exitCodeStr, nfe);
        }
        return exitCode;
    }

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
        Scope.getCurrentScope().getLog(ExitCommandAction.class).info("Executing exit command");
        if (cmdArgs == null || cmdArgs.isEmpty()) {
            // No exit code was specified, so we need to add a result that the
            // parent Flow command can use to determine the correct return code.
            resultsBuilder.addResult("exitCode", 0);
            return;
        } else {
            String exitCodeKey = CollectionUtil.findKeyInMapIgnoreCase("exitCode", cmdArgs);
            String exitMessageKey = CollectionUtil.findKeyInMapIgnoreCase("exitMessage", cmdArgs);
            if (exitCodeKey != null) {
                // Parsing runs again here, so a bad exitCode fails at execution time too.
                int exitCode = validateExitStatus(exitCodeKey); // validate the exit status from the flow file -- this will also return the exit code
                resultsBuilder.addResult("exitCode", exitCode); // add a result so that the parent flow command knows what the return code should be
            } else { // nothing was specified, so we need to add a result that the parent Flow command can use to determine the correct return code
                resultsBuilder.addResult("exitCode", 0);
            }
            // exitCode is always reported, but exitMessage only when its key exists.
            if (exitMessageKey != null) {
                String exitMessage = (String) cmdArgs.get(exitMessageKey);
                resultsBuilder.addResult("exitMessage", exitMessage);
            }
        }
    }
}
