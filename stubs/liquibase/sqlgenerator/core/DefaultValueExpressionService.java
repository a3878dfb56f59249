// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.sqlgenerator.core;

import liquibase.database.Database;
import liquibase.statement.DatabaseFunction;

/**
 * Formats a function used as a column default value.
 */
public interface DefaultValueExpressionService {

    int getPriority(Database database);

    boolean supports(Database database);

    String formatDefaultValue(DatabaseFunction databaseFunction, Database database);
}
