/*
 * Checks the streaming JSON snapshot reader against the host's own JSON snapshot parser. One setup
 * builds two linked tables in an in-memory H2 database, writes a JSON snapshot of them through the
 * command line into a shared temporary directory, and then drops the tables, so every test works
 * only from that file. The tests check that the host factory picks the streaming parser and can
 * diff with it, that its objects match the host parser's and compare as equal, that malformed
 * documents fail, and that metadata is read wherever it sits in the snapshot object.
 */
package com.dradedex.liquibase.ext.parser;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.LiquibaseParseException;
import liquibase.parser.SnapshotParserFactory;
import liquibase.parser.core.json.JsonSnapshotParser;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class JacksonStreamingJsonSnapshotParserTest {

    @TempDir
    static Path dir;
    static ResourceAccessor accessor;

    @BeforeAll
    static void writeSnapshot() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
        // command-line run below can open the same URL and see these tables.
        String url = "jdbc:h2:mem:js_snap;DB_CLOSE_DELAY=-1";
        try (Database db = DatabaseFactory.getInstance().openDatabase(url, null, null, null, null)) {
            Connection c = ((JdbcConnection) db.getConnection()).getUnderlyingConnection();
            c.createStatement().execute("create table js_parent(id int primary key, name varchar(20))");
            c.createStatement().execute("create table js_child(id int primary key, parent_id int,"
                    + " constraint js_fk foreign key (parent_id) references js_parent(id))");
            // The command line snapshots over its own connection, so the tables must be committed
            // before it runs.
            c.commit();
            TestDatabases.CliRun run = TestDatabases.cli("--url=" + url, "snapshot", "--snapshot-format=json",
                    "--output-file=" + dir.resolve("ref.json"));
            assertEquals(0, run.exitCode(), run.err());
            // After the drop the tests can rely only on the snapshot file, not on the live
            // database.
            c.createStatement().execute("drop table js_child");
            c.createStatement().execute("drop table js_parent");
        }
        accessor = new DirectoryResourceAccessor(dir);
    }

    private static DatabaseSnapshot streamed(String json) throws Exception {
        try (InputStream in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))) {
            // Feeds the JSON from memory, so tests can pass literal documents, while the accessor
            // still points at the directory holding the real snapshot.
            return new JacksonStreamingJsonSnapshotParser().parseStreaming(in, "t.json", accessor);
        }
    }

    private static Set<String> names(DatabaseSnapshot snapshot, Class<? extends DatabaseObject> type) {
        Set<String> names = new TreeSet<>();
        for (DatabaseObject object : snapshot.get(type)) {
            // Columns are keyed as relation.column because both tables have an ID column; keying
            // by name alone would merge JS_PARENT.ID and JS_CHILD.ID into one TreeSet entry.
            names.add(object instanceof Column ? ((Column) object).getRelation().getName() + "." + object.getName() : object.getName());
        }
        return names;
    }

    @Test
    void hostPicksTheParserAndDiffsAnOfflineSnapshot() throws Exception {
        assertInstanceOf(JacksonStreamingJsonSnapshotParser.class, SnapshotParserFactory.getInstance().getParser("ref.json", accessor));
        // Both sides read the same file through the search path, so each diff section should
        // report NONE, and those lines only appear if the host diff accepted the streamed
        // snapshot.
        TestDatabases.CliRun run = TestDatabases.cli("--search-path=" + dir, "diff", "--url=offline:h2?snapshot=ref.json",
                "--reference-url=offline:h2?snapshot=ref.json");
        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("Missing Table(s): NONE") && run.out().contains("Unexpected Foreign Key(s): NONE"), run.out());
    }

    @Test
    void streamingGivesTheSameSnapshotAsTheHost() throws Exception {
        DatabaseSnapshot streamed = streamed(Files.readString(dir.resolve("ref.json")));
        DatabaseSnapshot host = new JsonSnapshotParser().parse("ref.json", accessor);
        for (Class<? extends DatabaseObject> type : java.util.List.of(Table.class, Column.class, ForeignKey.class)) {
            assertEquals(names(host, type), names(streamed, type), type.getSimpleName());
        }
        assertTrue(names(streamed, Table.class).contains("JS_CHILD"));
        // The snapshot holds only js_fk, so the first key is that one; the checks show that its
        // table and column references were resolved to objects rather than left as ids.
        ForeignKey fk = streamed.get(ForeignKey.class).iterator().next();
        assertEquals("JS_PARENT", fk.getPrimaryKeyTable().getName());
        assertInstanceOf(Table.class, fk.getForeignKeyTable());
        assertEquals("PARENT_ID", fk.getForeignKeyColumns().get(0).getName());
        assertTrue(DiffGeneratorFactory.getInstance().compare(streamed, host, new CompareControl()).areEqual());
    }

    @Test
    void badFilesAreRejected() throws Exception {
        String db = "\"database\": {\"shortName\": \"h2\"}";
        // Rejected shapes, in order: no database, objects before database, database without
        // shortName, a non-integer majorVersion, an unknown object type, and a column whose
        // relation names a table not in the file.
        String[] bad = {
                "{\"snapshot\": {\"created\": \"x\"}}",
                "{\"snapshot\": {\"objects\": {}, " + db + "}}",
                "{\"snapshot\": {\"database\": {\"majorVersion\": \"2\"}}}",
                "{\"snapshot\": {\"database\": {\"shortName\": \"h2\", \"majorVersion\": \"12.1\"}}}",
                "{\"snapshot\": {" + db + ", \"objects\": {\"liquibase.structure.core.NoSuchType\": []}}}",
                "{\"snapshot\": {" + db + ", \"objects\": {\"liquibase.structure.core.Column\": [{\"column\": {\"name\": \"C\","
                        + " \"snapshotId\": \"1\", \"relation\": \"liquibase.structure.core.Table#404\"}}]}}}",
        };
        for (String json : bad) {
            assertThrows(Exception.class, () -> streamed(json), json);
        }
        // Index 5 is the dangling relation; the message must name the unresolved reference.
        Exception dangling = assertThrows(LiquibaseParseException.class, () -> streamed(bad[5]));
        assertTrue(dangling.getMessage().contains("liquibase.structure.core.Table#404"), dangling.getMessage());
        // Index 3: majorVersion "12.1" fails as a number rather than as a parse error.
        assertThrows(NumberFormatException.class, () -> streamed(bad[3]));
    }

    @Test
    void metadataIsKeptWhereverItAppears() throws Exception {
        DatabaseSnapshot last = streamed("{\"snapshot\": {\"database\": {\"shortName\": \"h2\"}, \"objects\": {},"
                + " \"metadata\": {\"team\": \"js\", \"n\": 3}}}");
        assertEquals("js", last.getMetadata().get("team"));
        // assertEquals(3, ...) compares a boxed Integer, so the numeric metadata value must come
        // back as an Integer, not a Long or a String.
        assertEquals(3, last.getMetadata().get("n"));
        // Here metadata comes before database, where the first document had it after objects.
        DatabaseSnapshot first = streamed("{\"snapshot\": {\"metadata\": {\"team\": \"js\"}, \"database\": {\"shortName\": \"h2\"}}}");
        assertEquals("js", first.getMetadata().get("team"));
    }
}
