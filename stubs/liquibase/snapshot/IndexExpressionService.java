// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot;

import liquibase.database.Database;

/**
 * Turns an index expression read from the database into its snapshot form; this stand-in keeps the text as read.
 */
public class IndexExpressionService {

    public String processExpression(String expression, Database database) {
        return expression;
    }
}
