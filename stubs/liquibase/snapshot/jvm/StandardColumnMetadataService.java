// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;

import java.util.List;

/**
 * The fallback service: adds nothing and fetches nothing.
 */
public class StandardColumnMetadataService implements ColumnMetadataService {

    @Override
    public int getPriority(Database database) {
        return 1;
    }

    @Override
    public void enrichColumnMetadata(Database database, String schemaName, String tableName, List<CachedRow> columnRows) {
    }

    @Override
    public List<CachedRow> fetchColumnMetadata(Database database, String schemaName, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }
}
