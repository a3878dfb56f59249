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

    private static final String EMPTY_HASH = "9:d41d8cd98f00b204e9800998ecf8427e";

    @TempDir
    static Path dir;
    static Database database;

    @BeforeAll
    static void update() throws Exception {
        Files.writeString(dir.resolve("changelog.yaml"), """
                databaseChangeLog:
                - changeSet: {id: i7-b, author: i7, changes: [sql: {sql: create table i7_vb(id int)}]}
                - changeSet: {id: i7-c, author: i7, changes: [sql: {sql: "create table i7_vc(id int) -- note"}]}
                - changeSet: {id: i7-r, author: i7, runOnChange: true, changes: [sql: {sql: "select 1 -- again"}]}
                """);
        Files.writeString(dir.resolve("strict.yaml"), """
                databaseChangeLog:
                - changeSet: {id: i7-s, author: i7, changes: [sql: {sql: select 1}], rollback: [dropTable: {}]}
                """);
        String url = "jdbc:h2:file:" + dir.resolve("db");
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
        return ChangeLogParserFactory.getInstance().getParser(file, accessor).parse(file, new ChangeLogParameters(database), accessor);
    }

    private static ChangeSet changeSet(DatabaseChangeLog changeLog, String id) {
        return changeLog.getChangeSets().stream().filter(c -> c.getId().equals(id)).findFirst().orElseThrow();
    }

    private static String storedSum(String id) throws Exception {
        try (PreparedStatement ps = connection().prepareStatement("select MD5SUM from DATABASECHANGELOG where ID = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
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
            assertEquals(1, ps.executeUpdate());
        }
        ChangeLogHistoryService history = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);
        history.reset();
        return history.getRanChangeSets();
    }

    private static RanChangeSet ran(List<RanChangeSet> ranChangeSets, String id) {
        return ranChangeSets.stream().filter(r -> r.getId().equals(id)).findFirst().orElseThrow();
    }

    /** The V8 checksum the changeset had when its sql changes stripped comments by default. */
    private static String v8WithStripComments(String id) throws Exception {
        ChangeSet probe = changeSet(parse("changelog.yaml"), id);
        String plain = probe.generateCheckSum(ChecksumVersion.V8).toString();
        ((AbstractSQLChange) probe.getChanges().get(0)).setStripComments(true, false);
        probe.clearCheckSum();
        String stripped = probe.generateCheckSum(ChecksumVersion.V8).toString();
        assertNotEquals(plain, stripped);
        return stripped;
    }

    private static ProValidatingVisitor visitor(List<RanChangeSet> ranChangeSets) {
        return (ProValidatingVisitor) new ProValidatingVisitorGenerator().generateValidatingVisitor(ranChangeSets);
    }

    @Test
    void hostLoadsTheGeneratorButPicksItsOwnWithoutALicence() {
        assertInstanceOf(StandardValidatingVisitorGenerator.class, Scope.getCurrentScope()
                .getSingleton(ValidatingVisitorGeneratorFactory.class).getValidatingVisitorGenerator());
        assertTrue(Scope.getCurrentScope().getServiceLocator().findInstances(ValidatingVisitorGenerator.class).stream()
                .anyMatch(ProValidatingVisitorGenerator.class::isInstance));
    }

    @Test
    void emptyHashAndDriftedV8RowsAreRepaired() throws Exception {
        DatabaseChangeLog changeLog = parse("changelog.yaml");
        ChangeSet empty = changeSet(changeLog, "i7-b");
        String current = empty.generateCheckSum(ChecksumVersion.latest()).toString();
        List<RanChangeSet> ranChangeSets = store("i7-b", EMPTY_HASH);
        assertFalse(visitor(ranChangeSets).shouldReportInvalidChecksum(empty, ran(ranChangeSets, "i7-b"), database));
        assertEquals(current, storedSum("i7-b"));

        ranChangeSets = store("i7-b", "9:00000000000000000000000000000000");
        assertTrue(visitor(ranChangeSets).shouldReportInvalidChecksum(empty, ran(ranChangeSets, "i7-b"), database));
        store("i7-b", current);

        ChangeSet drifted = changeSet(changeLog, "i7-c");
        AbstractSQLChange sql = (AbstractSQLChange) drifted.getChanges().get(0);
        boolean strip = sql.isStripComments();
        boolean usedDefault = sql.isStripCommentsUsedDefaultValue();
        ranChangeSets = store("i7-c", v8WithStripComments("i7-c"));
        assertFalse(visitor(ranChangeSets).shouldReportInvalidChecksum(drifted, ran(ranChangeSets, "i7-c"), database));
        assertEquals(drifted.generateCheckSum(ChecksumVersion.latest()).toString(), storedSum("i7-c"));
        assertEquals(strip, sql.isStripComments());
        assertEquals(usedDefault, sql.isStripCommentsUsedDefaultValue());
    }

    @Test
    void visitRepairsADriftedRunOnChangeChangeSet() throws Exception {
        DatabaseChangeLog changeLog = parse("changelog.yaml");
        List<RanChangeSet> ranChangeSets = store("i7-r", v8WithStripComments("i7-r"));
        new ChangeLogIterator(changeLog).run(visitor(ranChangeSets), new RuntimeEnvironment(database, new Contexts(), new LabelExpression()));
        assertEquals(changeSet(changeLog, "i7-r").generateCheckSum(ChecksumVersion.latest()).toString(), storedSum("i7-r"));
    }

    @Test
    void strictModeAlsoValidatesRollbackChanges() throws Exception {
        DatabaseChangeLog changeLog = parse("strict.yaml");
        RuntimeEnvironment environment = new RuntimeEnvironment(database, new Contexts(), new LabelExpression());
        ProValidatingVisitor strict = visitor(List.of());
        Scope.child("liquibase.proStrict", true, () -> new ChangeLogIterator(changeLog).run(strict, environment));
        assertFalse(strict.validationPassed());
        for (Boolean setting : new Boolean[]{false, null}) {
            ProValidatingVisitor lenient = visitor(List.of());
            Scope.child("liquibase.proStrict", setting, () -> new ChangeLogIterator(changeLog).run(lenient, environment));
            assertTrue(lenient.validationPassed(), String.valueOf(setting));
        }
    }
}
