/*
 * Reads Snowflake functions in two steps. addTo runs the inherited getAddToSql query and records
 * each function's name and argument signature on the schema. performSnapshotAndBuildStoredObject
 * then fetches the body with GET_DDL, addressing the function by ddlObjectName, which takes its
 * argument types from that recorded signature. The example object must therefore carry
 * ARGUMENT_SIGNATURE; without it, GET_DDL is asked for a function with no arguments.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads Snowflake functions: names and argument signatures from the generator's {@code information_schema} query,
 * bodies through {@code GET_DDL}. Created by {@link FunctionSnapshotGenerator}; not registered itself.
 */
class SnowflakeFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    /**
     * This attribute key is written in addTo and read again by ddlObjectName and the snapshot.
     */
    static final String ARGUMENT_SIGNATURE = "argumentSignature";
    static final String GET_DDL_SQL = "SELECT GET_DDL('FUNCTION', ?) AS OBJECT_BODY";

    @Override
    @SuppressWarnings("rawtypes")
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example)
            throws DatabaseException {
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(GET_DDL_SQL, ddlObjectName(example)));
        // Only the first value of the first row is used, whatever its column is called; an empty
        // result or a null value yields null.
        if (rows.isEmpty() || rows.get(0).values().iterator().next() == null) {
            return null;
        }
        Function function = new Function();
        function.setName(example.getName());
        function.setSchema(example.getSchema());
        // The signature is copied over so that later snapshots of the returned object can still
        // build the GET_DDL name.
        function.setAttribute(ARGUMENT_SIGNATURE, example.getAttribute(ARGUMENT_SIGNATURE, String.class));
        function.setBody(rows.get(0).values().iterator().next().toString().trim());
        return function;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Only schemas collect functions; any other found object is ignored.
        if (!(foundObject instanceof Schema)) {
            return;
        }
        Schema schema = (Schema) foundObject;
        Database database = snapshot.getDatabase();
        for (Map<String, ?> row : Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(getAddToSql(schema, database)))) {
            Function function = new Function();
            // String.valueOf turns a missing OBJECT_NAME into the text "null" rather than a null
            // name.
            function.setName(String.valueOf(value(row, "OBJECT_NAME")));
            function.setSchema(schema);
            function.setAttribute(ARGUMENT_SIGNATURE, value(row, "OBJECT_ARG"));
            schema.addDatabaseObject(function);
        }
    }

    /**
     * The object name GET_DDL takes: {@code <db>.<schema>.<name>(<argument types>)}, the types taken from the
     * signature {@code (A NUMBER, B VARCHAR)}.
     */
    static String ddlObjectName(StoredDatabaseLogic<?> function) {
        String signature = function.getAttribute(ARGUMENT_SIGNATURE, String.class);
        List<String> types = new ArrayList<>();
        if (signature != null) {
            // The outer parentheses are stripped, and each comma-separated argument keeps the part
            // after its first whitespace run: "(A NUMBER, B VARCHAR)" gives NUMBER and VARCHAR,
            // while an argument with no space is kept whole.
            String inner = signature.trim().replaceAll("^\\(|\\)$", "").trim();
            for (String argument : inner.isEmpty() ? new String[0] : inner.split(",")) {
                String[] parts = argument.trim().split("\\s+", 2);
                types.add(parts.length == 2 ? parts[1] : parts[0]);
            }
        }
        Schema schema = function.getSchema();
        // The catalog name serves as the database part, so catalog DB, schema S and function F
        // with those types give "DB.S.F(NUMBER, VARCHAR)"; a null signature gives "DB.S.F()".
        return schema.getCatalogName() + "." + schema.getName() + "." + function.getName() + "(" + String.join(", ", types) + ")";
    }
}
