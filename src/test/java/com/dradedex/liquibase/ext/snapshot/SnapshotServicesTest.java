package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.metadata.ProDb2DatabaseMetadataService;
import com.dradedex.liquibase.ext.metadata.ProMySQLDatabaseMetadataService;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.metadata.StandardDatabaseMetadataService;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.snapshot.jvm.ColumnMetadataServiceFactory;
import liquibase.snapshot.jvm.StandardColumnMetadataService;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.dradedex.liquibase.ext.snapshot.ForeignKeySnapshotJobTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules of the foreign-key generator and the snapshot services, behind the licence gate where they are gated. */
class SnapshotServicesTest {

    @BeforeAll
    static void setUp() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS snapsvc CASCADE", "CREATE SCHEMA snapsvc",
                    "CREATE TABLE snapsvc.p (a INT, b INT, PRIMARY KEY (a, b))",
                    "CREATE TABLE snapsvc.c (id INT, x INT, y INT, CONSTRAINT fk_comp FOREIGN KEY (y, x) REFERENCES snapsvc.p (b, a))",
                    "CREATE INDEX snapsvc_c_yx ON snapsvc.c (y, x)",
                    "ALTER TABLE snapsvc.c ADD CONSTRAINT fk_nv FOREIGN KEY (x, y) REFERENCES snapsvc.p (a, b) NOT VALID");
        }
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS snapsvc_cols",
                    "CREATE TABLE snapsvc_cols (flag TINYINT(1), z10 INT(10) UNSIGNED ZEROFILL, z5 INT(5) UNSIGNED ZEROFILL)");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            sql(pg, "DROP SCHEMA IF EXISTS snapsvc CASCADE");
        }
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS snapsvc_cols");
        }
    }

    private static Database offline(String url) throws Exception {
        return DatabaseFactory.getInstance().openDatabase(url, null, null, null, null);
    }

    @Test
    void whileTheLicenceCheckFailsFactoriesGiveStandardServicesAndEveryServiceIsOff() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            assertEquals(StandardDatabaseMetadataService.class, DatabaseMetadataServiceFactory.getInstance().getService(maria).getClass());
            assertEquals(StandardColumnMetadataService.class, ColumnMetadataServiceFactory.getInstance().getService(maria).getClass());
            assertEquals(-1, new ProMySQLDatabaseMetadataService().getPriority(maria));
            assertFalse(new ProMySQLDatabaseMetadataService().supports(maria));
            assertEquals(-1, new ProMySQLColumnMetadataService().getPriority(maria));
            assertEquals(-1, new ProForeignKeyValidateService().getPriority(maria));
            assertEquals(-1, new ProIndexEnrichmentService().getPriority(maria));
        }
        Database db2 = offline("offline:db2");
        assertEquals(-1, new ProDb2DatabaseMetadataService().getPriority(db2));
        assertFalse(new ProDb2DatabaseMetadataService().supports(db2));
        assertEquals(-1, new ProDb2ColumnAutoIncrementService().getPriority(db2));
        assertEquals(-1, new MssqlColumnDataTypeService().getPriority(offline("offline:mssql?version=17")));
    }

    @Test
    void foreignKeyGeneratorRulesAndCorrectedNameRetry() throws Exception {
        assertEquals(7, ProForeignKeySnapshotGenerator.resolveDeferrability(null));
        assertEquals(5, ProForeignKeySnapshotGenerator.resolveDeferrability((short) 5));
        try (Database pg = TestDatabases.postgres()) {
            Table table = new Table().setName("c");
            table.setSchema(new Schema(new Catalog(null), "snapsvc"));
            ForeignKey example = new ForeignKey().setName("FK_COMP").setForeignKeyTable(table);
            ForeignKey fk = SnapshotGeneratorFactory.getInstance().createSnapshot(example, pg);
            assertNotNull(fk);
            assertEquals("fk_comp", fk.getName());
            assertEquals(List.of("y", "x"), fk.getForeignKeyColumns().stream().map(Column::getName).collect(Collectors.toList()));
            assertEquals(List.of("b", "a"), fk.getPrimaryKeyColumns().stream().map(Column::getName).collect(Collectors.toList()));
            assertEquals(List.of("y", "x"), fk.getBackingIndex().getColumns().stream().map(Column::getName).collect(Collectors.toList()));
        }
    }

    @Test
    void withoutAValidateServiceOnlyOracleRowsSetTheValidateOption() throws Exception {
        ProForeignKeySnapshotGenerator generator = new ProForeignKeySnapshotGenerator();
        Database oracle = offline("offline:oracle");
        ForeignKey notValidated = new ForeignKey();
        generator.setValidateOptionIfAvailable(oracle, notValidated, row("FK_VALIDATE", "NOT VALIDATED"));
        assertFalse(notValidated.shouldValidate());
        ForeignKey validated = new ForeignKey().setShouldValidate(false);
        generator.setValidateOptionIfAvailable(oracle, validated, row("FK_VALIDATE", "VALIDATED "));
        assertTrue(validated.shouldValidate());
        generator.setValidateOptionIfAvailable(oracle, validated.setShouldValidate(false), row("FK_VALIDATE", null));
        assertFalse(validated.shouldValidate());
        ForeignKey postgres = new ForeignKey();
        generator.setValidateOptionIfAvailable(offline("offline:postgresql"), postgres, row("FK_VALIDATE", "NOT VALIDATED"));
        assertTrue(postgres.shouldValidate());
    }

    @Test
    void postgresValidateStatus() throws Exception {
        try (Database pg = TestDatabases.postgres()) {
            ProForeignKeyValidateService service = new ProForeignKeyValidateService();
            Table table = new Table().setName("c");
            table.setSchema(new Schema(new Catalog(null), "snapsvc"));
            ForeignKey notValid = new ForeignKey().setName("fk_nv").setForeignKeyTable(table);
            service.setValidateStatus(pg, notValid, null);
            assertFalse(notValid.shouldValidate());

            ForeignKey fromRow = new ForeignKey().setName("fk_nv").setForeignKeyTable(table);
            Map<String, Object> row = new HashMap<>();
            row.put("CONVALIDATED", true);
            service.setValidateStatus(pg, fromRow, new CachedRow(row));
            assertTrue(fromRow.shouldValidate());

            ForeignKey valid = new ForeignKey().setName("fk_comp").setForeignKeyTable(table);
            service.setValidateStatus(pg, valid, null);
            assertTrue(valid.shouldValidate());
        }
    }

    private static long openConnections(Database db) throws Exception {
        try (Statement st = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void mysqlColumnMetadataInOneQueryPerSchema() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            ProMySQLColumnMetadataService service = new ProMySQLColumnMetadataService();
            EmptyDatabaseSnapshot snapshot = new EmptyDatabaseSnapshot(maria);
            String schema = maria.getDefaultSchemaName() != null ? maria.getDefaultSchemaName() : maria.getDefaultCatalogName();
            Map<String, CachedRow> rows = new HashMap<>();
            for (CachedRow row : service.fetchColumnMetadata(maria, schema, "snapsvc_cols", snapshot)) {
                rows.put(row.getString("COLUMN_NAME"), row);
            }
            assertEquals("BOOLEAN", rows.get("flag").getString("TYPE_NAME"));
            assertEquals(16, rows.get("flag").getInt("DATA_TYPE"));
            assertNull(rows.get("flag").get("COLUMN_SIZE"));
            assertEquals("INT UNSIGNED ZEROFILL", rows.get("z10").getString("TYPE_NAME"));
            assertEquals("INT UNSIGNED", rows.get("z5").getString("TYPE_NAME"));
            assertNull(service.fetchColumnMetadata(maria, schema, "DATABASECHANGELOG", snapshot));
            assertTrue(service.fetchColumnMetadata(maria, schema, "snapsvc_no_such_table", snapshot).isEmpty());
            // A second schema in the same snapshot gets its own rows, not the first schema's cache.
            assertFalse(service.fetchColumnMetadata(maria, "information_schema", "TABLES", snapshot).isEmpty());

            // A prefetch for a second schema releases the first one's parallel connection.
            CommandScope connection = new CommandScope("snapshot")
                    .addArgumentValue(DbUrlConnectionCommandStep.URL_ARG, TestDatabases.MARIADB_URL)
                    .addArgumentValue(DbUrlConnectionCommandStep.USERNAME_ARG, TestDatabases.MARIADB_USER)
                    .addArgumentValue(DbUrlConnectionCommandStep.PASSWORD_ARG, TestDatabases.MARIADB_PASSWORD);
            EmptyDatabaseSnapshot twoSchemas = new EmptyDatabaseSnapshot(maria);
            long before = openConnections(maria);
            Scope.child(Map.of("proSnapshotCommandScope", connection), () -> {
                service.startAsyncPrefetch(maria, schema, twoSchemas);
                service.startAsyncPrefetch(maria, "information_schema", twoSchemas);
            });
            assertFalse(service.fetchColumnMetadata(maria, "information_schema", "TABLES", twoSchemas).isEmpty());
            for (int wait = 0; wait < 50 && openConnections(maria) > before; wait++) {
                Thread.sleep(100);
            }
            assertEquals(before, openConnections(maria));

            Map<String, Object> plain = new HashMap<>();
            plain.put("COLUMN_NAME", "Z10");
            List<CachedRow> jdbcRows = new ArrayList<>(List.of(new CachedRow(plain)));
            service.enrichColumnMetadata(maria, schema, "snapsvc_cols", jdbcRows);
            assertEquals("int(10) unsigned zerofill", jdbcRows.get(0).getString("MYSQL_COLUMN_TYPE"));
            assertNotNull(jdbcRows.get(0).get("MYSQL_EXTRA"));
        }
        assertTrue(ProMySQLColumnMetadataService.isTinyInt1isBit(null, "jdbc:mysql://h/db"));
        assertFalse(ProMySQLColumnMetadataService.isTinyInt1isBit(null, "jdbc:mysql://h/db?tinyInt1isBit=false"));
        Map<String, Object> big = new HashMap<>();
        big.put("COLUMN_SIZE", 4294967295L);
        big.put("CHAR_OCTET_LENGTH", 10L);
        CachedRow row = new CachedRow(big);
        ProMySQLColumnMetadataService.clampLengthsToIntRange(Map.of("t", List.of(row)));
        assertEquals(Integer.MAX_VALUE, row.getInt("COLUMN_SIZE"));
        assertEquals(10L, (Long) row.get("CHAR_OCTET_LENGTH"));
    }

    @Test
    void db2IdentityValuesAndOfflineSchemaRead() throws Exception {
        assertNull(ProDb2ColumnAutoIncrementService.longValue(null));
        assertNull(ProDb2ColumnAutoIncrementService.longValue(BigDecimal.valueOf(Long.MAX_VALUE).add(BigDecimal.ONE)));
        assertEquals(Long.MIN_VALUE, ProDb2ColumnAutoIncrementService.longValue(BigDecimal.valueOf(Long.MIN_VALUE)));
        Database db2 = offline("offline:db2");
        EmptyDatabaseSnapshot snapshot = new EmptyDatabaseSnapshot(db2);
        Map<String, Column.AutoIncrementInformation> identities =
                new ProDb2ColumnAutoIncrementService().obtainSequencesInformation(db2, new Schema((String) null, "APP"), snapshot);
        assertTrue(identities.isEmpty());
        assertEquals(identities, snapshot.getScratchData("ProDb2IdentityColumns_APP"));
    }

    @Test
    void mssqlJsonAndVectorTypesFromVersion17() throws Exception {
        MssqlColumnDataTypeService service = new MssqlColumnDataTypeService();
        Database v17 = offline("offline:mssql?version=17");
        Database v16 = offline("offline:mssql?version=16");
        assertTrue(service.isDataTypeNotModifiable("json", v17));
        assertFalse(service.isDataTypeNotModifiable("json", v16));
        Column column = new Column("emb").setRelation(new Table().setName("docs"));
        assertEquals(1536, service.sanitizeColumnSize("vector", 6152, column, v17));
        assertEquals(6152, service.sanitizeColumnSize("vector", 6152, column, v16));
        Column odd = new Column("c").setRelation(new Table().setName("a]b"));
        odd.getRelation().setSchema(new Schema("cat", "s]"));
        assertEquals("[cat].[s]]].[a]]b]", MssqlColumnDataTypeService.qualifiedTableName(odd));
    }

    private static CachedRow row(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return new CachedRow(map);
    }

    @Test
    void indexEnrichmentBranches() throws Exception {
        ProIndexEnrichmentService service = new ProIndexEnrichmentService();
        Database pg = offline("offline:postgresql");
        Database mssql = offline("offline:mssql");
        Database db2 = offline("offline:db2");
        Database mysql = offline("offline:mysql");

        Index pgIndex = new Index("i").setRelation(new Table().setName("t"));
        service.enrichIndex(pgIndex, row("NON_UNIQUE", false, "INDEX_TYPE", "gin", "TABLESPACE_NAME", "ts"), pg);
        assertEquals(Boolean.TRUE, pgIndex.isUnique());
        assertEquals("gin", pgIndex.getUsing());
        assertEquals("ts", pgIndex.getTablespace());
        assertTrue(service.handleColumn(pgIndex, "lower(name)", false, row(), pg));
        assertTrue(service.handleColumn(pgIndex, "id", true, row(), pg));
        assertEquals(Boolean.TRUE, pgIndex.getColumns().get(0).getComputed());
        assertEquals(Boolean.FALSE, pgIndex.getColumns().get(1).getComputed());
        assertEquals(Boolean.TRUE, pgIndex.getColumns().get(1).getDescending());
        service.postProcessIndexes(Map.of("i", pgIndex), pg);
        assertEquals(Boolean.TRUE, pgIndex.getColumns().get(0).getComputed());
        assertNull(pgIndex.getColumns().get(1).getComputed());

        Index msIndex = new Index("m").setRelation(new Table().setName("t"));
        service.enrichIndex(msIndex, row("NO_RECOMPUTE", true, "FILL_FACTOR", 80), mssql);
        assertEquals(Boolean.FALSE, msIndex.getAttribute("recomputeStatistics", Boolean.class));
        assertEquals(80, msIndex.getAttribute("fillFactor", Integer.class));
        assertTrue(service.handleIncludedColumn(msIndex, "inc", row(), mssql));
        assertFalse(service.handleIncludedColumn(msIndex, "inc", row(), pg));
        assertEquals(List.of("inc"), msIndex.getAttribute("includedColumns", List.class));

        Index db2Index = new Index("d").setRelation(new Table().setName("t"));
        assertTrue(service.handleColumn(db2Index, "inc", null, row("IS_INCLUDED_COLUMN", true), db2));
        assertTrue(db2Index.getColumns().isEmpty());
        assertEquals(List.of("inc"), db2Index.getAttribute("includedColumns", List.class));

        Index myIndex = new Index("y").setRelation(new Table().setName("t"));
        service.handleColumn(myIndex, "name", false, row("SUB_PART", 10), mysql);
        assertEquals(10, myIndex.getColumns().get(0).getAttribute("prefixLength", Integer.class));
        assertTrue(service.handleColumn(myIndex, null, false, row(), mysql));
        assertEquals(1, myIndex.getColumns().size());
    }
}
