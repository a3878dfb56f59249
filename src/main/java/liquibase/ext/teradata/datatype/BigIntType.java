/*
 * Maps Liquibase's big integer type to Teradata BIGINT: it applies only to a TeradataDatabase,
 * outranks the core type with database priority, and always renders plain BIGINT.
 */
package liquibase.ext.teradata.datatype;

import liquibase.database.Database;
import liquibase.datatype.DatabaseDataType;
import liquibase.ext.teradata.database.TeradataDatabase;

public class BigIntType extends liquibase.datatype.core.BigIntType {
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
		return new DatabaseDataType("BIGINT");
	}
}
