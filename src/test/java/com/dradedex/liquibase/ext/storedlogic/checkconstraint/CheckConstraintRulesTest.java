/*
 * Builds check-constraint fixtures in a PostgreSQL schema and in MariaDB tables, then reads them
 * back through whole-schema snapshots, per-table addTo calls, single-object lookups and the
 * per-database service. Offline databases are used to check query texts and priorities, and plain
 * objects are used to check row mapping and equality. setUp must run before any test and tearDown
 * removes everything afterwards. One test drops a constraint and re-adds it in a finally block, so
 * the PostgreSQL fixture ends the run as setUp built it.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.storedlogic.StoredLogicSnapshotJobTest;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres.PostgresCheckConstraintSnapshotGenerator;
import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import static com.dradedex.liquibase.ext.storedlogic.StoredLogicSnapshotJobTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules of the check-constraint generators and service. */
class CheckConstraintRulesTest {

    /**
     * Each statement list drops before it creates, so leftovers from an interrupted run cannot
     * make the CREATE statements fail.
     */
    @BeforeAll
    static void setUp() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            // The quoted "Mixed_Chk" keeps its mixed case in PostgreSQL, which lets a later lookup
            // by the lowercase "mixed_chk" show that names match regardless of case.
            sql(pg, "DROP SCHEMA IF EXISTS ccr CASCADE", "CREATE SCHEMA ccr",
                    "CREATE TABLE ccr.t (a INT CONSTRAINT \"Mixed_Chk\" CHECK (a > 0), b INT CONSTRAINT ccr_b CHECK (b < 9))",
                    "CREATE TABLE ccr.u (c INT CONSTRAINT ccr_c CHECK (c <> 3))");
        }
        try (Database maria = TestDatabases.mariadb()) {
            // Both MariaDB tables put an unnamed column-level check on a column called a, so the
            // service's results hold two constraints named a, each with a different condition.
            sql(maria, "DROP TABLE IF EXISTS ccr_s", "DROP TABLE IF EXISTS ccr_s2", "CREATE TABLE ccr_s2 (a INT CHECK (a > 100))",
                    "CREATE TABLE ccr_s (a INT CHECK (a > 0), b INT, CONSTRAINT ccr_sc CHECK (a < b))");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS ccr CASCADE");
        }
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS ccr_s", "DROP TABLE IF EXISTS ccr_s2");
        }
    }

    /**
     * Flattens each constraint to "table:name:body" in a sorted set, so assertions compare
     * contents without depending on snapshot order.
     */
    private static Set<String> checks(DatabaseSnapshot snapshot) {
        return snapshot.get(CheckConstraint.class).stream()
                .map(c -> c.getTable().getName() + ":" + c.getName() + ":" + c.getBody()).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void postgresSchemaReadAndTableReadAgreeAndADroppedConstraintGoes() throws Exception {
        // the one-constraint query names the table without its schema, so the connection's search path holds it
        try (Database pg = DatabaseFactory.getInstance().openDatabase(StoredLogicSnapshotJobTest.pgUrl("ccr"),
                TestDatabases.PG_USER, TestDatabases.PG_PASSWORD, null, null)) {
            // Table is included in the SnapshotControl because every constraint is reported
            // against its table.
            DatabaseSnapshot whole = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, "ccr"), pg,
                    new SnapshotControl(pg, Table.class, CheckConstraint.class));
            Set<String> bySchema = checks(whole);
            // Bodies come back wrapped in two pairs of parentheses, so CHECK (a > 0) reads as "((a
            // > 0))".
            assertEquals(Set.of("t:Mixed_Chk:((a > 0))", "t:ccr_b:((b < 9))", "u:ccr_c:((c <> 3))"), bySchema);

            // The per-table path starts from an empty snapshot and a fresh Schema; the equality
            // check below passes only if addTo attaches each table's constraints to that Schema
            // object.
            CheckConstraintSnapshotGenerator generator = new CheckConstraintSnapshotGenerator();
            DatabaseSnapshot empty = new liquibase.snapshot.EmptyDatabaseSnapshot(pg, new SnapshotControl(pg, Table.class, CheckConstraint.class));
            Schema schema = new Schema(new Catalog(null), "ccr");
            Set<String> byTable = new TreeSet<>();
            for (String name : new String[]{"t", "u"}) {
                Table table = new Table().setName(name);
                table.setSchema(schema);
                generator.addTo(table, empty);
            }
            byTable.addAll(schema.getDatabaseObjects(CheckConstraint.class).stream()
                    .map(c -> c.getTable().getName() + ":" + c.getName() + ":" + c.getBody()).collect(Collectors.toSet()));
            assertEquals(bySchema, byTable);

            Table t = new Table().setName("t");
            t.setSchema(schema);
            CheckConstraint example = new CheckConstraint().setName("mixed_chk").setTable(t);
            // The lowercase example resolves to the stored constraint, and the result carries the
            // database spelling "Mixed_Chk", not the example's.
            assertEquals("Mixed_Chk", ((CheckConstraint) generator.snapshotObject(example, empty)).getName());

            // Drops a constraint between two snapshots to show that a fresh snapshot no longer
            // reports it.
            sql(pg, "ALTER TABLE ccr.t DROP CONSTRAINT ccr_b");
            try {
                DatabaseSnapshot again = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, "ccr"), pg,
                        new SnapshotControl(pg, Table.class, CheckConstraint.class));
                assertEquals(Set.of("t:Mixed_Chk:((a > 0))", "u:ccr_c:((c <> 3))"), checks(again));
            } finally {
                // Restores ccr_b even when the assertion fails, keeping the fixture identical to
                // what setUp created.
                sql(pg, "ALTER TABLE ccr.t ADD CONSTRAINT ccr_b CHECK (b < 9)");
            }
        }
    }

    /**
     * Only generated SQL and priorities are checked, so offline databases with no server behind
     * them are enough.
     */
    @Test
    void postgresQueryTexts() throws Exception {
        PostgresCheckConstraintSnapshotGenerator postgres = new PostgresCheckConstraintSnapshotGenerator();
        Database offlinePg = DatabaseFactory.getInstance().openDatabase("offline:postgresql", null, null, null, null);
        Database cockroach = DatabaseFactory.getInstance().openDatabase("offline:cockroachdb", null, null, null, null);
        Table table = new Table().setName("t");
        CheckConstraint noSchema = new CheckConstraint().setName("c1");
        // A constraint with no schema makes the single-object query fall back to the database's
        // default schema name.
        assertTrue(postgres.getSnapshotObjectSql(noSchema, offlinePg, table).contains("n.nspname = '" + offlinePg.getDefaultSchemaName() + "'"));
        Schema schema = new Schema(new Catalog(null), "s1");
        // The PostgreSQL schema query carries the conrelid '-' regclass filter, and the
        // CockroachDB variant of the same query leaves it out.
        assertTrue(postgres.getAddToSqlForSchema(schema, null, offlinePg).getSql().contains("conrelid <> '-'::regclass"));
        assertFalse(postgres.getAddToSqlForSchema(schema, null, cockroach).getSql().contains("conrelid <> '-'"));
        // Both generators report -1 for these databases: the PostgreSQL-specific one for offline
        // PostgreSQL, and the general one for CockroachDB.
        assertEquals(-1, postgres.getPriority(CheckConstraint.class, offlinePg));
        assertEquals(-1, new CheckConstraintSnapshotGenerator().getPriority(CheckConstraint.class, cockroach));
    }

    @Test
    void standardServiceOnMariaDbAndItsFactory() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            // The factory picks a service for the connected database; for H2 it returns null, as
            // the end of this test shows.
            CheckConstraintService service = Scope.getCurrentScope().getSingleton(CheckConstraintServiceFactory.class).getService(maria);
            Schema schema = new Schema(new Catalog(maria.getDefaultCatalogName()), null);
            List<CheckConstraint> all = service.getCheckConstraintsForSchema(schema, maria, null).constraints();
            // Collectors.toMap throws on duplicate keys, so filtering to ccr_s first keeps
            // ccr_s2's own constraint named a out of the map.
            Map<String, CheckConstraint> byName = all.stream()
                    .filter(c -> "ccr_s".equals(c.getTable().getName())).collect(Collectors.toMap(CheckConstraint::getName, c -> c));
            // a column-level check is named after its column in each table: each keeps its own condition
            assertTrue(byName.get("a").getBody().contains("> 0"), byName.get("a").getBody());
            assertTrue(all.stream().anyMatch(c -> "ccr_s2".equals(c.getTable().getName()) && c.getBody().contains("> 100")));
            assertEquals(Set.of("a", "ccr_sc"), byName.keySet());
            assertTrue(byName.get("ccr_sc").getBody().contains("<"));
            // The column-level flag is expected only when hasMariaDbLevelColumn reports that the
            // server exposes a level column, so the test holds on servers either way.
            assertEquals(StandardCheckConstraintService.hasMariaDbLevelColumn(maria), byName.get("a").isColumnLevel());
            assertFalse(byName.get("ccr_sc").isColumnLevel());
        }
        // The in-memory H2 database is closed in finally even if the null assertion fails.
        Database h2 = DatabaseFactory.getInstance().openDatabase("jdbc:h2:mem:ccr", "sa", "", null, null);
        try {
            assertNull(Scope.getCurrentScope().getSingleton(CheckConstraintServiceFactory.class).getService(h2));
        } finally {
            h2.close();
        }
        // The Oracle query keeps only type 'C' constraints and binds the owner as a parameter.
        assertTrue(StandardCheckConstraintService.oracleSql().contains("CONSTRAINT_TYPE = 'C' AND OWNER = ?"));
    }

    /**
     * fromRow maps Oracle-style rows (STATUS, VALIDATED) and MySQL-style rows (ENFORCED,
     * CONSTRAINT_LEVEL) onto the same flags; in a row without VALIDATED, validate stays true.
     */
    @Test
    void rowRulesAndGeneratedNotNullChecks() {
        Schema schema = new Schema("c", "s");
        CheckConstraint oracle = CheckConstraintSnapshotGenerator.fromRow(Map.of("CONSTRAINT_NAME", "CK1", "TABLE_NAME", "T",
                "SEARCH_CONDITION", "X > 0", "STATUS", "DISABLED", "VALIDATED", "NOT VALIDATED"), schema);
        assertTrue(oracle.isDisabled());
        assertFalse(oracle.isValidate());
        assertEquals("T", oracle.getTable().getName());
        CheckConstraint mysql = CheckConstraintSnapshotGenerator.fromRow(Map.of("CONSTRAINT_NAME", "ck", "TABLE_NAME", "t",
                "SEARCH_CONDITION", "x > 0", "ENFORCED", "NO", "CONSTRAINT_LEVEL", "Column"), schema);
        assertTrue(mysql.isDisabled());
        assertTrue(mysql.isColumnLevel());
        assertTrue(mysql.isValidate());

        CheckConstraintSnapshotGenerator generator = new CheckConstraintSnapshotGenerator();
        // Only a SYS_-named constraint whose whole body is a single IS NOT NULL counts as
        // generated; a user-chosen name or a compound body is kept as user-defined.
        assertFalse(generator.isUserDefinedConstraint(new CheckConstraint().setName("SYS_C0012").setBody("\"NAME\" IS NOT NULL")));
        assertTrue(generator.isUserDefinedConstraint(new CheckConstraint().setName("NAME_NN").setBody("\"NAME\" IS NOT NULL")));
        assertTrue(generator.isUserDefinedConstraint(new CheckConstraint().setName("SYS_C0013").setBody("A > 0 AND B IS NOT NULL")));
    }

    /**
     * Names match case-insensitively with matching hash codes, and a constraint with no table
     * equals one with a table, but tables in schemas S1 and s2 make two constraints unequal.
     */
    @Test
    void checkConstraintEquality() {
        Table t1 = new Table().setName("t");
        t1.setSchema(new Schema("c", "S1"));
        Table t2 = new Table().setName("t");
        t2.setSchema(new Schema("c", "s2"));
        CheckConstraint a = new CheckConstraint().setName("CK").setTable(t1);
        CheckConstraint sameOtherCase = new CheckConstraint().setName("ck").setTable(t1);
        CheckConstraint noTable = new CheckConstraint().setName("Ck");
        assertEquals(a, sameOtherCase);
        assertEquals(a.hashCode(), sameOtherCase.hashCode());
        assertEquals(a, noTable);
        assertNotEquals(a, new CheckConstraint().setName("ck").setTable(t2));
        assertTrue(noTable.isValidate());
        assertNull(noTable.getContainingObjects());
    }
}
