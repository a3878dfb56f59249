/*
 * Maps Liquibase's integer type to Teradata INTEGER: it applies only to a TeradataDatabase,
 * outranks the core type with database priority, and always renders plain INTEGER.
 */
package liquibase.ext.teradata.datatype;

import liquibase.database.Database;
import liquibase.datatype.DatabaseDataType;
import liquibase.ext.teradata.database.TeradataDatabase;

public class IntType extends liquibase.datatype.core.IntType {
    @Override
    public boolean supports(Database database) {
        return database instanceof TeradataDatabase;
    }

    @Override
    public int getPriority() {
		return PRIORITY_DATABASE;
	}

    @Override
    public DatabaseDataType toDatabaseDataType(Database database) {
		return new DatabaseDataType("INTEGER");
	}
}
