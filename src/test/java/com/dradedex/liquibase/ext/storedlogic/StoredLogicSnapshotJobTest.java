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

    public static void sql(Database db, String... statements) throws Exception {
        try (Statement st = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    public static String pgUrl(String schema) {
        return TestDatabases.PG_URL + (TestDatabases.PG_URL.contains("?") ? "&" : "?") + "currentSchema=" + schema;
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS i12a CASCADE", "DROP SCHEMA IF EXISTS i12b CASCADE",
                    "CREATE SCHEMA i12a", "CREATE SCHEMA i12b",
                    "CREATE TABLE i12a.t (id INT, q INT)",
                    "CREATE TABLE i12b.t (id INT, q INT CONSTRAINT i12_chk CHECK (q > 0))",
                    "CREATE FUNCTION i12b.i12_f(x INT) RETURNS INT LANGUAGE sql AS 'SELECT x + 1'");
        }
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS i12_t", "DROP FUNCTION IF EXISTS i12_f",
                    "CREATE TABLE i12_t (a INT CHECK (a > 0), b INT, CONSTRAINT i12_tc CHECK (a < b))",
                    "CREATE FUNCTION i12_f(x INT) RETURNS INT DETERMINISTIC\r\nRETURN x + 1");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS i12a CASCADE", "DROP SCHEMA IF EXISTS i12b CASCADE");
        }
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS i12_t", "DROP FUNCTION IF EXISTS i12_f");
        }
    }

    @Test
    void postgresDiffReportsTheMissingCheckConstraintAndFunction() {
        TestDatabases.CliRun run = TestDatabases.cli("diff", "--url=" + pgUrl("i12a"), "--default-schema-name=i12a",
                "--username=" + TestDatabases.PG_USER, "--password=" + TestDatabases.PG_PASSWORD,
                "--reference-url=" + pgUrl("i12b"), "--reference-default-schema-name=i12b",
                "--reference-username=" + TestDatabases.PG_USER, "--reference-password=" + TestDatabases.PG_PASSWORD,
                "--diff-types=tables,checkconstraints,functions");
        assertEquals(0, run.exitCode(), run.err());
        String out = run.out();
        String checks = out.substring(out.indexOf("Missing Check Constraint(s):"), out.indexOf("Unexpected Check Constraint(s):"));
        assertTrue(checks.contains("i12_chk"), out);
        String functions = out.substring(out.indexOf("Missing Function(s):"), out.indexOf("Unexpected Function(s):"));
        assertTrue(functions.contains("i12_f"), out);
    }

    @Test
    void mariaDbSnapshotHoldsTableAndColumnChecksAndFunctionBodies() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                    new CatalogAndSchema(maria.getDefaultCatalogName(), null), maria,
                    new SnapshotControl(maria, Table.class, CheckConstraint.class, Function.class));
            Map<String, CheckConstraint> checks = new HashMap<>();
            for (CheckConstraint check : snapshot.get(CheckConstraint.class)) {
                if ("i12_t".equals(check.getTable().getName())) {
                    checks.put(check.getName(), check);
                }
            }
            boolean level = StandardCheckConstraintService.hasMariaDbLevelColumn(maria);
            assertTrue(checks.get("i12_tc").getBody().contains("<"), checks.toString());
            assertFalse(checks.get("i12_tc").isColumnLevel());
            assertEquals(level, checks.get("a").isColumnLevel());
            assertFalse(checks.get("a").isDisabled());
            Function function = snapshot.get(Function.class).stream().filter(f -> "i12_f".equals(f.getName())).findFirst().orElseThrow();
            assertTrue(function.getBody().startsWith("CREATE FUNCTION"), function.getBody());
            assertFalse(function.getBody().contains("DEFINER"));
            assertFalse(function.getBody().contains("\r"));
        }
    }

    @Test
    void licenceGateKeepsCheckConstraintsOutOfAPlainSnapshot() throws Exception {
        Path out = Files.createTempFile("i12snap", ".json");
        try {
            TestDatabases.CliRun run = TestDatabases.cli("snapshot", "--url=" + pgUrl("i12b"), "--default-schema-name=i12b",
                    "--username=" + TestDatabases.PG_USER, "--password=" + TestDatabases.PG_PASSWORD,
                    "--snapshot-format=json", "--output-file=" + out);
            assertEquals(0, run.exitCode(), run.err());
            String json = Files.readString(out);
            assertTrue(json.contains("\"t\""), json);
            assertFalse(json.contains("i12_chk"), json);
        } finally {
            Files.deleteIfExists(out);
        }
        for (String url : new String[]{"offline:postgresql", "offline:mysql", "offline:mariadb", "offline:oracle"}) {
            Database db = DatabaseFactory.getInstance().openDatabase(url, null, null, null, null);
            assertEquals(-1, new ProCheckConstraintSnapshotGenerator().getPriority(CheckConstraint.class, db), url);
            assertNotNull(db);
        }
    }

    @Test
    void mysqlBulkLoaderRules() throws Exception {
        assertEquals("SHOW CREATE FUNCTION `a``b`.`f``1`", MySQLStoredLogicBulkLoader.buildShowCreateSql("FUNCTION", "a`b", "f`1"));
        assertEquals("CREATE FUNCTION f() RETURNS INT", MySQLStoredLogicBulkLoader.stripDefinerClause(
                "CREATE DEFINER=`u`@`%` FUNCTION f() RETURNS INT"));
        assertEquals("CREATE FUNCTION g()", MySQLStoredLogicBulkLoader.stripDefinerClause("CREATE FUNCTION g()"));
        try (Database maria = TestDatabases.mariadb()) {
            Function function = MySQLStoredLogicBulkLoader.getInstance().bulkLoadFunctions(maria,
                    new liquibase.structure.core.Schema(maria.getDefaultCatalogName(), null)).get("i12_f");
            assertTrue(function.getBody().endsWith("DETERMINISTIC\nRETURN x + 1"), function.getBody());
        }
    }
}
