/*
 * Exercises ProJdbcExecutor against an in-memory H2 database in Oracle mode, wrapped in the host's
 * OracleDatabase so that the executor takes its Oracle paths. A static setup creates schema S and
 * an ALL_ERRORS table of hand-made compiler messages. The tests read those rows back through
 * header parsing, fail-option filtering, statement execution and the result-set cap. One test uses
 * MariaDB instead, to show that non-Oracle queries match the host JdbcExecutor. The shared
 * connection serves every test and is closed once after all of them.
 */
package com.dradedex.liquibase.ext.executor;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration.SqlplusFailOptions;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The executor behind the licence gate, on an H2 database in Oracle mode that the host's OracleDatabase accepts, with
 * a test-made ALL_ERRORS table.
 */
class ProJdbcExecutorTest {

    private static Connection h2;
    private static OracleDatabase oracle;

    @BeforeAll
    static void oracleOnH2() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the life of the JVM, not
        // just while this connection is open.
        h2 = DriverManager.getConnection("jdbc:h2:mem:executor_oracle;MODE=Oracle;DB_CLOSE_DELAY=-1");
        h2.createStatement().execute("CREATE SCHEMA S; CREATE TABLE ALL_ERRORS(OWNER VARCHAR(30), NAME VARCHAR(30), "
                + "TYPE VARCHAR(30), SEQUENCE NUMBER, LINE NUMBER, POSITION NUMBER, TEXT VARCHAR(200), ATTRIBUTE VARCHAR(10))");
        // S.P has two identical ERROR rows and one WARNING, T.P has one ERROR, and S.V1 has one
        // ERROR. The tests expect the duplicate to count once and the T row to be ignored, so
        // ERRORS gives 1, WARNINGS gives 1 and ALL gives 2.
        h2.createStatement().execute("INSERT INTO ALL_ERRORS VALUES "
                + "('S','P','PACKAGE BODY',1,2,3,'bad','ERROR'), ('S','P','PACKAGE BODY',1,2,3,'bad','ERROR'), "
                + "('S','P','PACKAGE BODY',2,4,1,'careful','WARNING'), ('T','P','PACKAGE BODY',1,1,1,'other','ERROR'), "
                + "('S','V1','VIEW',1,1,8,'view broken','ERROR')");
        oracle = new OracleDatabase();
        oracle.setConnection(new JdbcConnection(h2));
        // The view test creates V1 without an owner, and its ALL_ERRORS row sits under S, the
        // default schema set here.
        oracle.setDefaultSchemaName("S");
    }

    @AfterAll
    static void close() throws Exception {
        h2.close();
    }

    @Test
    void headerIsReadFromTheStatement() {
        ProJdbcExecutor.ObjectInfo info = ProJdbcExecutor.extractObjectInfo(
                "CREATE OR REPLACE EDITIONABLE PACKAGE BODY \"S\".\"P\" AS END;");
        // The quoted owner and name come back unquoted, EDITIONABLE is skipped, and the two-word
        // type is kept whole.
        assertEquals(List.of("PACKAGE BODY", "S", "P"), List.of(info.type, info.owner, info.name));
        assertEquals("TYPE BODY", ProJdbcExecutor.extractObjectInfo("create type   body t as end;").type);
        // The header inside the leading block comment is ignored, so FUNCTION wins. With no owner
        // prefix, the owner stays null.
        info = ProJdbcExecutor.extractObjectInfo("/* CREATE PACKAGE x.hidden */ CREATE FUNCTION f RETURN NUMBER");
        assertEquals(List.of("FUNCTION", "F"), List.of(info.type, info.name.toUpperCase()));
        assertNull(info.owner);
        // Null input and statements that create nothing both give null rather than an ObjectInfo.
        assertNull(ProJdbcExecutor.extractObjectInfo(null));
        assertNull(ProJdbcExecutor.extractObjectInfo("SELECT 1 FROM DUAL"));
    }

    @Test
    void compilerMessagesAreFilteredByTheFailOption() throws Exception {
        String sql = "CREATE OR REPLACE PACKAGE BODY \"S\".\"P\" AS END;";
        // With NONE, a null database is accepted and the result is an empty list.
        assertEquals(List.of(), ProJdbcExecutor.checkOracleSqlErrorsForFailure(sql, null, SqlplusFailOptions.NONE));
        List<String> errors = ProJdbcExecutor.checkOracleSqlErrorsForFailure(sql, oracle, SqlplusFailOptions.ERRORS);
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("TEXT: bad"));
        List<String> warnings = ProJdbcExecutor.checkOracleSqlErrorsForFailure(sql, oracle, SqlplusFailOptions.WARNINGS);
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("TEXT: careful"));
        assertEquals(2, ProJdbcExecutor.checkOracleSqlErrorsForFailure(sql, oracle, SqlplusFailOptions.ALL).size());
    }

    @Test
    void compileErrorFailsTheStatementWithTheSettingNamed() throws Exception {
        ProJdbcExecutor executor = new ProJdbcExecutor();
        executor.setDatabase(oracle);
        String create = "CREATE OR REPLACE VIEW V1 AS SELECT 1 X FROM DUAL";
        // This first run is outside any fail-option scope and passes despite V1's ERROR row, so
        // the default does not fail on compiler messages.
        executor.execute(new RawSqlStatement(create));
        // Under failOptions=errors the same statement fails. The message carries the compiler
        // text, the CLI option name and its allowed values.
        DatabaseException e = assertThrows(DatabaseException.class, () -> Scope.child(
                Map.of("liquibase.oracle.failOptions", "errors"),
                () -> executor.execute(new RawSqlStatement(create))));
        assertTrue(e.getMessage().contains("view broken"), e.getMessage());
        assertTrue(e.getMessage().contains("--oracle-fail-options"), e.getMessage());
        assertTrue(e.getMessage().contains("none | warnings | errors | all"), e.getMessage());
        // WARNINGS ignores V1's row because that row is an ERROR, so this run must not throw.
        Scope.child(Map.of("liquibase.oracle.failOptions", "warnings"),
                () -> executor.execute(new RawSqlStatement(create)));
    }

    @Test
    void oracleQueriesStopPastTheRowCap() throws Exception {
        ProJdbcExecutor executor = new ProJdbcExecutor();
        executor.setDatabase(oracle);
        RawParameterizedSqlStatement query = new RawParameterizedSqlStatement(
                "SELECT NAME FROM ALL_ERRORS WHERE OWNER = ?", "S");
        // Owner S has four rows (the duplicate pair, the warning and V1), so with no cap all four
        // come back.
        assertEquals(4, executor.queryForList(query).size());
        // A cap of 2 is exceeded by four rows, so the query fails instead of returning a truncated
        // list.
        DatabaseException e = assertThrows(DatabaseException.class, () -> Scope.child(
                Map.of("liquibase.sql.maxResultSetSize", "2"), () -> executor.queryForList(query)));
        assertTrue(e.getMessage().contains("maximum result set size of 2"), e.getMessage());
        // A cap of 0 means no limit, so all four rows return.
        Scope.child(Map.of("liquibase.sql.maxResultSetSize", "0"),
                () -> assertEquals(4, executor.queryForList(query).size()));
    }

    @Test
    void otherDatabasesGetTheHostQuery() throws Exception {
        try (Database db = TestDatabases.mariadb()) {
            ProJdbcExecutor executor = new ProJdbcExecutor();
            executor.setDatabase(db);
            JdbcExecutor host = new JdbcExecutor();
            host.setDatabase(db);
            RawParameterizedSqlStatement query = new RawParameterizedSqlStatement("SELECT ? AS A UNION SELECT 'y'", "x");
            // On MariaDB the executor must return exactly the rows the host executor returns.
            assertEquals(host.queryForList(query), executor.queryForList(query));
        }
    }

    @Test
    void typeBodyHasNoDropStatement() throws Exception {
        long before = count();
        // ALL_ERRORS is passed as the object name, so a DROP issued here would remove the table
        // and make count() fail. An unchanged count shows that nothing is dropped for TYPE BODY.
        ProJdbcExecutor.dropInvalidObject(oracle, new ProJdbcExecutor.InvalidObjectInfo("TYPE BODY", "S", "ALL_ERRORS"));
        assertEquals(before, count());
    }

    /**
     * Counts the rows straight over the shared H2 connection, without going through the executor.
     */
    private static long count() throws Exception {
        var rs = h2.createStatement().executeQuery("SELECT COUNT(*) FROM ALL_ERRORS");
        rs.next();
        return rs.getLong(1);
    }
}
