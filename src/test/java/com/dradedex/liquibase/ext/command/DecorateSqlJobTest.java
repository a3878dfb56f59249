/*
 * Drives decorate-sql end to end through TestDatabases.cli. Each test writes SQL scripts into a
 * temporary directory, runs the command and inspects the written changelog as text. Where the
 * output must be usable, updateSql feeds it back to the host's update-sql against an offline
 * Oracle or SQL Server URL, and assertInOrder checks that the statements come out in order. Tests
 * that set system properties clear them in finally blocks, because cli runs in the same JVM and
 * later runs would otherwise see them. Refusal text is compared through
 * DecorateSqlRefusalTest.message, so the expected wording follows the catalogue.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** decorate-sql run through the host command line, its output read back by the host's update-sql. */
class DecorateSqlJobTest {

    static final String ORACLE = "CREATE TABLE ds_t (id NUMBER);\n--rollbackSQL DROP TABLE ds_t\n"
            + "INSERT INTO ds_t VALUES (1);\nINSERT INTO ds_t VALUES (2);\n"
            + "BEGIN\n  UPDATE ds_t SET id = LENGTH(q'[a;b]');\nEND;\n/\n"
            + "CREATE OR REPLACE PACKAGE BODY hr.pkg AS\n  PROCEDURE p IS BEGIN NULL; END p;\nEND pkg;\n/\n";
    static final String MSSQL = "CREATE TABLE ds_t (id INT);\nINSERT INTO ds_t VALUES (1);\nGO\n"
            + "DECLARE @x INT = 1;\nSELECT @x;\nGO\nCREATE OR ALTER VIEW dbo.v AS SELECT id FROM ds_t;\nGO\n";

    @TempDir
    Path dir;

    static TestDatabases.CliRun cli(String... args) {
        return TestDatabases.cli(args);
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The host's update-sql output for the changelog on the offline URL of the dialect. */
    String updateSql(String changelog, String db) {
        // The offline URL keeps the run's history in dbcl.csv inside the temporary directory, so
        // no live server is needed.
        TestDatabases.CliRun run = cli("--search-path=" + dir, "update-sql", "--changelog-file=" + changelog,
                "--url=offline:" + db + "?changeLogFile=" + dir.resolve("dbcl.csv"));
        assertEquals(0, run.exitCode(), run.out() + run.err());
        return run.out();
    }

    static void assertInOrder(String text, String... parts) {
        // at starts at -1 so the first part may sit at position 0, and each search begins after
        // the previous match. For example, parts "A" then "B" in "BA" fail: A is found at 1, and B
        // is then sought from index 2.
        int at = -1;
        for (String part : parts) {
            int next = text.indexOf(part, at + 1);
            // indexOf returns -1 when the part is absent, which is never greater than at, so a
            // missing part fails just like a part out of order.
            assertTrue(next > at, part + " after position " + at + " in\n" + text);
            at = next;
        }
    }

    @ParameterizedTest
    @CsvSource({"oracle,xml", "oracle,yaml", "oracle,json", "oracle,sql", "mssql,xml", "mssql,yml", "mssql,json",
            "mssql,sql"})
    void singleFileIsSplitIntoChangesets(String db, String format) throws IOException {
        boolean oracle = db.equals("oracle");
        write(dir.resolve("a.sql"), oracle ? ORACLE : MSSQL);
        Path out = dir.resolve("out." + format);
        // The summary on standard error must report the four changesets that either script yields.
        TestDatabases.CliRun run = cli("decorate-sql", "--sql-file=" + dir.resolve("a.sql"),
                "--changelog-file=" + out, "--db-type=" + db);
        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.err().contains("Decorated changelog written to " + out + " (4 changeset(s))."), run.err());
        String text = Files.readString(out);
        // The changeset for the replaced named object takes an id built from its kind and
        // qualified name.
        String repeatable = oracle ? "package_body.hr.pkg" : "view.dbo.v";
        if (format.equals("sql")) {
            assertTrue(text.startsWith("-- liquibase formatted sql"), text);
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
            // the number of headers even when a header ends the text.
            assertEquals(4, text.split("-- changeset raw-sql:", -1).length - 1, text);
            assertTrue(text.contains("-- changeset raw-sql:" + repeatable), text);
            return;
        }
        // Non-sql formats must carry the raw-sql author, line references back to the source file,
        // the LEGACY text, runOnChange and the repeatable id.
        for (String part : new String[]{"raw-sql", "line 1 of " + dir.resolve("a.sql"),
                (oracle ? "lines 3-4 of " : "line 2 of ") + dir.resolve("a.sql"),
                "LEGACY", "runOnChange", repeatable}) {
            assertTrue(text.contains(part), part + " in\n" + text);
        }
        assertFalse(text.contains("sqlStartLine"), text);
        if (oracle) {
            // Only the Oracle script has a --rollbackSQL line, and it must turn into a rollback
            // holding DROP TABLE ds_t.
            assertInOrder(text, "rollback", "DROP TABLE ds_t");
        }
        // Reading the output back shows the host parses each format and keeps statement order,
        // including the semicolon inside q'[a;b]'.
        String sql = updateSql("out." + format, db);
        assertInOrder(sql, "CREATE TABLE ds_t", "INSERT INTO ds_t VALUES (1)", oracle ? "q'[a;b]'" : "DECLARE @x",
                oracle ? "PACKAGE BODY hr.pkg" : "CREATE OR ALTER VIEW dbo.v");
    }

    @Test
    void formattedSqlOutputOfABlockFreeScriptReadsBack() throws IOException {
        write(dir.resolve("p.sql"), "CREATE TABLE ds_p (id NUMBER);\nINSERT INTO ds_p VALUES (1);\n"
                + "ALTER TABLE ds_p ADD name VARCHAR2(9);\nUPDATE ds_p SET name = 'x';\n");
        // The .oracle.sql suffix names the dialect of a formatted-SQL output, and here it agrees
        // with --db-type.
        assertEquals(0, cli("decorate-sql", "--sql-file=" + dir.resolve("p.sql"),
                "--changelog-file=" + dir.resolve("p.oracle.sql"), "--db-type=oracle").exitCode());
        assertInOrder(updateSql("p.oracle.sql", "oracle"), "CREATE TABLE ds_p", "INSERT INTO ds_p",
                "ALTER TABLE ds_p", "UPDATE ds_p");
    }

    @Test
    void dialectComesFromTheUrlWithoutConnecting() throws IOException {
        write(dir.resolve("a.sql"), "CREATE TABLE ds_t (id INT);\n");
        // The hosts and ports point nowhere, so success shows the dialect is taken from the JDBC
        // URL text without opening a connection.
        assertEquals(0, cli("decorate-sql", "--sql-file=" + dir.resolve("a.sql"), "--changelog-file="
                + dir.resolve("o.xml"), "--url=jdbc:oracle:thin:@h:1521/x").exitCode());
        TestDatabases.CliRun mssql = cli("decorate-sql", "--sql-file=" + dir.resolve("a.sql"),
                "--changelog-file=" + dir.resolve("m.xml"), "--url=jdbc:sqlserver://h:1433;databaseName=x",
                "--executor=sqlcmd");
        assertEquals(0, mssql.exitCode(), mssql.out() + mssql.err());
        // The --executor value is written on the changeset as runWith.
        assertTrue(Files.readString(dir.resolve("m.xml")).contains("runWith=\"sqlcmd\""));

        // A URL given only through configuration is ignored, which leaves no dialect: the run
        // warns that it ignored the URL and fails with LB-CMD-0028.
        System.setProperty("liquibase.command.url", "jdbc:postgresql://h/x");
        try {
            TestDatabases.CliRun run = cli("decorate-sql", "--sql-file=" + dir.resolve("a.sql"),
                    "--changelog-file=" + dir.resolve("p.xml"));
            assertEquals(1, run.exitCode());
            assertTrue(run.err().contains("ignoring the url found in your Liquibase configuration"), run.err());
            assertTrue(run.err().contains(DecorateSqlRefusalTest.message("LB-CMD-0028")), run.err());
        } finally {
            System.clearProperty("liquibase.command.url");
        }
    }

    @Test
    void atomicPairIsOneChangesetWithTheWholeRollback() throws IOException {
        // With --rollback-file the whole script becomes one changeset: the GO lines are dropped
        // from its SQL, and the rollback file, including its --rollbackSQL comment, becomes the
        // rollback text.
        write(dir.resolve("up.sql"), "CREATE TABLE ds_t (id INT)\nGO\nINSERT INTO ds_t VALUES (1)\nGO\n");
        write(dir.resolve("down.sql"), "DROP TABLE ds_t\nGO\n-- rollbackSQL x\n");
        String[] args = {"decorate-sql", "--sql-file=" + dir.resolve("up.sql"), "--rollback-file="
                + dir.resolve("down.sql"), "--changelog-file=" + dir.resolve("a.xml"), "--db-type=mssql"};
        assertEquals(0, cli(args).exitCode());
        String text = Files.readString(dir.resolve("a.xml"));
        // Counting "<changeSet " occurrences through split with limit -1 must give exactly one
        // changeset.
        assertEquals(1, text.split("<changeSet ", -1).length - 1, text);
        assertTrue(text.contains("CREATE TABLE ds_t (id INT)\nINSERT INTO ds_t VALUES (1)</sql>"), text);
        assertTrue(text.contains("<rollback>"), text);
        assertTrue(text.contains("DROP TABLE ds_t\n-- rollbackSQL x</sql>"), text);

        String[] withExecutor = java.util.Arrays.copyOf(args, args.length + 1);
        // Index 3 holds the output option, so the second run writes b.xml instead of being refused
        // for the existing a.xml.
        withExecutor[3] = "--changelog-file=" + dir.resolve("b.xml");
        withExecutor[args.length] = "--executor=sqlcmd";
        assertEquals(0, cli(withExecutor).exitCode());
        // With the sqlcmd executor the GO lines stay in the SQL.
        assertTrue(Files.readString(dir.resolve("b.xml")).contains("CREATE TABLE ds_t (id INT)\nGO\n"));
    }

    @Test
    void batchWritesSiblingsAndARootThenRefusesToOverwrite() throws IOException {
        // b.sql is written before a.sql, so sorted order in the root cannot come from creation
        // order.
        write(dir.resolve("d/b.sql"), "CREATE TABLE ds_b (id INT);\n");
        write(dir.resolve("d/a.sql"), "CREATE TABLE ds_a (id INT);\n");
        write(dir.resolve("d/sub/c.sql"), "CREATE TABLE ds_c (id INT);\n");
        String[] args = {"decorate-sql", "--sql-folder=" + dir.resolve("d"), "--recursive=true",
                "--changelog-file=" + dir.resolve("root.yaml"), "--db-type=oracle"};
        TestDatabases.CliRun run = cli(args);
        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(Files.exists(dir.resolve("d/sub/c.yaml")));
        String root = Files.readString(dir.resolve("root.yaml"));
        // The root lists one sibling changelog per script, next to its source and with the root's
        // extension, in path order with the subfolder last.
        assertInOrder(root, "d/a.yaml", "d/b.yaml", "d/sub/c.yaml");
        assertInOrder(updateSql("root.yaml", "oracle"), "ds_a", "ds_b", "ds_c");

        // Repeating the same arguments is refused because root.yaml already exists.
        run = cli(args);
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains(DecorateSqlRefusalTest.message("LB-CMD-0003", dir.resolve("root.yaml"))));
        // With the root gone and one sibling edited, the run is refused on that sibling before
        // anything is written: the edit survives and no root appears.
        Files.delete(dir.resolve("root.yaml"));
        String before = Files.readString(dir.resolve("d/a.yaml"));
        Files.writeString(dir.resolve("d/a.yaml"), before + "# kept\n");
        run = cli(args);
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains(DecorateSqlRefusalTest.message("LB-CMD-0032", dir.resolve("d/a.yaml"))),
                run.err());
        assertEquals(before + "# kept\n", Files.readString(dir.resolve("d/a.yaml")));
        assertFalse(Files.exists(dir.resolve("root.yaml")));

        String[] overwrite = java.util.Arrays.copyOf(args, args.length + 1);
        overwrite[args.length] = "--overwrite-output-file=true";
        // --overwrite-output-file regenerates everything, so the edited sibling gets its original
        // contents back.
        assertEquals(0, cli(overwrite).exitCode());
        assertEquals(before, Files.readString(dir.resolve("d/a.yaml")));
    }

    @Test
    void executorSettingIsTheDefaultExecutor() throws IOException {
        write(dir.resolve("a.sql"), "CREATE TABLE ds_t (id INT);\n");
        // The property supplies the executor when --executor is absent: for mssql it becomes
        // runWith sqlcmd, while for oracle it is refused with LB-CMD-0023 as an mssql-only
        // executor.
        System.setProperty("liquibase.rawSql.executor", "sqlcmd");
        try {
            assertEquals(0, cli("decorate-sql", "--sql-file=" + dir.resolve("a.sql"),
                    "--changelog-file=" + dir.resolve("m.json"), "--db-type=mssql").exitCode());
            assertTrue(Files.readString(dir.resolve("m.json")).contains("\"runWith\": \"sqlcmd\""));
            TestDatabases.CliRun run = cli("decorate-sql", "--sql-file=" + dir.resolve("a.sql"),
                    "--changelog-file=" + dir.resolve("o.json"), "--db-type=oracle");
            assertEquals(1, run.exitCode());
            assertTrue(run.err().contains(DecorateSqlRefusalTest.message("LB-CMD-0023", "sqlcmd", "mssql", "oracle")),
                    run.err());
        } finally {
            System.clearProperty("liquibase.rawSql.executor");
        }
    }

    @Test
    void fileUriSpellingsWork() throws IOException {
        write(dir.resolve("a.sql"), "CREATE TABLE ds_t (id INT);\n");
        // toUri gives file: URIs, which must be accepted both for the script and for the output.
        TestDatabases.CliRun run = cli("decorate-sql", "--sql-file=" + dir.resolve("a.sql").toUri(),
                "--changelog-file=" + dir.resolve("u.xml").toUri(), "--db-type=oracle");
        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(Files.readString(dir.resolve("u.xml")).contains("CREATE TABLE ds_t"));
    }
}
