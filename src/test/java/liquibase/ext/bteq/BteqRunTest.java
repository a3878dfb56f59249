package liquibase.ext.bteq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.ConnectionServiceFactory;
import liquibase.database.DatabaseConnection;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.teradata.database.TeradataDatabase;
import liquibase.logging.core.BufferedLogService;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.ui.ConsoleUIService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.teradata.StandInTeradataDriver;

/** BTEQ runs through the host's executor service, with the stand-in program stubs/bin/bteq. */
class BteqRunTest {

    /**
     * LOGDATA is percent-encoded here, and scripts built from this URL are expected to carry it
     * decoded as authcid=alice password=s3cret.
     */
    static final String LDAP_URL =
            "jdbc:teradata://tdhost/DATABASE=sales,LOGMECH=LDAP,LOGDATA=authcid%3Dalice%20password%3Ds3cret";
    static final String PW_URL = "jdbc:teradata://tdhost:1026/DATABASE=sales";

    @TempDir
    Path dir;

    /**
     * Outcome of one run: the captured script or null, the log at FINE level, the UI output, and
     * the exception the executor threw or null on success.
     */
    record Run(String script, String log, String ui, Exception error) {
    }

    private static Properties credentials(String user, String password) {
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        return props;
    }

    /** Runs one statement through the "bteq" executor; settings are pairs, short keys under liquibase.bteq. */
    private Run run(String url, String user, String password, String sql, Object... settings) throws Exception {
        TeradataProJdbcConnection conn = new TeradataProJdbcConnection();
        conn.open(url, new StandInTeradataDriver(), credentials(user, password));
        TeradataDatabase db = new TeradataDatabase();
        db.setConnection(conn);
        Path capture = dir.resolve("captured.bteq");
        // Deleted first so that a script left by an earlier run in the same test is never read
        // back as this run's script.
        Files.deleteIfExists(capture);
        BufferedLogService logService = new BufferedLogService();
        ByteArrayOutputStream uiOut = new ByteArrayOutputStream();
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(uiOut, true, StandardCharsets.UTF_8));
        Map<String, Object> scope = new HashMap<>();
        scope.put(Scope.Attr.database.name(), db);
        scope.put(Scope.Attr.logService.name(), logService);
        scope.put(Scope.Attr.ui.name(), ui);
        scope.put("liquibase.bteq.path", "stubs/bin/bteq");
        String args = "capture=" + capture;
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            if (key.equals("args")) {
                args += " " + settings[i + 1];
            } else {
                scope.put(key.startsWith("liquibase.") || key.equals("resourceAccessor") ? key : "liquibase.bteq." + key, settings[i + 1]);
            }
        }
        scope.put("liquibase.bteq.args", args);
        // Exceptions from execute are caught and returned rather than thrown, so a failing run
        // still yields a Run and the test checks error().
        Exception error = Scope.child(scope, () -> {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("bteq", db);
            assertInstanceOf(BteqExecutor.class, executor);
            try {
                executor.execute(new RawParameterizedSqlStatement(sql), List.of());
                return null;
            } catch (Exception e) {
                return e;
            }
        });
        // No capture file means the program wrote no script, and script() is then null.
        String script = Files.exists(capture) ? Files.readString(capture) : null;
        return new Run(script, logService.getLogAsString(Level.FINE), uiOut.toString(StandardCharsets.UTF_8), error);
    }

    private Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void connectionFactoryPicksTeradataConnectionAndHidesLogdataFromDriver() throws Exception {
        String url = "jdbc:teradata://tdhost/DATABASE=sales,LOGMECH=LDAP,LOGDATA=authcid%3Dalice%20password%3Ds3cret";
        // The factory must pick TeradataProJdbcConnection for this URL. The URL it reports leaves
        // out LOGDATA, while getOriginalUrl keeps the full text.
        DatabaseConnection conn = ConnectionServiceFactory.getInstance().create(url, new StandInTeradataDriver(), credentials("alice", "pw"));
        TeradataProJdbcConnection td = assertInstanceOf(TeradataProJdbcConnection.class, conn);
        assertEquals("jdbc:teradata://tdhost/DATABASE=sales,LOGMECH=LDAP", conn.getURL());
        assertEquals(url, td.getOriginalUrl());
        conn.close();
    }

    @Test
    void scriptShapeAndRedactedOutput() throws Exception {
        Run ldap = run(LDAP_URL, "alice", "pw", "INSERT INTO t VALUES (1)");
        assertNull(ldap.error());
        String s = ldap.script();
        // Expected LDAP layout: MAXERROR 1 by default, the mechanism, the decoded LOGDATA, and a
        // logon with the user but no password, followed by a check that quits with 8 on error.
        assertTrue(s.startsWith(".SET MAXERROR 1\n.LOGMECH LDAP\n.LOGDATA authcid=alice password=s3cret\n"
                + ".LOGON tdhost/alice\n.IF ERRORCODE <> 0 THEN .QUIT 8\n"), s);
        assertTrue(s.contains("DATABASE sales;\n.IF ERRORCODE <> 0 THEN .QUIT 8\n"), s);
        // The statement was given without a semicolon and the script adds one; the script ends
        // with .LOGOFF and .QUIT 0.
        assertTrue(s.contains("INSERT INTO t VALUES (1);\n") && s.endsWith(".LOGOFF\n.QUIT 0\n"), s);
        for (String out : List.of(ldap.log(), ldap.ui())) {
            // Both the log and the UI must show the masked logon and the redacted LOGDATA line,
            // and neither may contain the secret or /alice.
            assertTrue(out.contains(".LOGON tdhost/******") && out.contains(".LOGDATA <redacted>"), out);
            assertFalse(out.contains("s3cret") || out.contains("/alice"), out);
        }

        Run pw = run(PW_URL, "bob", "p,w", "INSERT INTO t VALUES (1);");
        // For a password logon, the comma in p,w brings single quotes, and a statement that
        // already ends in a semicolon must not get a second one.
        assertTrue(pw.script().contains(".LOGON tdhost:1026/bob,'p,w'\n"), pw.script());
        assertFalse(pw.script().contains(".LOGDATA") || pw.script().contains(";;"), pw.script());
        assertTrue(pw.ui().contains(".LOGON tdhost:1026/******,") && !pw.ui().contains("p,w"), pw.ui());
    }

    @Test
    void logdataIsIgnoredWithoutALogdataMechanism() throws Exception {
        // With LOGDATA but no LOGMECH, or with TD2, the LOGDATA is left out of the script and the
        // logon falls back to user and password. The log reports the skipped setting.
        for (String url : List.of("jdbc:teradata://tdhost/LOGDATA=tok%3Dx", "jdbc:teradata://tdhost/LOGMECH=TD2,LOGDATA=tok%3Dx")) {
            Run r = run(url, "bob", "pw", "SELECT 1");
            assertNull(r.error());
            assertFalse(r.script().contains(".LOGDATA"), r.script());
            assertTrue(r.script().contains(".LOGON tdhost/bob,pw\n"), r.script());
            assertTrue(r.log().contains("BTEQ LOGDATA is configured but"), r.log());
        }
    }

    @Test
    void exitCodesAndOutputPatternsDecideTheResult() throws Exception {
        // rc=2 makes the program exit with 2. With the default MAXERROR of 1 this fails, and the
        // message starts with the executor's prefix.
        Run rc2 = run(PW_URL, "bob", "pw", "SELECT 1", "args", "rc=2");
        assertTrue(rc2.error().getMessage().contains("BTEQ exited with RC=2"), rc2.error().getMessage());
        assertTrue(rc2.error().getMessage().startsWith("Failed to deploy with 'bteq': "));
        // A maxerror of 2 accepts RC 2 and logs completion, while RC 8 still fails even with
        // maxerror 4.
        Run rc2Tolerated = run(PW_URL, "bob", "pw", "SELECT 1", "args", "rc=2", "maxerror", 2);
        assertNull(rc2Tolerated.error());
        assertTrue(rc2Tolerated.log().contains("BTEQ completed with RC=2"), rc2Tolerated.log());
        Run rc8 = run(PW_URL, "bob", "pw", "SELECT 1", "args", "rc=8", "maxerror", 4);
        assertTrue(rc8.error().getMessage().contains("exit code 8"), rc8.error().getMessage());

        // emit= makes the program print the given file, and this line in its output turns the run
        // into an .IMPORT failure.
        Path deactivated = file("deactivated.txt", "*** Importing deactivated\n");
        Run imp = run(PW_URL, "bob", "pw", "SELECT 1", "args", "emit=" + deactivated);
        assertTrue(imp.error().getMessage().contains("BTEQ .IMPORT failed"), imp.error().getMessage());

        Path spl = file("spl.txt", "SPL1027:E(L3), Missing/Invalid SQL statement\n");
        // A procedure body goes to a separate file named in .COMPILE FILE=, not into the script.
        // That file is gone after the run, and an SPL error in the output fails the compile.
        Run proc = run(PW_URL, "bob", "pw", "REPLACE PROCEDURE p1() BEGIN END;", "args", "emit=" + spl);
        assertTrue(proc.error().getMessage().contains("BTEQ .COMPILE failed"), proc.error().getMessage());
        Matcher compile = Pattern.compile("\\.COMPILE FILE=(\\S+)").matcher(proc.script());
        assertTrue(compile.find(), proc.script());
        assertFalse(Files.exists(Path.of(compile.group(1))));
        assertFalse(proc.script().contains("BEGIN END"), proc.script());
        // The same SPL text is not treated as an error when the statement is not a procedure.
        assertNull(run(PW_URL, "bob", "pw", "SELECT 1", "args", "emit=" + spl).error());
    }

    @Test
    void timeoutStopsTheProgram() throws Exception {
        long start = System.nanoTime();
        // The program would sleep for 30 s. The 1 s timeout must end the run well before that,
        // which is checked against a 15 s bound.
        Run r = run(PW_URL, "bob", "pw", "SELECT 1", "args", "sleep=30", "timeout", 1);
        Thread.interrupted(); // the runner keeps the interrupt that the host's output reader may send; clear it here
        assertTrue((System.nanoTime() - start) / 1_000_000_000L < 15);
        assertNotNull(r.error());
        assertTrue(r.error().getMessage().contains("Failed to deploy with 'bteq': Process timed out (1s)"),
                r.error().getMessage());
    }

    @Test
    void logFileAndDebugScriptUnderTheTempPath() throws Exception {
        String temp = dir.resolve("keep").toString();
        // The log file is written under keep.temp.path and appended to, so after two runs it holds
        // both statements.
        Run logged = run(PW_URL, "bob", "pw", "SELECT 1", "logfile", "bteq.log", "keep.temp.path", temp);
        assertNull(logged.error(), () -> logged.error() + logged.log());
        run(PW_URL, "bob", "pw", "SELECT 2", "logfile", "bteq.log", "keep.temp.path", temp);
        String log = Files.readString(Path.of(temp, "bteq.log"));
        assertTrue(log.contains("SELECT 1;") && log.contains("SELECT 2;"), log);
        // With a limit of -1, split keeps trailing empty parts, so the part count minus one equals
        // the number of masked logons: one per run, two in all.
        assertEquals(2, log.split("\\.LOGON tdhost:1026/\\*\\*\\*\\*\\*\\*,", -1).length - 1, log);

        // keep.temp writes a debug copy of the script with <username> and <password> in place of
        // the real credentials.
        Object[] keep = {"keep.temp", true, "keep.temp.name", "debug.bteq", "keep.temp.path", temp};
        assertNull(run(PW_URL, "bob", "pw", "SELECT 1", keep).error());
        Path debug = Path.of(temp, "debug.bteq");
        String first = Files.readString(debug);
        assertTrue(first.contains(".LOGON tdhost:1026/<username>,<password>") && !first.contains("bob"), first);
        // An existing debug file is left untouched and a failure is logged instead. It is replaced
        // only when liquibase.bteq.keep.temp.overwrite is true, a key that passes through without
        // the prefix.
        Files.writeString(debug, "old");
        Run again = run(PW_URL, "bob", "pw", "SELECT 1", keep);
        assertNull(again.error());
        assertEquals("old", Files.readString(debug));
        assertTrue(again.log().contains("Failed to write debug script"), again.log());
        Object[] overwrite = {"keep.temp", true, "keep.temp.name", "debug.bteq", "keep.temp.path", temp,
                "liquibase.bteq.keep.temp.overwrite", "true"};
        run(PW_URL, "bob", "pw", "SELECT 1", overwrite);
        assertTrue(Files.readString(debug).contains("<password>"));

        Run ldap = run(LDAP_URL, "alice", "pw", "SELECT 1", overwrite);
        // In the LDAP debug copy, LOGDATA is redacted and the logon carries only the user
        // placeholder.
        assertTrue(Files.readString(debug).contains(".LOGDATA <redacted>\n.LOGON tdhost/<username>\n"), ldap.script());
    }

    @Test
    void confFileSuppliesDefaultsThatLiquibaseValuesOverride() throws Exception {
        Path confDir = Files.createDirectories(dir.resolve("conf"));
        // liquibase.bteq.conf, found through the DirectoryResourceAccessor, supplies maxerror 3
        // when no value is set, while an explicitly set maxerror of 2 overrides it.
        Files.writeString(confDir.resolve("liquibase.bteq.conf"), "liquibase.bteq.maxerror=3\n");
        DirectoryResourceAccessor accessor = new DirectoryResourceAccessor(confDir);
        assertTrue(run(PW_URL, "bob", "pw", "SELECT 1", "resourceAccessor", accessor).script().startsWith(".SET MAXERROR 3\n"));
        assertTrue(run(PW_URL, "bob", "pw", "SELECT 1", "resourceAccessor", accessor, "maxerror", 2).script()
                .startsWith(".SET MAXERROR 2\n"));
    }
}
