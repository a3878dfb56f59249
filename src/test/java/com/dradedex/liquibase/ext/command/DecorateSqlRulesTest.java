package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.rawsql.DdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.StatementType;
import com.dradedex.liquibase.ext.rawsql.SynthesizedRawSqlChange;
import com.dradedex.liquibase.ext.rawsql.mssql.MssqlDdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.oracle.OracleDdlDmlClassifier;
import com.dradedex.liquibase.ext.tools.SlashTerminator;
import com.dradedex.liquibase.ext.tools.SqlPlusContentAnalyzer;
import com.dradedex.liquibase.ext.util.SqlPrettyPrinter;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.change.core.RawSQLChange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules decorate-sql rests on: statement kinds and ids, splitting, and the formatted SQL checks. */
class DecorateSqlRulesTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "-", value = {
            "oracle|CREATE TABLE t (id NUMBER)|DDL|-",
            "oracle|WITH a AS (SELECT 1 x FROM dual) SELECT x FROM a|DML|-",
            "oracle|SAVEPOINT s1|TRANSACTION_CONTROL|-",
            "oracle|SET TRANSACTION READ ONLY|TRANSACTION_CONTROL|-",
            "oracle|DECLARE x NUMBER; BEGIN NULL; END;|PLSQL_BLOCK|-",
            "oracle|BEGIN TRANSACTION := 1; END;|PLSQL_BLOCK|-",
            "oracle|CREATE OR REPLACE PACKAGE BODY hr.pkg AS END pkg;|PLSQL_BLOCK|package_body.hr.pkg",
            "oracle|CREATE OR REPLACE NONEDITIONABLE FUNCTION f RETURN NUMBER IS BEGIN RETURN 1; END;|PLSQL_BLOCK|function.f",
            "oracle|CREATE TYPE BODY t AS END;|PLSQL_BLOCK|-",
            "oracle|CREATE OR REPLACE FORCE EDITIONING VIEW hr.v AS SELECT 1 x FROM dual|DDL|view.hr.v",
            "oracle|EXPLAIN PLAN FOR SELECT 1 FROM dual|UNRECOGNIZED|-",
            "mssql|TRUNCATE TABLE t|DDL|-",
            "mssql|BULK INSERT t FROM 'f'|DML|-",
            "mssql|BEGIN TRAN|TRANSACTION_CONTROL|-",
            "mssql|BEGIN TRAN: SELECT 1 END|PLSQL_BLOCK|-",
            "mssql|SAVE TRANSACTION s1|TRANSACTION_CONTROL|-",
            "mssql|DECLARE @x INT|PLSQL_BLOCK|-",
            "mssql|CREATE OR ALTER PROCEDURE dbo.p AS SELECT 1|DDL|procedure.dbo.p",
            "mssql|CREATE PROCEDURE dbo.p AS SELECT 1|DDL|-",
            "mssql|EXEC dbo.p|UNRECOGNIZED|-"})
    void statementsAreClassifiedAndRepeatablesNamed(String db, String sql, StatementType type, String id) {
        DdlDmlClassifier classifier = db.equals("oracle") ? new OracleDdlDmlClassifier() : new MssqlDdlDmlClassifier();
        assertEquals(type, classifier.classify(sql), sql);
        assertEquals(id, classifier.repeatableObjectId(sql), sql);
        assertEquals(id != null, classifier.isRepeatable(sql), sql);
    }

    @Test
    void repeatableIdsAreMadeSafeCappedAndNumberedOnReuse() throws IOException {
        MssqlDdlDmlClassifier mssql = new MssqlDdlDmlClassifier();
        assertTrue(mssql.repeatableObjectId("CREATE OR ALTER VIEW [my view] AS SELECT 1").matches("view\\.my_view\\.[0-9a-f]{8}"));
        String longId = mssql.repeatableObjectId("CREATE OR ALTER VIEW " + "v".repeat(300) + " AS SELECT 1");
        assertEquals(255, longId.length());
        assertTrue(longId.startsWith("view.vvv"));

        Files.writeString(dir.resolve("r.sql"), "CREATE OR REPLACE VIEW v AS SELECT 1 x FROM dual;\n"
                + "CREATE OR REPLACE VIEW v AS SELECT 2 x FROM dual;\nCREATE OR REPLACE VIEW v AS SELECT 3 x FROM dual;\n");
        assertEquals(0, TestDatabases.cli("decorate-sql", "--sql-file=" + dir.resolve("r.sql"),
                "--changelog-file=" + dir.resolve("r.xml"), "--db-type=oracle").exitCode());
        String xml = Files.readString(dir.resolve("r.xml"));
        DecorateSqlJobTest.assertInOrder(xml, "id=\"view.v\"", "id=\"view.v~2\"", "id=\"view.v~3\"");
    }

    @Test
    void splitterFollowsEachDialect() {
        assertEquals(List.of("BEGIN\n  x := 1;\nEND;", "SELECT 1 FROM dual"),
                DecorateSqlCommandStep.splitStatements("BEGIN\n  x := 1;\nEND;\n/\nSELECT 1 FROM dual;\n", "oracle"));
        assertEquals(List.of("SELECT q'[a;b]' FROM dual", "SELECT 2 FROM dual"),
                DecorateSqlCommandStep.splitStatements("SELECT q'[a;b]' FROM dual;\nSELECT 2 FROM dual;", "oracle"));
        String pkg = "CREATE OR REPLACE PACKAGE BODY p AS\n PROCEDURE x IS BEGIN NULL; END x;\nEND p;";
        assertEquals(List.of(pkg, "SELECT 1 FROM dual"),
                DecorateSqlCommandStep.splitStatements(pkg + "\n/\nSELECT 1 FROM dual;", "oracle"));
        assertEquals(List.of("SELECT 1", "SELECT 2"), DecorateSqlCommandStep.splitStatements("SELECT 1\nGO\nSELECT 2\nGO\n", "mssql"));
        assertEquals(List.of("SELECT [a;b] FROM t", "SELECT 2"),
                DecorateSqlCommandStep.splitStatements("SELECT [a;b] FROM t;\nSELECT 2;", "mssql"));
        assertEquals(List.of("/* a /* b */ ; */ SELECT 1", "SELECT 2"),
                DecorateSqlCommandStep.splitStatements("/* a /* b */ ; */ SELECT 1;\nSELECT 2;", "mssql"));
    }

    static DatabaseChangeLog changeLogWithRollback(String... rollbacks) {
        DatabaseChangeLog changeLog = new DatabaseChangeLog("c.sql");
        ChangeSet changeSet = new ChangeSet("1", "a", false, false, "c.sql", null, null, changeLog);
        SynthesizedRawSqlChange change = new SynthesizedRawSqlChange();
        change.setSql("CREATE TABLE t (id NUMBER)");
        change.setSourceLine(7);
        changeSet.addChange(change);
        for (String rollback : rollbacks) {
            changeSet.getRollback().getChanges().add(new RawSQLChange(rollback));
        }
        changeLog.addChangeSet(changeSet);
        return changeLog;
    }

    @Test
    void rollbackThatFormattedSqlWouldReadOtherwiseIsFlagged() {
        assertEquals(List.of(7), FormattedSqlRollbackCheck.misreadRollbackLines(
                changeLogWithRollback("DROP TABLE t -- note", "DROP TABLE u"), "oracle"));
        assertEquals(List.of(), FormattedSqlRollbackCheck.misreadRollbackLines(
                changeLogWithRollback("DROP TABLE t", "DROP TABLE u"), "oracle"));
        assertEquals(List.of(), FormattedSqlRollbackCheck.misreadRollbackLines(
                changeLogWithRollback("DROP TABLE t -- note"), "oracle"));
        assertEquals(List.of(), FormattedSqlRollbackCheck.misreadRollbackLines(
                changeLogWithRollback("DROP TABLE t; DROP TABLE u;"), "mssql"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"DECLARE x NUMBER; BEGIN NULL; END;|true", "-- c\\n/* d */ begin null; end;|true",
            "CREATE OR REPLACE EDITIONABLE PACKAGE p AS END;|true", "create library l as 'x';|true",
            "CREATE OR REPLACE VIEW v AS SELECT 1 FROM dual|false", "SELECT 'BEGIN' FROM dual|false",
            "BEGINNING;|false"})
    void plsqlConstructsAreRecognised(String sql, boolean plsql) {
        assertEquals(plsql, SqlPlusContentAnalyzer.isPlsqlConstruct(sql.replace("\\n", "\n")), sql);
    }

    @Test
    void slashTerminatorIsOnlyASlash() {
        assertTrue(SlashTerminator.isSlash("/"));
        assertTrue(SlashTerminator.isSlash("\n/\n"));
        assertFalse(SlashTerminator.isSlash(";"));
        assertFalse(SlashTerminator.isSlash("//"));
        assertFalse(SlashTerminator.isSlash(" "));
        assertFalse(SlashTerminator.isSlash(null));
    }

    @Test
    void directiveShapedCommentsAreTaggedInFormattedSqlOnly() throws IOException {
        Files.writeString(dir.resolve("d.sql"), "INSERT INTO t (a)\n-- changeset x:1\nVALUES (1);\n");
        for (String name : new String[]{"d.oracle.sql", "d.xml"}) {
            TestDatabases.CliRun run = TestDatabases.cli("decorate-sql", "--sql-file=" + dir.resolve("d.sql"),
                    "--changelog-file=" + dir.resolve(name), "--db-type=oracle");
            assertEquals(0, run.exitCode(), run.err());
        }
        assertTrue(Files.readString(dir.resolve("d.oracle.sql")).contains("-- [comment] changeset x:1"));
        String xml = Files.readString(dir.resolve("d.xml"));
        assertTrue(xml.contains("-- changeset x:1") && !xml.contains("[comment]"), xml);
    }

    @Test
    void prettyPrintPutsOneColumnOnEachLine() {
        assertEquals("CREATE TABLE t (\n  id INT,\n  note VARCHAR(5) DEFAULT 'a,b',\n  amount NUMERIC(10,2)\n)",
                SqlPrettyPrinter.prettyPrint("CREATE TABLE t (id INT, note VARCHAR(5) DEFAULT 'a,b', amount NUMERIC(10,2))"));
        assertEquals("CREATE TABLE t (id INT,\n name INT)", SqlPrettyPrinter.prettyPrint("CREATE TABLE t (id INT,\n name INT)"));
    }
}
