// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.sqlgenerator.core;

import liquibase.database.Database;

/**
 * Formats a computed (expression) column of an index.
 */
public interface CreateIndexColumnExpressionService {

    int getPriority(Database database);

    String formatComputedExpression(String trimmedBody, Database database);
}
