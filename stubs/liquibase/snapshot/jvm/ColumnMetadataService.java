// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;

import java.util.List;

/**
 * Column metadata for a snapshot, read in bulk; a null answer means "use the host's metadata".
 */
public interface ColumnMetadataService {

    int getPriority(Database database);

    void enrichColumnMetadata(Database database, String schemaName, String tableName, List<CachedRow> columnRows);

    List<CachedRow> fetchColumnMetadata(Database database, String schemaName, String tableName, DatabaseSnapshot snapshot) throws DatabaseException;
}
