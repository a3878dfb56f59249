/*
 * Calls the bulk metadata services directly against live MariaDB and PostgreSQL and against
 * offline Db2, checking the rows they return and the helpers they share. Class setup builds two
 * related tables, a plain table, a view and a cycling sequence in MariaDB, and teardown drops
 * them. The bulk test drops objects part-way through, so it reruns setup in finally to restore
 * them. Caching is observed through the EmptyDatabaseSnapshot passed in: one snapshot object keeps
 * its results after the objects are dropped, while a new snapshot object reads afresh. Pure
 * helpers such as rule mapping and Db2 type mapping are checked with fixed inputs.
 */
package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.StandardCheckConstraintService;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bulk metadata services, called past the licence gate, and their helpers. */
class MetadataServicesTest {

    /**
     * Runs each statement in turn on one JDBC statement over the database's own connection and
     * stops at the first failure.
     */
    private static void sql(Database db, String... statements) throws Exception {
        try (Statement st = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * meta_c holds the foreign key to meta_p and is named first.
     */
    private static final String DROP = "DROP TABLE IF EXISTS meta_c, meta_p, meta_plain";

    @BeforeAll
    static void setUp() throws Exception {
        // meta_p has a two-column primary key and the unique constraint meta_uq. meta_c has a
        // composite foreign key with ON UPDATE SET NULL and ON DELETE CASCADE, an inline check on
        // z and the table check meta_chk.
        try (Database maria = TestDatabases.mariadb()) {
            // Drops come first so that objects left by a failed run do not block the creates. The
            // view is dropped before the table it selects from.
            sql(maria, "DROP VIEW IF EXISTS meta_v", DROP, "DROP SEQUENCE IF EXISTS meta_seq",
                    "CREATE TABLE meta_p (a INT NOT NULL, b INT NOT NULL, u INT, PRIMARY KEY (a, b), CONSTRAINT meta_uq UNIQUE (u))",
                    "CREATE TABLE meta_c (id INT PRIMARY KEY, x INT, y INT, z INT CHECK (z > 0), w INT, CONSTRAINT meta_fk FOREIGN KEY (x, y) "
                            + "REFERENCES meta_p (a, b) ON UPDATE SET NULL ON DELETE CASCADE, CONSTRAINT meta_chk CHECK (z < w))",
                    "CREATE TABLE meta_plain (id INT)",
                    "CREATE VIEW meta_v AS SELECT id FROM meta_plain",
                    "CREATE SEQUENCE meta_seq CYCLE");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP VIEW IF EXISTS meta_v", DROP, "DROP SEQUENCE IF EXISTS meta_seq");
        }
    }

    private static Schema schemaOf(Database maria) {
        // The bulk calls here use the default catalog with no schema name. The sequence and
        // check-constraint calls instead pass the catalog as the schema name.
        return new Schema(new Catalog(maria.getDefaultCatalogName()), null);
    }

    @Test
    void mysqlBulkMetadataPerSchema() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            ProMySQLDatabaseMetadataService service = new ProMySQLDatabaseMetadataService();
            EmptyDatabaseSnapshot snapshot = new EmptyDatabaseSnapshot(maria);
            Schema schema = schemaOf(maria);

            // META_FK in upper case still finds meta_fk. There is one row per column of the
            // composite key, in key order.
            List<CachedRow> fk = service.getForeignKeys(maria, schema, "meta_c", "META_FK", snapshot);
            assertEquals(2, fk.size());
            assertEquals(List.of("x", "y"), List.of(fk.get(0).getString("FKCOLUMN_NAME"), fk.get(1).getString("FKCOLUMN_NAME")));
            assertEquals(1, fk.get(0).getInt("KEY_SEQ"));
            // The rules come back as JDBC DatabaseMetaData codes: SET NULL is 2 and CASCADE is 0.
            assertEquals(2, fk.get(0).getInt("UPDATE_RULE"));
            assertEquals(0, fk.get(0).getInt("DELETE_RULE"));

            List<CachedRow> pk = service.getPrimaryKeys(maria, schema, "meta_p", snapshot);
            assertEquals(2, pk.size());
            assertEquals(maria.getDefaultCatalogName(), pk.get(0).getString("TABLE_CAT"));
            // Narrowing the index lookup to meta_uq gives one row, for its single column u.
            assertTrue(service.getIndexInfo(maria, schema, "meta_p", "meta_uq", snapshot).size() == 1);
            List<CachedRow> uc = service.getUniqueConstraints(maria, schema, "meta_p", snapshot);
            assertEquals(List.of("meta_uq"), List.of(uc.get(0).getString("CONSTRAINT_NAME")));
            // A table without unique constraints gives an empty list, not null.
            assertTrue(service.getUniqueConstraints(maria, schema, "meta_plain", snapshot).isEmpty());

            List<CachedRow> views = service.getViews(maria, null, maria.getDefaultCatalogName(), "meta_v", snapshot);
            assertTrue(views.get(0).getString("OBJECT_BODY").contains("meta_plain"));
            // The view is dropped, yet the same snapshot still returns it, so results are cached
            // per snapshot object.
            sql(maria, "DROP VIEW meta_v");
            assertEquals(1, service.getViews(maria, null, maria.getDefaultCatalogName(), "meta_v", snapshot).size());

            try (Database pg = TestDatabases.postgres()) {
                // Asked with a non-MySQL database, the service returns null for sequences.
                assertNull(service.getSequences(pg, schema, snapshot));
            }
            // The sequence is looked up by name because the schema may hold other sequences.
            Map<String, Object> seq = service.getSequences(maria, new Schema((String) null, maria.getDefaultCatalogName()), snapshot)
                    .stream().filter(s -> "meta_seq".equals(s.get("SEQUENCE_NAME"))).findFirst().orElseThrow();
            // "Y" when the driver gives a Boolean; the value's own text otherwise (Connector/J gives 1)
            assertTrue(List.of("Y", "1").contains(seq.get("WILL_CYCLE")), String.valueOf(seq));

            // a new snapshot object clears the caches
            sql(maria, "DROP TABLE meta_c");
            // meta_c is gone, yet the old snapshot still reports its two foreign-key rows, while a
            // new snapshot finds none.
            assertTrue(service.getForeignKeys(maria, schema, "meta_c", null, snapshot).size() == 2);
            assertTrue(service.getForeignKeys(maria, schema, "meta_c", null, new EmptyDatabaseSnapshot(maria)).isEmpty());

            // a second schema in the same snapshot gets its own keys, not the first schema's
            EmptyDatabaseSnapshot twoSchemas = new EmptyDatabaseSnapshot(maria);
            assertEquals(2, service.getPrimaryKeys(maria, schema, "meta_p", twoSchemas).size());
            Schema other = new Schema(new Catalog("information_schema"), null);
            // information_schema has no meta_p, so the cache must be keyed by schema and must not
            // hand back the first schema's rows.
            assertTrue(service.getPrimaryKeys(maria, other, "meta_p", twoSchemas).isEmpty());
        } finally {
            // Rerunning setUp restores the view and table dropped above for the other tests.
            setUp();
        }
    }

    @Test
    void checkConstraintsAndTheMariaDbLevelColumn() throws Exception {
        try (Database maria = TestDatabases.mariadb(); Database pg = TestDatabases.postgres()) {
            boolean level;
            // Whether CHECK_CONSTRAINTS has a LEVEL column depends on the server, so the expected
            // value is read from the server first.
            try (Statement st = ((JdbcConnection) maria.getConnection()).getUnderlyingConnection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = "
                         + "'information_schema' AND TABLE_NAME = 'CHECK_CONSTRAINTS' AND COLUMN_NAME = 'LEVEL'")) {
                rs.next();
                level = rs.getInt(1) > 0;
            }
            assertEquals(level, StandardCheckConstraintService.hasMariaDbLevelColumn(maria));
            assertFalse(StandardCheckConstraintService.hasMariaDbLevelColumn(pg));

            Map<String, Map<String, ?>> byName = new HashMap<>();
            // Rows are indexed by constraint name. The unnamed inline check on z appears under the
            // name z.
            for (Map<String, ?> row : new ProMySQLDatabaseMetadataService().getCheckConstraints(maria,
                    new Schema((String) null, maria.getDefaultCatalogName()), new EmptyDatabaseSnapshot(maria))) {
                byName.put((String) row.get("CONSTRAINT_NAME"), row);
            }
            Map<String, ?> chk = byName.get("meta_chk");
            assertEquals("meta_c", chk.get("TABLE_NAME"));
            assertTrue(((String) chk.get("SEARCH_CONDITION")).contains("<"));
            // CONSTRAINT_LEVEL is present exactly when the server has the LEVEL column. meta_chk
            // is then Table-level and the check on z is Column-level.
            assertEquals(level, chk.containsKey("CONSTRAINT_LEVEL"));
            if (level) {
                assertEquals("Table", chk.get("CONSTRAINT_LEVEL"));
                assertEquals("Column", byName.get("z").get("CONSTRAINT_LEVEL"));
            }
        }
    }

    @Test
    void mapRuleTable() {
        // CASCADE maps to 0, RESTRICT and NO ACTION to 1, SET NULL to 2 and SET DEFAULT to 4. Null
        // and lower-case cascade both give 1, so only exact upper-case text matches, and anything
        // unmatched gives 1.
        assertEquals(0, ProMySQLDatabaseMetadataService.mapRule("CASCADE"));
        assertEquals(1, ProMySQLDatabaseMetadataService.mapRule("RESTRICT"));
        assertEquals(1, ProMySQLDatabaseMetadataService.mapRule("NO ACTION"));
        assertEquals(2, ProMySQLDatabaseMetadataService.mapRule("SET NULL"));
        assertEquals(4, ProMySQLDatabaseMetadataService.mapRule("SET DEFAULT"));
        assertEquals(1, ProMySQLDatabaseMetadataService.mapRule(null));
        assertEquals(1, ProMySQLDatabaseMetadataService.mapRule("cascade"));
    }

    @Test
    void db2ColumnTypes() {
        // A VARCHAR entry with 40 in its length field and 10 in its last field maps to column size
        // 10 and octet length 40.
        Db2ColumnTypeMapper.JdbcType varchar = Db2ColumnTypeMapper.map("SYSIBM",
                new Db2ColumnTypeMapper.CatalogType("VARCHAR", 40, 0, 1208, 10), null);
        assertEquals(Types.VARCHAR, varchar.dataType());
        assertEquals(10, varchar.columnSize());
        assertEquals(40, varchar.charOctetLength());
        // This CHARACTER entry is reported as CHAR () FOR BIT DATA with JDBC type BINARY.
        Db2ColumnTypeMapper.JdbcType bits = Db2ColumnTypeMapper.map("SYSIBM",
                new Db2ColumnTypeMapper.CatalogType("CHARACTER", 8, 0, 0, null), null);
        assertEquals("CHAR () FOR BIT DATA", bits.typeName());
        assertEquals(Types.BINARY, bits.dataType());
        // A TIMESTAMP with scale 6 gets column size 26, the length of its text form with six
        // fractional digits.
        assertEquals(26, Db2ColumnTypeMapper.map("SYSIBM", new Db2ColumnTypeMapper.CatalogType("TIMESTAMP", 10, 6, 0, null), null).columnSize());
        Db2ColumnTypeMapper.CatalogType money = new Db2ColumnTypeMapper.CatalogType("MONEY", 9, 2, 0, null);
        // Outside SYSIBM, a user type of kind T is named as quoted schema and name, maps to
        // DISTINCT and takes 2 decimal digits. Kind R maps to STRUCT, and kind A with no source
        // type maps to OTHER.
        Db2ColumnTypeMapper.JdbcType distinct = Db2ColumnTypeMapper.map("APP", money,
                new Db2ColumnTypeMapper.UserType("T", new Db2ColumnTypeMapper.CatalogType("DECIMAL", 9, 2, 0, null)));
        assertEquals("\"APP\".\"MONEY\"", distinct.typeName());
        assertEquals(Types.DISTINCT, distinct.dataType());
        assertEquals(2, distinct.decimalDigits());
        assertEquals(Types.STRUCT, Db2ColumnTypeMapper.map("APP", money,
                new Db2ColumnTypeMapper.UserType("R", new Db2ColumnTypeMapper.CatalogType("VARGRAPHIC", 20, 0, 1200, null))).dataType());
        assertEquals(Types.OTHER, Db2ColumnTypeMapper.map("APP", money, new Db2ColumnTypeMapper.UserType("A", null)).dataType());
    }

    @Test
    void db2ServiceOfflineAndHelpers() throws Exception {
        // An offline: URL gives a Db2 Database with no live connection.
        Database db2 = DatabaseFactory.getInstance().openDatabase("offline:db2", null, null, null, null);
        ProDb2DatabaseMetadataService service = new ProDb2DatabaseMetadataService();
        // Offline, getColumns returns null, while getTables throws DatabaseException.
        assertNull(service.getColumns(db2, new Schema((String) null, "APP"), "DATABASECHANGELOG", null, new EmptyDatabaseSnapshot(db2)));
        assertThrows(DatabaseException.class, () -> service.getTables(db2, null, "APP", "T"));
        // A tracking-table name in lower case is recognised; null is not.
        assertTrue(TrackingTableNames.isLiquibaseTable(db2, "databasechangeloglock"));
        assertFalse(TrackingTableNames.isLiquibaseTable(db2, null));

        CachedRow a = new CachedRow(new HashMap<>(Map.of("TABLE_SCHEM", "s", "TABLE_NAME", "t_1")));
        CachedRow b = new CachedRow(new HashMap<>(Map.of("TABLE_SCHEM", "s", "TABLE_NAME", "tx1")));
        Map<String, List<CachedRow>> cache = new HashMap<>(Map.of("t_1", new ArrayList<>(List.of(a)), "tx1", new ArrayList<>(List.of(b))));
        // rowsForTable returns the cached list itself for a known table and every row for a null
        // name. It returns an empty list for an unknown name or a null cache.
        assertSame(cache.get("t_1"), BulkMetadataSupport.rowsForTable(cache, "t_1"));
        assertEquals(2, BulkMetadataSupport.rowsForTable(cache, null).size());
        assertTrue(BulkMetadataSupport.rowsForTable(cache, "none").isEmpty());
        assertTrue(BulkMetadataSupport.rowsForTable(null, "t_1").isEmpty());
        // Exact matching keeps t_1 and drops tx1, which a LIKE pattern using _ as a wildcard would
        // also match. A null schema and null name keep every row.
        assertEquals(List.of(a), EdbRedwoodLikeMetadata.retainExactMatches(List.of(a, b), "s", "t_1"));
        assertEquals(2, EdbRedwoodLikeMetadata.retainExactMatches(List.of(a, b), null, null).size());
        try (Database pg = TestDatabases.postgres()) {
            // A plain PostgreSQL server is not Redwood-like.
            assertFalse(EdbRedwoodLikeMetadata.isRedwoodLike(pg));
        }
    }
}
