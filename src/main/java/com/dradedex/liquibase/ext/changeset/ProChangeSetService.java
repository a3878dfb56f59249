/*
 * Plugs ProChangeSet into changeset creation. While parsing changelogs, the host asks its
 * changeset service for new changesets, and this service answers every form of that request with a
 * ProChangeSet built from the same arguments. Its priority sits just above the standard service's,
 * which is how it is chosen in place of that service.
 */
package com.dradedex.liquibase.ext.changeset;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changeset.StandardChangeSetService;
import liquibase.database.ObjectQuotingStrategy;

/**
 * Makes the host's changelog parsers create {@link ProChangeSet}s, so that the changesets carry the project's
 * attributes.
 */
public class ProChangeSetService extends StandardChangeSetService {

    /**
     * One above the inherited priority, so this service outranks StandardChangeSetService whatever
     * value that returns.
     */
    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    @Override
    public ChangeSet createChangeSet(DatabaseChangeLog databaseChangeLog) {
        return new ProChangeSet(databaseChangeLog);
    }

    /**
     * Passes every argument unchanged; only the type of the created changeset differs from the
     * inherited method.
     */
    @Override
    public ChangeSet createChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange,
                                     String filePath, String contextFilter, String dbmsList,
                                     DatabaseChangeLog databaseChangeLog) {
        return new ProChangeSet(id, author, alwaysRun, runOnChange, filePath, contextFilter, dbmsList,
                databaseChangeLog);
    }

    @Override
    public ChangeSet createChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange,
                                     String filePath, String contextFilter, String dbmsList, String runWith,
                                     String runWithSpoolFile, boolean runInTransaction,
                                     ObjectQuotingStrategy quotingStrategy, DatabaseChangeLog databaseChangeLog) {
        return new ProChangeSet(id, author, alwaysRun, runOnChange, filePath, contextFilter, dbmsList, runWith,
                runWithSpoolFile, runInTransaction, quotingStrategy, databaseChangeLog);
    }
}
