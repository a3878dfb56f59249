// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.metadata;

import liquibase.Scope;
import liquibase.database.Database;

/**
 * Picks the metadata service with the highest priority above 0 that supports the database.
 */
public class DatabaseMetadataServiceFactory {

    private static final DatabaseMetadataServiceFactory INSTANCE = new DatabaseMetadataServiceFactory();

    public static DatabaseMetadataServiceFactory getInstance() {
        return INSTANCE;
    }

    public DatabaseMetadataService getService(Database database) {
        DatabaseMetadataService best = null;
        int bestPriority = 0;
        for (DatabaseMetadataService service : Scope.getCurrentScope().getServiceLocator().findInstances(DatabaseMetadataService.class)) {
            int priority = service.getPriority(database);
            if (priority > bestPriority && service.supports(database)) {
                best = service;
                bestPriority = priority;
            }
        }
        return best != null ? best : new StandardDatabaseMetadataService();
    }
}
