/*
 * Drives the index SQL generators and the default-value, index-expression, terminator, type-parser
 * and body-stripper services directly on offline databases of each dialect. Each generator test
 * also compares inputs outside the special case with the host CreateIndexGenerator, to show they
 * give exactly the host's SQL. The helpers at the bottom build statements and columns, run a
 * generator with an empty chain and take the first statement's text.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.datatype.ProDataTypeDescriptionParser;
import com.dradedex.liquibase.ext.executor.ProStatementTerminatorTrimmer;
import com.dradedex.liquibase.ext.index.ProCreateIndexStatement;
import liquibase.change.AddColumnConfig;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.datatype.ParsedDataType;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateIndexGenerator;
import liquibase.statement.DatabaseFunction;
import liquibase.statement.core.CreateIndexStatement;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Index generators and default-value formatting behind the licence gate, and the services that 4.33.0 never looks up.
 */
class SqlServicesTest {

    @Test
    void db2UniqueIndexMovesIncludedColumnsIntoInclude() throws Exception {
        Database db2 = offline("db2");
        // The index is unique, with a as its key column and b, c marked included, so b and c must
        // go to INCLUDE.
        String sql = db2Sql(db2, true, column("a", null), column("b", true), column("c", true));
        assertTrue(sql.startsWith("CREATE UNIQUE INDEX"), sql);
        assertTrue(sql.endsWith("(a) INCLUDE (b, c)"), sql);
        // Each case lacks one condition: not unique, no key column left, or a column explicitly
        // not included; each must match the host output.
        for (CreateIndexStatement other : new CreateIndexStatement[]{
                index(false, column("a", null), column("b", true)),
                index(true, column("a", true), column("b", true)),
                index(true, column("a", null), column("b", false))}) {
            assertEquals(hostSql(other, db2), sql(new ProDb2CreateIndexGenerator(), other, db2));
        }
    }

    @Test
    void mysqlIndexGetsColumnPrefixLengths() throws Exception {
        Database mysql = offline("mysql");
        Map<String, Integer> prefixes = new LinkedHashMap<>();
        prefixes.put("title", 10);
        // The map also holds a null key and a null length; the expected SQL shows that neither
        // adds a prefix.
        prefixes.put(null, 3);
        prefixes.put("id", null);
        ProCreateIndexStatement statement = new ProCreateIndexStatement("sqlgen_ix", null, null, "book", false, null, null,
                prefixes, column("title", null), column("subtitle", null), column("id", null));
        String sql = sql(new ProMysqlCreateIndexGenerator(), statement, mysql);
        assertTrue(sql.endsWith("(title(10), subtitle, id)"), sql);
        ProCreateIndexStatement plain = new ProCreateIndexStatement("sqlgen_ix", null, null, "book", false, null, null,
                Map.of(), column("title", null));
        // With an empty prefix map the output equals the host's.
        assertEquals(hostSql(plain, mysql), sql(new ProMysqlCreateIndexGenerator(), plain, mysql));
    }

    @Test
    void mysql8WrapsFunctionDefaults() throws Exception {
        ProMySqlDefaultValueExpressionService service = new ProMySqlDefaultValueExpressionService();
        Database mysql8 = offline("mysql?version=8.0");
        // On 8.0 a bare function call is wrapped in parentheses.
        assertEquals("(uuid())", service.formatDefaultValue(new DatabaseFunction("uuid()"), mysql8));
        // NOW(3), CURRENT_TIMESTAMP with ON UPDATE, and an expression already in parentheses are
        // left as they are.
        for (String kept : new String[]{"NOW(3)", "CURRENT_TIMESTAMP(3) on update CURRENT_TIMESTAMP(3)", "(a + b)"}) {
            assertEquals(kept, service.formatDefaultValue(new DatabaseFunction(kept), mysql8));
        }
        // Version 5.7 gets no wrapping.
        assertEquals("uuid()", service.formatDefaultValue(new DatabaseFunction("uuid()"), offline("mysql?version=5.7")));
    }

    @Test
    void mysqlIndexExpressionsAreWrappedOnce() throws Exception {
        ProMysqlCreateIndexColumnExpressionService service = new ProMysqlCreateIndexColumnExpressionService();
        Database mysql = offline("mysql");
        // Surrounding spaces are trimmed, and (a)+(b) starts and ends with parentheses that are
        // not a pair, so it still gets wrapped.
        assertEquals("((a)+(b))", service.formatComputedExpression(" (a)+(b) ", mysql));
        assertEquals("(lower(name))", service.formatComputedExpression("(lower(name))", mysql));
        // A parenthesis inside a quoted string does not stop the expression from counting as
        // already wrapped.
        assertEquals("(concat(a, '('))", service.formatComputedExpression("(concat(a, '('))", mysql));
        assertEquals("(a + 1)", service.formatComputedExpression("a + 1", mysql));
    }

    @Test
    void trimmerDropsTrailingSlashLinesOnOracleOnly() throws Exception {
        ProStatementTerminatorTrimmer trimmer = new ProStatementTerminatorTrimmer();
        Database oracle = offline("oracle");
        // One or more trailing slash lines, with spaces, are removed; a slash inside the statement
        // stays.
        assertEquals("END;", trimmer.trimTrailingTerminator("END;\n/", oracle));
        assertEquals("END;", trimmer.trimTrailingTerminator("END;\n/\n  /  \n", oracle));
        assertEquals("SELECT 4 / 2 FROM dual", trimmer.trimTrailingTerminator("SELECT 4 / 2 FROM dual", oracle));
        // Other databases get the text back unchanged.
        assertEquals("END;\n/", trimmer.trimTrailingTerminator("END;\n/", offline("postgresql")));
    }

    @Test
    void dataTypeDescriptionsAreSplit() {
        ProDataTypeDescriptionParser parser = new ProDataTypeDescriptionParser();
        // A ${...} value is reported as a property placeholder.
        assertTrue(parser.parse("${type}").propertyPlaceholder());
        ParsedDataType identity = parser.parse("INT IDENTITY");
        assertEquals("int", identity.name());
        assertTrue(identity.autoIncrement());
        // Brackets around the name are removed.
        assertEquals("int", parser.parse("[int]").name());
        assertArrayEquals(new String[]{"10", "2"}, parser.parse("decimal(10, 2)").parameters());
        // Text after the parameters goes to additionalInfo.
        ParsedDataType varchar = parser.parse("varchar(255) utf8");
        assertEquals(Arrays.asList("varchar", "utf8", "255"), Arrays.asList(varchar.name(), varchar.additionalInfo(),
                varchar.parameters()[0]));
        // The property b has no value and is dropped, so only a:1 remains.
        String[][] properties = parser.parse("json{a:1, b}").properties();
        assertEquals(1, properties.length);
        assertArrayEquals(new String[]{"a", "1"}, properties[0]);
        // long varchar stays a single name with no additional info.
        assertEquals("long varchar", parser.parse("long varchar").name());
        assertNull(parser.parse("long varchar").additionalInfo());
        // A repeated for bit data suffix is folded into the name varchar plus one additionalInfo.
        assertEquals("varchar", parser.parse("varchar for bit data for bit data").name());
        assertEquals("for bit data", parser.parse("varchar for bit data for bit data").additionalInfo());
        // Null input gives a result whose name is null.
        assertNull(parser.parse(null).name());
        // The same input returns the same instance, so parsed results are cached.
        assertSame(parser.parse("decimal(10, 2)"), parser.parse("decimal(10, 2)"));
    }

    @Test
    void bodyStripperRemovesTrailingComments() {
        ProSqlBodyStripperService stripper = new ProSqlBodyStripperService();
        // Block comments, line comments and whitespace at the end are removed together.
        assertEquals("SELECT 1", stripper.stripSqlCommentsAndWhitespacesFromTheEnd("SELECT 1 /* a */ -- b\n  "));
        // Only the final line comment is dropped; the one in the middle stays.
        assertEquals("SELECT 1\n-- keep\nFROM t", stripper.stripSqlCommentsAndWhitespacesFromTheEnd(
                "SELECT 1\n-- keep\nFROM t -- drop"));
        assertEquals("SELECT '\\/*' x */", stripper.stripSqlCommentsAndWhitespacesFromTheEnd("SELECT '\\/*' x */"));
        assertEquals("", stripper.stripSqlCommentsAndWhitespacesFromTheEnd(" \n\t "));
        String unchanged = "SELECT 1";
        // Text with nothing to strip comes back as the same instance.
        assertSame(unchanged, stripper.stripSqlCommentsAndWhitespacesFromTheEnd(unchanged));
    }

    private static String db2Sql(Database db2, boolean unique, AddColumnConfig... columns) {
        return sql(new ProDb2CreateIndexGenerator(), index(unique, columns), db2);
    }

    private static CreateIndexStatement index(Boolean unique, AddColumnConfig... columns) {
        return new CreateIndexStatement("sqlgen_ix", null, null, "t", unique, null, columns);
    }

    private static String sql(CreateIndexGenerator generator, CreateIndexStatement statement, Database db) {
        // With an empty chain no other generator runs; only the first statement's SQL is taken.
        return generator.generateSql(statement, db, new SqlGeneratorChain<>(new TreeSet<>()))[0].toSql();
    }

    private static String hostSql(CreateIndexStatement statement, Database db) {
        return sql(new CreateIndexGenerator(), statement, db);
    }

    private static AddColumnConfig column(String name, Boolean included) {
        AddColumnConfig column = new AddColumnConfig();
        column.setName(name);
        column.setIncluded(included);
        return column;
    }

    private static Database offline(String db) throws Exception {
        // Builds an offline URL, with an optional version, for a Database of the given type and no
        // connection.
        return DatabaseFactory.getInstance().openDatabase("offline:" + db, null, null, null, null);
    }
}
