/*
 * Creates a PostgreSQL schema holding one SQL function and one plpgsql function, then checks the
 * function generator from several angles. It checks per-database priorities, which PostgreSQL
 * reader is chosen for EDB, the query texts built for offline databases, and the full bodies read
 * back. Bodies are read both from a schema-wide snapshot and through the protected single-object
 * path, which the nested Reader subclass exposes. setUp must run first, and tearDown drops the
 * schema with CASCADE so its functions go with it.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.EDBPostgresFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.PostgresFunctionSnapshotGenerator;
import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.stream.Collectors;

import static com.dradedex.liquibase.ext.storedlogic.StoredLogicSnapshotJobTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules of the function generator and its per-database readers. */
class FunctionRulesTest {

    @BeforeAll
    static void setUp() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            // The plpgsql body uses dollar quoting with embedded newlines, so the read-back can be
            // checked for a multi-line body, not only a one-line SQL expression.
            sql(pg, "DROP SCHEMA IF EXISTS fnrules CASCADE", "CREATE SCHEMA fnrules",
                    "CREATE FUNCTION fnrules.plus(x INT) RETURNS INT LANGUAGE sql AS 'SELECT x + 1'",
                    "CREATE FUNCTION fnrules.twice(x INT) RETURNS INT LANGUAGE plpgsql AS $$\nBEGIN\n  RETURN x * 2;\nEND;\n$$");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS fnrules CASCADE");
        }
    }

    /**
     * Opens a database with no server behind it; DatabaseFactory picks the implementation from the
     * short name after "offline:".
     */
    private static Database offline(String shortName) throws Exception {
        return DatabaseFactory.getInstance().openDatabase("offline:" + shortName, null, null, null, null);
    }

    @Test
    void priorityOnEachDatabase() throws Exception {
        FunctionSnapshotGenerator generator = new FunctionSnapshotGenerator();
        // Every database listed here must get a positive priority from the generator.
        for (String db : new String[]{"oracle", "mysql", "mariadb", "mssql", "db2", "db2z", "snowflake", "postgresql"}) {
            assertTrue(generator.getPriority(Function.class, offline(db)) > 0, db);
        }
        // CockroachDB and H2 get PRIORITY_NONE, so this generator never reads functions there.
        for (String db : new String[]{"cockroachdb", "h2"}) {
            assertEquals(FunctionSnapshotGenerator.PRIORITY_NONE, generator.getPriority(Function.class, offline(db)), db);
        }
    }

    @Test
    void edbGetsItsOwnReader() throws Exception {
        // The reader chooser is not public, so reflection with setAccessible is needed to call it.
        Method reader = FunctionSnapshotGenerator.class.getDeclaredMethod("getPostgresFunctionGenerator", Database.class);
        reader.setAccessible(true);
        assertInstanceOf(EDBPostgresFunctionSnapshotGenerator.class, reader.invoke(new FunctionSnapshotGenerator(), offline("edb")));
        // Comparing exact classes, not instanceof, shows that plain PostgreSQL gets the base
        // reader and not a subclass of it.
        assertEquals(PostgresFunctionSnapshotGenerator.class, reader.invoke(new FunctionSnapshotGenerator(), offline("postgresql")).getClass());
    }

    @Test
    void offlineQueryTexts() throws Exception {
        FunctionSnapshotGenerator generator = new FunctionSnapshotGenerator();
        // Catalog and schema are both APP, so each query text below can be matched against the
        // literal 'APP'.
        Schema app = new Schema("APP", "APP");
        Function f = new Function();
        f.setName("F1");
        f.setSchema(app);
        assertTrue(generator.getAddToSql(app, offline("db2")).contains("FROM SYSCAT.FUNCTIONS where FUNCSCHEMA='APP'"));
        assertTrue(generator.getSnapshotObjectSql(f, offline("db2")).contains("FUNCNAME='F1'"));
        assertTrue(generator.getAddToSql(app, offline("db2z")).contains("SYSIBM.SYSROUTINES where SCHEMA='APP'"));
        assertTrue(generator.getSnapshotObjectSql(f, offline("db2z")).contains("ROUTINETYPE = 'F' AND NAME='F1'"));
        // The Snowflake query upper-cases the catalog, so "mydb" appears as 'MYDB'.
        assertTrue(generator.getAddToSql(new Schema("mydb", "PUBLIC"), offline("snowflake")).contains("FUNCTION_CATALOG='MYDB'"));
        assertTrue(generator.getSnapshotObjectSql(f, offline("oracle")).contains("from ALL_SOURCE"));
        assertTrue(generator.getSnapshotObjectSql(f, offline("mssql")).startsWith("SELECT OBJECT_DEFINITION(OBJECT_ID("));

        Function snow = new Function();
        snow.setName("ADD2");
        snow.setSchema(new Schema("DB", "PUBLIC"));
        snow.setAttribute(SnowflakeFunctionSnapshotGenerator.ARGUMENT_SIGNATURE, "(A NUMBER, B VARCHAR)");
        // The DDL name joins catalog, schema and name, and keeps only the argument types: "(A
        // NUMBER, B VARCHAR)" becomes "(NUMBER, VARCHAR)".
        assertEquals("DB.PUBLIC.ADD2(NUMBER, VARCHAR)", SnowflakeFunctionSnapshotGenerator.ddlObjectName(snow));
    }

    /** Reaches the generator's protected snapshotObject. */
    private static final class Reader extends FunctionSnapshotGenerator {
        Object read(Function example, DatabaseSnapshot snapshot) throws Exception {
            return snapshotObject(example, snapshot);
        }
    }

    @Test
    void postgresFunctionsWithFullBodies() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            // Only Function is in the SnapshotControl, so each body is read without also
            // snapshotting tables.
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema(null, "fnrules"), pg,
                    new SnapshotControl(pg, Function.class));
            Map<String, String> bodies = snapshot.get(Function.class).stream().collect(Collectors.toMap(Function::getName, Function::getBody));
            // Bodies are complete CREATE OR REPLACE statements with argument types normalized, so
            // x INT is written back as x integer.
            assertTrue(bodies.get("plus").startsWith("CREATE OR REPLACE FUNCTION fnrules.plus(x integer)"), bodies.toString());
            assertTrue(bodies.get("plus").contains("SELECT x + 1"));
            assertTrue(bodies.get("twice").contains("RETURN x * 2;") && bodies.get("twice").contains("plpgsql"), bodies.toString());

            Function one = new Function();
            one.setName("twice");
            one.setSchema(new Schema((String) null, "fnrules"));
            // A single-object read with a null catalog returns the same body text as the
            // schema-wide snapshot.
            assertTrue(new Reader().read(one, new EmptyDatabaseSnapshot(pg)) instanceof Function read
                    && read.getBody().equals(bodies.get("twice")));
            Function complete = new Function();
            complete.setName("twice");
            // With liquibaseComplete set to true, the reader hands back the example instance
            // itself, as assertSame shows, even though no schema is set.
            complete.setAttribute("liquibaseComplete", Boolean.TRUE);
            assertSame(complete, new Reader().read(complete, new EmptyDatabaseSnapshot(pg)));
        }
    }
}
