// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.diff.output.changelog;

import liquibase.database.Database;

/**
 * Gives the dependency parser of a database. Host 4.33.0 has no such parsers, so there is none for any database.
 */
public final class DatabaseDependencyParserFactory {

    private DatabaseDependencyParserFactory() {
    }

    public static DatabaseDependencyParser getParser(Database database) {
        return null;
    }
}
