/*
 * Checks the static rules that BTEQ runs rest on. BteqUrlParser reads the host, port, database and
 * decoded LOGDATA from a Teradata JDBC URL. BteqScriptUtils quotes passwords, redacts logon lines,
 * spots procedures and dot commands, and strips end delimiters.
 */
package liquibase.ext.bteq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** URL parsing and script escaping rules that the BTEQ runs rest on. */
class BteqRulesTest {

    /**
     * Empty CSV columns arrive as null. The port comes from the URL first, so 1030 beats
     * DBS_PORT=1040; DBS_PORT is used when the URL has no port, and 1025 is the last fallback.
     * LOGDATA is expected in its percent-decoded form.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "jdbc:teradata://h:1030/DBS_PORT=1040,database=d|h|1030|d|",
            "jdbc:teradata://h/DBS_PORT=1040|h|1040||",
            "jdbc:teradata://h|h|1025||",
            "jdbc:teradata://h/LOGMECH=LDAP,LOGDATA=authcid%3Du%20password%3Dp%2Cq|h|1025||authcid=u password=p,q"})
    void parseTakesPortFromUrlThenDbsPortThenDefault(String url, String host, String port, String db, String logdata) {
        BteqConnectionInfo info = BteqUrlParser.parse(url);
        assertEquals(host, info.getHostname());
        assertEquals(port, info.getPort());
        assertEquals(db, info.getDatabase());
        assertEquals(logdata, info.getLogdata());
    }

    @ParameterizedTest
    @ValueSource(strings = {"jdbc:postgresql://h/db", "jdbc:teradata:/h", ""})
    void parseRejectsOtherAndMalformedUrls(String url) {
        assertThrows(IllegalArgumentException.class, () -> BteqUrlParser.parse(url));
        // A URL that parse rejects, including the single-slash form and the empty string, must
        // also fail isTeradataUrl.
        assertEquals(false, BteqUrlParser.isTeradataUrl(url));
    }

    @Test
    void stripLogdataKeepsTheOtherParameters() {
        // The lowercase logdata key is removed too, along with its comma, and the other parameters
        // keep their order.
        assertEquals("jdbc:teradata://h:1026/DATABASE=d,LOGMECH=LDAP",
                BteqUrlParser.stripLogdata("jdbc:teradata://h:1026/DATABASE=d,logdata=x%3Dy,LOGMECH=LDAP"));
        assertEquals("jdbc:teradata://h/DATABASE=d", BteqUrlParser.stripLogdata("jdbc:teradata://h/DATABASE=d"));
        assertEquals(true, BteqUrlParser.isTeradataUrl("jdbc:teradata://h/DATABASE=d"));
    }

    /**
     * The backtick quote character leaves single quotes literal in the data. A password with a
     * quote and a comma gets double quotes, a comma or semicolon alone gets single quotes, and
     * plain text stays as it is.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {"a'b,c|\"a'b,c\"", "a,b|'a,b'", "a;b|'a;b'", "ab|ab"})
    void escapePasswordQuotesDelimiters(String password, String expected) {
        assertEquals(expected, BteqScriptUtils.escapePassword(password));
    }

    @Test
    void redactCredentialsHidesUserAndLogdata() {
        assertEquals(".LOGON h/******,\n.LOGDATA <redacted>\nok",
                BteqScriptUtils.redactCredentials(".LOGON h/bob,\n.logdata secret x\nok", "bob"));
        // Only the whole user name is masked, so bobby is left alone when the user is bob.
        assertEquals(".LOGON h/bobby,", BteqScriptUtils.redactCredentials(".LOGON h/bobby,", "bob"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "CREATE PROCEDURE p() BEGIN END;|true", "  replace procedure p()|true",
            "-- c\\nREPLACE PROCEDURE p()|false", "CREATE PROCEDURES|false"})
    void isStoredProcedureNeedsTheLeadingKeyword(String sql, boolean expected) {
        // The CSV holds a literal backslash followed by n, which becomes a newline here, so the
        // comment row really starts with a comment line.
        assertEquals(expected, BteqScriptUtils.isStoredProcedure(sql.replace("\\n", "\n")));
    }

    @Test
    void dotCommandsAndCustomDelimiters() {
        assertEquals(true, BteqScriptUtils.isDotCommand("SELECT 1;\n.EXPORT RESET"));
        assertEquals(false, BteqScriptUtils.isDotCommand(".EXPORT RESET\nSELECT 1"));
        // The match is case-sensitive and removes the trailing whitespace along with GO, while a ;
        // delimiter leaves the text exactly as given, spaces included.
        assertEquals("SELECT 1", BteqScriptUtils.stripCustomEndDelimiter("SELECT 1\nGO  ", "GO"));
        assertEquals("SELECT 1\ngo", BteqScriptUtils.stripCustomEndDelimiter("SELECT 1\ngo", "GO"));
        assertEquals(" x; ", BteqScriptUtils.stripCustomEndDelimiter(" x; ", ";"));
    }
}
