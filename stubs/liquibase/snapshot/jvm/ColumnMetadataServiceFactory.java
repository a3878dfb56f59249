// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot.jvm;

import liquibase.Scope;
import liquibase.database.Database;

/**
 * Picks the column-metadata service with the highest priority above 0.
 */
public class ColumnMetadataServiceFactory {

    private static final ColumnMetadataServiceFactory INSTANCE = new ColumnMetadataServiceFactory();

    public static ColumnMetadataServiceFactory getInstance() {
        return INSTANCE;
    }

    public ColumnMetadataService getService(Database database) {
        ColumnMetadataService best = null;
        int bestPriority = 0;
        for (ColumnMetadataService service : Scope.getCurrentScope().getServiceLocator().findInstances(ColumnMetadataService.class)) {
            int priority = service.getPriority(database);
            if (priority > bestPriority) {
                best = service;
                bestPriority = priority;
            }
        }
        return best != null ? best : new StandardColumnMetadataService();
    }
}
