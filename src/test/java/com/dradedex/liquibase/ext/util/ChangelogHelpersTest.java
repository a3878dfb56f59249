/*
 * Exercises changelog helpers, each with a small fixed input: strict-mode attribute filters,
 * changeset attribute setting, comment-range finding for four changelog formats, by-table index
 * safety, SQL name parsing, object SQL file writing and --object-changelogs parsing. Helpers that
 * read the current Scope get their inputs through Scope.child maps. The database, deferred index
 * names, UDF names, the external files directory and the diff output control all reach the helpers
 * that way, never as arguments. Databases are offline, so no test needs a server.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.changelog.IndexClassifier;
import com.dradedex.liquibase.ext.command.validate.contentextractor.common.CommonExtractUtilities;
import com.dradedex.liquibase.ext.command.validate.contentextractor.common.CommonExtractUtilities.CommentRange;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.ConditionsValidatorFilter;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.KeywordsValidatorFilter;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.ReleasesValidatorFilter;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.TeamsValidatorFilter;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.ValidatorFilter;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.change.AddColumnConfig;
import liquibase.change.core.CreateIndexChange;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.PathHandlerFactory;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredProcedure;
import liquibase.util.MD5Util;
import liquibase.validate.RawChangeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Strict attribute filters, changelog comment ranges, by-table index safety, object SQL files and
 * {@code --object-changelogs} values.
 */
class ChangelogHelpersTest {

    /**
     * Callers pass the full "offline:" URL, and the factory picks the implementation from it.
     */
    private static Database offline(String url) throws Exception {
        return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                new OfflineConnection(url, new ClassLoaderResourceAccessor()));
    }

    @Test
    void strictModeFiltersRefuseBlankOrNullWords() {
        // Setters and filters use the same four keys, so each attribute is paired with its own
        // filter.
        Map<String, BiConsumer<RawChangeSet, String>> setters = Map.of(
                "teams", RawChangeSet::setTeams, "releases", RawChangeSet::setReleases,
                "keywords", RawChangeSet::setKeywords, "conditions", RawChangeSet::setConditions);
        Map<String, ValidatorFilter> filters = Map.of("teams", new TeamsValidatorFilter(), "releases", new ReleasesValidatorFilter(),
                "keywords", new KeywordsValidatorFilter(), "conditions", new ConditionsValidatorFilter());
        for (String name : setters.keySet()) {
            // Upper-cases the first letter to build the accepted MDC name, for example "teams"
            // becomes "validTeams".
            String upper = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // A null value passes, as does a real word; the empty string, blanks and the literal
            // texts "null" and "NULL" are all rejected.
            for (String value : new String[]{null, "", "   ", "null", "NULL", "alpha"}) {
                RawChangeSet changeSet = new RawChangeSet("1", "me", "db/changelog.xml");
                setters.get(name).accept(changeSet, value);
                ChangeSetFilterResult result = filters.get(name).accepts(changeSet);
                boolean valid = value == null || value.equals("alpha");
                assertEquals(valid, result.isAccepted(), name + "=" + value);
                // A rejected value reports an MDC name such as "teamsEmptyOnStrictMode".
                assertEquals(valid ? "valid" + upper : name + "EmptyOnStrictMode", result.getMdcName());
                assertEquals(name, result.getDisplayName());
                if (!valid) {
                    assertEquals(name + " value cannot be null or empty in strict mode", result.getMessage());
                }
                assertTrue(result.toString().contains(result.getMessage()));
            }
        }
    }

    @Test
    void changesetAttributesAndCommentRanges() {
        RawChangeSet changeSet = new RawChangeSet("1", "me", "c.xml");
        changeSet.setQuotingStrategy(RawChangeSet.QuotingStrategyEnum.LEGACY);
        changeSet.setOnValidationFail(RawChangeSet.OnValidationFailEnum.HALT);
        // The first map sets teams and leaves the quoting strategy and onValidationFail as they
        // were set just above.
        CommonExtractUtilities.setAttributesFromMap(changeSet, Map.of("teams", "a", "dbms", "h2"));
        assertEquals("a", changeSet.getTeams());
        assertEquals(RawChangeSet.QuotingStrategyEnum.LEGACY, changeSet.getQuotingStrategy());
        assertEquals(RawChangeSet.OnValidationFailEnum.HALT, changeSet.getOnValidationFail());
        // A map without teams resets teams to null, and lowercase enum names such as
        // "quote_all_objects" are mapped to their constants.
        CommonExtractUtilities.setAttributesFromMap(changeSet, Map.of("objectQuotingStrategy", "quote_all_objects", "onValidationFail", "mark_ran"));
        assertNull(changeSet.getTeams());
        assertEquals(RawChangeSet.QuotingStrategyEnum.QUOTE_ALL_OBJECTS, changeSet.getQuotingStrategy());
        assertEquals(RawChangeSet.OnValidationFailEnum.MARK_RAN, changeSet.getOnValidationFail());

        // The unclosed "<!-- open" at the end yields no range; only the closed comment is
        // returned.
        assertEquals(List.of("<!-- a -->"), texts("<x/><!-- a -->\n<y/><!-- open", CommonExtractUtilities.findXmlComments("<x/><!-- a -->\n<y/><!-- open")));
        String yaml = "a: 1 # one\nb: 2\n# two";
        assertEquals(List.of("# one", "# two"), texts(yaml, CommonExtractUtilities.findYamlComments(yaml)));
        // Liquibase directive lines (changeset, precondition, include, includeAll,
        // rollbackSqlFile) and a trailing "-- tail" after a statement are not reported; the header
        // line and the indented note are.
        String sql = "--liquibase formatted sql\n--changeset me:1\n  -- note\n--precondition-sql-check expectedResult:0 select 1\n"
                + "--include file:a.sql\n--includeAll path:x\n--rollbackSqlFile path:r.sql\nselect 1; -- tail\n";
        assertEquals(List.of("--liquibase formatted sql", "  -- note"), texts(sql, CommonExtractUtilities.findSqlComments(sql)));
        String json = "{/* block */ \"a\": 1} // line";
        assertEquals(List.of("/* block */", "// line"), texts(json, CommonExtractUtilities.findJsonComments(json)));

        // Ranges are half-open, so a range from 5 to 10 covers offsets 5 through 9 and excludes
        // 10.
        List<CommentRange> ranges = List.of(new CommentRange(5, 10));
        assertFalse(CommonExtractUtilities.isWithinComment(4, ranges));
        assertTrue(CommonExtractUtilities.isWithinComment(5, ranges));
        assertTrue(CommonExtractUtilities.isWithinComment(9, ranges));
        assertFalse(CommonExtractUtilities.isWithinComment(10, ranges));
    }

    /**
     * Turns each range back into its substring, so the assertions read as comment texts, not
     * offsets.
     */
    private static List<String> texts(String content, List<CommentRange> ranges) {
        return ranges.stream().map(r -> content.substring(r.getStart(), r.getEnd())).collect(Collectors.toList());
    }

    /**
     * A computed column uses the expression "lower(name)" as its name, and a plain column uses
     * "name".
     */
    private static CreateIndexChange index(String name, String using, boolean computed) {
        CreateIndexChange change = new CreateIndexChange();
        change.setIndexName(name);
        change.setUsing(using);
        AddColumnConfig column = new AddColumnConfig();
        column.setName(computed ? "lower(name)" : "name");
        column.setComputed(computed);
        change.addColumn(column);
        return change;
    }

    /**
     * The database entry is added only when one is given, so a null argument tests classification
     * with no database in scope.
     */
    private static boolean safe(Database database, CreateIndexChange change, Set<String> deferred, Set<String> udfs) throws Exception {
        Map<String, Object> scope = new HashMap<>();
        if (database != null) {
            scope.put(Scope.Attr.database.name(), database);
        }
        scope.put(IndexClassifier.DEFERRED_INDEX_NAMES_SCOPE_KEY, deferred);
        scope.put(IndexClassifier.UDF_NAMES_SCOPE_KEY, udfs);
        return Scope.child(scope, () -> IndexClassifier.isStructuralSafe(change));
    }

    @Test
    void byTableIndexSafety() throws Exception {
        Database oracle = offline("offline:oracle");
        Database postgres = offline("offline:postgresql");
        Database mysql = offline("offline:mysql");
        Database mariadb = offline("offline:mariadb");
        Database h2 = offline("offline:h2");
        Set<String> none = Set.of();
        // A null change is never safe.
        assertFalse(IndexClassifier.isStructuralSafe(null));
        // Deferred names match regardless of case, so "IX_A" marks "ix_a" unsafe even with no
        // database in scope.
        assertFalse(safe(null, index("ix_a", null, false), Set.of("IX_A"), none));
        assertTrue(safe(postgres, index("ix_a", null, false), Set.of("IX_B"), none));
        // Each database accepts only its own index methods: Oracle takes bitmap but not btree,
        // PostgreSQL btree but not gin, MySQL spatial, MariaDB FULLTEXT but not gist.
        assertTrue(safe(oracle, index("ix", "bitmap", false), none, none));
        assertFalse(safe(oracle, index("ix", "btree", false), none, none));
        assertTrue(safe(postgres, index("ix", "btree", false), none, none));
        assertFalse(safe(postgres, index("ix", "gin", false), none, none));
        assertTrue(safe(mysql, index("ix", "spatial", false), none, none));
        assertTrue(safe(mariadb, index("ix", "FULLTEXT", false), none, none));
        assertFalse(safe(mariadb, index("ix", "gist", false), none, none));
        // H2, or no database at all, rejects an explicit btree method.
        assertFalse(safe(h2, index("ix", "btree", false), none, none));
        assertFalse(safe(null, index("ix", "btree", false), none, none));
        // A computed column with no method is safe on H2 until any UDF name is in scope, while a
        // plain column stays safe with the same UDF set.
        assertTrue(safe(h2, index("ix", null, true), none, none));
        assertFalse(safe(h2, index("ix", null, true), none, Set.of("my_udf")));
        assertTrue(safe(h2, index("ix", null, false), none, Set.of("my_udf")));
    }

    @Test
    void objectNamesFromSql() {
        // The object type matches regardless of case, and a three-part bracketed name yields its
        // middle part as the schema.
        assertEquals("dbo", ObjectSqlFileUtil.findSchemaName("CREATE PROCEDURE dbo.p1 AS SELECT 1", "procedure"));
        assertEquals("dbo", ObjectSqlFileUtil.findSchemaName("CREATE PROCEDURE [db].[dbo].[p1] AS SELECT 1", "PROCEDURE"));
        assertEquals("app", ObjectSqlFileUtil.findSchemaName("CREATE VIEW \"app\".\"v1\" AS SELECT 1", "VIEW"));
        // An unqualified name has no schema, and a statement of another object type yields null.
        assertNull(ObjectSqlFileUtil.findSchemaName("CREATE PROCEDURE p1 AS SELECT 1", "PROCEDURE"));
        assertNull(ObjectSqlFileUtil.findSchemaName("CREATE VIEW app.v1 AS SELECT 1", "PROCEDURE"));
        assertEquals("p1", ObjectSqlFileUtil.findStoredLogicName("CREATE PROCEDURE p1 AS SELECT 1", "PROCEDURE"));
        // The stored-logic name is always the last part of the name, whether it is bare, dotted,
        // bracketed or quoted.
        assertEquals("p1", ObjectSqlFileUtil.findStoredLogicName("CREATE PROCEDURE dbo.p1 AS SELECT 1", "PROCEDURE"));
        assertEquals("p1", ObjectSqlFileUtil.findStoredLogicName("CREATE PROCEDURE [db].[dbo].[p1] AS SELECT 1", "PROCEDURE"));
        assertEquals("v1", ObjectSqlFileUtil.findStoredLogicName("CREATE VIEW \"app\".\"v1\" AS SELECT 1", "view"));
        assertNull(ObjectSqlFileUtil.findStoredLogicName("CREATE VIEW app.v1 AS SELECT 1", "PROCEDURE"));
    }

    @Test
    void objectSqlFilesAreWrittenOnce(@TempDir Path dir) throws Exception {
        Path objects = Files.createDirectory(dir.resolve("objects"));
        // writeObjectSql reads its output directory and the diff output control from these scope
        // keys.
        Map<String, Object> scope = Map.of(
                "DiffToChangeLog.externalFilesDir", Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(objects.toString()),
                "diffOutputControl", new DiffOutputControl(false, true, false, null));
        Scope.child(scope, () -> {
            StoredProcedure procedure = new StoredProcedure();
            // The procedure's file name keeps "p1" and adds the first 8 hex digits of the MD5 of
            // its argument part "(int a)", under app/storedprocedure.
            procedure.setName("p1(int a)");
            procedure.setSchema(new Schema((String) null, "app"));
            procedure.setBody("CREATE PROCEDURE p1 ...");
            String hash = MD5Util.computeMD5("(int a)").substring(0, 8);
            // The returned path starts with the directory's own name "objects", while the file
            // itself is written inside that directory.
            assertEquals("objects/app/storedprocedure/p1-" + hash + ".sql", ObjectSqlFileUtil.writeObjectSql(procedure));
            assertEquals("CREATE PROCEDURE p1 ...", Files.readString(objects.resolve("app/storedprocedure/p1-" + hash + ".sql")));

            Trigger trigger = new Trigger();
            trigger.setName("trg");
            trigger.setBody("CREATE TRIGGER trg ...");
            // With no argument part in the name, the 8-digit suffix comes from the MD5 of the
            // body, and with no schema there is no schema folder.
            String token = MD5Util.computeMD5("CREATE TRIGGER trg ...").substring(0, 8);
            assertEquals("objects/trigger/trg-" + token + ".sql", ObjectSqlFileUtil.writeObjectSql(trigger));
            // Writing the same object again targets the same path and fails with "already exists",
            // never overwriting the first file.
            UnexpectedLiquibaseException twice = assertThrows(UnexpectedLiquibaseException.class, () -> ObjectSqlFileUtil.writeObjectSql(trigger));
            assertTrue(twice.getMessage().endsWith("already exists"), twice.getMessage());
        });
    }

    @Test
    void objectChangelogValues() throws Exception {
        // A valid list is returned unchanged, with its original spacing and case.
        assertEquals("Table, storedProcedure ,view", ObjectsChangelogUtil.handleObjectsChangelogString("Table, storedProcedure ,view"));
        assertNull(ObjectsChangelogUtil.handleObjectsChangelogString(null));
        // A misspelled type fails, and the message lists the accepted values.
        IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class,
                () -> ObjectsChangelogUtil.handleObjectsChangelogString("table,tables"));
        assertTrue(invalid.getMessage().contains("all, table, view"), invalid.getMessage());
        // by-table cannot be combined with other types, while "BY_TABLE" on its own is accepted as
        // written.
        assertThrows(IllegalArgumentException.class, () -> ObjectsChangelogUtil.handleObjectsChangelogString("by-table,table"));
        assertEquals("BY_TABLE", ObjectsChangelogUtil.handleObjectsChangelogString("BY_TABLE"));

        // Surrounding spaces are trimmed, but by-table counts only when it is the sole value.
        assertTrue(ObjectsChangelogUtil.isByTable(" by-table "));
        assertFalse(ObjectsChangelogUtil.isByTable("by-table,table"));
        assertFalse(ObjectsChangelogUtil.isByTable(null));

        Map<String, Object> values = new HashMap<>();
        // The short name is stored for an XML changelog and for db/changelog.pg.sql, but not for
        // plain db/changelog.sql.
        ObjectsChangelogUtil.putDatabaseShortNameInScope(offline("offline:postgresql"), "db/changelog.xml", values);
        assertEquals("postgresql", values.get("databaseShortName"));
        values.clear();
        ObjectsChangelogUtil.putDatabaseShortNameInScope(offline("offline:postgresql"), "db/changelog.sql", values);
        assertFalse(values.containsKey("databaseShortName"));
        ObjectsChangelogUtil.putDatabaseShortNameInScope(offline("offline:postgresql"), "db/changelog.pg.sql", values);
        assertEquals("postgresql", values.get("databaseShortName"));

        values.clear();
        // The file extension is matched regardless of case, and each call overwrites the flag, so
        // the XML call resets it to false.
        ObjectsChangelogUtil.putInlineSqlFlagInScope("db/Changelog.SQL", values);
        assertEquals(true, values.get("liquibase.pro.sql.inline"));
        ObjectsChangelogUtil.putInlineSqlFlagInScope("db/changelog.xml", values);
        assertEquals(false, values.get("liquibase.pro.sql.inline"));

        String help = ObjectsChangelogUtil.buildHelpOptionsList();
        // The help text starts with 'all', 'table', and never offers 'type'.
        assertTrue(help.startsWith("'all', 'table', ") && !help.contains("'type'"), help);
    }
}
