// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.executor;

import liquibase.database.Database;

/**
 * Removes a trailing statement terminator from SQL before it is executed.
 */
public interface StatementTerminatorTrimmer {

    String trimTrailingTerminator(String sql, Database database);

    int getPriority();
}
