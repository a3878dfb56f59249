// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot;

import liquibase.database.Database;

/**
 * Gives the index expression service for a database.
 */
public class IndexExpressionServiceFactory {

    private static final IndexExpressionServiceFactory INSTANCE = new IndexExpressionServiceFactory();

    public static IndexExpressionServiceFactory getInstance() {
        return INSTANCE;
    }

    public IndexExpressionService getService(Database database) {
        return new IndexExpressionService();
    }
}
