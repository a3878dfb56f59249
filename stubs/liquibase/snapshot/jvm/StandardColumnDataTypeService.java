// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.structure.core.Column;

/**
 * The plain column data type rules: every type modifiable, sizes as read.
 */
public class StandardColumnDataTypeService {

    public int getPriority(Database database) {
        return 1;
    }

    public boolean isDataTypeNotModifiable(String typeName, Database database) {
        return false;
    }

    public Integer sanitizeColumnSize(String typeName, Integer columnSize, Column column, Database database) {
        return columnSize;
    }
}
