package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;

/**
 * Shared predicates about transaction boundaries and executor behaviour.
 */
public final class ExecutionBoundaries {

    private ExecutionBoundaries() {
    }

    /**
     * True when the database auto-commits, or when the changeset runs outside the JDBC transaction.
     * A null changeset is treated as running inside the transaction.
     */
    public static boolean committedOutsideTheTransaction(final ChangeSet changeSet, final Database database) {
        // The auto-commit check runs first, so a null changeset is never dereferenced.
        return database.getAutoCommitMode() || (changeSet != null && runsOutsideTheJdbcTransaction(changeSet));
    }

    public static boolean runsOutsideTheJdbcTransaction(final ChangeSet changeSet) {
        final String runWith = changeSet.getRunWith();
        // Inside the transaction only when runInTransaction is set and runWith is null or "jdbc"
        // in any case. Any other runWith counts as outside.
        return !(changeSet.isRunInTransaction() && (runWith == null || "jdbc".equalsIgnoreCase(runWith)));
    }

    /**
     * True when the "jdbc" executor only logs the SQL instead of running it.
     */
    public static boolean onlyRecordsSql(final Database database) {
        // Looked up on each call from the current scope, so the result follows the executor
        // registered at that moment.
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc",
                database) instanceof LoggingExecutor;
    }

    /**
     * True where data definition statements commit by themselves: the MySQL family (MariaDB included) and Snowflake.
     */
    public static boolean dataDefinitionAutoCommitted(final Database database) {
        return database instanceof MySQLDatabase || database instanceof SnowflakeDatabase;
    }
}
