package com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Postgres-specific snapshot generator for check constraints. The constraint condition is retrieved with the
 * function call pg_get_constraintdef, so the queries are specific to Postgres.
 *
 */
public class PostgresCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

    /**
     * Always gives a negative priority, so this generator is never picked by priority lookup.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        return PRIORITY_NONE;
    }


    public String getSnapshotObjectSql(DatabaseObject databaseObject, Database database, Table table) {
        Schema schema = databaseObject.getSchema();
        // Falls back to the database default schema when the object has no schema or its schema
        // has no name.
        String schemaName = ((schema != null) && (schema.getName() != null)) ? schema.getName()
                : database.getDefaultSchemaName();

        // For a hypothetical check on sales.orders, the regclass text "sales.orders" becomes
        // TABLE_NAME "orders", and a definition "CHECK ((price > 0))" becomes SEARCH_CONDITION
        // "((price > 0))". STATUS is always the constant 'ENABLED'.
        return String.format(
            "SELECT " +
                "replace(replace(CAST(conrelid::regclass as text), n.nspname || '.',''), '\"', '') AS TABLE_NAME, " +
                "conname as CONSTRAINT_NAME, " +
                " replace(pg_get_constraintdef(c.oid),'CHECK ','') as SEARCH_CONDITION, 'ENABLED' AS STATUS " +
                "FROM   pg_constraint c " +
                " JOIN   pg_namespace n ON n.oid = c.connamespace   " +
                "WHERE  contype IN ('c') " +
                "AND conname = '%s' " +
                "AND conrelid = '%s'::regclass " +
                " AND n.nspname = '%s' " +
                "  ORDER  BY conrelid::regclass::text, contype DESC", databaseObject.getName(), table.getName(), schemaName);
    }

    /**
     * Required for bulk loading of all constraints inside of a specified schema.
     */
    public SqlExt getAddToSqlForSchema(DatabaseObject foundObject, DatabaseSnapshot databaseSnapshot, Database database) {
        String tablelessConstraintFilter = "";
        // Exclude constraints without a table (conrelid 0); this filter is not used on CockroachDB
        if (!(database instanceof CockroachDatabase)) {
            tablelessConstraintFilter = "AND conrelid <> '-'::regclass ";
        }
        // The schema name comes only from foundObject, with no default-schema fallback, so a null
        // schema here fails before any query runs.
        String sql = String.format(
            "SELECT replace(replace(CAST(conrelid::regclass as text), n.nspname || '.',''), '\"', '') AS TABLE_NAME, " +
                "conname as CONSTRAINT_NAME, " +
                " replace(pg_get_constraintdef(c.oid),'CHECK ','') as SEARCH_CONDITION, 'ENABLED' AS STATUS " +
                "FROM pg_constraint c " +
                " JOIN   pg_namespace n ON n.oid = c.connamespace   " +
                "WHERE  contype IN ('c') " +
                "AND n.nspname = '%s'  "
            + tablelessConstraintFilter +
            " ORDER  BY conrelid::regclass::text, contype DESC",
            foundObject.getSchema().getName()
        );
        return new SqlExt(sql);
    }

    /**
     * Generates the query that lists the names of the check constraints of a table.
     *
     * @param database the current database
     * @param table    the table we search for to get the metadata of constraints.
     */
    public String getAddToSql(Database database, Table table) {
        // Unlike getSnapshotObjectSql, the table is schema-qualified and double-quoted before the
        // ::regclass cast. Postgres then keeps its case and does not resolve it through the search
        // path.
        return String.format(
            "SELECT " +
                "conname as CONSTRAINT_NAME " +
                "FROM   pg_constraint c " +
                " JOIN   pg_namespace n ON n.oid = c.connamespace   " +
                "WHERE  contype IN ('c') " +
                " AND conrelid = '%s.\"%s\"'::regclass " +
                "  AND    n.nspname = '%s' " +
                "  ORDER  BY conrelid::regclass::text, contype DESC", table.getSchema().getName(), table.getName(), table.getSchema().getName());
    }


}
