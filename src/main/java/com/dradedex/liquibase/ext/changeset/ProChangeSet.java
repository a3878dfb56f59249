package com.dradedex.liquibase.ext.changeset;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.ObjectQuotingStrategy;

/**
 * The project's change set.
 */
public class ProChangeSet extends ChangeSet {

    public ProChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange, String filePath,
                        String contextFilter, String dbmsList, String runWith, String runWithSpoolFile,
                        boolean runInTransaction, ObjectQuotingStrategy quotingStrategy,
                        DatabaseChangeLog databaseChangeLog) {
        super(id, author, alwaysRun, runOnChange, filePath, contextFilter, dbmsList, runWith, runWithSpoolFile,
                runInTransaction, quotingStrategy, databaseChangeLog);
    }
}
