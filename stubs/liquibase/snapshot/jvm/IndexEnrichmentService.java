// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.Index;

import java.util.Map;

/**
 * Adds database-specific details to snapshotted indexes.
 */
public interface IndexEnrichmentService {

    int getPriority(Database database);

    void enrichIndex(Index index, CachedRow row, Database database);

    boolean handleIncludedColumn(Index index, String columnName, CachedRow row, Database database);

    boolean handleColumn(Index index, String columnName, Boolean descending, CachedRow row, Database database);

    void postProcessIndexes(Map<String, Index> indexMap, Database database);
}
