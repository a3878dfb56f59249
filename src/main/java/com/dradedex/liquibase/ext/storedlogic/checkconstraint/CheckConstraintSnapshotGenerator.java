/*
 * Reads check constraints and attaches them to their schemas. When a schema is snapshotted, addTo
 * reads all its constraints at once, either through a PostgreSQL catalogue query or through the
 * service. It files them in constraintsByTableName under a catalog.schema/table key and marks the
 * schema as bulk loaded. Later table hits and by-name lookups are then answered from that map,
 * while tables of schemas that were not bulk loaded are queried on their own. All fields are state
 * tied to lastSnapshot, so every entry point first calls startSnapshot, which clears that state
 * when a new snapshot arrives.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres.PostgresCheckConstraintSnapshotGenerator;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Snapshots check constraints on PostgreSQL (not CockroachDB), MySQL/MariaDB and Oracle. A schema's constraints are
 * read once and kept per table for the snapshot; a table whose schema was not read is read on its own.
 */
public class CheckConstraintSnapshotGenerator extends JdbcSnapshotGenerator {

    /** A one-column NOT NULL condition, as databases generate them. */
    private static final Pattern NOT_NULL_CHECK = Pattern.compile("^\\s*\"?[^\"\\s]+\"?\\s+IS\\s+NOT\\s+NULL\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The snapshot the cached state belongs to; startSnapshot compares it by identity.
     */
    protected DatabaseSnapshot lastSnapshot;
    /**
     * Constraints per table key "catalogue.schema/table" with the table part lower-cased; null
     * until a schema is bulk read in the current snapshot.
     */
    protected Map<String, List<CheckConstraint>> constraintsByTableName;
    /**
     * Keys of schemas whose constraints were read in full; membership means table lookups use the
     * map instead of querying.
     */
    protected Set<String> bulkLoadedSchemaKeys = new HashSet<>();
    /**
     * Set after a schema's bulk read and reset when a new snapshot starts.
     */
    protected boolean foundAllCheckConstraints;

    public CheckConstraintSnapshotGenerator() {
        // Produces CheckConstraint objects and is called to add them when a schema or a table is
        // snapshotted.
        super(CheckConstraint.class, new Class[]{Schema.class, Table.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // CockroachDB is excluded even though it is a PostgresDatabase subtype; every other
        // database outside the three families gets PRIORITY_NONE, so this generator declines it.
        if ((database instanceof PostgresDatabase && !(database instanceof CockroachDatabase))
                || database instanceof MySQLDatabase || database instanceof OracleDatabase) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        CheckConstraint wanted = (CheckConstraint) example;
        Database database = snapshot.getDatabase();
        // Runs before any cache read, so state left from an earlier snapshot is never used.
        startSnapshot(snapshot);
        Table table = wanted.getTable();
        Schema schema = table != null ? table.getSchema() : null;
        List<CheckConstraint> candidates;
        // For a bulk-loaded schema the answer comes from the map with no query; e.g. table ORDERS
        // looks up the schema key followed by "/orders".
        if (schema != null && bulkLoadedSchemaKeys.contains(computeSchemaKey(schema, database))) {
            // With the schema marked but no map, only an example that already carries a body is
            // returned; any other counts as not found.
            if (constraintsByTableName == null) {
                // a licensed bulk read put the constraints on the schema itself and kept no map
                return wanted.getBody() != null ? wanted : null;
            }
            // A table with no entry gives an empty list, and so null below.
            candidates = constraintsByTableName.getOrDefault(tableKey(schema, table.getName(), database), Collections.emptyList());
        } else if (table != null) {
            // Schema not bulk loaded: this table is queried on its own.
            candidates = readTable(table, snapshot);
        } else {
            // Without a table there is nothing to look the constraint up by.
            return null;
        }
        for (CheckConstraint candidate : candidates) {
            // Names match ignoring case, and the first match wins.
            if (candidate.getName() != null && candidate.getName().equalsIgnoreCase(wanted.getName())) {
                // The candidate is given the caller's table object in place of the bare table
                // built from the row.
                candidate.setTable(table);
                return candidate;
            }
        }
        return null;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Does nothing when the snapshot excludes check constraints, so no queries run at all.
        if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
            return;
        }
        Database database = snapshot.getDatabase();
        startSnapshot(snapshot);
        if (foundObject instanceof Schema) {
            Schema schema = (Schema) foundObject;
            // Null means no reader for this database; the schema stays unmarked, so its tables are
            // each read on their own later.
            List<CheckConstraint> constraints = readSchema(schema, snapshot);
            if (constraints == null) {
                return;
            }
            // Drops any earlier entries for this schema first, so reading it twice does not
            // duplicate constraints in the map.
            invalidateSchemaCache(schema, database);
            if (constraintsByTableName == null) {
                constraintsByTableName = new HashMap<>();
            }
            for (CheckConstraint constraint : constraints) {
                // Keyed by the constraint's own table name; e.g. a row for table ORDERS lands
                // under the schema key plus "/orders", the same key a later table lookup builds.
                constraintsByTableName.computeIfAbsent(tableKey(schema, constraint.getTable().getName(), database),
                        k -> new ArrayList<>()).add(constraint);
                // the host goes through a schema's objects only after its addTo, so they are put there now too
                if (isUserDefinedConstraint(constraint)) {
                    // System NOT NULL checks stay in the map for by-name lookups but are not added
                    // to the schema.
                    schema.addDatabaseObject(constraint);
                }
            }
            // Marked only after the map is filled; invalidateSchemaCache above had removed this
            // key.
            bulkLoadedSchemaKeys.add(computeSchemaKey(schema, database));
            foundAllCheckConstraints = true;
        } else if (foundObject instanceof Table) {
            Table table = (Table) foundObject;
            Schema schema = table.getSchema();
            List<CheckConstraint> constraints;
            // Tables of a bulk-loaded schema reuse the map, and a null map gives no constraints.
            if (schema != null && bulkLoadedSchemaKeys.contains(computeSchemaKey(schema, database))) {
                constraints = constraintsByTableName == null ? Collections.emptyList()
                        : constraintsByTableName.getOrDefault(tableKey(schema, table.getName(), database), Collections.emptyList());
            } else {
                constraints = readTable(table, snapshot);
            }
            for (CheckConstraint constraint : constraints) {
                if (isUserDefinedConstraint(constraint)) {
                    // The constraint is tied to this table object and attached to the table's
                    // schema, not to the table, so the table must have a schema here.
                    constraint.setTable(table);
                    table.getSchema().addDatabaseObject(constraint);
                }
            }
        }
    }

    /** A new snapshot object starts with no state from the previous one. */
    private void startSnapshot(DatabaseSnapshot snapshot) {
        // Compared by identity: any different snapshot object resets the map, the loaded-schema
        // set and the flag.
        if (snapshot != lastSnapshot) {
            lastSnapshot = snapshot;
            constraintsByTableName = null;
            bulkLoadedSchemaKeys = new HashSet<>();
            foundAllCheckConstraints = false;
        }
    }

    /** All check constraints of the schema, or null where this database has no way to read them. */
    private List<CheckConstraint> readSchema(Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        Database database = snapshot.getDatabase();
        if (database instanceof PostgresDatabase) {
            // PostgreSQL uses its own schema-wide catalogue query; each row becomes one constraint
            // on a bare table named in that row.
            String sql = new PostgresCheckConstraintSnapshotGenerator().getAddToSqlForSchema(schema, snapshot, database).getSql();
            List<CheckConstraint> constraints = new ArrayList<>();
            for (Map<String, ?> row : query(database, sql)) {
                constraints.add(fromRow(row, schema));
            }
            return constraints;
        }
        CheckConstraintService service = Scope.getCurrentScope().getSingleton(CheckConstraintServiceFactory.class).getService(database);
        // Other databases go through the factory's service; the result is null when no service
        // supports the database.
        return service == null ? null : service.getCheckConstraintsForSchema(schema, database, snapshot).constraints();
    }

    /** The check constraints of one table, read on their own. */
    private List<CheckConstraint> readTable(Table table, DatabaseSnapshot snapshot) throws DatabaseException {
        Database database = snapshot.getDatabase();
        List<CheckConstraint> constraints = new ArrayList<>();
        if (database instanceof PostgresDatabase) {
            PostgresCheckConstraintSnapshotGenerator postgres = new PostgresCheckConstraintSnapshotGenerator();
            // PostgreSQL per table: one query lists the constraint names, then one query per name
            // reads its details, so n constraints cost n + 1 queries.
            for (Map<String, ?> nameRow : query(database, postgres.getAddToSql(database, table))) {
                CheckConstraint example = new CheckConstraint().setName(String.valueOf(AbstractStoredDatabaseLogicSnapshotGenerator.value(nameRow, "CONSTRAINT_NAME")));
                example.setTable(table);
                for (Map<String, ?> row : query(database, postgres.getSnapshotObjectSql(example, database, table))) {
                    constraints.add(fromRow(row, table.getSchema()));
                }
            }
            return constraints;
        }
        // Elsewhere the whole schema is read and filtered to this table by name, ignoring case;
        // the result is not cached, so each such table repeats the schema read, and with no
        // service the list stays empty.
        List<CheckConstraint> all = readSchema(table.getSchema(), snapshot);
        if (all != null) {
            for (CheckConstraint constraint : all) {
                if (constraint.getTable().getName().equalsIgnoreCase(table.getName())) {
                    constraints.add(constraint);
                }
            }
        }
        return constraints;
    }

    /**
     * Every query here runs as raw SQL without parameters through the current scope's jdbc
     * executor.
     */
    private static List<Map<String, ?>> query(Database database, String sql) throws DatabaseException {
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(sql));
    }

    /** A catalogue row ({@code CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, ...}) as a check constraint of the schema. */
    static CheckConstraint fromRow(Map<String, ?> row, Schema schema) {
        // The table is a new, bare Table holding only the row's name and the given schema; callers
        // swap in the real table where they have one.
        CheckConstraint constraint = new CheckConstraint().setName(text(row, "CONSTRAINT_NAME"));
        Table table = new Table().setName(text(row, "TABLE_NAME"));
        table.setSchema(schema);
        constraint.setTable(table);
        constraint.setBody(text(row, "SEARCH_CONDITION"));
        // Disabled when STATUS is DISABLED or ENFORCED is NO, ignoring case; e.g. STATUS ENABLED
        // with ENFORCED YES gives false, and missing columns also give false.
        constraint.setDisabled("DISABLED".equalsIgnoreCase(text(row, "STATUS")) || "NO".equalsIgnoreCase(text(row, "ENFORCED")));
        // validate is only ever set to false here; otherwise the object's default is kept.
        if ("NOT VALIDATED".equalsIgnoreCase(text(row, "VALIDATED"))) {
            constraint.setValidate(false);
        }
        if ("Column".equalsIgnoreCase(text(row, "CONSTRAINT_LEVEL"))) {
            constraint.setColumnLevel(true);
        }
        return constraint;
    }

    private static String text(Map<String, ?> row, String key) {
        // Column labels are found in any case through the shared helper, and values are turned
        // into text.
        Object value = AbstractStoredDatabaseLogicSnapshotGenerator.value(row, key);
        return value == null ? null : value.toString();
    }

    /** Forgets that the schema was read, and the constraints read for its tables. */
    protected void invalidateSchemaCache(Schema schema, Database database) {
        String schemaKey = computeSchemaKey(schema, database);
        bulkLoadedSchemaKeys.remove(schemaKey);
        if (constraintsByTableName != null) {
            // Removes every table key of the schema by its "schemaKey/" prefix; the slash keeps
            // clearing schema a.b from also clearing a.bc.
            constraintsByTableName.keySet().removeIf(key -> key.startsWith(schemaKey + "/"));
        }
    }

    /** The schema's catalog and schema names, corrected for the database, joined by a dot. */
    protected String computeSchemaKey(Schema schema, Database database) {
        // Both halves go through correctObjectName, so a key built from a table's schema matches
        // one built from a bulk-loaded schema whenever the database folds case the same way.
        return database.correctObjectName(schema.getCatalogName(), Catalog.class) + "."
                + database.correctObjectName(schema.getName(), Schema.class);
    }

    private String tableKey(Schema schema, String tableName, Database database) {
        // The table part is lower-cased with Locale.ROOT so lookups ignore case without locale
        // effects; a null name becomes an empty part.
        return computeSchemaKey(schema, database) + "/" + (tableName == null ? "" : tableName.toLowerCase(Locale.ROOT));
    }

    /**
     * False for the one-column NOT NULL checks a database generates itself under a system name (Oracle's
     * {@code "COL" IS NOT NULL} named {@code SYS_C...}); true otherwise.
     */
    protected boolean isUserDefinedConstraint(CheckConstraint constraint) {
        String name = constraint.getName();
        String body = constraint.getBody();
        // A constraint is hidden only when both parts hold; e.g. SYS_C0012 with body "EMAIL" IS
        // NOT NULL is hidden, while SYS_C0012 with AGE > 0, or CK_EMAIL with a NOT NULL body, is
        // kept.
        return !(name != null && name.toUpperCase(Locale.ROOT).startsWith("SYS_")
                && body != null && NOT_NULL_CHECK.matcher(body).matches());
    }

    /** An SQL text built for a query. */
    public static class SqlExt {
        /**
         * Set once in the constructor; getSql returns it unchanged.
         */
        private final String sql;

        public SqlExt(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }
    }
}
