/*
 * Reads PostgreSQL functions from pg_proc. The two SQL getters inline the schema and name as
 * quoted literals. performSnapshotAndBuildStoredObject and addTo instead run their own
 * parameterised queries, which share the same FROM and WHERE text. addTo reads every body up front
 * and keeps only one function per name, the one with the lowest oid.
 * performSnapshotAndBuildStoredObject picks the same overload by ordering on oid, so both paths
 * agree on which overload stands for a name.
 */
package com.dradedex.liquibase.ext.storedlogic.function.postgres;

import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads PostgreSQL functions from {@code pg_proc}: plain functions ({@code prokind = 'f'}) of the schema, those that
 * an extension owns left out, each body from {@code pg_get_functiondef}. Created by {@link FunctionSnapshotGenerator}
 * for PostgreSQL; not registered as a generator itself.
 */
public class PostgresFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    /**
     * The %s is filled either with a quoted literal or with "?". prokind 'f' leaves out
     * procedures, aggregates and window functions, and a pg_depend row with deptype 'e' marks a
     * function that belongs to an extension.
     */
    private static final String FROM_WHERE = " FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace"
            + " WHERE p.prokind = 'f' AND n.nspname = %s"
            + " AND NOT EXISTS (SELECT 1 FROM pg_depend d WHERE d.classid = 'pg_proc'::regclass"
            + " AND d.objid = p.oid AND d.deptype = 'e')";

    @Override
    public String getAddToSql(Schema example, Database database) throws DatabaseException {
        // The schema is inlined as an escaped literal, and rows come sorted by name.
        return "SELECT p.proname AS OBJECT_NAME" + String.format(FROM_WHERE, literal(schemaName(example, database), database))
                + " ORDER BY p.proname";
    }

    @Override
    public String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        // This is the literal-inlined version of the lookup that
        // performSnapshotAndBuildStoredObject runs with bind parameters.
        return "SELECT p.proname AS OBJECT_NAME, pg_get_functiondef(p.oid) AS OBJECT_BODY"
                + String.format(FROM_WHERE, literal(schemaName(example.getSchema(), database), database))
                + " AND p.proname = " + literal(example.getName(), database);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example)
            throws DatabaseException {
        // Ordering by oid makes the first row the oldest overload with that name.
        List<Map<String, ?>> rows = query(database, "SELECT p.proname AS OBJECT_NAME, pg_get_functiondef(p.oid) AS OBJECT_BODY"
                + String.format(FROM_WHERE, "?") + " AND p.proname = ? ORDER BY p.oid",
                schemaName(example.getSchema(), database), example.getName());
        // A function that is not found in the schema yields null.
        if (rows.isEmpty()) {
            return null;
        }
        Function function = new Function();
        function.setName(example.getName());
        function.setSchema(example.getSchema());
        function.setBody(body(rows.get(0)));
        return function;
    }

    @Override
    public void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (!(foundObject instanceof Schema)) {
            return;
        }
        Schema schema = (Schema) foundObject;
        Database database = snapshot.getDatabase();
        // Overloads share a name, and how to tell them apart here is unsure: one object per name is kept (the first
        // by oid).
        Set<String> seen = new HashSet<>();
        // Ordering by proname and then oid makes the first row of each name its lowest-oid
        // overload, which is the same one performSnapshotAndBuildStoredObject picks.
        for (Map<String, ?> row : query(database, "SELECT p.proname AS OBJECT_NAME, pg_get_functiondef(p.oid) AS OBJECT_BODY"
                + String.format(FROM_WHERE, "?") + " ORDER BY p.proname, p.oid", schemaName(schema, database))) {
            String name = (String) value(row, "OBJECT_NAME");
            // Set.add returns false for a name already seen, so any later overload is skipped.
            if (!seen.add(name)) {
                continue;
            }
            Function function = new Function();
            function.setName(name);
            function.setSchema(schema);
            function.setBody(body(row));
            // The body has already been read in this query, and the object is stored with the
            // liquibaseComplete attribute set.
            function.setAttribute("liquibaseComplete", Boolean.TRUE);
            schema.addDatabaseObject(function);
        }
    }

    private static List<Map<String, ?>> query(Database database, String sql, Object... parameters) throws DatabaseException {
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(sql, parameters));
    }

    private static String body(Map<String, ?> row) {
        Object body = value(row, "OBJECT_BODY");
        // The inherited TRAILING_NEWLINE pattern is removed once with replaceFirst, and a null
        // body stays null.
        return body == null ? null : TRAILING_NEWLINE.matcher(body.toString()).replaceFirst("");
    }

    private static String literal(String value, Database database) {
        // The value is escaped by the database and wrapped in single quotes, so that it can be
        // pasted into SQL text.
        return "'" + database.escapeStringForDatabase(value) + "'";
    }

    private static String schemaName(Schema schema, Database database) {
        // A schema that is null or has no name falls back to the database's default schema.
        return schema != null && schema.getName() != null ? schema.getName() : database.getDefaultSchemaName();
    }
}
