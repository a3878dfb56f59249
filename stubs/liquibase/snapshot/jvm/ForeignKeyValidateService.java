// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.ForeignKey;

/**
 * Sets whether a snapshotted foreign key is validated.
 */
public interface ForeignKeyValidateService {

    int getPriority(Database database);

    void setValidateStatus(Database database, ForeignKey foreignKey, CachedRow row) throws DatabaseException;
}
