/*
 * Tests the extended changelog serializers for formatted SQL, YAML and JSON. The host factory must
 * register them but, without a licence, still hand out its own serializer for each extension, and
 * a generate-changelog run must still give changelogs that parse back. The formatted SQL tests
 * call the serializer directly and pick the SQL dialect by placing an offline database under the
 * "snapshotDatabase" scope key; they cover header tokens, splitStatements, rollbacks written as
 * comments, quoting, includes and the file header. The YAML and JSON test writes files and parses
 * them back with the host parsers to check how rollbacks are listed.
 */
package com.dradedex.liquibase.ext.serializer;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Scope;
import liquibase.change.AddColumnConfig;
import liquibase.change.Change;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.DropTableChange;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.ChangeLogSerializerFactory;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;
import liquibase.serializer.core.json.JsonChangeLogSerializer;
import liquibase.serializer.core.yaml.YamlChangeLogSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ProChangeLogSerializersTest {

    /**
     * JUnit fills this instance field with a fresh directory for each test method.
     */
    @TempDir
    Path dir;

    /**
     * An offline URL gives a Database with no connection, used here only to choose the dialect for
     * the serializer.
     */
    private static Database offline(String shortName) throws Exception {
        return DatabaseFactory.getInstance().openDatabase("offline:" + shortName, null, null, null, null);
    }

    private static ChangeSet changeSet(String filePath, Change... changes) {
        // Every changeset built here has id "1" and author "serializer", which is why headers
        // start with "-- changeset serializer:1".
        ChangeSet changeSet = new ChangeSet("1", "serializer", false, false, filePath, null, null, null);
        for (Change change : changes) {
            changeSet.addChange(change);
        }
        return changeSet;
    }

    private static RawSQLChange sql(String text, String delimiter) {
        RawSQLChange change = new RawSQLChange(text);
        // Not splitting keeps each text as a single statement, and the given delimiter, which may
        // be null, is what the serializer appends or replaces.
        change.setSplitStatements(false);
        change.setEndDelimiter(delimiter);
        return change;
    }

    private static DropTableChange dropTable(String name) {
        DropTableChange change = new DropTableChange();
        change.setTableName(name);
        return change;
    }

    @Test
    void hostLoadsTheSerializersButPicksItsOwnWithoutALicence() throws Exception {
        ChangeLogSerializerFactory factory = ChangeLogSerializerFactory.getInstance();
        Map<String, Class<?>> expected = Map.of("sql", ProFormattedSqlChangeLogSerializer.class,
                "yaml", ProYamlChangeLogSerializer.class, "json", ProJsonChangeLogSerializer.class);
        for (Map.Entry<String, Class<?>> e : expected.entrySet()) {
            // getSerializers lists every serializer registered for the extension, so the extended
            // ones must appear there even though getSerializer below returns the host classes.
            assertTrue(factory.getSerializers(e.getKey()).stream().anyMatch(e.getValue()::isInstance), e.getKey());
        }
        assertEquals(FormattedSqlChangeLogSerializer.class, factory.getSerializer("out.sql").getClass());
        assertEquals(YamlChangeLogSerializer.class, factory.getSerializer("out.yaml").getClass());
        assertEquals(JsonChangeLogSerializer.class, factory.getSerializer("out.json").getClass());

        String url = "jdbc:h2:mem:serializer_gen;DB_CLOSE_DELAY=-1";
        try (Database db = DatabaseFactory.getInstance().openDatabase(url, null, null, null, null)) {
            java.sql.Connection c = ((liquibase.database.jvm.JdbcConnection) db.getConnection()).getUnderlyingConnection();
            c.createStatement().execute("create table serializer_gen(id int primary key, name varchar(20))");
            c.commit();
            // Each generated changelog is parsed back by the host parser, and the single table
            // must give exactly one changeset.
            for (String name : new String[]{"out.h2.sql", "out.yaml"}) {
                TestDatabases.CliRun run = TestDatabases.cli("--url=" + url, "generate-changelog",
                        "--changelog-file=" + dir.resolve(name));
                assertEquals(0, run.exitCode(), run.err());
                DirectoryResourceAccessor accessor = new DirectoryResourceAccessor(dir);
                DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(name, accessor)
                        .parse(name, new ChangeLogParameters(), accessor);
                assertEquals(1, changeLog.getChangeSets().size(), name);
            }
            // Dropped because the named in-memory database stays alive for the rest of the JVM
            // run.
            c.createStatement().execute("drop table serializer_gen");
        }
    }

    @Test
    void headerTokensComeInAFixedOrderAndAreAbsentOtherwise() {
        ChangeSet plain = changeSet("c.h2.sql", sql("select 1", null));
        StringBuilder pro = new StringBuilder();
        new ProFormattedSqlChangeLogSerializer().createChangeSetInfo(plain, pro);
        StringBuilder host = new StringBuilder();
        new FormattedSqlChangeLogSerializer().createChangeSetInfo(plain, host);
        // With none of the extra attributes set, the header must match the host's header exactly.
        assertEquals(host.toString(), pro.toString());

        // The two true flags are alwaysRun and runOnChange, which appear in the header as
        // runAlways and runOnChange.
        ChangeSet tokens = new ChangeSet("1", "serializer", true, true, "c.h2.sql", null, null, null);
        tokens.addChange(sql("select 1", null));
        tokens.setRunWith("x");
        tokens.setRunWithSpoolFile("y");
        StringBuilder header = new StringBuilder();
        new ProFormattedSqlChangeLogSerializer().createChangeSetInfo(tokens, header);
        // Tokens come out as runWith, runOnChange, runAlways, runWithSpoolFile, whatever order
        // they were set in.
        assertTrue(header.toString().endsWith(" runWith:x runOnChange:true runAlways:true runWithSpoolFile:y\n"), header.toString());
    }

    @Test
    void lastCreateProcedureDecidesSplitStatements() {
        ProFormattedSqlChangeLogSerializer serializer = new ProFormattedSqlChangeLogSerializer();
        CreateProcedureChange replacing = new CreateProcedureChange();
        replacing.setReplaceIfExists(true);
        CreateProcedureChange plain = new CreateProcedureChange();
        plain.setReplaceIfExists(false);
        // The value follows the last CreateProcedureChange: replacing then plain ends on
        // replaceIfExists false and gives false; plain then replacing gives true.
        assertFalse(serializer.getSplitStatementsValue(changeSet("c.sql", replacing, plain)));
        assertTrue(serializer.getSplitStatementsValue(changeSet("c.sql", plain, replacing)));
    }

    @Test
    void prettyPathSetsSplitStatementsPerDatabase() throws Exception {
        ChangeSet single = changeSet("c.h2.sql", sql("select 1", ";"));
        // Pretty printing is switched on through the scope; for db2 no splitStatements token is
        // written.
        String db2 = Scope.child(Map.of("liquibase.changelog.prettyPrintSql", true, "snapshotDatabase", offline("db2")),
                () -> new ProFormattedSqlChangeLogSerializer().serialize(single, true));
        assertFalse(db2.contains("splitStatements"), db2);
        String h2Single = Scope.child(Map.of("liquibase.changelog.prettyPrintSql", true, "snapshotDatabase", offline("h2")),
                () -> new ProFormattedSqlChangeLogSerializer().serialize(single, true));
        // On H2 a single raw statement is marked splitStatements:false.
        assertTrue(h2Single.contains(" splitStatements:false"), h2Single);

        AddColumnChange addColumns = new AddColumnChange();
        addColumns.setTableName("t");
        for (String name : new String[]{"a", "b"}) {
            AddColumnConfig column = new AddColumnConfig();
            column.setName(name);
            column.setType("int");
            addColumns.addColumn(column);
        }
        ChangeSet several = changeSet("c.h2.sql", addColumns);
        String h2 = Scope.child(Map.of("liquibase.changelog.prettyPrintSql", true, "snapshotDatabase", offline("h2")),
                () -> new ProFormattedSqlChangeLogSerializer().serialize(several, true));
        // Adding two columns makes H2 write splitStatements:true instead.
        assertTrue(h2.contains(" splitStatements:true"), h2);
    }

    @Test
    void rollbackIsWrittenAsComments() throws Exception {
        ProFormattedSqlChangeLogSerializer serializer = new ProFormattedSqlChangeLogSerializer();
        ChangeSet blankLines = changeSet("c.h2.sql", sql("select 1", ";"));
        blankLines.addRollbackChange(sql("select 1\n\nfrom t", ";"));
        String out = serializer.serialize(blankLines, true);
        // Each line of a rollback gets its own "-- rollback " prefix, so the blank line becomes
        // the prefix with a trailing space, and the delimiter is added only after the last line.
        assertTrue(out.endsWith("-- rollback select 1\n-- rollback \n-- rollback from t;\n"), out);

        ChangeSet slash = changeSet("c.h2.sql", sql("select 1", ";"));
        slash.addRollbackChange(sql("drop table t1", "/"));
        slash.addRollbackChange(sql("drop table t2;", ";"));
        slash.addRollbackChange(sql("BEGIN NULL; END;", ";"));
        String oracle = Scope.child(Map.of("snapshotDatabase", offline("oracle")), () -> serializer.serialize(slash, true));
        // With Oracle each rollback ends with a "/" line; the trailing ";" of the plain drop is
        // removed, but the block keeps its "END;".
        assertTrue(oracle.endsWith("-- rollback drop table t1\n-- rollback /\n-- rollback drop table t2\n-- rollback /\n"
                + "-- rollback BEGIN NULL; END;\n-- rollback /\n"), oracle);

        ChangeSet file = changeSet("c.h2.sql", sql("select 1", ";"));
        file.addRollbackChange(dropTable("t"));
        // Once atomicRollbackFilePath is set, the rollback changes are replaced by one
        // rollbackSqlFile comment, and a path containing a space is quoted.
        file.setAttribute("atomicRollbackFilePath", "r 1.sql");
        file.setAttribute("atomicRollbackRelativeToChangelog", Boolean.TRUE);
        assertTrue(serializer.serialize(file, true).endsWith("-- rollbackSqlFile path:\"r 1.sql\" relativeToChangelog:true\n"));
        file.setAttribute("atomicRollbackFilePath", "r.sql");
        file.setAttribute("atomicRollbackRelativeToChangelog", "true");
        // relativeToChangelog is written only for Boolean.TRUE; the string "true" leaves it out,
        // and a path without spaces is left unquoted.
        assertTrue(serializer.serialize(file, true).endsWith("-- rollbackSqlFile path:r.sql\n"));
    }

    @Test
    void quotingStrategyAppliesOnlyWhileTheChangeSetIsSerialized() throws Exception {
        Database h2 = offline("h2");
        ObjectQuotingStrategy before = h2.getObjectQuotingStrategy();
        // The extra constructor argument sets QUOTE_ALL_OBJECTS for this changeset only.
        ChangeSet changeSet = new ChangeSet("1", "serializer", false, false, "c.h2.sql", null, null,
                ObjectQuotingStrategy.QUOTE_ALL_OBJECTS, null);
        changeSet.addChange(sql("select 1", ";"));
        changeSet.addRollbackChange(dropTable("t_low"));
        String out = Scope.child(Map.of("snapshotDatabase", h2),
                () -> new ProFormattedSqlChangeLogSerializer().serialize(changeSet, true));
        // The lower-case table in the generated rollback SQL is quoted, which shows the
        // changeset's strategy was in force during serialization.
        assertTrue(out.contains(".\"t_low\";"), out);
        // The database's own strategy must be restored afterwards.
        assertEquals(before, h2.getObjectQuotingStrategy());
    }

    @Test
    void includesSentinelAndHeader() throws Exception {
        ProFormattedSqlChangeLogSerializer serializer = new ProFormattedSqlChangeLogSerializer();
        // An anonymous include supplies just the three values that the include comment writes.
        ChangeLogInclude include = new ChangeLogInclude() {
            @Override
            public String getFile() {
                return "a.sql";
            }

            @Override
            public Boolean getRelativeToChangelogFile() {
                return true;
            }

            @Override
            public Boolean getErrorIfMissing() {
                return false;
            }
        };
        // Include lines end with System.lineSeparator(), unlike changeset output, which uses "\n".
        assertEquals("-- include file:a.sql relativeToChangelogFile:true errorIfMissing:false" + System.lineSeparator(),
                serializer.serialize(include, true));
        String sentinel = serializer.serialize(changeSet("c.h2.sql", sql("begin null; end;\n/$\nselect 1", ";")), true);
        // A line "/$" in the SQL is written out as a plain "/" line.
        assertTrue(sentinel.contains("end;\n/\nselect 1"), sentinel);

        List<ChangeSet> two = List.of(changeSet("c.h2.sql", sql("select 1", ";")), changeSet("c.h2.sql", sql("select 2", ";")));
        ByteArrayOutputStream withHeader = new ByteArrayOutputStream();
        serializer.write(two, withHeader);
        // The header is followed by a blank line before the first changeset.
        assertTrue(withHeader.toString(StandardCharsets.UTF_8).startsWith("-- liquibase formatted sql\n\n-- changeset serializer:1"));
        ByteArrayOutputStream without = new ByteArrayOutputStream();
        // Setting addFormattedSqlHeader to false in the scope drops the header entirely.
        Scope.child("addFormattedSqlHeader", false, () -> serializer.write(two, without));
        assertTrue(without.toString(StandardCharsets.UTF_8).startsWith("-- changeset serializer:1"));
    }

    @Test
    void yamlAndJsonWriteMultiChangeRollbacksAsAList() throws Exception {
        for (ChangeLogSerializer serializer : new ChangeLogSerializer[]{new ProYamlChangeLogSerializer(), new ProJsonChangeLogSerializer()}) {
            String ext = serializer instanceof ProYamlChangeLogSerializer ? "yaml" : "json";
            ChangeSet two = changeSet("c." + ext, sql("select 1", ";"));
            two.addRollbackChange(dropTable("t_a"));
            two.addRollbackChange(dropTable("t_b"));
            // Id "2" keeps this changeset apart from the first, which has a two-change rollback.
            ChangeSet one = new ChangeSet("2", "serializer", false, false, "c." + ext, null, null, null);
            one.addChange(sql("select 2", ";"));
            one.addRollbackChange(dropTable("t_c"));
            Path file = dir.resolve("c." + ext);
            try (FileOutputStream out = new FileOutputStream(file.toFile())) {
                serializer.write(List.of(two, one), out);
            }
            ByteArrayOutputStream host = new ByteArrayOutputStream();
            (ext.equals("yaml") ? new YamlChangeLogSerializer() : new JsonChangeLogSerializer()).write(List.of(one), host);
            String written = Files.readString(file);
            String hostOne = host.toString(StandardCharsets.UTF_8);
            // The host's text for the single-rollback changeset, from "changeSet" to the end of
            // "t_c" (hence +3), must appear unchanged, so only rollbacks with several changes are
            // written differently.
            assertTrue(written.contains(hostOne.substring(hostOne.indexOf("changeSet"), hostOne.lastIndexOf("t_c") + 3)), ext);

            DirectoryResourceAccessor accessor = new DirectoryResourceAccessor(dir);
            DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance().getParser(file.getFileName().toString(), accessor)
                    .parse(file.getFileName().toString(), new ChangeLogParameters(), accessor);
            List<Change> rollback = changeLog.getChangeSets().get(0).getRollback().getChanges();
            // Parsed back, the two-change rollback must list both drops in their original order.
            assertEquals(List.of("t_a", "t_b"), rollback.stream().map(c -> ((DropTableChange) c).getTableName()).toList(), ext);
            assertEquals("t_c", ((DropTableChange) changeLog.getChangeSets().get(1).getRollback().getChanges().get(0)).getTableName());
        }
    }
}
