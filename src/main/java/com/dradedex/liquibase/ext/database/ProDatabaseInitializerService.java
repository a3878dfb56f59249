/*
 * Overrides the standard database initializer so that MySQL and SQL Server sessions switch to
 * their default catalog with a USE statement built from the escaped catalog name. MySQL falls back
 * to the schema name when no catalog is given, while SQL Server skips the statement when the
 * catalog is blank.
 */
package com.dradedex.liquibase.ext.database;

import liquibase.database.Database;
import liquibase.database.StandardDatabaseInitializerService;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Catalog;
import liquibase.util.StringUtil;

public class ProDatabaseInitializerService extends StandardDatabaseInitializerService {
    @Override
    public int getPriority(Database database) {
        // Returns a fixed 51, the value Liquibase compares when it picks among initializer
        // services for a database.
        return 51;
    }

    @Override
    protected void initializeMySQL(String defaultCatalogName, String defaultSchemaName, Database database, Executor executor) throws LiquibaseException {
        if (defaultCatalogName == null) {
            defaultCatalogName = defaultSchemaName;
        }

        executor.execute(new RawParameterizedSqlStatement(String.format("USE %s", database.escapeObjectName(defaultCatalogName, Catalog.class))));
    }

    @Override
    protected void initializeMSSQL(String defaultCatalogName, Database database, Executor executor) throws LiquibaseException {
        // trimToNull turns an empty or whitespace-only name into null, so "  " issues no USE
        // statement and " db " becomes "db".
        defaultCatalogName = StringUtil.trimToNull(defaultCatalogName);
        if (defaultCatalogName != null) {
            executor.execute(new RawParameterizedSqlStatement(String.format("USE %s", database.escapeObjectName(defaultCatalogName, Catalog.class))));
        }
    }

}
