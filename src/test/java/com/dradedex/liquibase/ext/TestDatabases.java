/*
 * Supplies connection settings for the Postgres and MariaDB test servers and opens databases on
 * them through the host's DatabaseFactory. Each setting comes from an environment variable, with a
 * fixed fallback when the variable is unset. cli runs the host command line inside the test JVM.
 * It swaps System.out and System.err for in-memory buffers and restores them afterwards, so tests
 * can assert on the exit code and the printed text. Because cli changes process-wide streams and
 * resets the shared history-service factory, it is synchronized, and concurrent calls run one
 * after another.
 */
package com.dradedex.liquibase.ext;

import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.integration.commandline.LiquibaseCommandLine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The test servers that .ci/run starts (overridable by environment variables), and the host command line run in-process.
 */
public final class TestDatabases {

    public static final String PG_URL = env("PG_URL", "jdbc:postgresql://127.0.0.1:5432/" + env("PG_DB", "lbtest"));
    public static final String PG_USER = env("PG_USER", "lbtest");
    public static final String PG_PASSWORD = env("PG_PASSWORD", "lbtest");
    public static final String MARIADB_URL = env("MARIADB_URL", "jdbc:mysql://127.0.0.1:3306/" + env("MARIADB_DB", "lbtest"));
    public static final String MARIADB_USER = env("MARIADB_USER", "lbtest");
    public static final String MARIADB_PASSWORD = env("MARIADB_PASSWORD", "lbtest");

    private TestDatabases() {
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An empty variable counts as unset, so exporting PG_USER with no value still yields the
        // fallback.
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static Database postgres() throws Exception {
        return DatabaseFactory.getInstance().openDatabase(PG_URL, PG_USER, PG_PASSWORD, null, null);
    }

    public static Database mariadb() throws Exception {
        return DatabaseFactory.getInstance().openDatabase(MARIADB_URL, MARIADB_USER, MARIADB_PASSWORD, null, null);
    }

    /** Result of one in-process run of the host command line. */
    public record CliRun(int exitCode, String out, String err) {
    }

    /** Runs the host command line in-process, capturing standard output and error. */
    public static synchronized CliRun cli(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The host keeps one history service per type; an offline database opened earlier would otherwise hand its
        // history file to this run.
        ChangeLogHistoryServiceFactory.getInstance().resetAll();
        try {
            // Autoflush is on and UTF-8 is used, so everything printed during the run lands in the
            // buffers and decodes back with the same charset when the result is built.
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            int code = new LiquibaseCommandLine().execute(args);
            // The buffers are read while the replacement streams are still installed; the finally
            // block then restores the original streams even when execute throws.
            return new CliRun(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }
}
