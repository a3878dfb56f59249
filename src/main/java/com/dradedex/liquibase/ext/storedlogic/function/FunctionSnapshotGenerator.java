/*
 * Snapshots stored functions on Oracle, MySQL, SQL Server, DB2, Db2 for z/OS, Snowflake and
 * non-Cockroach Postgres by choosing, per database type, either SQL for the shared base class or a
 * delegate generator. Postgres, MySQL and Snowflake work is passed to database-specific generators
 * created fresh on each call. Oracle, MySQL and DB2 load every function of a schema at once in
 * addTo and mark each one complete with the "liquibaseComplete" attribute. A single Oracle
 * function snapshot reuses the same schema-wide load and picks out the requested name.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.MySQLStoredLogicBulkLoader;
import com.dradedex.liquibase.ext.storedlogic.function.mysql.MySQLFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.EDBPostgresFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.PostgresFunctionSnapshotGenerator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class FunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public FunctionSnapshotGenerator() {
        // Functions are discovered as children of a Schema, so addTo always receives a Schema as
        // the found object.
        super(Function.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        return "FUNCTION";
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // CockroachDatabase is also a PostgresDatabase, so it must be excluded explicitly; any
        // type not listed here gets PRIORITY_NONE and this generator is not used for it.
        boolean supportedByDb = (database instanceof OracleDatabase)
            || (database instanceof MySQLDatabase)
            || (database instanceof MSSQLDatabase)
            || (database instanceof DB2Database)
            || (database instanceof Db2zDatabase)
            || (database instanceof SnowflakeDatabase)
            || ((database instanceof PostgresDatabase) && !(database instanceof CockroachDatabase));
        return supportedByDb ? super.getPriority(objectType, database) : PRIORITY_NONE;
    }

    @Override
    protected StoredDatabaseLogic<Function> createReturnObject() {
        return new Function();
    }

    @Override
    protected String getAddToSql(Schema example, Database database) throws DatabaseException {
        // The Postgres branch needs the Cockroach exclusion too, since Cockroach would otherwise
        // match the PostgresDatabase test.
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
            return getPostgresFunctionGenerator(database).getAddToSql(example, database);
        } else if (database instanceof DB2Database) {
            // DB2 and Db2 for z/OS take the schema name from the example's catalog name and paste
            // it into the SQL text as a quoted literal.
            return "SELECT FUNCNAME AS OBJECT_NAME FROM SYSCAT.FUNCTIONS where FUNCSCHEMA='" + example.getCatalogName() + "' AND definer not in ('SYSIBM') AND body is not null";
        } else if (database instanceof Db2zDatabase) {
            return "SELECT NAME AS OBJECT_NAME FROM SYSIBM.SYSROUTINES where SCHEMA='" + example.getCatalogName()
                + "' AND ROUTINETYPE = 'F' ";
        } else if (database instanceof SnowflakeDatabase) {
            // Snowflake uppercases the catalog name and also returns the argument signature as
            // OBJECT_ARG.
            return "SELECT FUNCTION_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE as OBJECT_ARG FROM information_schema.functions where FUNCTION_CATALOG='" + example.getCatalogName().toUpperCase() + "'";
        }

        // Any database without a branch here, such as Oracle, MySQL or SQL Server, uses the base
        // class query.
        return super.getAddToSql(example, database);
    }

    /**
     * Returns a new delegate on every call and keeps no state; it is reached only from branches
     * that have already checked for PostgresDatabase.
     */
    private PostgresFunctionSnapshotGenerator getPostgresFunctionGenerator(Database database) {
        if (!(database instanceof PostgresDatabase)) {
            throw new AssertionError("Wrong caller of this method. For Postgres only");
        }
        // An EnterpriseDB database gets the EDB-specific generator, and any other Postgres
        // database gets the plain one.
        if (database instanceof EnterpriseDBDatabase) {
            return new EDBPostgresFunctionSnapshotGenerator();
        } else {
            return new PostgresFunctionSnapshotGenerator();
        }
    }


    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        if (database instanceof PostgresDatabase) {
            // Unlike getAddToSql, this branch has no Cockroach exclusion, so any PostgresDatabase
            // is delegated.
            return getPostgresFunctionGenerator(database).getSnapshotObjectSql(example, database);
        } else if (database instanceof OracleDatabase) {
            // Both the function name and the owner are passed through correctObjectName, so they
            // match the case Oracle stores in its dictionary views.
            String correctedObjectName = database.correctObjectName(example.getName(), StoredDatabaseLogic.class);
            String owner = database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class);

            return "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from (  "
                + "select OBJECT_NAME, STATUS, null as TEXT, 0 as LINE "
                + "  from ALL_OBJECTS "
                + "  where object_type='FUNCTION' "
                + "  and object_name='" + correctedObjectName + "' "
                + "  and owner='" + owner + "' "
                + "  UNION ALL "
                + "  select NAME as OBJECT_NAME, 'VALID' as STATUS, TEXT, LINE "
                + "  from ALL_SOURCE "
                + "  where type='FUNCTION' "
                + "  and name='" + correctedObjectName + "' "
                + "  and owner='" + owner + "' "
                + ") order by LINE";
        } else if (database instanceof DB2Database) {
            return "select FUNCSCHEMA AS OBJECT_SCHEMA, FUNCNAME AS OBJECT_NAME, BODY AS OBJECT_BODY, CREATE_TIME as CREATED, 'VALID' as STATUS " +
                "FROM SYSCAT.FUNCTIONS where FUNCSCHEMA='" + example.getSchema().getCatalogName() + "' AND FUNCNAME='" + example.getName() + "' ";
        } else if (database instanceof Db2zDatabase) {
            return "SELECT SCHEMA AS OBJECT_SCHEMA, NAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATEDTS as CREATED, 'VALID' as STATUS " +
                "FROM SYSIBM.SYSROUTINES where SCHEMA='" + example.getSchema().getCatalogName()
                + "' AND ROUTINETYPE = 'F' AND NAME='" + example.getName() + "' ";
        } else if (database instanceof MySQLDatabase) {
            // MySQL uses SHOW CREATE FUNCTION with the schema and function names escaped, rather
            // than a dictionary query.
            return "SHOW CREATE FUNCTION " + database.escapeObjectName(example.getSchema().getCatalogName(), Catalog.class) + "." + database.escapeObjectName(example.getName(), Function.class);
        }

        return super.getSnapshotObjectSql(example, database);
    }

    @Override
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example)
        throws DatabaseException {

        // Each branch builds the finished object itself instead of letting the base class run the
        // SQL above. Oracle goes through the schema-wide bulk load.
        if (database instanceof PostgresDatabase) {
            return getPostgresFunctionGenerator(database).performSnapshotAndBuildStoredObject(database, example);
        } else if (database instanceof MySQLDatabase) {
            return new MySQLFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, example);
        } else if (database instanceof SnowflakeDatabase) {
            return new SnowflakeFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, example);
        } else if (database instanceof OracleDatabase) {
            return performOracleBulkSnapshot(database, example);
        }

        return super.performSnapshotAndBuildStoredObject(database, example);
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        Database database = snapshot.getDatabase();
        // A Schema whose database has a bulk branch gets all its functions attached here with
        // liquibaseComplete set. Other databases fall back to the base class.
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
            getPostgresFunctionGenerator(database).addTo(foundObject, snapshot);
        } else if (database instanceof SnowflakeDatabase) {
            new SnowflakeFunctionSnapshotGenerator().addTo(foundObject, snapshot);
        } else if (database instanceof OracleDatabase) {
            Schema schema = (Schema) foundObject;

            // Bulk load all functions for this schema
            Map<String, Function> functionsToProcess = loadAllOracleFunctions(database, schema);

            // Register all loaded functions
            for (Function function : functionsToProcess.values()) {
                // Bulk-loaded functions are marked complete, so snapshotObject returns them as they are.
                function.setAttribute("liquibaseComplete", Boolean.TRUE);
                // A function that appears in ALL_OBJECTS but has no visible source is still added,
                // with an empty body.
                schema.addDatabaseObject(function);
            }
        } else if (database instanceof MySQLDatabase) {
            Schema schema = (Schema) foundObject;
            // The MySQL loader is a shared instance returned by getInstance, and its results are
            // attached the same way as Oracle's.
            Map<String, Function> functions = MySQLStoredLogicBulkLoader.getInstance().bulkLoadFunctions(database, schema);
            for (Function function : functions.values()) {
                function.setAttribute("liquibaseComplete", Boolean.TRUE);
                schema.addDatabaseObject(function);
            }
        } else if (database instanceof DB2Database) {
            Schema schema = (Schema) foundObject;
            loadAllDb2Functions(schema, snapshot);
        } else {
            super.addTo(foundObject, snapshot);
        }
    }

    /**
     * Runs a single parameterized query over SYSCAT.FUNCTIONS for the schema's catalog name.
     * Definer SYSIBM and functions with a null body are filtered out in SQL, and each row becomes
     * a complete, valid Function.
     */
    private void loadAllDb2Functions(Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        Database database = snapshot.getDatabase();
        JdbcExecutor executor = new JdbcExecutor();
        executor.setDatabase(database);

        String catalogName = schema.getCatalogName();
        String sql = "SELECT FUNCSCHEMA AS OBJECT_SCHEMA, FUNCNAME AS OBJECT_NAME, "
            + "BODY AS OBJECT_BODY, CREATE_TIME AS CREATED, 'VALID' AS STATUS "
            + "FROM SYSCAT.FUNCTIONS WHERE FUNCSCHEMA=? "
            + "AND DEFINER NOT IN ('SYSIBM') AND BODY IS NOT NULL";

        long start = System.currentTimeMillis();
        // A one-element array is used because the row lambda can only capture effectively final
        // locals but must increment the counter.
        int[] count = {0};

        executor.query(new RawParameterizedSqlStatement(sql, catalogName), (rs, rowNum) -> {
            try {
                // The count covers every returned row, including rows later skipped as system
                // objects, so the logged total can exceed the number added.
                count[0]++;
                String name = rs.getString("OBJECT_NAME");
                String bodyValue = rs.getString("OBJECT_BODY");

                Function function = new Function();
                function.setName(name);
                function.setSchema(schema);
                // A null body becomes an empty string, and surrounding whitespace is trimmed.
                function.setBody(StringUtils.trimToEmpty(bodyValue));
                function.setValid(Boolean.TRUE);
                function.setAttribute("liquibaseComplete", Boolean.TRUE);

                // System objects are dropped here, after the Function is built, because
                // isSystemObject needs the object with its name and schema set.
                if (!database.isSystemObject(function)) {
                    schema.addDatabaseObject(function);
                }
            } catch (SQLException e) {
                // A SQLException while reading a row is rethrown unchecked with a message naming
                // the row kind, which aborts the whole load.
                throw new RuntimeException("Error processing DB2 function row", e);
            }
            return null;
        });

        long elapsed = System.currentTimeMillis() - start;
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "DB2 bulk function load: %d functions for schema %s in %.2f sec",
            count[0], catalogName, elapsed / 1000.0));
    }

    /**
     * Snapshots a single Oracle function by bulk loading all functions of its schema
     * and returning the requested one.
     */
    private StoredDatabaseLogic performOracleBulkSnapshot(Database database, StoredDatabaseLogic<?> example) throws DatabaseException {
        String objectName = example.getName();
        // The owner is the schema's catalog name; the loader corrects its case before querying.
        String owner = example.getSchema().getCatalogName();

        Scope.getCurrentScope().getLog(getClass()).fine("Oracle function snapshot for: " + owner + "." + objectName);

        // Load all functions in bulk but return only the one we're looking for
        // This returns the function either with its source, or metadata-only if no source is visible
        Map<String, Function> allFunctions = loadAllOracleFunctions(database, example.getSchema());
        // The map is keyed by the NAME value Oracle returns, so this lookup matches only when the
        // example's name has that exact spelling and case.
        Function requestedFunction = allFunctions.get(objectName);

        if (requestedFunction != null) {
            Scope.getCurrentScope().getLog(getClass()).fine("Returning function: " + owner + "." + objectName);
            return requestedFunction;
        }

        // Function not found
        Scope.getCurrentScope().getLog(getClass()).warning("Function not found: " + owner + "." + objectName);
        // Returns null when neither ALL_SOURCE nor ALL_OBJECTS lists the name for this owner.
        return null;
    }

    /**
     * Loads all Oracle functions for a schema in bulk with two queries:
     * <p>
     * 1. Full source from ALL_SOURCE for all functions in the schema
     * 2. Status from ALL_OBJECTS for all functions
     * Then combines them.
     * Returns map of function name to Function object.
     * Functions without visible source are included in the map with an empty body.
     */
    private Map<String, Function> loadAllOracleFunctions(Database database, Schema schema) throws DatabaseException {
        // Wall-clock start for the total and progress logs. The two query timings below use
        // nanoTime instead and are divided by 1_000_000 to get milliseconds.
        long start = System.currentTimeMillis();

        JdbcExecutor executor = new JdbcExecutor();
        executor.setDatabase(database);

        // Shared by both query lambdas: the first pass fills it from source, and the second
        // updates or extends it from ALL_OBJECTS.
        Map<String, Function> functions = new HashMap<>();
        String catalogName = schema.getCatalogName();
        String owner = database.correctObjectName(catalogName, Catalog.class);

        // Query to fetch all source lines for all functions in the schema
        String sql = "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE " +
            "from ALL_SOURCE where TYPE='FUNCTION' and OWNER=? " +
            "order by NAME, LINE";

        // Group source lines by function name
        String[] currentFunctionName = {null};
        // The name and builder are held in one-element arrays so the lambda can replace them when
        // the function name changes.
        StringBuilder[] currentSource = {new StringBuilder()};
        int[] processedRows = {0};
        int[] functionCount = {0};

        // Time the source query execution
        long sourceQueryStart = System.nanoTime();
        // Rows arrive ordered by NAME then LINE, so each function's lines are contiguous, and a
        // change of name means the previous function is complete. For rows (F1,1), (F1,2), (F2,1),
        // F1 is stored when the F2 row arrives, and F2 is stored after the query.
        executor.query(new RawParameterizedSqlStatement(sql, owner), (rs, rowNum) -> {
            try {
                processedRows[0]++;
                String name = rs.getString("OBJECT_NAME");
                String text = rs.getString("OBJECT_BODY");

                // Log progress every 1 million rows
                if (processedRows[0] % 1000000 == 0) {
                    long elapsed = System.currentTimeMillis() - start;
                    Scope.getCurrentScope().getLog(getClass()).info(String.format("Processed %d source lines for Oracle functions in schema %s (%.2f sec)",
                        processedRows[0], catalogName, elapsed / 1000.0));
                }

                // Check if we've moved to a new function
                if (!name.equals(currentFunctionName[0])) {
                    // Save the previous function if we have one
                    if (currentFunctionName[0] != null) {
                        Function function = new Function();
                        function.setName(currentFunctionName[0]);
                        function.setSchema(schema);
                        // Converts CRLF first, then any lone CR, to LF, so Windows and old-Mac
                        // line endings both end up as one LF per line before the text is trimmed.
                        String body = StringUtils.trimToEmpty(currentSource[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
                        // Wrap in CREATE OR REPLACE
                        function.setBody("CREATE OR REPLACE " + body);
                        // Functions built in this pass get no validity here; it is set only if the
                        // status query below returns the same name.
                        functions.put(currentFunctionName[0], function);
                        functionCount[0]++;
                    }

                    // Start new function
                    currentFunctionName[0] = name;
                    currentSource[0] = new StringBuilder();
                }

                // Add source line without its trailing newline, preserving internal blank lines
                if (text != null) {
                    // TRAILING_NEWLINE is removed from each line before a single "\n" is appended,
                    // so lines that already end in a newline are not doubled. Blank lines in the
                    // middle of the source are kept.
                    String trimmed = TRAILING_NEWLINE.matcher(text).replaceFirst("");
                    currentSource[0].append(trimmed).append("\n");
                }
            } catch (SQLException e) {
                throw new RuntimeException("Error processing Oracle function source row", e);
            }
            return null;
        });
        long sourceQueryEnd = System.nanoTime();
        Scope.getCurrentScope().getLog(getClass()).fine("Executing bulk source query" + " took " + (sourceQueryEnd - sourceQueryStart) / 1_000_000 + " ms");

        // Save the last function
        if (currentFunctionName[0] != null) {
            // Flushes the last function, which no following name change could trigger. With no
            // source rows, currentFunctionName stays null and nothing is added.
            Function function = new Function();
            function.setName(currentFunctionName[0]);
            function.setSchema(schema);
            String body = StringUtils.trimToEmpty(currentSource[0].toString().replace("\r\n", "\n").replace("\r", "\n"));
            // Wrap in CREATE OR REPLACE
            function.setBody("CREATE OR REPLACE " + body);
            functions.put(currentFunctionName[0], function);
            functionCount[0]++;
        }

        // Now get metadata for all functions (status info)
        String statusSql = "select OBJECT_NAME, STATUS from ALL_OBJECTS " +
            "where OBJECT_TYPE='FUNCTION' and OWNER=?";

        int[] totalFunctions = {0};
        int[] functionsWithoutSource = {0};

        // Time the metadata query execution
        long statusQueryStart = System.nanoTime();
        // The second pass sets validity from STATUS: only the exact value "VALID" gives true, and
        // any other value, including null, gives false.
        executor.query(new RawParameterizedSqlStatement(statusSql, owner), (rs, rowNum) -> {
            try {
                totalFunctions[0]++;
                String name = rs.getString("OBJECT_NAME");
                String status = rs.getString("STATUS");

                // A function found in ALL_SOURCE keeps its body, and only its validity is updated.
                Function function = functions.get(name);
                if (function != null) {
                    // Update status for functions that have source
                    function.setValid("VALID".equals(status));
                } else {
                    // Function exists in ALL_OBJECTS but not in ALL_SOURCE
                    // Create a metadata-only Function with an empty body
                    function = new Function();
                    function.setName(name);
                    function.setSchema(schema);
                    function.setBody("");
                    function.setValid("VALID".equals(status));
                    // Functions without visible source are added here with an empty body, so
                    // callers can still find them by name.
                    functions.put(name, function);
                    functionsWithoutSource[0]++;
                }
            } catch (SQLException e) {
                throw new RuntimeException("Error processing Oracle function metadata row", e);
            }
            return null;
        });
        long statusQueryEnd = System.nanoTime();
        Scope.getCurrentScope().getLog(getClass()).fine("Executing bulk metadata query" + " took " + (statusQueryEnd - statusQueryStart) / 1_000_000 + " ms");

        long elapsed = System.currentTimeMillis() - start;
        // The total counts ALL_OBJECTS rows, while "with source" counts functions built from
        // ALL_SOURCE. A function present only in ALL_SOURCE therefore counts as having source but
        // not toward the total.
        Scope.getCurrentScope().getLog(getClass()).info(String.format("Oracle bulk function load completed for schema %s: %d total functions (%d with source, %d without source), %d source lines processed in %.2f sec",
            catalogName, totalFunctions[0], functionCount[0], functionsWithoutSource[0], processedRows[0], elapsed / 1000.0));

        return functions;
    }

}
