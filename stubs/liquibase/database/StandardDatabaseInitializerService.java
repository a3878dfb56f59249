// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.database;

import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;

/**
 * Prepares a new connection, e.g. selects the default catalog; subclasses fill in the database-specific steps.
 */
public class StandardDatabaseInitializerService {

    public int getPriority(Database database) {
        return 1;
    }

    protected void initializeMySQL(String defaultCatalogName, String defaultSchemaName, Database database,
                                   Executor executor) throws LiquibaseException {
    }

    protected void initializeMSSQL(String defaultCatalogName, Database database, Executor executor)
            throws LiquibaseException {
    }
}
