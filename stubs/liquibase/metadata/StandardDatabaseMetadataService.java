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
 * The fallback service: no bulk data, every lookup returns null so that the host's metadata is used.
 */
public class StandardDatabaseMetadataService implements DatabaseMetadataService {

    @Override
    public int getPriority(Database database) {
        return 1;
    }

    @Override
    public boolean supports(Database database) {
        return true;
    }

    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getColumns(String sql, Database database) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getUniqueConstraints(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    @Override
    public List<Map<String, ?>> executeQuery(String sql, List<String> params, Database database) throws DatabaseException {
        return null;
    }
}
