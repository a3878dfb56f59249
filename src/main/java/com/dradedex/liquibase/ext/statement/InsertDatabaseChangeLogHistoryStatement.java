/*
 * Carries what is needed to insert one history row for a changeset or command: the changeset, the
 * outcome text, the command scope, a shared flag on whether the history table was created, and
 * whether the executor only logs. It only holds values for a SQL generator to read through the
 * getters.
 */
package com.dradedex.liquibase.ext.statement;

import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.statement.AbstractSqlStatement;

/**
 * Records a changeset or command run in the changelog history table.
 */
public class InsertDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    private final ChangeSet changeSet;
    private final String outcome;
    private final CommandScope commandScope;
    /**
     * Kept by reference and handed out as the same AtomicBoolean by getCreatedTable, so a change
     * made through one holder is seen by every other holder.
     */
    private final AtomicBoolean createdTable;
    /**
     * Stored from the constructor's isLoggingExecutor argument.
     */
    private final boolean loggingExecutor;

    public InsertDatabaseChangeLogHistoryStatement(ChangeSet changeSet, String outcome, CommandScope commandScope,
                                                   AtomicBoolean createdTable, boolean isLoggingExecutor) {
        this.changeSet = changeSet;
        this.outcome = outcome;
        this.commandScope = commandScope;
        this.createdTable = createdTable;
        this.loggingExecutor = isLoggingExecutor;
    }

    public ChangeSet getChangeSet() {
        return changeSet;
    }

    public String getOutcome() {
        return outcome;
    }

    public CommandScope getCommandScope() {
        return commandScope;
    }

    public AtomicBoolean getCreatedTable() {
        return createdTable;
    }

    public boolean isLoggingExecutor() {
        return loggingExecutor;
    }
}
