package liquibase.ext.teradata.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.ext.teradata.database.TeradataDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.snapshot.jvm.ForeignKeySnapshotGenerator;
import liquibase.snapshot.jvm.IndexSnapshotGenerator;
import liquibase.snapshot.jvm.UniqueConstraintSnapshotGenerator;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DropForeignKeyConstraintStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Teradata snapshot generators and the foreign-key drop against canned DBC dictionary rows. */
class TeradataDictionaryTest {

    /** Answers the DBC queries with fixed rows, keyed by upper-case labels as the host maps them here. */
    static class CannedExecutor extends JdbcExecutor {
        @Override
        public List<Map<String, ?>> queryForList(SqlStatement statement) throws DatabaseException {
            RawParameterizedSqlStatement raw = (RawParameterizedSqlStatement) statement;
            String sql = raw.getSql();
            List<Map<String, ?>> rows = new ArrayList<>();
            if (sql.contains("DBC.IndicesV") && sql.contains("IndexType = 'U'")) {
                for (Map<String, ?> row : indexRows()) {
                    if ("U".equals(row.get("INDEX_TYPE"))) {
                        rows.add(row("CONSTRAINT_NAME", row.get("INDEX_NAME"), "TABLE_NAME", "orders",
                                "COLUMN_NAME", row.get("COLUMN_NAME"), "INDEX_NUMBER", row.get("INDEX_NUMBER")));
                    }
                }
            } else if (sql.contains("DBC.IndicesV")) {
                rows.addAll(indexRows());
            } else if (sql.contains("DBC.All_RI_ChildrenV")) {
                rows.add(row("FK_NAME", "FK_NAMED", "CHILD_TABLE", "orders", "CHILD_COLUMN", "A1", "PARENT_DB", "sales",
                        "PARENT_TABLE", "customers", "PARENT_COLUMN", "ID1"));
                rows.add(row("FK_NAME", null, "CHILD_TABLE", "orders", "CHILD_COLUMN", "CUSTOMER_ID", "PARENT_DB", "sales",
                        "PARENT_TABLE", "customers", "PARENT_COLUMN", "ID"));
                rows.add(row("FK_NAME", "FK_NAMED", "CHILD_TABLE", "orders", "CHILD_COLUMN", "A2", "PARENT_DB", "sales",
                        "PARENT_TABLE", "customers", "PARENT_COLUMN", "ID2"));
            }
            List<Object> params = raw.getParameters();
            String nameColumn = sql.contains("All_RI") ? "FK_NAME" : sql.contains("IndexType = 'U'") ? "CONSTRAINT_NAME" : null;
            if (sql.contains("AND IndexName = ?")) {
                Object name = params.get(params.size() - 1);
                rows.removeIf(r -> !name.equals(r.get(nameColumn)));
            }
            assertEquals(List.of("sales", "orders"), params.subList(0, 2));
            return rows;
        }
    }

    static List<Map<String, ?>> indexRows() {
        return List.of(
                index(1, "IX_NAME_CITY", "NAME", "S", "Y"), index(1, "IX_NAME_CITY", "CITY", "S", "Y"),
                index(2, null, "ID", "K", "Y"), index(3, "?", "EMAIL", "U", "Y"), index(4, "", "X", "S", "N"));
    }

    static Map<String, ?> index(int number, String name, String column, String type, String unique) {
        return row("INDEX_NUMBER", number, "INDEX_NAME", name, "COLUMN_NAME", column, "INDEX_TYPE", type, "UNIQUE_FLAG", unique);
    }

    static Map<String, Object> row(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static class Factory extends SnapshotGeneratorFactory {
        SortedSet<SnapshotGenerator> generators(Class<? extends DatabaseObject> type, TeradataDatabase db) {
            return getGenerators(type, db);
        }
    }

    @TempDir
    Path dir;
    TeradataDatabase db;
    DatabaseSnapshot snapshot;
    Table orders;

    @BeforeEach
    void setUp() throws Exception {
        db = new TeradataDatabase();
        db.setConnection(new OfflineConnection("offline:teradata?changeLogFile=" + dir.resolve("dictionary.csv"),
                Scope.getCurrentScope().getResourceAccessor()));
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db, new CannedExecutor());
        snapshot = new EmptyDatabaseSnapshot(db);
        orders = (Table) new Table().setName("orders").setSchema(new Schema((String) null, "sales"));
    }

    @AfterEach
    void tearDown() {
        Scope.getCurrentScope().getSingleton(ExecutorService.class).clearExecutor("jdbc", db);
    }

    @Test
    void hostRanksTheTeradataGeneratorsAboveTheCoreOnesTheyReplace() {
        Factory factory = new Factory();
        Map<Class<? extends DatabaseObject>, List<Class<?>>> pairs = Map.of(
                Index.class, List.of(IndexSnapshotGeneratorTeradata.class, IndexSnapshotGenerator.class),
                UniqueConstraint.class, List.of(UniqueConstraintSnapshotGeneratorTeradata.class, UniqueConstraintSnapshotGenerator.class),
                ForeignKey.class, List.of(ForeignKeySnapshotGeneratorTeradata.class, ForeignKeySnapshotGenerator.class));
        pairs.forEach((type, pair) -> {
            List<Class<?>> order = factory.generators(type, db).stream().<Class<?>>map(Object::getClass).toList();
            assertTrue(order.contains(pair.get(0)), order::toString);
            assertTrue(!order.contains(pair.get(1)) || order.indexOf(pair.get(0)) < order.indexOf(pair.get(1)), order::toString);
            SnapshotGenerator teradata = factory.generators(type, db).stream().filter(g -> g.getClass() == pair.get(0)).findFirst().orElseThrow();
            assertEquals(List.of(pair.get(1)), Arrays.asList(teradata.replaces()));
        });
    }

    @Test
    void indexesGetTheirColumnsAndSyntheticNames() throws Exception {
        IndexSnapshotGeneratorTeradata generator = new IndexSnapshotGeneratorTeradata();
        generator.addTo(orders, snapshot);
        Map<String, Index> byName = orders.getIndexes().stream().collect(Collectors.toMap(Index::getName, i -> i));
        assertEquals(List.of("IX_NAME_CITY", "PK_ORDERS", "UQ_ORDERS_EMAIL", "IDX_ORDERS_X"),
                orders.getIndexes().stream().map(Index::getName).toList());
        Index named = byName.get("IX_NAME_CITY");
        assertEquals(List.of("NAME", "CITY"), named.getColumns().stream().map(Column::getName).toList());
        assertTrue(named.isUnique());
        assertFalse(byName.get("IDX_ORDERS_X").isUnique());

        Index byExampleName = new Index().setName("ix_name_city").setRelation(orders);
        assertEquals("IX_NAME_CITY", ((Index) generator.snapshotObject(byExampleName, snapshot)).getName());
        Index byColumns = new Index().setRelation(orders);
        byColumns.addColumn(new Column("email"));
        assertEquals("UQ_ORDERS_EMAIL", ((Index) generator.snapshotObject(byColumns, snapshot)).getName());
        assertNull(generator.snapshotObject(new Index().setName("nope").setRelation(orders), snapshot));
    }

    @Test
    void uniqueConstraintsIncludingSyntheticNames() throws Exception {
        UniqueConstraintSnapshotGeneratorTeradata generator = new UniqueConstraintSnapshotGeneratorTeradata();
        assertEquals(List.of("UQ_ORDERS_EMAIL"), generator.listConstraints(orders, snapshot, orders.getSchema()).stream()
                .map(r -> r.getString("CONSTRAINT_NAME")).toList());
        UniqueConstraint example = new UniqueConstraint("UQ_ORDERS_EMAIL", null, "sales", "orders");
        List<Map<String, ?>> columns = generator.listColumns(example, db, snapshot);
        assertEquals(List.of(Map.of("CONSTRAINT_NAME", "UQ_ORDERS_EMAIL", "COLUMN_NAME", "EMAIL")), columns);
    }

    @Test
    void foreignKeysNamedAndUnnamed() throws Exception {
        ForeignKeySnapshotGeneratorTeradata generator = new ForeignKeySnapshotGeneratorTeradata();
        generator.addTo(orders, snapshot);
        assertEquals(List.of("FK_NAMED", "FK_ORDERS_CUSTOMERS"),
                orders.getOutgoingForeignKeys().stream().map(ForeignKey::getName).sorted().toList());

        ForeignKey named = (ForeignKey) generator.snapshotObject(new ForeignKey().setName("FK_NAMED").setForeignKeyTable(orders), snapshot);
        assertEquals(List.of("A1", "A2"), named.getForeignKeyColumns().stream().map(Column::getName).toList());
        assertEquals(List.of("ID1", "ID2"), named.getPrimaryKeyColumns().stream().map(Column::getName).toList());
        assertEquals("customers", named.getPrimaryKeyTable().getName());
        assertEquals("sales", named.getPrimaryKeyTable().getSchema().getName());
        ForeignKey unnamed = (ForeignKey) generator.snapshotObject(
                new ForeignKey().setName("fk_orders_customers").setForeignKeyTable(orders), snapshot);
        assertEquals(List.of("CUSTOMER_ID"), unnamed.getForeignKeyColumns().stream().map(Column::getName).toList());
    }

    @Test
    void unnamedMultiColumnKeysStayWhole() throws Exception {
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", db, new JdbcExecutor() {
            @Override
            public List<Map<String, ?>> queryForList(SqlStatement statement) {
                String sql = ((RawParameterizedSqlStatement) statement).getSql();
                if (sql.contains("All_RI")) {
                    return sql.contains("IndexName = ?") ? List.of() : List.of(
                            row("CHILD_COLUMN", "C1", "PARENT_TABLE", "customers", "PARENT_COLUMN", "ID1"),
                            row("CHILD_COLUMN", "C2", "PARENT_TABLE", "customers", "PARENT_COLUMN", "ID2"));
                }
                return List.of(index(7, null, "A", "U", "Y"), index(7, null, "B", "U", "Y"));
            }
        });
        new IndexSnapshotGeneratorTeradata().addTo(orders, snapshot);
        assertEquals(List.of("UQ_ORDERS_A[A, B]"), orders.getIndexes().stream()
                .map(i -> i.getName() + i.getColumns().stream().map(Column::getName).toList()).toList());
        assertEquals(1, new UniqueConstraintSnapshotGeneratorTeradata().listConstraints(orders, snapshot, orders.getSchema()).size());
        assertEquals("ALTER TABLE sales.orders DROP FOREIGN KEY (C1, C2) REFERENCES sales.customers(ID1, ID2)",
                drop("FK_ORDERS_CUSTOMERS"));
    }

    @Test
    void dropForeignKeyUsesTheDictionary() {
        assertEquals("ALTER TABLE sales.orders DROP CONSTRAINT FK_NAMED", drop("FK_NAMED"));
        assertEquals("ALTER TABLE sales.orders DROP FOREIGN KEY (CUSTOMER_ID) REFERENCES sales.customers(ID)",
                drop("FK_ORDERS_CUSTOMERS"));
        assertEquals("ALTER TABLE sales.orders DROP CONSTRAINT FK_GONE", drop("FK_GONE"));
    }

    private String drop(String name) {
        Sql[] sql = SqlGeneratorFactory.getInstance().generateSql(
                new DropForeignKeyConstraintStatement(null, "sales", "orders", name), db);
        return Arrays.stream(sql).map(Sql::toSql).collect(Collectors.joining("\n"));
    }
}
