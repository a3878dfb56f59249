/*
 * Exercises LogbackStructuredJsonEncoder in two ways. encode() runs inside a Scope child whose
 * ConsoleUIService prints into a byte buffer, so both the returned bytes and any notice shown to
 * the user can be checked. The JSON path is reached by calling private methods reflectively, in
 * the order buildElements, applyExclusions, toJson, retryExclusionsOnJson. Every event comes from
 * one static Logback context, and each test starts its own encoder. Settings such as logFormat and
 * customLogDataFile are given through Scope.child and apply only to calls made inside it.
 */
package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.logging.mdc.customobjects.ExceptionDetails;
import liquibase.ui.ConsoleUIService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Structured JSON lines: the licence refusal through encode(), the licensed path through its private steps. */
class LogbackStructuredJsonEncoderTest {

    @TempDir
    Path dir;

    /**
     * The cast works only while Logback is the SLF4J backend on the test class path; otherwise
     * initialising this class fails.
     */
    private static final LoggerContext CONTEXT = (LoggerContext) LoggerFactory.getILoggerFactory();

    /**
     * Builds a WARN event on logger liquibase.test with no format arguments, so the message is
     * used as written; the logger name comes back as the JSON class value and as the bracketed
     * name in text lines.
     */
    private static ILoggingEvent event(String message, Throwable failure) {
        return new LoggingEvent("test", CONTEXT.getLogger("liquibase.test"), Level.WARN, message, failure, null);
    }

    /**
     * Logback components need their context before start() is called, so every encoder is prepared
     * in this order.
     */
    private static LogbackStructuredJsonEncoder startedEncoder() {
        LogbackStructuredJsonEncoder encoder = new LogbackStructuredJsonEncoder();
        encoder.setContext(CONTEXT);
        encoder.start();
        return encoder;
    }

    /**
     * The parameter type must be the declared one (ILoggingEvent or Map), not the argument's
     * runtime class, or getDeclaredMethod throws NoSuchMethodException; failures inside the method
     * arrive wrapped in InvocationTargetException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T call(LogbackStructuredJsonEncoder encoder, String name, Class<?> type, Object arg)
            throws Exception {
        Method method = LogbackStructuredJsonEncoder.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return (T) method.invoke(encoder, arg);
    }

    /**
     * The registered-value-providers flag is put into the scope only when asked, so a test can
     * compare the encoder's output with and without it.
     */
    private static String encodeCapturingUi(LogbackStructuredJsonEncoder encoder, boolean providersRegistered,
                                            ByteArrayOutputStream ui) throws Exception {
        ConsoleUIService uiService = new ConsoleUIService();
        uiService.setOutputStream(new PrintStream(ui, true, StandardCharsets.UTF_8));
        Map<String, Object> values = new HashMap<>();
        values.put(Scope.Attr.ui.name(), uiService);
        if (providersRegistered) {
            values.put(LiquibaseConfiguration.REGISTERED_VALUE_PROVIDERS_KEY, true);
        }
        // The scope values are visible through Scope.getCurrentScope only while the callable runs,
        // so encode() must be called inside it.
        return Scope.child(values, () -> new String(encoder.encode(event("test text", new IllegalStateException("x"))),
                StandardCharsets.UTF_8));
    }

    @Test
    void withoutLicenceEachEventIsATextLineAndTheLicenceNoticeComesOnce() throws Exception {
        LogbackStructuredJsonEncoder encoder = startedEncoder();
        ByteArrayOutputStream ui = new ByteArrayOutputStream();
        String line = encodeCapturingUi(encoder, false, ui);
        // Expected shape: bracketed date and time, then WARNING rather than Logback's WARN, the
        // bracketed logger name, the message and one line break; the attached
        // IllegalStateException adds no stack trace to the line.
        assertTrue(line.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] WARNING \\[liquibase\\.test] test text\\R"), line);
        // While the providers key is absent from the scope, no notice is printed.
        assertEquals("", ui.toString(StandardCharsets.UTF_8));

        encodeCapturingUi(encoder, true, ui);
        encodeCapturingUi(encoder, true, ui);
        String notices = ui.toString(StandardCharsets.UTF_8);
        assertTrue(notices.contains("structured logging requires a valid Liquibase Pro license"), notices);
        // Equal first and last positions prove the notice text appears exactly once across the two
        // calls made with the providers key.
        assertEquals(notices.indexOf("structured logging"), notices.lastIndexOf("structured logging"), notices);
    }

    @Test
    void licensedEventsBecomeJsonWithMaskedExceptionsInFixedKeyOrder() throws Exception {
        LogbackStructuredJsonEncoder encoder = startedEncoder();
        Exception failure = new RuntimeException("outer", new IllegalStateException("IDENTIFIED BY 'pw7'"));
        Map<String, Object> elements = call(encoder, "buildElements", ILoggingEvent.class, event("test json", failure));
        // The key set must keep insertion order, because this list pins the order in which the
        // JSON keys are written.
        assertEquals(List.of("timestamp", "level", "class", "thread", "message", "exception"),
                new ArrayList<>(elements.keySet()));

        String json = call(encoder, "toJson", Map.class, elements);
        // Compact output is one line: the only newline is the last character of
        // System.lineSeparator(), which holds for both \n and \r\n separators.
        assertTrue(json.endsWith(System.lineSeparator()) && json.indexOf('\n') == json.length() - 1, json);
        JsonNode node = new ObjectMapper().readTree(json);
        assertTrue(node.get("timestamp").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z"));
        assertEquals("WARNING", node.get("level").asText());
        assertEquals("liquibase.test", node.get("class").asText());
        assertEquals("test json", node.get("message").asText());
        String exception = node.get("exception").asText();
        // The value starts with a line separator, then the outer throwable's class and message, as
        // a printed stack trace would.
        assertTrue(exception.startsWith(System.lineSeparator() + "java.lang.RuntimeException: outer"), exception);
        // The cause's message is masked too: 'pw7' becomes five asterisks, so the mask does not
        // reveal that the secret has three characters.
        assertTrue(exception.contains("Caused by: java.lang.IllegalStateException: IDENTIFIED BY '*****'"), exception);

        // With JSON_PRETTY in scope, toJson spreads the same map over several lines.
        String pretty = Scope.child(Map.of("liquibase.logFormat", "JSON_PRETTY"),
                () -> (String) call(encoder, "toJson", Map.class, elements));
        assertTrue(pretty.startsWith("{") && pretty.indexOf('\n') < pretty.indexOf("\"level\""), pretty);
        // Both forms must parse to equal trees, so pretty printing changes only the layout.
        assertEquals(node, new ObjectMapper().readTree(pretty));
    }

    @Test
    void customLogDataFileExcludesKeys() throws Exception {
        Path file = dir.resolve("customlogdata.yaml");
        Files.writeString(file, "liquibase.excludeData:\n  - THREAD\n  - exceptionDetails.primaryExceptionSource\n"
                + "  - primaryException\n  - failing.primaryExceptionReason\n  - missing\n");
        LogbackStructuredJsonEncoder encoder = startedEncoder();
        Map<String, Object> elements = call(encoder, "buildElements", ILoggingEvent.class, event("test excl", null));
        // Copied into a HashMap because Map.of is immutable and the exclusions remove entries from
        // this map.
        Map<String, Object> details = new HashMap<>(Map.of("primaryException", "E", "primaryExceptionSource", "S",
                "primaryExceptionReason", "R"));
        // The map from buildElements must accept put; a nested map and a nested ExceptionDetails
        // bean are added as targets to exclude from.
        elements.put("exceptionDetails", details);
        ExceptionDetails failing = new ExceptionDetails();
        failing.setPrimaryExceptionReason("R2");
        failing.setPrimaryException("E2");
        elements.put("failing", failing);

        String json = Scope.child(Map.of("liquibase.customLogDataFile", file.toString()), () -> {
            List<Object> failed = call(encoder, "applyExclusions", Map.class, elements);
            // Only the entries that could not be applied to the map come back: the path into the
            // bean, which is not a map at this stage, and missing, which names no key.
            assertEquals(List.of("failing.primaryExceptionReason", "missing"), failed);
            Method retry = LogbackStructuredJsonEncoder.class.getDeclaredMethod("retryExclusionsOnJson", String.class,
                    List.class);
            retry.setAccessible(true);
            // The failed entries are retried on the JSON text, where the bean has become an object
            // whose fields can be removed.
            return (String) retry.invoke(encoder, call(encoder, "toJson", Map.class, elements), failed);
        });
        JsonNode node = new ObjectMapper().readTree(json);
        // THREAD removed the lower-case thread key, so this match ignores case.
        assertFalse(node.has("thread"));
        // The nested path removed the source, and the bare primaryException removed its match
        // inside this map.
        assertEquals("{\"primaryExceptionReason\":\"R\"}", node.get("exceptionDetails").toString());
        assertFalse(node.get("failing").has("primaryExceptionReason"), json);
        // The bare primaryException did not reach the bean, so its field stays.
        assertEquals("E2", node.get("failing").get("primaryException").asText(), json);
    }
}
