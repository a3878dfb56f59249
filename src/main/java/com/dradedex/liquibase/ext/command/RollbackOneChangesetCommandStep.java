/*
 * Internal command step that undoes one already deployed changeset and removes its history row. It
 * needs force=true and looks the changeset up, by path, author and id, in the changelog of the
 * Liquibase argument. It then checks the changeset against the ran changesets of the history
 * service, rolls it back, removes it from history and commits. The result names the processed
 * changeset, and an MDC value lists it unless the caller turned that off.
 */
package com.dradedex.liquibase.ext.command;

import java.util.Collections;
import java.util.List;

import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;

/**
 * Rolls back one deployed changeset. Internal: the rollback-on-error step runs it for each changeset of a failed
 * deployment while it holds the DATABASECHANGELOGLOCK, so this step neither takes nor releases the lock.
 */
public class RollbackOneChangesetCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"rollbackOneChangeset"};

    /**
     * All four identifying arguments are required; the changelog file is used only in the
     * not-found message.
     */
    public static final CommandArgumentDefinition<String> CHANGELOG_FILE_ARG;
    public static final CommandArgumentDefinition<String> CHANGE_SET_ID_ARG;
    public static final CommandArgumentDefinition<String> CHANGE_SET_AUTHOR_ARG;
    public static final CommandArgumentDefinition<String> CHANGE_SET_PATH_ARG;
    public static final CommandArgumentDefinition<Liquibase> LIQUIBASE_ARG;
    public static final CommandArgumentDefinition<ChangeLogParameters> CHANGELOG_PARAMETERS_ARG;
    public static final CommandArgumentDefinition<Boolean> FORCE_ARG;
    public static final CommandArgumentDefinition<Boolean> SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK;

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHANGELOG_FILE_ARG = builder.argument("changeLogFile", String.class).required().build();
        CHANGE_SET_ID_ARG = builder.argument("changeSetId", String.class).required().build();
        CHANGE_SET_AUTHOR_ARG = builder.argument("changeSetAuthor", String.class).required().build();
        CHANGE_SET_PATH_ARG = builder.argument("changeSetPath", String.class).required().build();
        // Hidden and required: the changeset is looked up in this object's changelog.
        LIQUIBASE_ARG = builder.argument("liquibase", Liquibase.class).required().hidden().build();
        CHANGELOG_PARAMETERS_ARG = builder.argument("changeLogParameters", ChangeLogParameters.class).hidden().build();
        // Defaults to false, and run refuses anything but true, so callers must set it explicitly.
        FORCE_ARG = builder.argument("force", Boolean.class).defaultValue(false).build();
        // Defaults to true; run skips the MDC value only when it is explicitly false.
        SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK = builder.argument("shouldLogMdcChangesetsRolledBack", Boolean.class)
                .defaultValue(true).hidden().build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // The host's connection helper hands over the Database passed in as DbUrlConnectionArgumentsCommandStep.DATABASE_ARG.
        return Collections.singletonList(Database.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        // Marks the command internal in its definition as well as through isInternal.
        commandDefinition.setInternal(true);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        // A null or false force argument fails validation before anything touches the database.
        if (!Boolean.TRUE.equals(commandScope.getArgumentValue(FORCE_ARG))) {
            throw new CommandValidationException("The rollbackOneChangeset command needs force=true: it does not prompt.");
        }
        final Database database = (Database) commandScope.getDependency(Database.class);
        final Liquibase liquibase = commandScope.getArgumentValue(LIQUIBASE_ARG);
        final String id = commandScope.getArgumentValue(CHANGE_SET_ID_ARG);
        final String author = commandScope.getArgumentValue(CHANGE_SET_AUTHOR_ARG);
        final String path = commandScope.getArgumentValue(CHANGE_SET_PATH_ARG);

        // The host's lookup takes path, author and id in that order, while the messages below
        // print path::id::author.
        final ChangeSet changeSet = liquibase.getDatabaseChangeLog().getChangeSet(path, author, id);
        if (changeSet == null) {
            throw new CommandExecutionException(String.format("Changeset '%s::%s::%s' was not found in changelog %s.",
                    path, id, author, commandScope.getArgumentValue(CHANGELOG_FILE_ARG)));
        }
        final ChangeLogHistoryService historyService =
                ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database);
        // Compares with isSameAs against every ran changeset the history service reports. A
        // changeset that is in the changelog but not in the history is refused rather than rolled
        // back.
        if (historyService.getRanChangeSets().stream().noneMatch(ran -> ran.isSameAs(changeSet))) {
            throw new CommandExecutionException(String.format("Changeset '%s::%s::%s' has not been deployed, so it cannot be rolled back.",
                    path, id, author));
        }

        // Rollback runs before the history row is removed, so if it throws, the changeset is still
        // recorded as deployed; the commit follows both steps.
        changeSet.rollback(database);
        historyService.removeFromHistory(changeSet);
        database.commit();

        // Published under processedChangesets, and the same list feeds the MDC value.
        final List<ChangeSet> processed = List.of(changeSet);
        resultsBuilder.addResult("processedChangesets", processed);
        if (!Boolean.FALSE.equals(commandScope.getArgumentValue(SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK))) {
            Scope.getCurrentScope().addMdcValue("changesetsRolledback", ChangesetsRolledback.fromChangesetList(processed));
        }
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
