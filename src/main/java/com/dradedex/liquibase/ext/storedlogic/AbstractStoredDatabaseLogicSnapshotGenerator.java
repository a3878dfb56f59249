/*
 * Base for snapshot generators of stored logic. addTo runs for a found schema: it lists the names
 * of the subclass's object type there and attaches a bare, named object per name. snapshotObject
 * later fills each object in by reading its body with a further query. Subclasses supply the type
 * word and a fresh object and may override either query. Oracle, SQL Server and other databases
 * get different catalogue queries, all run through the current scope's jdbc executor.
 */
package com.dradedex.liquibase.ext.storedlogic;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Snapshots stored logic (functions and the like) of a schema: lists the names of the schema's objects of one type,
 * then reads each body.
 */
public abstract class AbstractStoredDatabaseLogicSnapshotGenerator extends JdbcSnapshotGenerator {

    /** One trailing line end, {@code \n} or {@code \r\n}. */
    protected static final Pattern TRAILING_NEWLINE = Pattern.compile("\r?\n$");

    /**
     * defaultFor and addsTo pass straight to the parent, naming the type this generator produces
     * and the types whose snapshot triggers addTo.
     */
    protected AbstractStoredDatabaseLogicSnapshotGenerator(Class<? extends DatabaseObject> defaultFor,
                                                           Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
    }

    /** The object type as the database's catalogue names it, e.g. {@code FUNCTION}. */
    protected abstract String getObjectType(Database database);

    /**
     * Called once per listed name and once per body read, and each result is filled and kept, so
     * it should return a new object each time.
     */
    protected abstract StoredDatabaseLogic<?> createReturnObject();

    /** Query giving the names ({@code OBJECT_NAME}) of the schema's objects of {@link #getObjectType}. */
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        String owner = schemaName(schema, database);
        if (database instanceof OracleDatabase) {
            // Oracle lists objects in ALL_OBJECTS by owner; every value is escaped as a string
            // literal because the SQL is built by concatenation, with no bound parameters.
            return "SELECT OBJECT_NAME FROM ALL_OBJECTS WHERE OBJECT_TYPE = '"
                    + database.escapeStringForDatabase(getObjectType(database)) + "' AND OWNER = '"
                    + database.escapeStringForDatabase(owner) + "'";
        }
        // Other databases use INFORMATION_SCHEMA.ROUTINES, aliasing ROUTINE_NAME so addTo reads a
        // single column label everywhere.
        return "SELECT ROUTINE_NAME AS OBJECT_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = '"
                + database.escapeStringForDatabase(getObjectType(database)) + "' AND ROUTINE_SCHEMA = '"
                + database.escapeStringForDatabase(owner) + "'";
    }

    /** Query giving the body ({@code OBJECT_BODY}) of one object. */
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        String owner = schemaName(example.getSchema(), database);
        if (database instanceof MSSQLDatabase) {
            // SQL Server reads the body with OBJECT_DEFINITION on the escaped schema.name pair,
            // which is then escaped again as a string literal because it sits inside quotes.
            String qualified = database.escapeObjectName(owner, Schema.class) + "."
                    + database.escapeObjectName(example.getName(), example.getClass());
            return "SELECT OBJECT_DEFINITION(OBJECT_ID('" + database.escapeStringForDatabase(qualified)
                    + "')) AS OBJECT_BODY";
        }
        // Type, schema and name are all matched, so only rows for this one object come back.
        return "SELECT ROUTINE_DEFINITION AS OBJECT_BODY FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = '"
                + database.escapeStringForDatabase(getObjectType(database)) + "' AND ROUTINE_SCHEMA = '"
                + database.escapeStringForDatabase(owner) + "' AND ROUTINE_NAME = '"
                + database.escapeStringForDatabase(example.getName()) + "'";
    }

    /** Reads one object with {@link #getSnapshotObjectSql}; null when the database has no such object. */
    @SuppressWarnings("rawtypes")
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example)
            throws DatabaseException {
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(getSnapshotObjectSql(example, database)));
        // No rows means the database has no such object; null tells the caller it was not found.
        if (rows.isEmpty()) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        Boolean valid = null;
        // A body split over several rows is joined in row order; null pieces are skipped.
        for (Map<String, ?> row : rows) {
            Object text = row.get("OBJECT_BODY");
            if (text != null) {
                body.append(text);
            }
            // The first row that has a STATUS key sets validity; the key is matched only in this
            // exact case, and the queries above do not select it, so valid stays null unless an
            // overriding query adds it.
            if (row.containsKey("STATUS") && valid == null) {
                valid = "VALID".equals(row.get("STATUS"));
            }
        }
        StoredDatabaseLogic<?> found = createReturnObject();
        found.setName(example.getName());
        found.setSchema(example.getSchema());
        found.setBody(body.toString());
        // Without a STATUS, the new object's validity is left at its default.
        if (valid != null) {
            found.setValid(valid);
        }
        return found;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // An example marked liquibaseComplete is returned as it is, with no query.
        if (Boolean.TRUE.equals(example.getAttribute("liquibaseComplete", Boolean.class))) {
            return example;
        }
        // The example is cast to stored logic; any other type throws ClassCastException.
        return performSnapshotAndBuildStoredObject(snapshot.getDatabase(), (StoredDatabaseLogic<?>) example);
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Only schemas get children here; any other found object is ignored.
        if (!(foundObject instanceof Schema)) {
            return;
        }
        Schema schema = (Schema) foundObject;
        Database database = snapshot.getDatabase();
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(getAddToSql(schema, database)));
        for (Map<String, ?> row : rows) {
            StoredDatabaseLogic<?> object = createReturnObject();
            // String.valueOf turns a missing OBJECT_NAME into the text "null" rather than a null
            // name.
            object.setName(String.valueOf(value(row, "OBJECT_NAME")));
            object.setSchema(schema);
            // Each object is only named and attached here; its body is read later by
            // snapshotObject.
            schema.addDatabaseObject(object);
        }
    }

    /** A row's value under the key in any case (drivers differ in the case of column labels). */
    public static Object value(Map<String, ?> row, String key) {
        // Exact key first, then a case-insensitive scan; e.g. a row keyed object_name is found for
        // OBJECT_NAME. Null means either no such key or a null value.
        if (row.containsKey(key)) {
            return row.get(key);
        }
        for (Map.Entry<String, ?> entry : row.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The schema name the catalogue stores (the catalog where the database has no schemas). */
    private static String schemaName(Schema schema, Database database) {
        // No schema means the database's default schema.
        if (schema == null) {
            return database.getDefaultSchemaName();
        }
        // Schema name, else catalog name, else the default schema; e.g. a schema with a null name
        // and catalog SALES gives SALES.
        String name = schema.getName() != null ? schema.getName() : schema.getCatalogName();
        return name != null ? name : database.getDefaultSchemaName();
    }
}
