package com.dradedex.liquibase.ext.tools;

import liquibase.change.Change;
import liquibase.change.AbstractSQLChange;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.sql.Sql;

/**
 * Base of the runners that start a native database tool for the SQL of a changeset. It builds on the host's shell
 * command change for the process handling (command array, timeout, output gobblers).
 */
public abstract class NativeExecutorRunner extends ExecuteShellCommandChange {

    /** The changeset whose SQL is run. */
    protected ChangeSet changeSet;

    /** The SQL to hand to the tool. */
    protected Sql[] sqlStrings;

    protected NativeExecutorRunner() {
        super();
    }

    /**
     * The end delimiter that the changeset's SQL changes name: the first one set, or null when there is none.
     */
    protected String getEndDelimiter() {
        if (changeSet == null) {
            return null;
        }
        for (Change change : changeSet.getChanges()) {
            if (change instanceof AbstractSQLChange && ((AbstractSQLChange) change).getEndDelimiter() != null) {
                return ((AbstractSQLChange) change).getEndDelimiter();
            }
        }
        return null;
    }
}
