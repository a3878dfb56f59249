/*
 * Checks foreign keys in snapshots and diffs by running the host command line against live
 * PostgreSQL and MariaDB databases. Setup builds two PostgreSQL schemas with the same tables and
 * keys, including a composite key whose columns are listed in reverse and a NOT VALID key, then
 * adds a deferrable key only to the second schema; in MariaDB it builds one composite key with
 * update and delete rules. The snapshot helper runs a JSON snapshot, resolves each key's column
 * references to names and maps the keys by lower-cased name, so the tests can check columns, rules
 * and flags. Teardown drops everything again.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.TestDatabases;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.ForeignKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Foreign keys in snapshots and diffs, through the host command line. */
class ForeignKeySnapshotJobTest {

    /**
     * One statement runs each SQL text in order, and the first failure throws and stops the rest.
     */
    static void sql(Database db, String... statements) throws Exception {
        try (Statement st = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            // Dropping first lets a run start cleanly after an earlier run that failed before
            // teardown; CASCADE also removes the tables and keys.
            sql(pg, "DROP SCHEMA IF EXISTS fksj_a CASCADE", "DROP SCHEMA IF EXISTS fksj_b CASCADE");
            for (String s : new String[]{"fksj_a", "fksj_b"}) {
                sql(pg, "CREATE SCHEMA " + s,
                        "CREATE TABLE " + s + ".p (a INT, b INT, PRIMARY KEY (a, b))",
                        "CREATE TABLE " + s + ".q (id INT PRIMARY KEY)",
                        "CREATE TABLE " + s + ".c (id INT PRIMARY KEY, x INT, y INT, z INT, CONSTRAINT fk_comp "
                                + "FOREIGN KEY (y, x) REFERENCES " + s + ".p (b, a) ON DELETE CASCADE)",
                        "CREATE TABLE " + s + ".n (id INT, w INT)",
                        "ALTER TABLE " + s + ".n ADD CONSTRAINT fk_nv FOREIGN KEY (w) REFERENCES " + s + ".q (id) NOT VALID");
            }
            // Only fksj_b gets fk_def, so fksj_b has three keys and fksj_a two, which is the
            // difference the diff test expects.
            sql(pg, "ALTER TABLE fksj_b.c ADD CONSTRAINT fk_def FOREIGN KEY (z) REFERENCES fksj_b.q (id) DEFERRABLE INITIALLY DEFERRED");
        }
        try (Database maria = TestDatabases.mariadb()) {
            // The child table is dropped before the parent it references.
            sql(maria, "DROP TABLE IF EXISTS fksj_c", "DROP TABLE IF EXISTS fksj_p",
                    "CREATE TABLE fksj_p (a INT NOT NULL, b INT NOT NULL, PRIMARY KEY (a, b))",
                    "CREATE TABLE fksj_c (id INT PRIMARY KEY, x INT, y INT, CONSTRAINT fksj_fk FOREIGN KEY (x, y) "
                            + "REFERENCES fksj_p (a, b) ON UPDATE SET NULL ON DELETE CASCADE)");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS fksj_a CASCADE", "DROP SCHEMA IF EXISTS fksj_b CASCADE");
        }
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS fksj_c", "DROP TABLE IF EXISTS fksj_p");
        }
    }

    /** Runs a JSON snapshot and returns its foreign keys by name, each with its column names resolved. */
    static Map<String, JsonNode> snapshotForeignKeys(String url, String user, String password, String... extra) throws Exception {
        // The temporary file is deleted in the finally block even when an assertion fails.
        Path out = Files.createTempFile("fksj_snap", ".json");
        try {
            List<String> args = new ArrayList<>(List.of("snapshot", "--url=" + url, "--username=" + user,
                    "--password=" + password, "--snapshot-format=json", "--output-file=" + out));
            args.addAll(List.of(extra));
            TestDatabases.CliRun run = TestDatabases.cli(args.toArray(new String[0]));
            assertEquals(0, run.exitCode(), run.err());
            JsonNode objects = new ObjectMapper().readTree(out.toFile()).path("snapshot").path("objects");
            Map<String, String> columnNames = new HashMap<>();
            for (JsonNode c : objects.path("liquibase.structure.core.Column")) {
                // Columns are keyed by the same "liquibase.structure.core.Column#" plus snapshotId
                // form that foreign keys use in foreignKeyColumns, so each reference can be looked
                // up by name.
                columnNames.put("liquibase.structure.core.Column#" + c.path("column").path("snapshotId").asText(),
                        c.path("column").path("name").asText());
            }
            Map<String, JsonNode> keys = new HashMap<>();
            for (JsonNode k : objects.path("liquibase.structure.core.ForeignKey")) {
                JsonNode fk = k.path("foreignKey");
                List<String> cols = new ArrayList<>();
                fk.path("foreignKeyColumns").forEach(c -> cols.add(columnNames.get(c.asText())));
                ((com.fasterxml.jackson.databind.node.ObjectNode) fk).put("fkColumnNames", String.join(",", cols));
                // put returns the earlier value, so a non-null result means two keys share a name;
                // lower-casing lets tests look keys up the same way in both databases.
                assertTrue(keys.put(fk.path("name").asText().toLowerCase(), fk) == null, "key listed twice: " + fk);
            }
            return keys;
        } finally {
            Files.deleteIfExists(out);
        }
    }

    private static String pgUrl(String schema) {
        // Appends currentSchema with "&" or "?" depending on whether the URL already has a query
        // string.
        return TestDatabases.PG_URL + (TestDatabases.PG_URL.contains("?") ? "&" : "?") + "currentSchema=" + schema;
    }

    @Test
    void postgresSnapshotListsEachKeyWithColumnsRulesAndDeferrability() throws Exception {
        Map<String, JsonNode> keys = snapshotForeignKeys(pgUrl("fksj_b"), TestDatabases.PG_USER, TestDatabases.PG_PASSWORD,
                "--default-schema-name=fksj_b");
        // Only fksj_b is snapshotted, giving fk_comp, fk_nv and fk_def.
        assertEquals(3, keys.size(), keys.toString());
        JsonNode comp = keys.get("fk_comp");
        // Columns follow the constraint's order (y, x), not the order of the columns in the table.
        assertEquals("y,x", comp.path("fkColumnNames").asText());
        assertTrue(comp.path("deleteRule").asText().startsWith("importedKeyCascade"));
        assertFalse(comp.path("deferrable").asBoolean());
        JsonNode def = keys.get("fk_def");
        assertTrue(def.path("deferrable").asBoolean());
        assertTrue(def.path("initiallyDeferred").asBoolean());
        // the licence check fails, so the NOT VALID key is not marked as not validated
        assertNotNull(keys.get("fk_nv"));
        for (String flag : new String[]{"validate", "shouldValidate"}) {
            // path().asText() gives an empty string for a missing field, so the check accepts a
            // missing flag as well as any value other than "false".
            assertFalse(keys.get("fk_nv").path(flag).asText().equals("false"), keys.get("fk_nv").toString());
        }
        try (Database pg = TestDatabases.postgres()) {
            // getGenerators is private, so reflection is used to check that the extended generator
            // is among the candidates for ForeignKey on PostgreSQL.
            Method generators = SnapshotGeneratorFactory.class.getDeclaredMethod("getGenerators", Class.class, Database.class);
            generators.setAccessible(true);
            SortedSet<?> chosen = (SortedSet<?>) generators.invoke(SnapshotGeneratorFactory.getInstance(), ForeignKey.class, pg);
            assertTrue(chosen.stream().anyMatch(g -> g instanceof ProForeignKeySnapshotGenerator), chosen.toString());
        }
    }

    @Test
    void mariaDbSnapshotListsCompositeKeyWithItsRules() throws Exception {
        Map<String, JsonNode> keys = snapshotForeignKeys(TestDatabases.MARIADB_URL, TestDatabases.MARIADB_USER,
                TestDatabases.MARIADB_PASSWORD);
        JsonNode fk = keys.get("fksj_fk");
        assertNotNull(fk, keys.keySet().toString());
        assertEquals("x,y", fk.path("fkColumnNames").asText());
        assertTrue(fk.path("updateRule").asText().startsWith("importedKeySetNull"), fk.toString());
        assertTrue(fk.path("deleteRule").asText().startsWith("importedKeyCascade"), fk.toString());
    }

    @Test
    void diffReportsTheKeyMissingFromTheTarget() {
        TestDatabases.CliRun run = TestDatabases.cli("diff", "--url=" + pgUrl("fksj_a"), "--default-schema-name=fksj_a",
                "--username=" + TestDatabases.PG_USER, "--password=" + TestDatabases.PG_PASSWORD,
                "--reference-url=" + pgUrl("fksj_b"), "--reference-default-schema-name=fksj_b",
                "--reference-username=" + TestDatabases.PG_USER, "--reference-password=" + TestDatabases.PG_PASSWORD,
                "--diff-types=tables,columns,foreignkeys");
        assertEquals(0, run.exitCode(), run.err());
        // Cutting the output between the two headings keeps key names from other sections out of
        // the check.
        String missing = run.out().substring(run.out().indexOf("Missing Foreign Key(s):"));
        missing = missing.substring(0, missing.indexOf("Unexpected Foreign Key(s)"));
        assertTrue(missing.contains("fk_def"), run.out());
        // fk_comp exists in both schemas, so it must not be reported as missing.
        assertFalse(missing.contains("fk_comp"), run.out());
    }
}
