/*
 * Runs the host command-line tool on Teradata changelogs and checks its output and exit code. The
 * cli helper writes a changelog into the temporary directory and runs a command against an
 * offline:teradata URL, so update-sql prints the SQL and BTEQ scripts without any server. The live
 * helper connects through StandInTeradataDriver to a server named after the temporary directory,
 * and dropStandInServer deletes that server's file after each test. Tests cover the BTEQ change
 * types, SQL and type mapping, runWith:bteq checks, validation messages, XML serialization, and
 * update, snapshot and generate-changelog against the server.
 */
package liquibase.ext.teradata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.TestDatabases.CliRun;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import liquibase.changelog.ChangeSet;
import liquibase.ext.bteq.change.BteqImportChange;
import liquibase.ext.bteq.change.BteqImportColumn;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.teradata.StandInTeradataDriver;

/** Teradata changes, SQL generation, types, validation and the bteq executor through the host CLI, offline and on the stand-in server. */
class TeradataCliTest {

    /**
     * Changelog head that declares the pro-teradata namespace and its schema location, which every
     * BTEQ change tag below relies on.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:pro-teradata=\"http://www.liquibase.org/xml/ns/pro-teradata\""
            + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
            + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd"
            + " http://www.liquibase.org/xml/ns/pro-teradata"
            + " http://www.liquibase.org/xml/ns/pro-teradata/liquibase-pro-teradata-latest.xsd\">\n";

    @TempDir
    Path dir;

    private CliRun cli(String command, String file, String text, String... extra) throws Exception {
        Files.writeString(dir.resolve(file), text);
        // The offline URL keeps its tracking data in a CSV inside the temporary directory, named
        // after the command and the file, so separate runs do not share history. The command goes
        // last, after any extra options.
        List<String> args = new java.util.ArrayList<>(List.of("--log-level=off", "--search-path=" + dir,
                "--url=offline:teradata?changeLogFile=" + dir.resolve(command + "-" + file + ".csv"), "--changelog-file=" + file));
        args.addAll(List.of(extra));
        args.add(command);
        return TestDatabases.cli(args.toArray(new String[0]));
    }

    /** Runs the host CLI on a stand-in server of this test's own; it lists DBC and PUBLIC besides the URL's database. */
    private CliRun live(String database, String... args) {
        // The URL's host part is the temporary directory's name, so each test talks to its own
        // server, and the DBC credentials and driver class are fixed.
        List<String> all = new java.util.ArrayList<>(List.of("--log-level=warning", "--bteq-path=stubs/bin/bteq",
                "--url=jdbc:teradata://" + dir.getFileName() + "/DATABASE=" + database, "--username=dbc", "--password=dbc",
                "--driver=" + StandInTeradataDriver.class.getName()));
        all.addAll(List.of(args));
        return TestDatabases.cli(all.toArray(new String[0]));
    }

    @AfterEach
    void dropStandInServer() throws Exception {
        // Removes the file that StandInTeradataDriver keeps under java.io.tmpdir/teradata-standin
        // for this test's host name; a missing file is ignored.
        Files.deleteIfExists(Path.of(System.getProperty("java.io.tmpdir"), "teradata-standin", dir.getFileName() + ".mv.db"));
    }

    private static String xml(String changeSets) {
        return HEAD + changeSets + "</databaseChangeLog>\n";
    }

    private static void assertContainsAll(String out, String... fragments) {
        // The failure message is built only when a fragment is missing, and it shows that fragment
        // with the full output.
        for (String fragment : fragments) {
            assertTrue(out.contains(fragment), () -> "missing <" + fragment + "> in\n" + out);
        }
    }

    /**
     * One change set that uses every BTEQ change type: an insert with text, numeric, boolean, date
     * and computed values; a macro with typed parameters; an export; and imports in the default
     * VARTEXT format and in DATA format.
     */
    static final String BTEQ_CHANGES = "<changeSet id=\"1\" author=\"td\">\n"
            + "<pro-teradata:bteqInsert tableName=\"t\" schemaName=\"sales\">"
            + "<column name=\"a\" value=\"O'Brien\"/><column name=\"n\" valueNumeric=\"5\"/>"
            + "<column name=\"b\" valueBoolean=\"true\"/><column name=\"d\" valueDate=\"2024-01-31\"/>"
            + "<column name=\"c\" valueComputed=\"CURRENT_DATE\"/></pro-teradata:bteqInsert>\n"
            + "<pro-teradata:bteqMacro name=\"m\" schemaName=\"sales\">"
            + "<pro-teradata:bteqMacroParam type=\"STRING\" value=\"x\"/>"
            + "<pro-teradata:bteqMacroParam type=\"NUMERIC\" value=\"5\"/>"
            + "<pro-teradata:bteqMacroParam type=\"DATE\" value=\"2024-01-31\"/></pro-teradata:bteqMacro>\n"
            + "<pro-teradata:bteqExport file=\"/tmp/o.txt\" query=\"SELECT * FROM sales.t\"/>\n"
            + "<pro-teradata:bteqImport file=\"/tmp/i.csv\" tableName=\"t\" schemaName=\"sales\">"
            + "<pro-teradata:bteqImportColumn name=\"C\" type=\"INTEGER\"/>"
            + "<pro-teradata:bteqImportColumn name=\"N\" type=\"VARCHAR(20)\"/></pro-teradata:bteqImport>\n"
            + "<pro-teradata:bteqImport file=\"/tmp/i.dat\" tableName=\"t\" format=\"DATA\">"
            + "<pro-teradata:bteqImportColumn name=\"D\" type=\"DATE\" format=\"YYYY-MM-DD\"/></pro-teradata:bteqImport>\n"
            + "</changeSet>\n";

    @Test
    void bteqChangesAndTeradataSqlOffline() throws Exception {
        CliRun run = cli("update-sql", "td.xml", xml(BTEQ_CHANGES
                + "<changeSet id=\"2\" author=\"td\">\n"
                + "<createTable tableName=\"orders\" schemaName=\"sales\"><column name=\"id\" type=\"int(11)\"/>"
                + "<column name=\"b\" type=\"bigint(20)\"/><column name=\"s\" type=\"smallint(5)\"/></createTable>\n"
                + "<setTableRemarks tableName=\"orders\" schemaName=\"sales\" remarks=\"Orders\"/>\n"
                + "<setColumnRemarks tableName=\"orders\" schemaName=\"sales\" columnName=\"id\" remarks=\"Key\"/>\n"
                + "<createProcedure schemaName=\"sales\">REPLACE PROCEDURE p1() BEGIN END;</createProcedure>\n"
                + "<dropForeignKeyConstraint baseTableName=\"orders\" baseTableSchemaName=\"sales\" constraintName=\"fk_x\"/>\n"
                + "</changeSet>\n"));
        assertEquals(0, run.exitCode(), run.err());
        // The quote in O'Brien is doubled, true becomes 1, dates become DATE literals and computed
        // values go in raw. The export gets a width of 80. A VARTEXT import reads INTEGER as
        // VARCHAR(12) and casts it, while VARCHAR columns pass straight through, and a DATA import
        // keeps the declared type with its FORMAT. The types int(11), bigint(20) and smallint(5)
        // lose their widths, and the procedure is qualified with its schemaName and loses its
        // trailing semicolon.
        assertContainsAll(run.out(),
                "INSERT INTO sales.t (\"a\", \"n\", \"b\", \"d\", \"c\") VALUES ('O''Brien', 5, 1, DATE '2024-01-31', CURRENT_DATE)",
                "EXEC sales.m('x', 5, DATE '2024-01-31')",
                ".SET WIDTH 80\n.EXPORT REPORT FILE=/tmp/o.txt\nSELECT * FROM sales.t;\n.EXPORT RESET",
                ".IMPORT VARTEXT ',' FILE=/tmp/i.csv\n.REPEAT *\nUSING (\n    C VARCHAR(12),\n    N VARCHAR(20)\n)\n"
                        + "INSERT INTO sales.t (C, N)\nVALUES (CAST(:C AS INTEGER), :N);",
                ".IMPORT DATA FILE=/tmp/i.dat\n.REPEAT *\nUSING (\n    D DATE FORMAT 'YYYY-MM-DD'\n)\nINSERT INTO t (D)\nVALUES (:D);",
                "CREATE TABLE sales.orders (id INTEGER, b BIGINT, s SMALLINT)",
                "COMMENT ON TABLE sales.orders IS 'Orders'", "COMMENT ON COLUMN sales.orders.id IS 'Key'",
                "REPLACE PROCEDURE sales.p1() BEGIN END", "ALTER TABLE sales.orders DROP CONSTRAINT fk_x");

        // With always-override-stored-logic-schema set, a procedure given without a schema takes
        // the default schema name.
        CliRun dflt = cli("update-sql", "proc.xml", xml("<changeSet id=\"1\" author=\"td\">"
                + "<createProcedure>REPLACE PROCEDURE p2() BEGIN END;</createProcedure></changeSet>\n"),
                "--default-schema-name=dflt", "--always-override-stored-logic-schema=true");
        assertContainsAll(dflt.out(), "REPLACE PROCEDURE dflt.p2() BEGIN END");
        // The tracking CSV went into the temporary directory, so none may appear in the working
        // directory.
        assertFalse(Files.exists(Path.of("databasechangelog.csv")));
    }

    @Test
    void yamlChangelogWithImportColumnsAndMacroParams() throws Exception {
        // The YAML form uses nested bteqMacroParam and bteqImportColumn entries, a NUMERIC
        // parameter given as the string 7 that must come out unquoted, and a pipe delimiter in
        // place of the default comma.
        CliRun run = cli("update-sql", "td.yaml", String.join("\n",
                "databaseChangeLog:",
                "- changeSet:",
                "    id: 1",
                "    author: td",
                "    changes:",
                "    - bteqMacro:",
                "        name: m",
                "        params:",
                "        - bteqMacroParam: {type: NUMERIC, value: '7'}",
                "    - bteqImport:",
                "        file: /tmp/i.csv",
                "        tableName: t",
                "        delimiter: '|'",
                "        columns:",
                "        - bteqImportColumn: {name: AMT, type: 'DECIMAL(10,2)'}",
                ""));
        assertEquals(0, run.exitCode(), run.err());
        // DECIMAL(10,2) is read as VARCHAR(13) and cast back to its declared type in the VALUES
        // list.
        assertContainsAll(run.out(), "EXEC m(7)", ".IMPORT VARTEXT '|' FILE=/tmp/i.csv",
                "AMT VARCHAR(13)", "VALUES (CAST(:AMT AS DECIMAL(10,2)));");
    }

    @Test
    void runWithBteqIsValidatedAndExecutedByTheBteqExecutor() throws Exception {
        String insert = "<pro-teradata:bteqInsert tableName=\"t\"><column name=\"a\" value=\"x\"/></pro-teradata:bteqInsert>";
        // A runWith bteq change set may hold only changes the executor supports. createTable fails
        // validation with the change set's file, id and author, while bteqInsert is not reported.
        CliRun bad = cli("update-sql", "bad.xml", xml("<changeSet id=\"1\" author=\"td\" runWith=\"bteq\">" + insert
                + "<createTable tableName=\"x\"><column name=\"id\" type=\"int\"/></createTable></changeSet>\n"));
        assertNotEquals(0, bad.exitCode());
        assertContainsAll(bad.err(), "unsupported change type 'createTable' for runWith:bteq in changeset bad.xml::1::td");
        assertFalse(bad.err().contains("'bteqInsert'"), bad.err());

        String good = xml("<changeSet id=\"1\" author=\"td\" runWith=\"bteq\">" + insert
                + "<sql>SELECT 1</sql></changeSet>\n");
        // update-sql only prints the SQL, so a supported runWith:bteq change set passes offline.
        CliRun sql = cli("update-sql", "good.xml", good);
        assertEquals(0, sql.exitCode(), sql.err());
        assertContainsAll(sql.out(), "INSERT INTO t (\"a\") VALUES ('x')");

        CliRun update = cli("update", "good.xml", good);
        // update actually executes, and the executor refuses the offline URL because it is not a
        // Teradata JDBC URL.
        assertNotEquals(0, update.exitCode());
        assertContainsAll(update.err(), "BTEQ executor requires a Teradata JDBC URL, got: offline:teradata");
    }

    @Test
    void changeTypesReportTheirOwnValidationErrors() throws Exception {
        // Every change type validates itself, and all errors are reported in one run: no table or
        // columns, a macro name starting with a digit, a BLOB parameter type, a null parameter
        // value, a relative export path, a non-SELECT query, a width of 0, a query containing
        // .EXPORT, skipRows, and the CSV format.
        CliRun run = cli("validate", "invalid.xml", xml("<changeSet id=\"1\" author=\"td\">"
                + "<pro-teradata:bteqInsert/>"
                + "<pro-teradata:bteqMacro name=\"1abc\"><pro-teradata:bteqMacroParam type=\"BLOB\" value=\"x\"/><pro-teradata:bteqMacroParam type=\"DATE\"/></pro-teradata:bteqMacro>"
                + "<pro-teradata:bteqExport file=\"out.txt\" query=\"DELETE FROM t\" width=\"0\"/>"
                + "<pro-teradata:bteqExport file=\"/tmp/o\" query=\"SELECT 1 .EXPORT RESET\"/>"
                + "<pro-teradata:bteqImport file=\"/tmp/i\" tableName=\"t\" skipRows=\"1\" format=\"CSV\">"
                + "<pro-teradata:bteqImportColumn name=\"A\" type=\"INTEGER\"/></pro-teradata:bteqImport>"
                + "</changeSet>\n"));
        assertNotEquals(0, run.exitCode());
        assertContainsAll(run.err(), "tableName is required for bteqInsert", "At least one column is required for bteqInsert",
                "name must be a valid identifier for bteqMacro", "param value must not be null for bteqMacro",
                "param type must be STRING, NUMERIC, DATE, TIMESTAMP, or TIME for bteqMacro",
                "file must be an absolute path for bteqExport", "query must start with SELECT for bteqExport",
                "width must be between 1 and", "query must not contain .EXPORT commands for bteqExport",
                "skipRows is not yet supported for bteqImport", "format must be VARTEXT or DATA for bteqImport");
    }

    @Test
    void xmlSerializerWritesTheNamespaceAndTheParserReadsItBack() throws Exception {
        BteqImportChange change = new BteqImportChange();
        change.setFile("/tmp/i.csv");
        change.setTableName("t");
        for (String[] c : new String[][]{{"C", "INTEGER"}, {"N", "VARCHAR(20)"}}) {
            BteqImportColumn column = new BteqImportColumn();
            column.setName(c[0]);
            column.setType(c[1]);
            change.addColumn(column);
        }
        // The change is built in code rather than parsed, so the serializer must add the
        // pro-teradata namespace and schema location on its own.
        ChangeSet changeSet = new ChangeSet("1", "td", false, false, "ser.xml", null, null, null);
        changeSet.addChange(change);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLChangeLogSerializer().write(List.of(changeSet), out);
        String written = out.toString(StandardCharsets.UTF_8);
        assertContainsAll(written, "<pro-teradata:bteqImport", "<pro-teradata:bteqImportColumn",
                "xmlns:pro-teradata=\"http://www.liquibase.org/xml/ns/pro-teradata\"",
                "http://www.liquibase.org/xml/ns/pro-teradata/liquibase-pro-teradata-latest.xsd");

        // Reading the written XML back must give the same import script as a hand-written
        // changelog does.
        CliRun run = cli("update-sql", "ser.xml", written);
        assertEquals(0, run.exitCode(), run.err());
        assertContainsAll(run.out(), ".IMPORT VARTEXT ',' FILE=/tmp/i.csv", "VALUES (CAST(:C AS INTEGER), :N);");
    }

    @Test
    void startExampleOnTheStandInServer() throws Exception {
        // The update runs through the bteq executor, whose script shows up in stderr with the
        // logon masked.
        CliRun update = live("sales", "update", "--changelog-file=teradata-start.xml");
        assertEquals(0, update.exitCode(), update.err());
        assertContainsAll(update.err(), ".LOGON " + dir.getFileName() + "/******,",
                "INSERT INTO customers VALUES (1, 'a@example.com');");
        // modifySql applies to a runWith:bteq change set as well, so the executed script carries
        // c@ in place of b@.
        Files.writeString(dir.resolve("modified.xml"), xml("<changeSet id=\"3\" author=\"start\" runWith=\"bteq\">"
                + "<sql>INSERT INTO customers VALUES (2, 'b@example.com')</sql>"
                + "<modifySql><replace replace=\"b@\" with=\"c@\"/></modifySql></changeSet>\n"));
        CliRun modified = live("sales", "--search-path=" + dir, "update", "--changelog-file=modified.xml");
        assertEquals(0, modified.exitCode(), modified.err());
        assertContainsAll(modified.err(), "INSERT INTO customers VALUES (2, 'c@example.com');");

        CliRun snapshot = live("sales", "snapshot", "--snapshot-format=json");
        assertEquals(0, snapshot.exitCode(), snapshot.err());
        // The snapshot JSON groups objects by type name, and the index, unique constraint and
        // foreign key from the start example must all be there.
        JsonNode objects = new ObjectMapper().readTree(snapshot.out()).path("snapshot").path("objects");
        assertTrue(objects.path("liquibase.structure.core.Index").findValuesAsText("name").contains("ix_customer"));
        assertEquals(List.of("uq_email"), objects.path("liquibase.structure.core.UniqueConstraint").findValuesAsText("name"));
        JsonNode fk = objects.path("liquibase.structure.core.ForeignKey").get(0).path("foreignKey");
        assertEquals("fk_customer", fk.path("name").asText());
        // foreignKeyColumns holds a reference ending in #<snapshotId>, so the matching Column
        // entry is found by its snapshotId and must be customer_id.
        String column = fk.path("foreignKeyColumns").get(0).asText();
        assertTrue(objects.path("liquibase.structure.core.Column").findParents("snapshotId").stream().anyMatch(c ->
                column.endsWith("#" + c.path("snapshotId").asText()) && c.path("name").asText().equals("customer_id")), column);

        // generate-changelog must turn the same objects back into createIndex, addUniqueConstraint
        // and addForeignKeyConstraint tags.
        CliRun generate = live("sales", "generate-changelog", "--changelog-file=" + dir.resolve("generated.xml"));
        assertEquals(0, generate.exitCode(), generate.err());
        assertContainsAll(Files.readString(dir.resolve("generated.xml")),
                "<createIndex indexName=\"ix_customer\" tableName=\"orders\">",
                "<addUniqueConstraint columnNames=\"email\" constraintName=\"uq_email\" tableName=\"customers\"/>",
                "<addForeignKeyConstraint baseColumnNames=\"customer_id\" baseTableName=\"orders\" constraintName=\"fk_customer\"");
    }

    @Test
    void theUrlDatabaseIsOneCatalogAmongTheListedDatabases() throws Exception {
        String hrUrl = "jdbc:teradata://" + dir.getFileName() + "/DATABASE=hr";
        // Through the hr connection, staff is created in hr, and CREATE SCHEMA makes a sales
        // database on the same server that holds its own orders table.
        try (Connection hr = new StandInTeradataDriver().connect(hrUrl, new Properties());
             Statement statement = hr.createStatement()) {
            statement.execute("CREATE TABLE staff (id INT)");
            statement.execute("CREATE SCHEMA sales");
            statement.execute("CREATE TABLE sales.orders (id INT)");
        }
        // Of the requested schemas, nowhere is reported missing in upper case, and sales is the
        // only catalog snapshotted: it holds orders but not staff from hr.
        CliRun run = live("sales", "snapshot", "--schemas=nowhere,sales");
        assertEquals(0, run.exitCode(), run.err());
        assertContainsAll(run.err(), "Did not find catalog 'NOWHERE' to snapshot");
        assertEquals(List.of("Catalog: sales"), run.out().lines().filter(l -> l.startsWith("Catalog: ")).toList());
        assertTrue(run.out().contains("orders") && !run.out().contains("staff"), run.out());
    }
}
