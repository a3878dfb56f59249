// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.diff.output.changelog;

import java.util.Collection;

/**
 * Finds the functions that a SQL expression of a database calls.
 */
public interface DatabaseDependencyParser {

    Collection<String> extractFunctionReferences(String expression);
}
