/*
 * Tests the status step's changeset attribute filters, the parsing of the extra attributes, and
 * the verbose helper ProStatusHelper. The changelog files are written once to a temporary
 * directory. status() runs the CLI with --verbose against an empty in-memory H2 database, so every
 * changeset that passes the filters shows as pending, and pending() pulls their ids from standard
 * output. Other tests parse the same files directly and call
 * ChangesetAttributeFilterArguments.buildFilters and ProStatusHelper without a licence check.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.changelog.filter.ContextsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.KeywordsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.LabelsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.TeamsChangeSetFilter;
import com.dradedex.liquibase.ext.changeset.ProChangeSet;
import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandScope;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The status step with changeset attribute filters, the attributes it reads, and its verbose helper past the licence check. */
class StatusCommandTest {

    /**
     * Five changesets: 1 has team blue and an end delimiter, 2 has team red, 3 has no attributes,
     * 4 has label a and release r1, and 5 has context, runOnChange, keywords, conditions, a
     * 200-character comment and three rollback changes.
     */
    private static final String YAML = String.join("\n",
            "databaseChangeLog:",
            "  - changeSet: {id: '1', author: status, teams: blue, endDelimiter: '/', changes: [{sql: {sql: select 1}}]}",
            "  - changeSet: {id: '2', author: status, teams: red, changes: [{sql: {sql: select 1}}]}",
            "  - changeSet: {id: '3', author: status, changes: [{sql: {sql: select 1}}]}",
            "  - changeSet: {id: '4', author: status, labels: a, releases: 'r1', changes: [{sql: {sql: select 1}}]}",
            "  - changeSet:",
            "      id: '5'",
            "      author: status",
            "      context: ctx",
            "      runOnChange: true",
            "      keywords: k1",
            "      conditions: c1",
            "      comment: " + "x".repeat(200),
            "      changes: [{sql: {sql: select 1}}]",
            "      rollback:",
            "        - dropTable: {tableName: t1}",
            "        - dropTable: {tableName: t2}",
            "        - createIndex: {tableName: t1, indexName: status_ix, columns: [{column: {name: id}}]}",
            "");

    /**
     * A single JSON changeset with team, release and a multi-character end delimiter, so the JSON
     * parser is checked on the same attributes as YAML.
     */
    private static final String JSON = "{\"databaseChangeLog\": [{\"changeSet\": {\"id\": \"1\", \"author\": \"status\","
            + " \"teams\": \"blue\", \"releases\": \"r2\", \"endDelimiter\": \"GO\","
            + " \"changes\": [{\"sql\": {\"sql\": \"select 1\"}}]}}]}";

    @TempDir
    static Path dir;

    @BeforeAll
    static void write() throws Exception {
        Files.writeString(dir.resolve("cl.yaml"), YAML);
        Files.writeString(dir.resolve("cl.json"), JSON);
    }

    /**
     * Appends the extra arguments after the fixed ones, so each test adds only its filters to the
     * same base command.
     */
    private static TestDatabases.CliRun status(String... extra) {
        String[] args = {"--url=jdbc:h2:mem:status;DB_CLOSE_DELAY=-1", "--search-path=" + dir, "status",
                "--changelog-file=cl.yaml", "--verbose"};
        String[] all = Arrays.copyOf(args, args.length + extra.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        return TestDatabases.cli(all);
    }

    /**
     * Fails the test on a nonzero exit, then collects ids matching "cl.yaml::<digit>::status"; the
     * single-digit pattern covers ids 1 to 5, and the TreeSet drops repeats.
     */
    private static Set<String> pending(TestDatabases.CliRun run) {
        assertEquals(0, run.exitCode(), run.err());
        Set<String> ids = new TreeSet<>();
        Matcher m = Pattern.compile("cl\\.yaml::(\\d)::status").matcher(run.out());
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    private static List<ChangeSet> parse(String file) throws Exception {
        ResourceAccessor ra = new DirectoryResourceAccessor(dir.toFile());
        DatabaseChangeLog log = ChangeLogParserFactory.getInstance().getParser(file, ra)
                .parse(file, new ChangeLogParameters(), ra);
        return log.getChangeSets();
    }

    @Test
    void filtersChangePendingChangesets() {
        // Plain "blue" drops only changeset 2, whose team is red, and keeps those with no teams
        // (3, 4, 5). "@blue" keeps only changesets that declare blue, giving {1}.
        assertEquals(Set.of("1", "3", "4", "5"), pending(status("--changeset-teams=blue")));
        assertEquals(Set.of("1"), pending(status("--changeset-teams=@blue")));
        // "(a) or b" keeps all five, while "@a" needs the label and keeps only 4; "@K1" with
        // context ctx keeps only 5, whose keyword is written k1.
        assertEquals(Set.of("1", "2", "3", "4", "5"), pending(status("--changeset-labels=(a) or b")));
        assertEquals(Set.of("4"), pending(status("--changeset-labels=@a")));
        assertEquals(Set.of("5"), pending(status("--changeset-keywords=@K1", "--changeset-contexts=ctx")));
        // The help output must list all six --changeset- options, including releases and
        // conditions, which the filter runs above do not use.
        String help = TestDatabases.cli("status", "--help").out();
        for (String name : new String[]{"labels", "contexts", "teams", "releases", "keywords", "conditions"}) {
            assertTrue(help.contains("--changeset-" + name), name);
        }
    }

    @Test
    void verboseStatusIsUnchangedWithoutLicence() {
        // Without a licence, verbose status lists every changeset but prints no indented detail
        // lines and no hint text.
        TestDatabases.CliRun run = status();
        assertEquals(Set.of("1", "2", "3", "4", "5"), pending(run));
        assertFalse(run.out().contains("       - "), run.out());
        assertFalse(run.out().contains("For more concise"), run.out());
    }

    @Test
    void parsersCreateProChangeSetsWithAttributes() throws Exception {
        // Both the YAML and JSON parsers must produce ProChangeSet objects carrying teams,
        // releases and end delimiter.
        List<ChangeSet> yaml = parse("cl.yaml");
        ProChangeSet first = assertInstanceOf(ProChangeSet.class, yaml.get(0));
        assertEquals("blue", first.getTeams());
        assertEquals("/", first.getEndDelimiter());
        assertEquals("r1", ((ProChangeSet) yaml.get(3)).getReleases());
        ProChangeSet json = assertInstanceOf(ProChangeSet.class, parse("cl.json").get(0));
        assertEquals("blue", json.getTeams());
        assertEquals("r2", json.getReleases());
        assertEquals("GO", json.getEndDelimiter());
    }

    @Test
    void buildFiltersFollowsGivenArguments() throws Exception {
        // An empty scope builds no filters at all.
        CommandScope scope = new CommandScope("status");
        assertTrue(ChangesetAttributeFilterArguments.buildFilters(scope).isEmpty());
        // Arguments are added out of order, and releases holds only spaces.
        scope.addArgumentValue(ChangesetAttributeFilterArguments.CHANGESET_KEYWORDS_ARG, "k")
                .addArgumentValue(ChangesetAttributeFilterArguments.CHANGESET_TEAMS_ARG, "t")
                .addArgumentValue(ChangesetAttributeFilterArguments.CHANGESET_CONTEXTS_ARG, "c")
                .addArgumentValue(ChangesetAttributeFilterArguments.CHANGESET_RELEASES_ARG, "  ")
                .addArgumentValue(ChangesetAttributeFilterArguments.CHANGESET_LABELS_ARG, "l");
        // The blank releases value gives no filter, and the rest come out as labels, contexts,
        // teams, keywords, whatever the order they were added in.
        List<ChangeSetFilter> filters = ChangesetAttributeFilterArguments.buildFilters(scope);
        assertEquals(List.of(LabelsChangeSetFilter.class, ContextsChangeSetFilter.class, TeamsChangeSetFilter.class,
                KeywordsChangeSetFilter.class), filters.stream().map(Object::getClass).toList());
    }

    @Test
    void verboseAttributesPastLicenceCheck() throws Exception {
        // For changeset 4, "teams" has no value and "unknown" is not a known name, so neither
        // appears; runonchange is present as "false" though never set.
        List<ChangeSet> sets = parse("cl.yaml");
        Map<String, String> four = ProStatusHelper.resolveLicensedAttributeValues(sets.get(3),
                List.of("label", "releases", "runonchange", "teams", "unknown"), new java.util.LinkedHashMap<>());
        assertEquals(Map.of("label", "a", "releases", "r1", "runonchange", "false"), four);
        // For changeset 5, contextfilter gives the context and rollback gives the change names
        // joined by ", " in order. The 200-character comment is cut to 128.
        Map<String, String> five = ProStatusHelper.resolveLicensedAttributeValues(sets.get(4),
                List.of("contexts", "contextfilter", "keywords", "conditions", "runonchange", "rollback", "comments"),
                new java.util.LinkedHashMap<>());
        assertEquals("ctx", five.get("contextfilter"));
        assertEquals("k1", five.get("keywords"));
        assertEquals("c1", five.get("conditions"));
        assertEquals("true", five.get("runonchange"));
        assertEquals("dropTable, dropTable, createIndex", five.get("rollback"));
        assertEquals("x".repeat(128), five.get("comments"));
        assertEquals("/", ProStatusHelper.resolveLicensedAttributeValues(sets.get(0), List.of("enddelimiter"),
                new java.util.LinkedHashMap<>()).get("enddelimiter"));

        // A changeset whose getTeams throws, with a blank comment: the call still returns, leaving
        // out both the failed attribute and the blank one.
        ProChangeSet failing = new ProChangeSet("9", "status", false, false, "f", null, null, null) {
            @Override
            public String getTeams() {
                throw new IllegalStateException("broken");
            }
        };
        failing.setComments("  ");
        assertEquals(Map.of("runonchange", "false"), ProStatusHelper.resolveLicensedAttributeValues(failing,
                List.of("teams", "comments", "runonchange"), new java.util.LinkedHashMap<>()));
    }

    @Test
    void verboseDetailsPrintingPastLicenceCheck() throws Exception {
        // Lines have the form "       - name:value". With defaulted true, names with no value are
        // skipped; with false they print with an empty value. An empty name list prints nothing.
        Map<String, String> values = new java.util.HashMap<>();
        values.put("teams", "blue");
        assertEquals("       - teams:blue\n", print(List.of("teams", "releases"), values, true));
        assertEquals("       - teams:blue\n       - releases:\n", print(List.of("teams", "releases"), values, false));
        assertEquals("", print(List.of(), values, false));
    }

    /**
     * The writer is closed before reading the bytes so its buffer is flushed; line separators are
     * turned into "\n" so the expected strings hold on any platform.
     */
    private static String print(List<String> names, Map<String, String> values, boolean defaulted) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStreamWriter out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8)) {
            ProStatusHelper.appendLicensedChangeSetDetails(out, names, values, defaulted);
        }
        return bytes.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }
}
