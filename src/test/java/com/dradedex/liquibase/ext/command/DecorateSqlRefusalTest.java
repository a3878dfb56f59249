package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;
import liquibase.command.CommandScope;
import liquibase.exception.Enrichable;
import liquibase.exception.LiquibaseErrors;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each refusal of decorate-sql reaches the user with its catalogue message and exit code 1. */
class DecorateSqlRefusalTest {

    /** Stands for an argument whose text the test does not fix. */
    static final Object ANY = new Object();
    static final Set<String> DIALECTS = Set.of("oracle", "mssql");
    static final Set<String> EXTENSIONS = Set.of("sql", "xml", "yaml", "yml", "json");

    @TempDir
    static Path dir;

    /** The catalogue's message for the code and arguments. */
    static String message(String code, Object... args) {
        return LiquibaseErrors.enrich(new DecorateSqlBatchException(), code, args).getMessage();
    }

    /** The message's fixed parts, in order, when some arguments are {@link #ANY}. */
    static void assertMessage(String output, String code, Object... args) {
        Object[] marked = args.clone();
        for (int i = 0; i < marked.length; i++) {
            marked[i] = marked[i] == ANY ? "\u0000" : marked[i];
        }
        int at = 0;
        for (String part : message(code, marked).split("\u0000")) {
            int next = output.indexOf(part, at);
            assertTrue(next >= 0, code + ": '" + part + "' not in\n" + output);
            at = next + part.length();
        }
    }

    record Row(String code, String[] args, Object[] messageArgs, boolean enrichable) {
        @Override
        public String toString() {
            return code + " " + String.join(" ", args);
        }
    }

    static String p(String name) {
        return dir.resolve(name).toString();
    }

    static int outputs;

    /** A fresh output path, so that no row meets another row's output. */
    static String out() {
        return p("out" + (++outputs) + ".xml");
    }

    static String file(String name, String text) throws IOException {
        return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    static String file(String name, byte[] bytes) throws IOException {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        Files.write(path, bytes);
        return path.toString();
    }

    static Row row(String code, boolean enrichable, Object[] messageArgs, String... args) {
        return new Row(code, args, messageArgs, enrichable);
    }

    static Object[] a(Object... args) {
        return args;
    }

    static Stream<Row> rows() throws IOException {
        String ok = file("ok.sql", "CREATE TABLE ds_t (id INT);\n");
        String comments = file("c.sql", "-- nothing\n/* here */\n");
        String exists = file("exists.xml", "<x/>");
        String lockedParent = file("plain", "a file");
        file("sp1/sql/a.sql", "SELECT 1 FROM dual;\n");
        file("sp2/sql/a.sql", "SELECT 1 FROM dual;\n");
        file("d53/x/a.xml", "<x/>");
        Path link = dir.resolve("d53/y/a.xml");
        if (!Files.isSymbolicLink(link)) {
            Files.createDirectories(link.getParent());
            Files.createSymbolicLink(link, dir.resolve("d53/x/a.xml"));
        }
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        List<Row> rows = new ArrayList<>(List.of(
                row("LB-CMD-0003", false, a(exists), "--sql-file=" + ok, "--changelog-file=" + exists, "--db-type=oracle"),
                row("LB-CMD-0020", false, a(p("x.mssql.sql"), "mssql", "oracle"), "--sql-file=" + ok,
                        "--changelog-file=" + p("x.mssql.sql"), "--db-type=oracle"),
                row("LB-CMD-0021", false, a("db2", DIALECTS), "--sql-file=" + ok, "--changelog-file=" + out(),
                        "--db-type=db2"),
                row("LB-CMD-0022", false, a("bteq", Map.of("sqlplus", "oracle", "sqlcmd", "mssql").keySet()),
                        "--sql-file=" + ok, "--changelog-file=" + out(), "--db-type=oracle", "--executor=bteq"),
                row("LB-CMD-0023", false, a("sqlplus", "oracle", "mssql"), "--sql-file=" + ok,
                        "--changelog-file=" + out(), "--db-type=mssql", "--executor=sqlplus"),
                row("LB-CMD-0024", false, a(p("o.txt"), EXTENSIONS), "--sql-file=" + ok,
                        "--changelog-file=" + p("o.txt"), "--db-type=oracle"),
                row("LB-CMD-0025", false, a("s3://bucket/x.xml", ANY), "--sql-file=" + ok,
                        "--changelog-file=s3://bucket/x.xml", "--db-type=oracle"),
                row("LB-CMD-0055", false, a("sql/a.sql", ANY), "--search-path=" + p("sp1") + "," + p("sp2"),
                        "--duplicate-file-mode=ERROR", "--sql-folder=sql", "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0026", false, a(p("none.sql"), ANY), "--sql-file=" + ok, "--rollback-file=" + p("none.sql"),
                        "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0027", false, a(ANY, "oracle", "mssql"), "--sql-file=" + ok, "--changelog-file=" + out(),
                        "--url=jdbc:oracle:thin:@h:1521/x", "--db-type=mssql"),
                row("LB-CMD-0028", false, a(), "--sql-file=" + ok, "--changelog-file=" + out()),
                row("LB-CMD-0029", false, a(ANY, DIALECTS), "--sql-file=" + ok, "--changelog-file=" + out(),
                        "--url=jdbc:postgresql://h/x"),
                row("LB-CMD-0040", false, a(), "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0041", false, a(), "--sql-file=" + ok + "," + comments, "--rollback-file=" + ok,
                        "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0042", false, a(p("root.sql")), "--sql-file=" + ok + "," + comments,
                        "--changelog-file=" + p("root.sql"), "--db-type=oracle"),
                row("LB-CMD-0019", true, a(ANY, p("none.sql")), "--sql-file=" + p("none.sql"),
                        "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0033", true, a(ANY, "UTF-8"), "--sql-file=" + file("bad.sql", new byte[]{'S', (byte) 0xFF, ';'}),
                        "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0034", true, a(ANY, "UTF-8"), "--sql-file=" + file("nul.sql", new byte[]{'S', 0, ';'}),
                        "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0035", true, a(ANY, "UTF-8"), "--sql-file=" + file("bombad.sql",
                        new byte[]{bom[0], bom[1], bom[2], 'S', (byte) 0xFF}), "--changelog-file=" + out(),
                        "--db-type=oracle"),
                row("LB-CMD-0036", true, a(ANY, "UTF-8"), "--sql-file=" + file("bomnul.sql",
                        new byte[]{bom[0], bom[1], bom[2], 'S', 0}), "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0037", true, a(comments, "'SELECT 1 FROM DUAL;'"), "--sql-file=" + ok,
                        "--rollback-file=" + comments, "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CMD-0038", true, a(comments, "'SELECT 1'"), "--sql-file=" + comments, "--rollback-file=" + ok,
                        "--changelog-file=" + out(), "--db-type=mssql"),
                row("LB-CMD-0039", true, a(comments), "--sql-file=" + comments, "--changelog-file=" + out(),
                        "--db-type=oracle"),
                row("LB-CMD-0051", true, a(ANY, ANY), "--sql-file=" + file("txn.sql", "BEGIN TRANSACTION;\nCOMMIT;\n"),
                        "--changelog-file=" + out(), "--db-type=mssql"),
                row("LB-CMD-0052", true, a(ANY, ANY, "oracle", ANY, ANY, "mssql"), "--sql-file="
                        + file("top.sql", "SELECT 1 FROM dual;\nGO\n"), "--changelog-file=" + out(),
                        "--db-type=oracle"),
                row("LB-CMD-0056", true, a(ANY, "GO 3 at line 2"), "--sql-file="
                        + file("go3.sql", "INSERT INTO ds_t VALUES (1)\nGO 3\n"), "--changelog-file=" + out(),
                        "--db-type=mssql"),
                row("LB-CMD-0030", true, a(ANY), "--sql-folder=" + Files.createDirectories(dir.resolve("empty")),
                        "--changelog-file=" + p("r0.xml"), "--db-type=oracle"),
                row("LB-CMD-0031", true, a(ANY, ANY), "--sql-file=" + ok + "," + file("sp.sql",
                        "INSERT INTO ds_t VALUES (1);\nSAVEPOINT s1;\n"), "--changelog-file=" + p("r1.xml"),
                        "--db-type=oracle"),
                row("LB-CMD-0043", true, a(ANY, ANY), "--sql-file=" + file("w/a.sql", "CREATE TABLE ds_a (id INT);\n") + "," + file("w/b.sql", "SELECT 1 FROM dual;\n"),
                        "--changelog-file=" + lockedParent + "/root.xml", "--db-type=oracle"),
                row("LB-CMD-0045", true, a(p("dir.sql"), ANY), "--sql-file=" + Files.createDirectories(dir.resolve("dir.sql"))
                        + "," + ok, "--changelog-file=" + p("r45.xml"), "--db-type=oracle"),
                row("LB-CMD-0046", true, a(p("d46/a.xml"), ANY, ANY), "--sql-file=" + file("d46/a.sql", "SELECT 1 FROM dual;\n")
                        + "," + file("d46/a", "SELECT 2 FROM dual;\n"), "--changelog-file=" + p("r46.xml"), "--db-type=oracle"),
                row("LB-CMD-0047", true, a(p("nofolder")), "--sql-folder=" + p("nofolder"),
                        "--changelog-file=" + p("r47.xml"), "--db-type=oracle"),
                row("LB-CMD-0054", true, a(p("d54/a.xml"), ANY, ANY), "--sql-file=" + file("d54/a.xml", "SELECT 1 FROM dual;\n")
                        + "," + file("d54/b.sql", "SELECT 2 FROM dual;\n"), "--changelog-file=" + p("d54/root.xml"),
                        "--overwrite-output-file=true", "--db-type=oracle"),
                row("LB-CMD-0053", true, a(ANY, ANY, ANY), "--sql-file=" + file("d53/x/a.sql", "SELECT 1 FROM dual;\n")
                        + "," + file("d53/y/a.sql", "SELECT 2 FROM dual;\n"), "--changelog-file=" + p("d53/root.xml"),
                        "--overwrite-output-file=true", "--db-type=oracle"),
                row("LB-CHG-0040", false, a("1"), "--sql-file=" + file("m40.sql", "--rollbackSQL DROP TABLE x\nSELECT 1 FROM dual;\n"),
                        "--changelog-file=" + out(), "--db-type=oracle"),
                row("LB-CHG-0043", false, a(ANY, ANY, ANY), "--sql-file=" + file("blk.sql",
                        "BEGIN\n  UPDATE ds_t SET id = 1;\n  COMMIT;\nEND;\n/\n"), "--changelog-file=" + out(),
                        "--db-type=oracle"),
                row("LB-CHG-0045", false, a(ANY, ANY, ANY), "--sql-file=" + file("own.sql",
                        "DECLARE @x INT = 1;\nCREATE VIEW ds_v AS SELECT 1 AS a;\nGO\n"),
                        "--changelog-file=" + out(), "--db-type=mssql"),
                row("LB-CHG-0046", false, a(ANY, ANY, ANY), "--sql-file=" + p("sp.sql"), "--changelog-file=" + out(),
                        "--db-type=oracle"),
                row("LB-CHG-0047", false, a(ANY, ANY, ANY, "sqlcmd"), "--sql-file=" + file("st.sql",
                        "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED;\nSELECT 1;\n"), "--changelog-file=" + out(),
                        "--db-type=mssql", "--executor=sqlcmd")));
        return rows.stream();
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void refusalPrintsItsCatalogueMessage(Row row) throws Exception {
        List<String> args = new ArrayList<>(List.of("decorate-sql"));
        for (String arg : row.args()) {
            // global options go before the command
            args.add(arg.startsWith("--search-path") || arg.startsWith("--duplicate-file-mode") ? 0 : args.size(), arg);
        }
        TestDatabases.CliRun run = TestDatabases.cli(args.toArray(new String[0]));
        assertEquals(1, run.exitCode(), run.out() + run.err());
        assertMessage(run.out() + run.err(), row.code(), row.messageArgs());
        if (row.code().equals("LB-CMD-0031")) {
            assertMessage(run.err(), "LB-CHG-0046", ANY, "'SAVEPOINT s1'", ANY);
        }
        if (row.code().equals("LB-CMD-0043")) {
            assertFalse(Files.exists(dir.resolve("w/a.xml")));
        }
        if (row.enrichable()) {
            CommandScope scope = new CommandScope("decorateSql");
            for (String arg : row.args()) {
                String[] kv = arg.substring(2).split("=", 2);
                scope.addArgumentValue(camel(kv[0]), kv[0].startsWith("overwrite") ? Boolean.valueOf(kv[1]) : kv[1]);
            }
            Exception e = assertThrows(Exception.class, scope::execute);
            Throwable t = e;
            while (t != null && !(t instanceof Enrichable)) {
                t = t.getCause();
            }
            assertNotNull(t, "no Enrichable in the cause chain of " + e);
            assertEquals(row.code(), ((Enrichable) t).getErrorCode());
        }
    }

    static String camel(String kebab) {
        StringBuilder out = new StringBuilder();
        for (String part : kebab.split("-")) {
            out.append(out.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return out.toString();
    }

    @ParameterizedTest
    @CsvSource({"blk.sql,--allow-in-block-txn-control=true,oracle", "sp.sql,--allow-txn-control-loss=true,oracle",
            "top.sql,--allow-dialect-mismatch=true,oracle"})
    void allowFlagsTurnRefusalsIntoWarnings(String script, String flag, String db) throws IOException {
        rows();
        TestDatabases.CliRun run = TestDatabases.cli("decorate-sql", "--sql-file=" + p(script), flag,
                "--changelog-file=" + p("allowed-" + script + ".xml"), "--db-type=" + db);
        assertEquals(0, run.exitCode(), run.out() + run.err());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"INSERT INTO ds_t VALUES (1)\\nGO 1\\n|0", "INSERT INTO ds_t VALUES (1)\\nGO 3\\n|1",
            "INSERT INTO ds_t VALUES (1)\\nGO\\n-- none\\nGO 3\\n|0"})
    void goRepeatCountsOtherThanOneAreRefusedAfterSql(String script, int exitCode) throws IOException {
        String sql = file("go.sql", script.replace("\\n", "\n"));
        Path out = dir.resolve("go-" + exitCode + ".xml");
        Files.deleteIfExists(out);
        TestDatabases.CliRun run = TestDatabases.cli("decorate-sql", "--sql-file=" + sql, "--changelog-file=" + out,
                "--db-type=mssql");
        assertEquals(exitCode, run.exitCode(), run.out() + run.err());
    }
}
