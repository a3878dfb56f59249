/*
 * Checks StandardDatabaseChangeLogHistoryService and the SQL generated for
 * SelectFromDatabaseChangeLogHistoryStatement. For each of H2, PostgreSQL and MariaDB, the test
 * drops and recreates a history table and an unrelated table, then inserts three rows with fixed
 * authors and times. It reads the rows back with full and cut SQL, with column filters and with a
 * row limit, then drops both tables. The table name comes from the liquibase.dbclhistory.tableName
 * scope value, so every call that resolves it runs inside that Scope.child. Engines tried only
 * offline are checked on the generated SQL text, and a last test checks the CLI help.
 */
package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.database.core.H2Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading the changelog history table through the host executor and the registered history SQL generator, on
 * H2, PostgreSQL and MariaDB, and the generator's SQL for the databases that can only be tried offline.
 */
class HistoryJobTest {

    private static final String TABLE = "HISTJOB_DBCLH";
    private static final String OTHER = "HISTJOB_OTHER";
    /**
     * This 2000-character value is longer than the 501-character cut applied when full SQL is not
     * requested.
     */
    private static final String LONG_SQL = "x".repeat(2000);

    /**
     * H2 is the default: a named in-memory database opened through DriverManager and wrapped in
     * whichever Database implementation the factory picks. PostgreSQL and MariaDB come from
     * TestDatabases.
     */
    private static Database open(String kind) throws Exception {
        switch (kind) {
            case "postgresql":
                return TestDatabases.postgres();
            case "mariadb":
                return TestDatabases.mariadb();
            default:
                return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(
                        java.sql.DriverManager.getConnection("jdbc:h2:mem:histjob;DB_CLOSE_DELAY=-1")));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "postgresql", "mariadb"})
    void readsFiltersAndLimitsHistoryRows(String kind) throws Exception {
        Database database = open(kind);
        try {
            // Both the service and getTableName read the history table name from this scope, so
            // all the work happens inside it.
            Scope.child(Map.of("liquibase.dbclhistory.tableName", TABLE), () -> {
                String table = DatabaseChangelogHistoryConfiguration.getTableName(database);
                // The unrelated table's name is corrected for the engine so it can be compared
                // with the names in the snapshot later.
                String other = database.correctObjectName(OTHER, Table.class);
                Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
                // Dropping first clears tables left by a failed earlier run, so historyTableExists
                // starts false.
                drop(connection, table, other);
                StandardDatabaseChangeLogHistoryService service = new StandardDatabaseChangeLogHistoryService();
                try {
                    assertFalse(service.historyTableExists(database));
                    create(database, connection, table, other);
                    assertTrue(service.historyTableExists(database));

                    // true requests full EXECUTED_SQL. The three rows are not relied on to come in
                    // any order, so the row with id 1 is found by its id.
                    List<DatabaseChangeLogHistoryEntry> all = service.getHistoryEntries(database, true, null);
                    assertEquals(3, all.size());
                    DatabaseChangeLogHistoryEntry first = all.stream().filter(e -> "1".equals(e.getId())).findFirst().orElseThrow();
                    assertEquals("bob", first.getAuthor());
                    assertEquals("EXECUTED", first.getOutcome());
                    // Times are compared as epoch milliseconds. row() writes the end time as the
                    // start plus 5000 ms.
                    assertEquals(Timestamp.valueOf("2024-01-01 10:00:00").getTime(), first.getStart().getTime());
                    assertEquals(Timestamp.valueOf("2024-01-01 10:00:05").getTime(), first.getEnd().getTime());
                    assertEquals(LONG_SQL, first.getExecutedSql());
                    assertEquals("me", first.getSystemUser());
                    // OS_USER and INTERFACE were written as the literals me and cli in the insert,
                    // so every row carries them.
                    assertEquals("cli", first.getIinterface());

                    // false cuts EXECUTED_SQL, so the 2000-character value comes back as 501
                    // characters.
                    DatabaseChangeLogHistoryEntry cut = service.getHistoryEntries(database, false, null).stream()
                            .filter(e -> "1".equals(e.getId())).findFirst().orElseThrow();
                    assertEquals(501, cut.getExecutedSql().length());

                    // Author filters ignore case, so BOB finds bob.
                    assertEquals(List.of("1"), ids(service, database, filter("AUTHOR", "BOB")));
                    // O'Brien finds o'brien, so the quote in the value must reach the query intact
                    // and case must be ignored.
                    assertEquals(List.of("2"), ids(service, database, filter("AUTHOR", "O'Brien")));
                    // Several values for one column are ORed: bob or ALICE gives rows 1 and 3,
                    // sorted by ids().
                    assertEquals(List.of("1", "3"), ids(service, database, filter("AUTHOR", "bob", "ALICE")));
                    // Filters on different columns are ANDed: author bob or alice combined with
                    // outcome failed leaves only row 3.
                    Map<String, List<String>> both = new LinkedHashMap<>(filter("AUTHOR", "bob", "alice").getFilters());
                    both.put("OUTCOME", List.of("failed"));
                    assertEquals(List.of("3"), ids(service, database, new HistoryFilter(both, null)));
                    // A START_TIME filter given as text matches the row written at exactly that
                    // timestamp.
                    assertEquals(List.of("2"), ids(service, database, filter("START_TIME", "2024-01-02 10:00:00")));

                    // A null filter map with limit 2 returns the two newest rows by start time,
                    // newest first: 3, then 2.
                    List<DatabaseChangeLogHistoryEntry> newest = service.getHistoryEntries(database, true, new HistoryFilter(null, 2));
                    assertEquals(List.of("3", "2"), newest.stream().map(DatabaseChangeLogHistoryEntry::getId).collect(Collectors.toList()));

                    // A snapshot taken with the service's snapshot control includes ordinary
                    // tables such as the unrelated one but leaves out the history table.
                    DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                            new CatalogAndSchema(database.getDefaultCatalogName(), database.getDefaultSchemaName()),
                            database, service.getSnapshotControl(database));
                    List<String> tables = snapshot.get(Table.class).stream().map(Table::getName).collect(Collectors.toList());
                    assertTrue(tables.contains(other), tables::toString);
                    assertFalse(tables.contains(table), tables::toString);
                } finally {
                    // This cleanup runs even after a failed assertion, and it stays inside the
                    // scope so the same resolved names are dropped.
                    drop(connection, table, other);
                }
            });
        } finally {
            database.close();
        }
    }

    /**
     * Builds a filter on one column with one or more accepted values and no row limit.
     */
    private static HistoryFilter filter(String column, String... values) {
        return new HistoryFilter(Map.of(column, List.of(values)), null);
    }

    /**
     * Ids are sorted, so the assertions do not depend on the order in which the service returns
     * rows.
     */
    private static List<String> ids(DatabaseChangeLogHistoryService service, Database database, HistoryFilter filter) throws Exception {
        return service.getHistoryEntries(database, true, filter).stream().map(DatabaseChangeLogHistoryEntry::getId)
                .sorted().collect(Collectors.toList());
    }

    private static void create(Database database, Connection connection, String table, String other) throws Exception {
        // The large-text type is chosen per engine: TEXT on PostgreSQL, LONGTEXT on MySQL-family
        // engines (MariaDB included) and CLOB otherwise.
        String clob = database instanceof PostgresDatabase ? "TEXT" : database instanceof MySQLDatabase ? "LONGTEXT" : "CLOB";
        // On MySQL-family engines the column is declared TIMESTAMP NULL, so it accepts nulls
        // instead of taking the engine's implicit TIMESTAMP defaults.
        String time = database instanceof MySQLDatabase ? "TIMESTAMP NULL" : "TIMESTAMP";
        // Every text column of the history layout becomes VARCHAR(255). The two time columns and
        // the two large-text columns are appended after them.
        String[] text = {"ID", "AUTHOR", "FILENAME", "COMMAND", "INTERNAL_COMMAND", "ARGUMENTS", "OUTCOME", "TAG",
                "CONTEXTS", "LABELS", "MD5SUM", "DESCRIPTION", "COMMENTS", "DEPLOYMENT_ID", "LIQUIBASE_VERSION", "HOSTNAME",
                "OS_USER", "INTERFACE"};
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + table + " (");
        for (String column : text) {
            ddl.append(column).append(" VARCHAR(255), ");
        }
        ddl.append("START_TIME ").append(time).append(", END_TIME ").append(time)
                .append(", EXECUTED_SQL ").append(clob).append(", EXTENSIONS ").append(clob).append(")");
        try (Statement statement = connection.createStatement()) {
            statement.execute(ddl.toString());
            statement.execute("CREATE TABLE " + other + " (ID INT)");
        }
        // Only eight columns are filled. OS_USER and INTERFACE are fixed literals shared by every
        // row.
        String insert = "INSERT INTO " + table + " (ID, AUTHOR, OUTCOME, START_TIME, END_TIME, EXECUTED_SQL, OS_USER, INTERFACE)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'me', 'cli')";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            row(statement, "1", "bob", "EXECUTED", "2024-01-01 10:00:00", LONG_SQL);
            row(statement, "2", "o'brien", "EXECUTED", "2024-01-02 10:00:00", "select 2");
            row(statement, "3", "alice", "FAILED", "2024-01-03 10:00:00", "select 3");
        }
        // The commit runs only when auto-commit is off, so the tables and rows are committed
        // either way.
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    private static void row(PreparedStatement statement, String id, String author, String outcome, String start, String sql)
            throws Exception {
        statement.setString(1, id);
        statement.setString(2, author);
        statement.setString(3, outcome);
        statement.setTimestamp(4, Timestamp.valueOf(start));
        // The end time is five seconds after the start, matching what the read test expects.
        statement.setTimestamp(5, new Timestamp(Timestamp.valueOf(start).getTime() + 5000));
        statement.setString(6, sql);
        statement.executeUpdate();
    }

    /**
     * DROP TABLE IF EXISTS lets this run both before the tables exist and again in cleanup.
     */
    private static void drop(Connection connection, String... tables) throws Exception {
        for (String table : tables) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS " + table);
            }
        }
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * An offline: URL gives a Database with no live connection, which is enough to select the SQL
     * generator for that engine.
     */
    private static Database offline(String url) throws Exception {
        return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                new OfflineConnection(url, new ClassLoaderResourceAccessor()));
    }

    /**
     * Returns the text of the first Sql that the registered generator produces for the statement
     * and database.
     */
    private static String sql(SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        return SqlGeneratorFactory.getInstance().generateSql(statement, database)[0].toSql();
    }

    @Test
    void limitsAndCutsByDatabaseOffline() throws Exception {
        // SQL Server puts the limit as TOP 5 right after SELECT, with no trailing LIMIT, and keeps
        // the newest-first order.
        String mssql = sql(new SelectFromDatabaseChangeLogHistoryStatement(true, null, 5), offline("offline:mssql"));
        assertTrue(mssql.startsWith("SELECT TOP 5 ID, "), mssql);
        assertTrue(mssql.endsWith(" ORDER BY START_TIME DESC"), mssql);
        assertFalse(mssql.contains("LIMIT"), mssql);

        for (String db2 : new String[]{"offline:db2", "offline:db2z"}) {
            // With false, both Db2 variants cut EXECUTED_SQL to 501 characters with SUBSTRING and
            // express the limit as a FETCH FIRST clause.
            String sql = sql(new SelectFromDatabaseChangeLogHistoryStatement(false, null, 2), offline(db2));
            assertTrue(sql.contains("SUBSTRING(EXECUTED_SQL, 1, 501) AS EXECUTED_SQL"), sql);
            assertTrue(sql.endsWith(" ORDER BY START_TIME DESC FETCH FIRST 2 ROWS ONLY"), sql);
        }

        // The value is 2500 UTF-16 units: 999 a, one surrogate pair, then 1499 b. The pair
        // occupies the 1000th and 1001st units.
        String value = "a".repeat(999) + "\uD83D\uDE00" + "b".repeat(1499);
        String oracle = sql(new SelectFromDatabaseChangeLogHistoryStatement(false,
                Map.of("EXECUTED_SQL", List.of(value, "it's")), 3), offline("offline:oracle"));
        assertTrue(oracle.contains("SUBSTR(EXECUTED_SQL, 1, 501) AS EXECUTED_SQL"), oracle);
        assertTrue(oracle.endsWith(" ORDER BY START_TIME DESC FETCH FIRST 3 ROWS ONLY"), oracle);
        // The value is split into TO_CLOB pieces of at most 1000 units joined by ||. The first
        // piece stops at 999 units so the surrogate pair is not split. The second holds the pair
        // and 998 b (1000 units), and the last holds the remaining 501 b. The short value stays a
        // plain literal with its quote doubled, and both comparisons use DBMS_LOB.COMPARE on
        // upper-cased text.
        assertTrue(oracle.contains(" WHERE (DBMS_LOB.COMPARE(UPPER(EXECUTED_SQL), UPPER(TO_CLOB('" + "a".repeat(999)
                + "') || TO_CLOB('\uD83D\uDE00" + "b".repeat(998) + "') || TO_CLOB('" + "b".repeat(501) + "'))) = 0"
                + " OR DBMS_LOB.COMPARE(UPPER(EXECUTED_SQL), UPPER('it''s')) = 0)"), oracle);
    }

    @Test
    void helpListsHistoryReportAndDb2zSettings() {
        // The CLI help must list these extension options and must not list the table-name or
        // report-format settings.
        String help = TestDatabases.cli("--help").out();
        for (String option : new String[]{"--dbclhistory-enabled", "--dbclhistory-capture-sql", "--dbclhistory-capture-extensions",
                "--dbclhistory-severity", "--reports-enabled", "--reports-name", "--reports-path", "--reports-open",
                "--reports-suppress-sql", "--reports-suppress-exception", "--reports-suppress-skipped",
                "--reports-drift-max-detailed-objects", "--db2z-tracking-tables-location-database"}) {
            assertTrue(help.contains(option), option);
        }
        assertFalse(help.contains("--dbclhistory-table-name"));
        assertFalse(help.contains("--reports-format"));
    }
}
