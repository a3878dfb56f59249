/*
 * Verifies that failures carry the code, message and suggestion from the error catalogue. This
 * covers the extension's own exception types, host exceptions it rethrows, licence verdicts and
 * HTTP endpoint errors. The catalogue is loaded once in a static block, and text and fill rebuild
 * the expected wording by substituting arguments into its numbered placeholders. Most checks run
 * the decorateSql command on files in a temporary directory and search the failure's cause chain
 * for the expected type, since the command framework may wrap it.
 */
package com.dradedex.liquibase.ext.exception;

import com.dradedex.liquibase.ext.command.DecorateSqlCommandStep;
import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.sun.net.httpserver.HttpServer;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.CommandValidationException;
import liquibase.exception.Enrichable;
import liquibase.license.pro.keygen.LicenseAccessClient;
import liquibase.license.pro.keygen.LicenseGate;
import liquibase.license.pro.keygen.LicenseStatusReport;
import liquibase.license.pro.keygen.LicenseVerdict;
import liquibase.license.pro.keygen.exception.InvalidApiKeyException;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseEndpointException;
import liquibase.license.pro.keygen.exception.LicenseSettingUnresolvedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Failures carry the code, message and suggestion of the catalogue, whatever kind of exception carries them. */
class ErrorEnrichmentTest {

    /**
     * Loaded once per class. A missing resource or read error fails class initialization, so every
     * test fails instead of comparing against an empty catalogue.
     */
    private static final Properties CATALOGUE = new Properties();

    static {
        try (InputStream in = ErrorEnrichmentTest.class.getClassLoader()
                .getResourceAsStream("com/dradedex/liquibase/ext/error-codes.properties")) {
            CATALOGUE.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    Path dir;

    /** The catalogue message of {@code code} with its leading arguments filled in. */
    static String text(String code, String... args) {
        return fill(CATALOGUE.getProperty(code + ".message"), args);
    }

    /**
     * Replaces {0}, {1} and so on in order, and placeholders beyond the given arguments stay
     * literal. For example, fill("{0} in {1}", "a") gives "a in {1}".
     */
    private static String fill(String text, String... args) {
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }

    private Path file(String name, byte[] content) throws Exception {
        return Files.write(dir.resolve(name), content);
    }

    /** Runs decorate-sql and returns the first link of the failure's cause chain of the given type. */
    private <T extends Throwable> T decorateFails(Class<T> type, Map<String, Object> arguments) throws Exception {
        // The defaults target oracle and write the output changelog into the temporary directory.
        // The caller's arguments are added afterwards, which is how the db2 test supplies its own
        // dbType.
        CommandScope scope = new CommandScope("decorateSql")
                .addArgumentValue("changelogFile", dir.resolve("err_out.xml").toString())
                .addArgumentValue("dbType", "oracle");
        arguments.forEach(scope::addArgumentValue);
        Throwable failure = assertThrows(Exception.class, scope::execute);
        // Walks the causes from the outermost exception inward, so the first matching link wins.
        // fail only returns by throwing, which is why it can serve as the return value.
        for (Throwable link = failure; link != null; link = link.getCause()) {
            if (type.isInstance(link)) {
                return type.cast(link);
            }
        }
        return fail("no " + type.getSimpleName() + " in the chain of " + failure);
    }

    @Test
    void undecodableInputIsACodedProjectExceptionWithItsCause() throws Exception {
        // The é written in ISO-8859-1 is a byte that is not valid UTF-8. Decoding therefore fails
        // with LB-CMD-0033 and keeps the CharacterCodingException as the cause.
        String latin1 = file("err_latin1.sql", "INSERT INTO err_t VALUES ('\u00e9');\n".getBytes(StandardCharsets.ISO_8859_1)).toString();
        DecorateSqlUndecodableInputException e = decorateFails(DecorateSqlUndecodableInputException.class,
                Map.of("sqlFile", latin1));
        assertEquals("LB-CMD-0033", e.getErrorCode());
        assertInstanceOf(CharacterCodingException.class, e.getCause());
        assertTrue(e.getMessage().contains(latin1) && e.getMessage().contains("UTF-8"), e.getMessage());
        assertEquals(fill(CATALOGUE.getProperty("LB-CMD-0033.suggestion"), latin1, "UTF-8"), e.getSuggestion());

        // The same kind of bad byte after a UTF-8 byte order mark gives its own code, 0035. A NUL
        // character in otherwise valid UTF-8 gives 0034.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'S', 'E', 'L', (byte) 0xE9, ';', '\n'};
        assertEquals("LB-CMD-0035", decorateFails(DecorateSqlUndecodableInputException.class,
                Map.of("sqlFile", file("err_bom.sql", bom).toString())).getErrorCode());
        assertEquals("LB-CMD-0034", decorateFails(DecorateSqlUndecodableInputException.class,
                Map.of("sqlFile", file("err_nul.sql", "SELECT 1\0 FROM DUAL;\n".getBytes(StandardCharsets.UTF_8)).toString())).getErrorCode());
    }

    @Test
    void hostExceptionsComeBackWithTheCatalogueText() throws Exception {
        Path script = file("err_s.sql", "CREATE TABLE err_t (id INT);\n".getBytes(StandardCharsets.UTF_8));
        CommandValidationException unsupported = decorateFails(CommandValidationException.class,
                Map.of("sqlFile", script.toString(), "dbType", "db2"));
        // Splitting the filled message at the unfilled {1} gives the text before and after the
        // list argument, so the check holds whatever list fills it. The suggestion must follow
        // after a single space.
        String[] around = text("LB-CMD-0021", "db2").split("\\{1}");
        String message = unsupported.getMessage();
        assertTrue(message.startsWith(around[0]) && message.contains(around[1] + " "
                + CATALOGUE.getProperty("LB-CMD-0021.suggestion")), message);
        assertTrue(message.contains("oracle") && message.contains("mssql"), message);
        // The top stack frame must belong to the command step, so the exception is created there
        // rather than inside the host.
        assertEquals(DecorateSqlCommandStep.class.getName(), unsupported.getStackTrace()[0].getClassName());

        // The script opens with a --rollbackSQL marker line. The parse failure must contain the
        // LB-CHG-0040 message with its first argument filled as "1".
        Path marker = file("err_marker.sql", "--rollbackSQL DROP TABLE err_t\nCREATE TABLE err_t (id INT);\n"
                .getBytes(StandardCharsets.UTF_8));
        ChangeLogParseException parse = decorateFails(ChangeLogParseException.class, Map.of("sqlFile", marker.toString()));
        assertTrue(parse.getMessage().contains(text("LB-CHG-0040", "1")), parse.getMessage());
    }

    @Test
    void batchFailureIsCodedAndEmbedsTheCodedFailureOfItsScript() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("err_sql"));
        Files.writeString(folder.resolve("a.sql"), "CREATE TABLE err_a (id INT);\n");
        // b.sql holds only a comment and so has nothing to deploy. The batch exception must carry
        // that script's coded failure as its direct cause.
        Files.writeString(folder.resolve("b.sql"), "-- nothing to deploy\n");
        DecorateSqlBatchException e = decorateFails(DecorateSqlBatchException.class, Map.of("sqlFolder", folder.toString()));
        assertEquals("LB-CMD-0031", e.getErrorCode());
        // The test fills {0} with a NUL marker and keeps only the text after it, so the check does
        // not depend on how the script is named.
        String empty = text("LB-CMD-0039", "\0");
        assertTrue(e.getMessage().contains(empty.substring(empty.indexOf('\0') + 1)), e.getMessage());
        assertEquals("LB-CMD-0039", ((Enrichable) e.getCause()).getErrorCode());
    }

    @Test
    void licenceRefusalsCarryTheCatalogueTextIntoTheReport() {
        // With no settings at all, the gate refuses with LB-LIC-0021 and the refusal message names
        // all three setting keys.
        LicenseVerdict verdict = LicenseGate.evaluate(null, "test", null, Instant.now());
        assertEquals("LB-LIC-0021", verdict.errorCode());
        for (String key : new String[]{"liquibase.license.endpointUrl", "liquibase.licenseKey", "liquibase.licenseFile"}) {
            assertTrue(verdict.refusal().message().contains(key), verdict.refusal().message());
        }
        // The report shows the verdict's code and suggestion under the Code: and What to do:
        // labels. Pattern.quote stops characters in the suggestion from acting as regex syntax.
        String report = LicenseStatusReport.render(null, verdict, null, null, null, null, Instant.now());
        assertTrue(report.matches("(?s).*Code:\\s+LB-LIC-0021.*"), report);
        assertTrue(report.matches("(?s).*What to do:\\s+" + Pattern.quote(verdict.refusal().suggestion()) + ".*"), report);
        assertEquals(fill(CATALOGUE.getProperty("LB-LIC-0021.suggestion"), "liquibase.license.endpointUrl",
                "liquibase.licenseKey", "liquibase.licenseFile"), verdict.refusal().suggestion());

        // A refusal built without a code is still reported, under the code LB-LIC-0003.
        LicenseVerdict untyped = LicenseVerdict.refused(LicenseVerdict.Refusal.untyped("x", "y"), null, List.of());
        assertTrue(LicenseStatusReport.render(null, untyped, null, null, null, null, Instant.now()).contains("LB-LIC-0003"));
    }

    @Test
    void uncheckedLicenceSettingFailuresAreCoded() throws Exception {
        InvalidApiKeyException apiKey = assertThrows(InvalidApiKeyException.class,
                () -> Scope.child(Map.of("liquibase.platform.apiKey", "ab\ncd"), KeygenLicenseConfiguration::getApiKey));
        assertEquals("LB-LIC-0027", apiKey.getErrorCode());
        // The message names the setting but not its value.
        assertTrue(apiKey.getMessage().contains("liquibase.platform.apiKey") && !apiKey.getMessage().contains("ab"),
                apiKey.getMessage());
        LicenseSettingUnresolvedException timeout = assertThrows(LicenseSettingUnresolvedException.class,
                () -> Scope.child(Map.of("liquibase.license.endpointTimeoutSeconds", "ten"),
                        KeygenLicenseConfiguration::getEndpointTimeoutSeconds));
        assertEquals("LB-LIC-0031", timeout.getErrorCode());
    }

    @Test
    void endpointFailuresAttachACauseOnlyWhenThereIsOne() throws Exception {
        // A loopback server on a free port (port 0) that answers every request with status 500 and
        // no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            LicenseAccessClient client = new LicenseAccessClient(Duration.ofSeconds(2));
            LicenseEndpointException status = assertThrows(LicenseEndpointException.class,
                    () -> client.fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            assertEquals("LB-LIC-0010", status.getErrorCode());
            // A bare HTTP status has no underlying exception, so no cause is attached. An
            // unparsable URL keeps the parse failure as its cause.
            assertNull(status.getCause());
            LicenseAccessResponseException badUrl = assertThrows(LicenseAccessResponseException.class,
                    () -> client.fetch("http://[bad"));
            assertEquals("LB-LIC-0014", badUrl.getErrorCode());
            assertNotNull(badUrl.getCause());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
