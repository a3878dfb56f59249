package com.dradedex.liquibase.ext.command;

import java.util.List;

import liquibase.Scope;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.database.Database;

/** Test-only command: runs InternalRollbackOnErrorCommandStep.rollBackDeployment inside a running command. */
public class RollBackDeploymentTestStep extends AbstractCommandStep {

    static final String[] COMMAND_NAME = {"roeRollBackDeployment"};
    static final CommandArgumentDefinition<DefaultChangeExecListener> LISTENER =
            new CommandBuilder(COMMAND_NAME).argument("listener", DefaultChangeExecListener.class).required().build();

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return List.of(Database.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setInternal(true);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        new InternalRollbackOnErrorCommandStep().rollBackDeployment(resultsBuilder,
                (Database) resultsBuilder.getCommandScope().getDependency(Database.class),
                resultsBuilder.getCommandScope().getArgumentValue(LISTENER), null,
                Scope.getCurrentScope().getLog(getClass()));
    }
}
