package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.command.filter.HistoryFilterUtil;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.util.DatabaseSnapshotHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.plugin.Plugin;
import liquibase.snapshot.SnapshotControl;

/**
 * Plugin that writes and reads rows of the changelog history table; getPriority lets each
 * implementation rank itself per database.
 */
public interface DatabaseChangeLogHistoryService extends Plugin {

    int getPriority(Database database);

    /**
     * Inserts the details about a changeset as it is executed into the history table
     * @param changeSet
     * @param database
     * @param outcome
     * @param createdTable whether the table was newly created as part of this run
     * @throws LiquibaseException
     */
    void insertHistoryEntry(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope, AtomicBoolean createdTable) throws LiquibaseException;

    /**
     * Queries the existence of the history table
     * @param database
     * @return exists
     * @throws DatabaseException
     */
    boolean historyTableExists(Database database) throws DatabaseException;

    /**
     * Builds a change set into a history entry
     * @param changeSet
     * @param outcome The outcome of the given change set
     * @param commandScope
     * @return database change log history entry
     */
    DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database);

    /**
     * Get new base history entry object
     * @return new base history entry object
     */
    DatabaseChangeLogHistoryEntry getNewHistoryObject();

    /**
     * Query history entries from the history table
     * @param database
     * @param includeRuntimeDetails boolean for whether to return all columns or just partial columns
     * @return list of history entries
     * @throws DatabaseException
     */
    List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean includeRuntimeDetails)
            throws DatabaseException;

    /**
     * Query history entries from the history table with filtering criteria.
     * Default implementation falls back to {@link #getHistoryEntries(Database, boolean)}
     * and applies client-side filtering. Services with native query support
     * should override this for server-side pushdown.
     *
     * @param database
     * @param includeRuntimeDetails boolean for whether to return all columns or just partial columns
     * @param filter filtering criteria (may be null for no filtering)
     * @return list of history entries
     * @throws DatabaseException
     */
    default List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean includeRuntimeDetails, HistoryFilter filter)
            throws DatabaseException {
        // This fallback loads every row and filters in memory, so large tables are read in full.
        List<DatabaseChangeLogHistoryEntry> allEntries = getHistoryEntries(database, includeRuntimeDetails);
        // A null filter or one without criteria returns the unfiltered list unchanged.
        if (filter == null || !filter.hasAnyCriteria()) {
            return allEntries;
        }
        return HistoryFilterUtil.applyFilters(allEntries, filter, HistoryFilterUtil::dbclhFieldExtractor);
    }

    /**
     * Returns the snapshot control to use when snapshotting the database
     * @param database
     * @return The snapshot control to use
     */
    default SnapshotControl getSnapshotControl(Database database) {
        // Snapshots exclude the history table itself, resolved through the configured table name
        // for this database.
        return DatabaseSnapshotHelper.createSnapshotControlExcludingTables(database, Collections.singletonList(DatabaseChangelogHistoryConfiguration.getTableName(database)));
    }
}
