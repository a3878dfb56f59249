/*
 * Tests the snapshot step against one in-memory H2 database that is built once, with two tables
 * joined by a single foreign key, and dropped after all tests. Some tests go through the command
 * line via TestDatabases.cli. The others call SnapshotControlUtil, SnapshotReferenceValidator and
 * ProSnapshotCommandStep directly on snapshots taken with snapshot(). Those tests change only
 * their own snapshot objects and never the database, so they share the schema and need no set
 * order. The static db and dir are the state shared by every test.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.exception.SnapshotValidationException;
import com.dradedex.liquibase.ext.snapshot.SnapshotReferenceValidator;
import com.dradedex.liquibase.ext.snapshot.UnresolvedReference;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.parser.SnapshotParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The snapshot step: reference check, JSON output, the licensed filters and their column clearing. */
class SnapshotCommandTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database "sc" alive when connections close, so the
     * separate CLI runs, which open their own connections to this URL, see the tables made in
     * setUp.
     */
    private static final String URL = "jdbc:h2:mem:sc;DB_CLOSE_DELAY=-1";
    /**
     * Opened once in setUp and closed in tearDown; every direct snapshot in the tests reads
     * through this connection.
     */
    private static Database db;

    /**
     * One temporary directory shared by all tests; it holds the s.json and f.json output files.
     */
    @TempDir
    static Path dir;

    /**
     * Runs raw JDBC on the underlying connection; FK_SC_CHILD is the only foreign key created,
     * which foreignKey() depends on.
     */
    @BeforeAll
    static void setUp() throws Exception {
        db = DatabaseFactory.getInstance().openDatabase(URL, null, null, null, null);
        try (Statement st = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement()) {
            st.execute("CREATE TABLE SC_PARENT (ID INT PRIMARY KEY)");
            st.execute("CREATE TABLE SC_CHILD (ID INT PRIMARY KEY, PID INT, "
                    + "CONSTRAINT FK_SC_CHILD FOREIGN KEY (PID) REFERENCES SC_PARENT (ID))");
        }
    }

    /**
     * Drops everything before closing, because DB_CLOSE_DELAY=-1 would otherwise keep the
     * in-memory database and its tables for the rest of the JVM.
     */
    @AfterAll
    static void tearDown() throws Exception {
        try (Statement st = ((JdbcConnection) db.getConnection()).getUnderlyingConnection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        }
        db.close();
    }

    /**
     * Snapshots only the default schema, and only the object types the given control includes.
     */
    private static DatabaseSnapshot snapshot(SnapshotControl control) throws Exception {
        return SnapshotGeneratorFactory.getInstance().createSnapshot(db.getDefaultSchema(), db, control);
    }

    /**
     * Takes the first foreign key found; with the schema from setUp this is always FK_SC_CHILD,
     * and an empty snapshot would throw NoSuchElementException.
     */
    private static ForeignKey foreignKey(DatabaseSnapshot snapshot) {
        return snapshot.get(ForeignKey.class).iterator().next();
    }

    @Test
    void snapshotThroughHostCommandLine() throws Exception {
        // The reference check is switched off, so a reference it cannot resolve does not turn this
        // run into a failure.
        TestDatabases.CliRun run = TestDatabases.cli("--url=" + URL, "snapshot", "--ignore-missing-references=true");
        assertEquals(0, run.exitCode(), run.err());
        // The snapshot text goes to standard output, so the UI writes to standard error.
        assertTrue(run.err().contains("Snapshot duration: "), run.err());

        // The second run writes JSON to a file, which is then parsed back by its relative name
        // through a resource accessor rooted at dir, proving the output is a readable snapshot.
        Path json = dir.resolve("s.json");
        run = TestDatabases.cli("--url=" + URL, "snapshot", "--snapshot-format=json", "--output-file=" + json);
        assertEquals(0, run.exitCode(), run.err());
        DirectoryResourceAccessor ra = new DirectoryResourceAccessor(dir.toFile());
        DatabaseSnapshot parsed = SnapshotParserFactory.getInstance().getParser("s.json", ra).parse("s.json", ra);
        assertTrue(parsed.get(Table.class).stream().anyMatch(t -> t.getName().equals("SC_CHILD")));

        Path filtered = dir.resolve("f.json");
        // The filters option is refused without a licence: exit code is nonzero, the message names
        // the feature, and the output file is missing or empty, so the step stops before writing.
        run = TestDatabases.cli("--url=" + URL, "snapshot", "--snapshot-filters=table", "--output-file=" + filtered);
        assertNotEquals(0, run.exitCode());
        assertTrue(run.err().contains("'Snapshot with filters' requires a valid Liquibase Pro"), run.err());
        assertTrue(!Files.exists(filtered) || Files.size(filtered) == 0);
    }

    @Test
    void snapshotControlAddsColumnsForTablesAndViews() {
        // Asking for "table" alone also brings in Column; getAutoAddedTypes ignores case, and
        // gives nothing when column is already listed or when there is no filter at all.
        Set<?> types = SnapshotControlUtil.createSnapshotControl(db, "table").getTypesToInclude();
        assertTrue(types.contains(Table.class) && types.contains(Column.class), types.toString());
        assertEquals(Set.of(Column.class), SnapshotControlUtil.getAutoAddedTypes("Table"));
        assertEquals(Set.of(), SnapshotControlUtil.getAutoAddedTypes("table,column"));
        assertEquals(Set.of(), SnapshotControlUtil.getAutoAddedTypes(null));
    }

    @Test
    void referencesToObjectsNotReadAreReported() throws Exception {
        // With nothing changed, every reference in the snapshot resolves, so the list is empty.
        DatabaseSnapshot snapshot = snapshot(new SnapshotControl(db));
        assertEquals(List.of(), SnapshotReferenceValidator.validateReferences(snapshot));

        // Pointing the key at OTHER.PARENT, a table the snapshot never read, gives exactly one
        // unresolved reference, shown as owner type and name, the property in brackets, then the
        // target type and schema-qualified name.
        foreignKey(snapshot).setPrimaryKeyTable(new Table(null, "OTHER", "PARENT"));
        List<UnresolvedReference> refs = SnapshotReferenceValidator.validateReferences(snapshot);
        assertEquals(1, refs.size());
        assertEquals("ForeignKey FK_SC_CHILD (primaryKeyTable) -> Table OTHER.PARENT", refs.get(0).toDisplayString());
    }

    @Test
    void referenceCheckFailsWarnsOrIsSkipped() throws Exception {
        DatabaseSnapshot snapshot = snapshot(new SnapshotControl(db));
        // Two identical missing columns are set on purpose; the split count below expects the
        // message to name the bad reference only once.
        foreignKey(snapshot).setPrimaryKeyColumns(List.of(new Column("GONE"), new Column("GONE")));
        ProSnapshotCommandStep step = new ProSnapshotCommandStep();

        SnapshotValidationException e = assertThrows(SnapshotValidationException.class, () ->
                step.validateSnapshotReferences(snapshot, "snapshot", snapshot.getSnapshotControl(), new CommandScope("snapshot")));
        assertTrue(e.getMessage().startsWith("ERROR: The 'snapshot' command"), e.getMessage());
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of times the pattern occurs.
        assertEquals(1, e.getMessage().split("ForeignKey FK_SC_CHILD \\(primaryKeyColumns\\) -> Column PUBLIC.GONE", -1).length - 1);

        // With the ignore argument set to true, the same broken snapshot no longer throws.
        CommandScope ignore = new CommandScope("snapshot").addArgumentValue(ProSnapshotCommandStep.IGNORE_MISSING_REFERENCES_ARG, true);
        step.validateSnapshotReferences(snapshot, "snapshot", snapshot.getSnapshotControl(), ignore);
        // A control that reads only tables also passes without throwing, although the broken
        // foreign key is still in the snapshot.
        step.validateSnapshotReferences(snapshot, "snapshot", new SnapshotControl(db, "table"), new CommandScope("snapshot"));
    }

    @Test
    void autoAddedColumnsAreClearedFromTables() throws Exception {
        // Snapshot taken with the auto-added Column type, so every table starts with its columns
        // filled.
        DatabaseSnapshot snapshot = snapshot(SnapshotControlUtil.createSnapshotControl(db, "table"));
        ProSnapshotCommandStep step = new ProSnapshotCommandStep();
        // Columns were asked for explicitly here, so they are kept; this call has to come before
        // the next one, which empties them.
        step.stripAutoAddedTypes(snapshot, "table,column");
        assertTrue(snapshot.get(Table.class).stream().allMatch(t -> !t.getColumns().isEmpty()));
        step.stripAutoAddedTypes(snapshot, "table");
        assertTrue(snapshot.get(Table.class).stream().allMatch(t -> t.getColumns().isEmpty()));
    }
}
