package com.dradedex.liquibase.ext.parser;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.logging.core.BufferedLogService;
import liquibase.parser.LiquibaseSqlParser;
import liquibase.parser.SqlParserFactory;
import liquibase.ui.ConsoleUIService;
import liquibase.util.StandardSqlParser;
import liquibase.util.StringClauses;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import static org.junit.jupiter.api.Assertions.*;

class ExceptionSwallowingSqlParserTest {

    /** The host's lexer rejects a NUL character with an UnexpectedLiquibaseException. */
    private static final String BAD_SQL = "select\u0000 1";

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void hostLoadsTheParserButKeepsItsOwn() {
        assertEquals(StandardSqlParser.class,
                Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().getClass());
        assertTrue(Scope.getCurrentScope().getServiceLocator().findInstances(LiquibaseSqlParser.class).stream()
                .anyMatch(ExceptionSwallowingSqlParser.class::isInstance));
    }

    @Test
    void parseErrorsGiveTheWholeInputAsOneClause() throws Exception {
        ExceptionSwallowingSqlParser parser = new ExceptionSwallowingSqlParser();
        String valid = "select a, b from t -- note";
        assertEquals(new StandardSqlParser().parse(valid, true, true).toString(), parser.parse(valid, true, true).toString());
        assertThrows(RuntimeException.class, () -> new StandardSqlParser().parse(BAD_SQL, true, true));

        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        ConsoleUIService uiService = new ConsoleUIService();
        uiService.setOutputStream(new PrintStream(ui, true, StandardCharsets.UTF_8));
        BufferedLogService log = new BufferedLogService();
        ChangeSet first = new ChangeSet("1", "parser", false, false, "a.sql", null, null, null);
        ChangeSet second = new ChangeSet("2", "parser", false, false, "a.sql", null, null, null);
        Scope.child(Map.of(Scope.Attr.ui.name(), uiService, Scope.Attr.logService.name(), log), () -> {
            StringClauses clauses = parser.parse(BAD_SQL, true, true, first);
            assertEquals(1, clauses.toArray(true).length);
            assertEquals(BAD_SQL, clauses.toString());
            parser.parse(BAD_SQL, true, true, first);
            parser.parse(BAD_SQL, true, true, second);
        });
        assertEquals(1, count(ui.toString(StandardCharsets.UTF_8), "unable to remove comments"));
        String warnings = log.getLogAsString(Level.WARNING);
        assertEquals(1, count(warnings, "comments from " + first));
        assertEquals(1, count(warnings, "comments from " + second));
    }
}
