/*
 * Internal command step that declares the rollbackOnError argument and, when run, provides its
 * value as the dependency keyed by this class. A command that requires RollbackOnErrorArgument
 * thereby gets the argument, and a step that needs the flag reads the Boolean from the scope's
 * dependencies.
 */
package com.dradedex.liquibase.ext.command.helpers;

import java.util.Collections;
import java.util.List;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * Provides the rollback-on-error flag as a dependency to the steps that read it.
 */
public class RollbackOnErrorArgument extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"rollbackOnErrorArgument"};

    public static final CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR_ARG;

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        ROLLBACK_ON_ERROR_ARG = builder.argument("rollbackOnError", Boolean.class)
                .defaultValue(false)
                .description("Roll back all changesets of this deployment when a changeset fails")
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(RollbackOnErrorArgument.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        // Unlike the key, the provided value is the Boolean argument, which defaults to false, not
        // this step instance.
        commandScope.provideDependency(RollbackOnErrorArgument.class,
                commandScope.getArgumentValue(ROLLBACK_ON_ERROR_ARG));
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
