// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.sqlgenerator;

/**
 * Strips trailing comments and whitespace from an SQL body.
 */
public interface SqlBodyStripperService {

    int getPriority();

    String stripSqlCommentsAndWhitespacesFromTheEnd(String sql);
}
