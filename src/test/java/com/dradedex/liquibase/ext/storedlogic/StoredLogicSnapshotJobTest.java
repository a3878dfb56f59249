/*
 * Checks that check constraints and functions are found by diffs and snapshots on PostgreSQL and
 * MariaDB, through both the command line and the snapshot factory. Setup builds two PostgreSQL
 * schemas that differ only by a check and a function. It also builds a MariaDB table with a
 * column-level and a table-level check, plus a function written with a CRLF line break. The sql
 * and pgUrl helpers are public so other tests can share them. The plain command-line snapshot is
 * expected to leave checks out, and the check generator reports priority -1 on each dialect.
 */
package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.snapshot.ProCheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.StandardCheckConstraintService;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Check constraints and functions in diffs and snapshots, through the host. */
public class StoredLogicSnapshotJobTest {

    /**
     * Runs each statement in order on the raw JDBC connection, so the first failure stops the
     * rest; the database must have a live JdbcConnection.
     */
    public static void sql(Database db, String... statements) throws Exception {
        try (Statement st = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    public static String pgUrl(String schema) {
        // Appends currentSchema with & when the URL already has a query string, and with ?
        // otherwise.
        return TestDatabases.PG_URL + (TestDatabases.PG_URL.contains("?") ? "&" : "?") + "currentSchema=" + schema;
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            // slj_a.t and slj_b.t have the same columns, so the check and the function are the
            // only differences.
            sql(pg, "DROP SCHEMA IF EXISTS slj_a CASCADE", "DROP SCHEMA IF EXISTS slj_b CASCADE",
                    "CREATE SCHEMA slj_a", "CREATE SCHEMA slj_b",
                    "CREATE TABLE slj_a.t (id INT, q INT)",
                    "CREATE TABLE slj_b.t (id INT, q INT CONSTRAINT slj_chk CHECK (q > 0))",
                    "CREATE FUNCTION slj_b.slj_f(x INT) RETURNS INT LANGUAGE sql AS 'SELECT x + 1'");
        }
        try (Database maria = TestDatabases.mariadb()) {
            // The CRLF in the function body is checked later to be gone from the snapshot body.
            sql(maria, "DROP TABLE IF EXISTS slj_t", "DROP FUNCTION IF EXISTS slj_f",
                    "CREATE TABLE slj_t (a INT CHECK (a > 0), b INT, CONSTRAINT slj_tc CHECK (a < b))",
                    "CREATE FUNCTION slj_f(x INT) RETURNS INT DETERMINISTIC\r\nRETURN x + 1");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS slj_a CASCADE", "DROP SCHEMA IF EXISTS slj_b CASCADE");
        }
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS slj_t", "DROP FUNCTION IF EXISTS slj_f");
        }
    }

    @Test
    void postgresDiffReportsTheMissingCheckConstraintAndFunction() {
        // slj_a is the target and slj_b the reference, so objects only in slj_b are listed as
        // missing.
        TestDatabases.CliRun run = TestDatabases.cli("diff", "--url=" + pgUrl("slj_a"), "--default-schema-name=slj_a",
                "--username=" + TestDatabases.PG_USER, "--password=" + TestDatabases.PG_PASSWORD,
                "--reference-url=" + pgUrl("slj_b"), "--reference-default-schema-name=slj_b",
                "--reference-username=" + TestDatabases.PG_USER, "--reference-password=" + TestDatabases.PG_PASSWORD,
                "--diff-types=tables,checkconstraints,functions");
        assertEquals(0, run.exitCode(), run.err());
        String out = run.out();
        // Each search covers only the text between a Missing heading and the matching Unexpected
        // heading, so a name under the other heading does not count.
        String checks = out.substring(out.indexOf("Missing Check Constraint(s):"), out.indexOf("Unexpected Check Constraint(s):"));
        assertTrue(checks.contains("slj_chk"), out);
        String functions = out.substring(out.indexOf("Missing Function(s):"), out.indexOf("Unexpected Function(s):"));
        assertTrue(functions.contains("slj_f"), out);
    }

    @Test
    void mariaDbSnapshotHoldsTableAndColumnChecksAndFunctionBodies() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                    new CatalogAndSchema(maria.getDefaultCatalogName(), null), maria,
                    new SnapshotControl(maria, Table.class, CheckConstraint.class, Function.class));
            Map<String, CheckConstraint> checks = new HashMap<>();
            for (CheckConstraint check : snapshot.get(CheckConstraint.class)) {
                if ("slj_t".equals(check.getTable().getName())) {
                    checks.put(check.getName(), check);
                }
            }
            // Whether the unnamed column check counts as column-level depends on this server, so
            // the expected value is read from it.
            boolean level = StandardCheckConstraintService.hasMariaDbLevelColumn(maria);
            assertTrue(checks.get("slj_tc").getBody().contains("<"), checks.toString());
            assertFalse(checks.get("slj_tc").isColumnLevel());
            // The unnamed check on column a is found under the name a.
            assertEquals(level, checks.get("a").isColumnLevel());
            assertFalse(checks.get("a").isDisabled());
            Function function = snapshot.get(Function.class).stream().filter(f -> "slj_f".equals(f.getName())).findFirst().orElseThrow();
            // The body is the full CREATE statement, with DEFINER and carriage returns removed.
            assertTrue(function.getBody().startsWith("CREATE FUNCTION"), function.getBody());
            assertFalse(function.getBody().contains("DEFINER"));
            assertFalse(function.getBody().contains("\r"));
        }
    }

    @Test
    void licenceGateKeepsCheckConstraintsOutOfAPlainSnapshot() throws Exception {
        Path out = Files.createTempFile("slj_snap", ".json");
        try {
            TestDatabases.CliRun run = TestDatabases.cli("snapshot", "--url=" + pgUrl("slj_b"), "--default-schema-name=slj_b",
                    "--username=" + TestDatabases.PG_USER, "--password=" + TestDatabases.PG_PASSWORD,
                    "--snapshot-format=json", "--output-file=" + out);
            assertEquals(0, run.exitCode(), run.err());
            String json = Files.readString(out);
            // The table appears but the check does not: the gated generator stays out of a plain
            // snapshot.
            assertTrue(json.contains("\"t\""), json);
            assertFalse(json.contains("slj_chk"), json);
        } finally {
            Files.deleteIfExists(out);
        }
        // Each dialect's check generator reports -1 while the licence check fails.
        for (String url : new String[]{"offline:postgresql", "offline:mysql", "offline:mariadb", "offline:oracle"}) {
            Database db = DatabaseFactory.getInstance().openDatabase(url, null, null, null, null);
            assertEquals(-1, new ProCheckConstraintSnapshotGenerator().getPriority(CheckConstraint.class, db), url);
            assertNotNull(db);
        }
    }

    @Test
    void mysqlBulkLoaderRules() throws Exception {
        // Backticks inside names are doubled and each name is quoted with backticks.
        assertEquals("SHOW CREATE FUNCTION `a``b`.`f``1`", MySQLStoredLogicBulkLoader.buildShowCreateSql("FUNCTION", "a`b", "f`1"));
        // The DEFINER clause and its following space are removed; a statement without one is
        // unchanged.
        assertEquals("CREATE FUNCTION f() RETURNS INT", MySQLStoredLogicBulkLoader.stripDefinerClause(
                "CREATE DEFINER=`u`@`%` FUNCTION f() RETURNS INT"));
        assertEquals("CREATE FUNCTION g()", MySQLStoredLogicBulkLoader.stripDefinerClause("CREATE FUNCTION g()"));
        try (Database maria = TestDatabases.mariadb()) {
            Function function = MySQLStoredLogicBulkLoader.getInstance().bulkLoadFunctions(maria,
                    new liquibase.structure.core.Schema(maria.getDefaultCatalogName(), null)).get("slj_f");
            // The bulk loader also returns the CRLF from the created function as a single line
            // feed.
            assertTrue(function.getBody().endsWith("DETERMINISTIC\nRETURN x + 1"), function.getBody());
        }
    }
}
