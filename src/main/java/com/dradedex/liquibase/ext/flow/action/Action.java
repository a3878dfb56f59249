package com.dradedex.liquibase.ext.flow.action;

import java.util.Map;

import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;

/**
 * A step of a flow file: built from the step's values with the flow's variables, then executed.
 */
public abstract class Action {

    private Boolean continueOnError;

    public abstract Action fromAction(Map<String, Object> values, Map<String, Object> variables);

    public abstract void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException;

    public Boolean getContinueOnError() {
        return continueOnError;
    }

    public void setContinueOnError(Boolean continueOnError) {
        this.continueOnError = continueOnError;
    }
}
