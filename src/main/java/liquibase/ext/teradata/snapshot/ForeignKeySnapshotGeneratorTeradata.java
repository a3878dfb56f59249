/*
 * Reads a Teradata table's foreign keys from the DBC.All_RI_ChildrenV dictionary view instead of
 * JDBC metadata. addTo registers a ForeignKey that holds only a name for each distinct constraint
 * on a snapshotted table. snapshotObject fills in one such key: it reruns the same query, keeps
 * the rows whose name matches, and builds the column pairs and the parent table. Both steps name
 * unnamed keys through resolveFkName, so the names they produce agree. On any other database both
 * methods defer to the core generator.
 */
package liquibase.ext.teradata.snapshot;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.teradata.database.TeradataDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ForeignKeySnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Teradata-specific ForeignKeySnapshotGenerator to detect existing foreign keys from DBC.All_RI_ChildrenV.
 */
public class ForeignKeySnapshotGeneratorTeradata extends ForeignKeySnapshotGenerator {

    /**
     * Returns one row per child and parent column pair, so a multi-column key yields several rows
     * under one FK_NAME. The parameters are the child database and table names, and TRIM strips
     * surrounding blanks from the dictionary values.
     */
    private static final String FK_QUERY =
            "SELECT TRIM(IndexName) AS FK_NAME, TRIM(ChildTable) AS CHILD_TABLE, "
                    + "TRIM(ChildKeyColumn) AS CHILD_COLUMN, TRIM(ParentTable) AS PARENT_TABLE, "
                    + "TRIM(ParentKeyColumn) AS PARENT_COLUMN, TRIM(ParentDB) AS PARENT_DB "
                    + "FROM DBC.All_RI_ChildrenV "
                    + "WHERE ChildDB = ? AND ChildTable = ?";

    /**
     * Adds PRIORITY_DATABASE to the inherited priority so this generator outranks the core one on
     * Teradata, and opts out with PRIORITY_NONE on every other database.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof TeradataDatabase) {
            return super.getPriority(objectType, database) + PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    /**
     * Declares the core ForeignKeySnapshotGenerator as replaced, so the two generators do not both
     * run.
     */
    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{ ForeignKeySnapshotGenerator.class };
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Foreign keys are found per table. Other found objects add nothing, and neither does a
        // snapshot that excludes foreign keys or runs against a database without them.
        if (!(foundObject instanceof Table)) {
            return;
        }

        if (!snapshot.getSnapshotControl().shouldInclude(ForeignKey.class)) {
            return;
        }

        if (!snapshot.getDatabase().supports(ForeignKey.class)) {
            return;
        }

        Table table = (Table) foundObject;
        Database database = snapshot.getDatabase();

        // Non-Teradata databases keep the inherited JDBC metadata behaviour.
        if (!(database instanceof TeradataDatabase)) {
            super.addTo(foundObject, snapshot);
            return;
        }

        Schema schema = table.getSchema();
        // The database corrects the schema and table names so that they compare equal to the
        // dictionary's ChildDB and ChildTable values.
        String schemaName = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
        String tableName = database.correctObjectName(table.getName(), Table.class);

        try {
            List<Map<String, ?>> rows = executeQuery(database, FK_QUERY, schemaName, tableName);

            // A key with several columns returns one row per column, so a name already added is
            // skipped: rows FK_A, FK_A and FK_B give two keys. Only the name and the child table
            // are set here; the columns come from snapshotObject.
            Set<String> seenFks = new HashSet<>();
            for (Map<String, ?> row : rows) {
                String fkName = resolveFkName(row, tableName);
                ForeignKey fk = new ForeignKey().setName(fkName).setForeignKeyTable(table);

                if (seenFks.add(fk.getName())) {
                    table.getOutgoingForeignKeys().add(fk);
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed query, reaches the caller as a DatabaseException.
            throw new DatabaseException(e);
        }
    }

    /**
     * Rebuilds the one foreign key the example names. It reruns the child-table query and keeps
     * only rows whose resolved name matches, ignoring case. An example with no name matches no row
     * and yields null.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        Database database = snapshot.getDatabase();

        if (!(database instanceof TeradataDatabase)) {
            return super.snapshotObject(example, snapshot);
        }

        // The example must be a ForeignKey with its child table set, as addTo creates it.
        ForeignKey exampleFk = (ForeignKey) example;
        Table fkTable = exampleFk.getForeignKeyTable();
        Schema schema = fkTable.getSchema();
        String schemaName = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
        String tableName = database.correctObjectName(fkTable.getName(), Table.class);

        try {
            List<Map<String, ?>> rows = executeQuery(database, FK_QUERY, schemaName, tableName);

            ForeignKey foreignKey = null;
            for (Map<String, ?> row : rows) {
                String fkName = resolveFkName(row, tableName);

                if (!fkName.equalsIgnoreCase(example.getName())) {
                    continue;
                }

                // The first matching row creates the key and sets its parent table; later rows for
                // the same key only add columns.
                if (foreignKey == null) {
                    foreignKey = new ForeignKey();
                    foreignKey.setName(fkName);
                    foreignKey.setForeignKeyTable(fkTable);

                    // The parent table goes in the parent database returned by the query, which is
                    // both the catalog and the schema name, as the child's database is.
                    String parentTable = ((String) row.get("PARENT_TABLE")).trim();
                    String parentDb = ((String) row.get("PARENT_DB")).trim();
                    Table pkTable = (Table) new Table().setName(parentTable).setSchema(
                            new Schema(parentDb, parentDb));
                    foreignKey.setPrimaryKeyTable(pkTable);

                    // Deferrability is set to false for every key built here; it is not read from
                    // the dictionary.
                    foreignKey.setDeferrable(false);
                    foreignKey.setInitiallyDeferred(false);
                }

                // Each row adds one child column and the parent column from the same row, appended
                // together so that the two lists stay paired by position.
                String childCol = ((String) row.get("CHILD_COLUMN")).trim();
                String parentCol = ((String) row.get("PARENT_COLUMN")).trim();

                Column fkColumn = new Column(childCol).setRelation(fkTable);
                Column pkColumn = new Column(parentCol).setRelation(foreignKey.getPrimaryKeyTable());

                foreignKey.addForeignKeyColumn(fkColumn);
                foreignKey.addPrimaryKeyColumn(pkColumn);
            }

            // The backing index is an unnamed index on the child columns, marked as associated
            // with a foreign key, and is not read from the dictionary.
            if (foreignKey != null) {
                Index exampleIndex = new Index().setRelation(foreignKey.getForeignKeyTable());
                exampleIndex.getColumns().addAll(foreignKey.getForeignKeyColumns());
                exampleIndex.addAssociatedWith("foreignKey");
                foreignKey.setBackingIndex(exampleIndex);

                // A key already in the snapshot, or one that matched no rows, returns null.
                if (!snapshot.get(ForeignKey.class).contains(foreignKey)) {
                    return foreignKey;
                }
            }
            return null;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Uses the trimmed dictionary name; when that is null or blank, it builds FK_<CHILD>_<PARENT>
     * in upper case. Child ORDERS and parent customers give FK_ORDERS_CUSTOMERS, and a null parent
     * gives FK_ORDERS_NULL.
     */
    private String resolveFkName(Map<String, ?> row, String childTable) {
        String fkName = (String) row.get("FK_NAME");
        if (fkName != null) fkName = fkName.trim();
        if (fkName == null || fkName.isEmpty()) {
            String parentTable = (String) row.get("PARENT_TABLE");
            if (parentTable != null) parentTable = parentTable.trim();
            fkName = ("FK_" + childTable + "_" + parentTable).toUpperCase();
        }
        return fkName;
    }

    /**
     * Runs a parameterized statement through the current scope's JDBC executor and returns each
     * row as a map keyed by column name.
     */
    private List<Map<String, ?>> executeQuery(Database database, String sql, Object... params) throws DatabaseException {
        return Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(sql, params));
    }
}
