/*
 * Builds one MySQL or MariaDB function from the rows of the inherited getSnapshotObjectSql query.
 * The "Create Function" column is read, its DEFINER clause is stripped, and its line endings are
 * normalised. This generator always returns a Function: a body that cannot be read becomes a fixed
 * marker rather than null.
 */
package com.dradedex.liquibase.ext.storedlogic.function.mysql;

import com.dradedex.liquibase.ext.storedlogic.MySQLStoredLogicBulkLoader;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.StoredDatabaseLogic;
import org.apache.commons.lang3.StringUtils;

import java.util.Map;

/**
 * Reads one MySQL/MariaDB function through {@code SHOW CREATE FUNCTION}, without its {@code DEFINER} clause. Created
 * by {@link FunctionSnapshotGenerator}; not registered as a generator itself.
 */
public class MySQLFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    /**
     * This marker becomes the body when no row has a non-null "Create Function" value.
     */
    static final String CANNOT_READ_BODY = "[CANNOT READ OBJECT BODY]";

    @Override
    @SuppressWarnings("rawtypes")
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example)
            throws DatabaseException {
        String body = null;
        for (Map<String, ?> row : Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(getSnapshotObjectSql(example, database)))) {
            // Column names are matched ignoring case, and when several rows match, the last one
            // wins.
            for (Map.Entry<String, ?> entry : row.entrySet()) {
                if ("Create Function".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                    body = MySQLStoredLogicBulkLoader.stripDefinerClause(entry.getValue().toString());
                }
            }
        }
        Function function = new Function();
        function.setName(example.getName());
        function.setSchema(example.getSchema());
        // CRLF and lone CR both become LF before trimming, so "SELECT 1;\r\n" is stored as "SELECT
        // 1;".
        function.setBody(body == null ? CANNOT_READ_BODY
                : StringUtils.trimToEmpty(body.replace("\r\n", "\n").replace("\r", "\n")));
        return function;
    }
}
