package com.dradedex.liquibase.ext.metadata;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.LiquibaseTableNamesFactory;

/**
 * Recognizes Liquibase's own tracking tables, whose JDBC probes run before the
 * tables are guaranteed to exist.
 */
public final class TrackingTableNames {

    private TrackingTableNames() {
    }

    /** Whether {@code tableName} is one of Liquibase's tracking tables in {@code database}. */
    public static boolean isLiquibaseTable(Database database, String tableName) {
        // A null name is never a tracking table.
        if (tableName == null) {
            return false;
        }
        // Names match case-insensitively, so DATABASECHANGELOG and databasechangelog both count.
        return Scope.getCurrentScope().getSingleton(LiquibaseTableNamesFactory.class)
                .getLiquibaseTableNames(database).stream()
                .anyMatch(tableName::equalsIgnoreCase);
    }
}
