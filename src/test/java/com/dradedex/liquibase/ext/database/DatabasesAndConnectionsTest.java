/*
 * Exercises the database classes and connections the extension registers with the Liquibase host.
 * It covers which Database class the factory picks for each URL, the CLI help and update path
 * against a live server from TestDatabases, and the DB2 type sizing. It also covers the Snowflake
 * connection wrapper with its auth-setting checks, and the database initializer. Live tests open
 * databases through TestDatabases and drop their tables in finally blocks, while offline checks
 * use "offline:" URLs so no server is needed. Two proxy-based fakes, a recording JDBC Driver and a
 * recording Executor, show what the code passes on without a real server.
 */
package com.dradedex.liquibase.ext.database;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.database.core.ProDB2Database;
import com.dradedex.liquibase.ext.database.core.ProMariaDBDatabase;
import com.dradedex.liquibase.ext.database.core.ProMySQLDatabase;
import com.dradedex.liquibase.ext.database.core.ProSnowflakeDatabase;
import com.dradedex.liquibase.ext.database.jvm.SnowflakeProJdbcConnection;
import com.dradedex.liquibase.ext.util.SnowflakeProJdbcConnectionUtil;
import liquibase.database.ConnectionServiceFactory;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.H2Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.statement.core.RawParameterizedSqlStatement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class DatabasesAndConnectionsTest {

    /**
     * Per-test temporary directory holding the generated changelogs, SQL and key files. Passing it
     * as --search-path lets the CLI resolve a changelog by its file name alone.
     */
    @TempDir
    Path dir;

    @Test
    void helpListsSnowflakeOracleAndSqlplusSettings() {
        // The help text must list every option the extension adds, which shows those settings are
        // registered with the host.
        TestDatabases.CliRun run = TestDatabases.cli("--help");
        for (String option : new String[]{"--snowflake-auth-type", "--snowflake-auth-private-key-path",
                "--snowflake-auth-private-key-passphrase", "--snowflake-auth-token", "--oracle-fail-options",
                "--sqlplus-path"}) {
            assertTrue(run.out().contains(option), option);
        }
    }

    @Test
    void hostPicksTheProjectDatabaseClasses() throws Exception {
        try (Database mariadb = TestDatabases.mariadb()) {
            // The live server may be matched to either dialect, so either project class is
            // accepted.
            assertTrue(mariadb instanceof ProMariaDBDatabase || mariadb instanceof ProMySQLDatabase,
                    mariadb.getClass().getName());
        }
        // Offline URLs must yield the project subclass for each of these types, compared by exact
        // class. The postgres and h2 checks below must stay on the host's own classes, so the
        // project's classes must not claim URLs they do not handle.
        assertSame(ProMySQLDatabase.class, offline("mysql").getClass());
        assertSame(ProMariaDBDatabase.class, offline("mariadb").getClass());
        assertSame(ProDB2Database.class, offline("db2").getClass());
        assertSame(ProSnowflakeDatabase.class, offline("snowflake").getClass());
        try (Database postgres = TestDatabases.postgres()) {
            assertSame(PostgresDatabase.class, postgres.getClass());
        }
        try (Database h2 = DatabaseFactory.getInstance().openDatabase("jdbc:h2:mem:dbconn_pick", "sa", "", null, null)) {
            assertSame(H2Database.class, h2.getClass());
        }
    }

    @Test
    void updateThroughTheCommandLineOnMariaDb() throws Exception {
        Path changelog = changelog("""
                <changeSet id="1" author="dbconn"><createTable tableName="dbconn_a"><column name="id" type="int"/></createTable></changeSet>
                <changeSet id="2" author="dbconn"><createTable tableName="dbconn_b"><column name="id" type="int"/></createTable></changeSet>
                """);
        try {
            // Custom tracking and lock table names keep this run away from any tracking tables
            // already on the shared server. The finally block drops exactly these names.
            TestDatabases.CliRun run = TestDatabases.cli("--search-path=" + dir, "--database-changelog-table-name=dbconn_dbcl",
                    "--database-changelog-lock-table-name=dbconn_dbcl_lock", "update", "--url=" + TestDatabases.MARIADB_URL,
                    "--username=" + TestDatabases.MARIADB_USER, "--password=" + TestDatabases.MARIADB_PASSWORD,
                    "--changelog-file=" + changelog.getFileName());
            assertEquals(0, run.exitCode(), run.err());
            try (Database db = TestDatabases.mariadb()) {
                // Both changesets are recorded under the author "dbconn", so the tracking-table
                // count must be 2.
                assertEquals(2, new JdbcExecutor() {{ setDatabase(db); }}.queryForInt(new RawParameterizedSqlStatement(
                        "SELECT COUNT(*) FROM dbconn_dbcl WHERE AUTHOR = ?", "dbconn")));
            }
        } finally {
            // Cleanup runs even when the update fails, and DROP TABLE IF EXISTS lets it pass when
            // a table was never created.
            try (Database db = TestDatabases.mariadb()) {
                JdbcExecutor executor = new JdbcExecutor();
                executor.setDatabase(db);
                for (String table : new String[]{"dbconn_a", "dbconn_b", "dbconn_dbcl", "dbconn_dbcl_lock"}) {
                    executor.execute(new RawParameterizedSqlStatement("DROP TABLE IF EXISTS " + table));
                }
            }
        }
    }

    @Test
    void db2LongTypesTakeNoLength() throws Exception {
        Path changelog = changelog("""
                <changeSet id="1" author="dbconn"><createTable tableName="dbconn_t">
                <column name="b" type="long varchar for bit data(10)"/></createTable></changeSet>
                """);
        // update-sql against an offline DB2 URL only renders SQL, so no server is needed. The
        // run's changelog tracking goes to the CSV file named in the URL.
        TestDatabases.CliRun run = TestDatabases.cli("--search-path=" + dir, "update-sql",
                "--url=offline:db2?changeLogFile=" + dir.resolve("dbconn-dbcl.csv"),
                "--changelog-file=" + changelog.getFileName());
        assertEquals(0, run.exitCode(), run.err());
        // The length 10 from the changelog is dropped from the rendered type because this type
        // takes no parameters.
        assertTrue(run.out().contains("b LONG VARCHAR FOR BIT DATA)"), run.out());

        // The host splits "long vargraphic" into "long" plus extra info before it asks the database, so this type
        // is checked on the method itself.
        ProDB2Database db2 = new ProDB2Database();
        // A maximum of zero parameters is what drops the length, and "Long VarGraphic" shows the
        // lookup ignores case. Other types such as varchar keep the answer of the host's DB2
        // class.
        assertEquals(0, db2.getDataTypeMaxParameters("Long VarGraphic"));
        assertEquals(0, db2.getDataTypeMaxParameters("LONG VARCHAR FOR BIT DATA"));
        assertEquals(new liquibase.database.core.DB2Database().getDataTypeMaxParameters("varchar"),
                db2.getDataTypeMaxParameters("varchar"));
    }

    @Test
    void hostOpensTheSnowflakeConnectionForSnowflakeUrlsOnly() {
        // A Snowflake JDBC URL gets the project's connection class. The Postgres URL must get a
        // connection class from outside the project's packages.
        assertInstanceOf(SnowflakeProJdbcConnection.class, ConnectionServiceFactory.getInstance()
                .getDatabaseConnection("jdbc:snowflake://acct.snowflakecomputing.com/"));
        assertFalse(ConnectionServiceFactory.getInstance().getDatabaseConnection(TestDatabases.PG_URL).getClass()
                .getName().startsWith("com.dradedex"));
    }

    @Test
    void snowflakeConnectionHandsTheDriverTheApplicationAndKeepsWhatItWasGiven() throws Exception {
        List<Object> received = new ArrayList<>();
        Driver driver = recordingDriver(received);
        // The URL carries a password in its query, so the visible URL can be checked for hiding
        // it.
        String url = "jdbc:snowflake://acct.snowflakecomputing.com/?db=d&password=secret";
        Properties props = new Properties();
        props.setProperty("user", "u1");
        props.setProperty("password", "p1");

        SnowflakeProJdbcConnection connection = new SnowflakeProJdbcConnection();
        // open hands the URL and properties to the given driver, which records them in order: the
        // URL at index 0 and the properties at index 1.
        connection.open(url, driver, props);

        assertEquals(url, received.get(0));
        // The driver receives an added application property, and no authenticator property is
        // added when no auth type is configured.
        assertEquals("Liquibase", ((Properties) received.get(1)).getProperty("application"));
        assertFalse(((Properties) received.get(1)).containsKey("authenticator"));
        // Username and password come from the given properties, not from the URL, so the password
        // is "p1" and not "secret".
        assertEquals(url, connection.getOriginalUrl());
        assertEquals("u1", connection.getUsername());
        assertEquals("p1", connection.getPassword());
        assertFalse(connection.getVisibleUrl().contains("secret"), connection.getVisibleUrl());
    }

    @Test
    void snowflakeAuthSettingsAreRefusedWithoutALicenceAndNoKeyIsRead() throws Exception {
        // The key file holds no valid key. The run must stop at the licence check before reading
        // it, which the absence of "private key" in the output shows.
        Path key = Files.writeString(dir.resolve("dbconn_key.pem"), "not a key");
        TestDatabases.CliRun run = TestDatabases.cli("--snowflake-auth-type=PKI",
                "--snowflake-auth-private-key-path=" + key, "status",
                "--url=jdbc:snowflake://acct.snowflakecomputing.com/", "--changelog-file=c.xml");
        assertNotEquals(0, run.exitCode());
        String output = (run.out() + run.err()).toLowerCase(Locale.ROOT);
        // The output is lower-cased so the checks ignore case, and "licen" matches both the
        // licence and license spellings.
        assertTrue(output.contains("licen") && output.contains("auth-type"), output);
        assertFalse(output.contains("private key"), output);
    }

    @Test
    void onlyAMissingSettingIsRefused() throws Exception {
        // An empty string counts as present and passes. Only null raises, and the given text
        // becomes the exception message.
        SnowflakeProJdbcConnectionUtil.throwIfNotPresent("", "unused");
        DatabaseException e = assertThrows(DatabaseException.class,
                () -> SnowflakeProJdbcConnectionUtil.throwIfNotPresent(null, "missing"));
        assertEquals("missing", e.getMessage());
        // authKey prefixes "snowflake-auth-" to the given suffix to form the option name.
        assertEquals("snowflake-auth-token", SnowflakeProJdbcConnectionUtil.authKey("token"));
    }

    @Test
    void initializerSelectsTheCatalogOnMySqlAndSkipsABlankOneOnSqlServer() throws Exception {
        ProDatabaseInitializerService service = new ProDatabaseInitializerService();
        try (Database db = TestDatabases.mariadb()) {
            JdbcExecutor executor = new JdbcExecutor();
            executor.setDatabase(db);
            // Given the catalog "information_schema", the MySQL initializer switches the session's
            // current database, which SELECT DATABASE() then reports. Lower-casing absorbs any
            // difference in case from the server.
            service.initializeMySQL(null, "information_schema", db, executor);
            assertEquals("information_schema", executor.queryForObject(
                    new RawParameterizedSqlStatement("SELECT DATABASE()"), String.class).toLowerCase(Locale.ROOT));
        }
        List<String> calls = new ArrayList<>();
        // The proxy Executor records the name of every method called on it and returns null. Any
        // statement the initializer issued would therefore show up in calls.
        Executor recording = (Executor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Executor.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // A blank catalog makes the MSSQL initializer make no executor calls at all, so calls
        // stays empty.
        service.initializeMSSQL("  ", offline("mssql"), recording);
        assertEquals(List.of(), calls);
    }

    /**
     * Opens a database from an offline URL with no credentials, so the factory's choice of class
     * can be checked without a server.
     */
    private static Database offline(String db) throws Exception {
        return DatabaseFactory.getInstance().openDatabase("offline:" + db, null, null, null, null);
    }

    /**
     * Wraps the given changeSet XML in a databaseChangeLog root. It always writes the same file
     * name, so each test has one changelog in its temporary directory.
     */
    private Path changelog(String changeSets) throws Exception {
        return Files.writeString(dir.resolve("dbconn-changelog.xml"), """
                <databaseChangeLog xmlns="http://www.liquibase.org/xml/ns/dbchangelog"
                 xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                 xsi:schemaLocation="http://www.liquibase.org/xml/ns/dbchangelog http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd">
                """ + changeSets + "</databaseChangeLog>\n");
    }

    /**
     * A fake Driver that appends the URL and properties of each connect call to received. It
     * returns a proxy Connection that answers false, 0 or null to every method, which is enough
     * for open to finish without a server.
     */
    private static Driver recordingDriver(List<Object> received) {
        return new Driver() {
            @Override
            public Connection connect(String url, Properties info) {
                received.add(url);
                received.add(info);
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null);
            }

            @Override
            public boolean acceptsURL(String url) {
                // Accepts every URL, so it can stand in for any driver lookup.
                return true;
            }

            @Override
            public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
                return new DriverPropertyInfo[0];
            }

            @Override
            public int getMajorVersion() {
                return 1;
            }

            @Override
            public int getMinorVersion() {
                return 0;
            }

            @Override
            public boolean jdbcCompliant() {
                return false;
            }

            @Override
            public Logger getParentLogger() {
                return null;
            }
        };
    }
}
