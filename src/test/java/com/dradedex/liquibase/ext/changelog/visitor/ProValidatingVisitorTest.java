/*
 * Runs an update once on a file-based H2 database, then rewrites the stored MD5SUM of ran
 * changesets to check how ProValidatingVisitor treats checksum mismatches. EMPTY_HASH and a V8
 * checksum computed with comment stripping are rewritten to the current checksum instead of being
 * reported, while other unknown values are still reported. store writes a row and reloads the
 * history service so the visitor gets fresh RanChangeSet rows, and storedSum reads the table back
 * to see whether a repair happened. Strict mode, set through the liquibase.proStrict scope value,
 * is checked to make rollback changes count toward validation. All tests share the one database,
 * so each test stores the row values it needs before using them.
 */
package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.ChecksumVersion;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.visitor.StandardValidatingVisitorGenerator;
import liquibase.changelog.visitor.ValidatingVisitorGenerator;
import liquibase.changelog.visitor.ValidatingVisitorGeneratorFactory;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProValidatingVisitorTest {

    /**
     * A stored checksum that the visitor is expected to repair rather than report.
     */
    private static final String EMPTY_HASH = "9:d41d8cd98f00b204e9800998ecf8427e";

    @TempDir
    static Path dir;
    static Database database;

    @BeforeAll
    static void update() throws Exception {
        // visitor-c and visitor-r end in SQL comments, so their checksums depend on whether
        // comments are stripped; visitor-b has none.
        Files.writeString(dir.resolve("changelog.yaml"), """
                databaseChangeLog:
                - changeSet: {id: visitor-b, author: visitor, changes: [sql: {sql: create table visitor_b(id int)}]}
                - changeSet: {id: visitor-c, author: visitor, changes: [sql: {sql: "create table visitor_c(id int) -- note"}]}
                - changeSet: {id: visitor-r, author: visitor, runOnChange: true, changes: [sql: {sql: "select 1 -- again"}]}
                """);
        // The rollback's dropTable has no arguments; strictModeAlsoValidatesRollbackChanges
        // expects validation to fail on this changelog only in strict mode.
        Files.writeString(dir.resolve("strict.yaml"), """
                databaseChangeLog:
                - changeSet: {id: visitor-s, author: visitor, changes: [sql: {sql: select 1}], rollback: [dropTable: {}]}
                """);
        // A file URL lets the database written by the command-line update persist, so the tests'
        // own connection can open it again.
        String url = "jdbc:h2:file:" + dir.resolve("db");
        // The update runs through the host command line, so DATABASECHANGELOG holds real rows and
        // checksums before any test edits them.
        TestDatabases.CliRun run = TestDatabases.cli("--search-path=" + dir, "update", "--changelog-file=changelog.yaml", "--url=" + url);
        assertEquals(0, run.exitCode(), run.err());
        database = DatabaseFactory.getInstance().openDatabase(url, null, null, null, null);
    }

    @AfterAll
    static void close() throws Exception {
        database.close();
    }

    private static DatabaseChangeLog parse(String file) throws Exception {
        DirectoryResourceAccessor accessor = new DirectoryResourceAccessor(dir);
        // Each call reparses the file, giving fresh ChangeSet objects with no checksum cached or
        // flags changed by an earlier test.
        return ChangeLogParserFactory.getInstance().getParser(file, accessor).parse(file, new ChangeLogParameters(database), accessor);
    }

    private static ChangeSet changeSet(DatabaseChangeLog changeLog, String id) {
        return changeLog.getChangeSets().stream().filter(c -> c.getId().equals(id)).findFirst().orElseThrow();
    }

    private static String storedSum(String id) throws Exception {
        try (PreparedStatement ps = connection().prepareStatement("select MD5SUM from DATABASECHANGELOG where ID = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // The row must exist; an absent id fails here instead of returning null.
                assertTrue(rs.next());
                return rs.getString(1);
            }
        }
    }

    private static java.sql.Connection connection() {
        return ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
    }

    /** Writes a stored checksum and returns the ran rows as the history service reads them again. */
    private static List<RanChangeSet> store(String id, String sum) throws Exception {
        try (PreparedStatement ps = connection().prepareStatement("update DATABASECHANGELOG set MD5SUM = ? where ID = ?")) {
            ps.setString(1, sum);
            ps.setString(2, id);
            // Exactly one row must change, so a mistyped id cannot silently update nothing.
            assertEquals(1, ps.executeUpdate());
        }
        ChangeLogHistoryService history = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);
        // reset drops the cached ran rows, so getRanChangeSets reads the table again and sees the
        // new MD5SUM.
        history.reset();
        return history.getRanChangeSets();
    }

    private static RanChangeSet ran(List<RanChangeSet> ranChangeSets, String id) {
        return ranChangeSets.stream().filter(r -> r.getId().equals(id)).findFirst().orElseThrow();
    }

    /** The V8 checksum the changeset had when its sql changes stripped comments by default. */
    private static String v8WithStripComments(String id) throws Exception {
        // Parsed afresh, so switching comment stripping on this probe leaves the changesets used
        // by the caller untouched.
        ChangeSet probe = changeSet(parse("changelog.yaml"), id);
        String plain = probe.generateCheckSum(ChecksumVersion.V8).toString();
        ((AbstractSQLChange) probe.getChanges().get(0)).setStripComments(true, false);
        // The checksum is cached on the changeset; without clearing it, the second
        // generateCheckSum would return the plain sum again.
        probe.clearCheckSum();
        String stripped = probe.generateCheckSum(ChecksumVersion.V8).toString();
        // Guarantees the stored value really differs from the plain V8 sum; otherwise the repair
        // path would go unexercised.
        assertNotEquals(plain, stripped);
        return stripped;
    }

    private static ProValidatingVisitor visitor(List<RanChangeSet> ranChangeSets) {
        // The generator is called directly with the supplied ran rows, bypassing the factory the
        // host uses to choose a generator.
        return (ProValidatingVisitor) new ProValidatingVisitorGenerator().generateValidatingVisitor(ranChangeSets);
    }

    @Test
    void hostLoadsTheGeneratorButPicksItsOwnWithoutALicence() {
        // Without a licence the factory still returns the standard generator, yet the service
        // locator must list ProValidatingVisitorGenerator, so the generator is registered but not
        // chosen.
        assertInstanceOf(StandardValidatingVisitorGenerator.class, Scope.getCurrentScope()
                .getSingleton(ValidatingVisitorGeneratorFactory.class).getValidatingVisitorGenerator());
        assertTrue(Scope.getCurrentScope().getServiceLocator().findInstances(ValidatingVisitorGenerator.class).stream()
                .anyMatch(ProValidatingVisitorGenerator.class::isInstance));
    }

    @Test
    void emptyHashAndDriftedV8RowsAreRepaired() throws Exception {
        DatabaseChangeLog changeLog = parse("changelog.yaml");
        ChangeSet empty = changeSet(changeLog, "visitor-b");
        String current = empty.generateCheckSum(ChecksumVersion.latest()).toString();
        List<RanChangeSet> ranChangeSets = store("visitor-b", EMPTY_HASH);
        // No report is expected, and the stored row must now equal the checksum computed before
        // the tampering.
        assertFalse(visitor(ranChangeSets).shouldReportInvalidChecksum(empty, ran(ranChangeSets, "visitor-b"), database));
        assertEquals(current, storedSum("visitor-b"));

        // An unrecognised stored value is reported rather than repaired; the next store puts the
        // correct sum back for later tests.
        ranChangeSets = store("visitor-b", "9:00000000000000000000000000000000");
        assertTrue(visitor(ranChangeSets).shouldReportInvalidChecksum(empty, ran(ranChangeSets, "visitor-b"), database));
        store("visitor-b", current);

        ChangeSet drifted = changeSet(changeLog, "visitor-c");
        AbstractSQLChange sql = (AbstractSQLChange) drifted.getChanges().get(0);
        // The change's stripComments flags are recorded first, so the test can prove the repair
        // leaves them as they were.
        boolean strip = sql.isStripComments();
        boolean usedDefault = sql.isStripCommentsUsedDefaultValue();
        ranChangeSets = store("visitor-c", v8WithStripComments("visitor-c"));
        // A stored V8 sum that matches only with stripped comments is accepted and replaced with
        // the latest checksum.
        assertFalse(visitor(ranChangeSets).shouldReportInvalidChecksum(drifted, ran(ranChangeSets, "visitor-c"), database));
        assertEquals(drifted.generateCheckSum(ChecksumVersion.latest()).toString(), storedSum("visitor-c"));
        assertEquals(strip, sql.isStripComments());
        assertEquals(usedDefault, sql.isStripCommentsUsedDefaultValue());
    }

    @Test
    void visitRepairsADriftedRunOnChangeChangeSet() throws Exception {
        DatabaseChangeLog changeLog = parse("changelog.yaml");
        List<RanChangeSet> ranChangeSets = store("visitor-r", v8WithStripComments("visitor-r"));
        // Iterating the whole changelog reaches visitor-r through the visitor's visit path rather
        // than a direct call, so a runOnChange changeset must be repaired there too.
        new ChangeLogIterator(changeLog).run(visitor(ranChangeSets), new RuntimeEnvironment(database, new Contexts(), new LabelExpression()));
        assertEquals(changeSet(changeLog, "visitor-r").generateCheckSum(ChecksumVersion.latest()).toString(), storedSum("visitor-r"));
    }

    @Test
    void strictModeAlsoValidatesRollbackChanges() throws Exception {
        DatabaseChangeLog changeLog = parse("strict.yaml");
        RuntimeEnvironment environment = new RuntimeEnvironment(database, new Contexts(), new LabelExpression());
        // With no ran rows every changeset counts as unrun, so only validation of the changes
        // themselves decides the outcome.
        ProValidatingVisitor strict = visitor(List.of());
        Scope.child("liquibase.proStrict", true, () -> new ChangeLogIterator(changeLog).run(strict, environment));
        assertFalse(strict.validationPassed());
        // Both an explicit false and an absent setting (null) must behave leniently and let
        // validation pass.
        for (Boolean setting : new Boolean[]{false, null}) {
            ProValidatingVisitor lenient = visitor(List.of());
            Scope.child("liquibase.proStrict", setting, () -> new ChangeLogIterator(changeLog).run(lenient, environment));
            assertTrue(lenient.validationPassed(), String.valueOf(setting));
        }
    }
}
