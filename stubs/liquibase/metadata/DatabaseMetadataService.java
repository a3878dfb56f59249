// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.metadata;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;

import java.util.List;
import java.util.Map;

/**
 * Bulk metadata for a snapshot. A null answer means "no bulk data; use the host's metadata".
 */
public interface DatabaseMetadataService {

    int getPriority(Database database);

    boolean supports(Database database);

    List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException;

    List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException;

    List<CachedRow> getColumns(String sql, Database database) throws DatabaseException;

    List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName, DatabaseSnapshot snapshot) throws DatabaseException;

    List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk) throws DatabaseException;

    List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName) throws DatabaseException;

    List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException;

    default List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    default List<CachedRow> getUniqueConstraints(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    List<Map<String, ?>> executeQuery(String sql, List<String> params, Database database) throws DatabaseException;
}
