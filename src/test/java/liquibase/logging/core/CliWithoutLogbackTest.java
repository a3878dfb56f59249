package liquibase.logging.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host CLI keeps its own --log-level / --log-file handling when the extension is installed without Logback. */
class CliWithoutLogbackTest {

    @TempDir
    Path dir;

    private String run(String... args) throws Exception {
        String classPath = Arrays.stream(System.getProperty("surefire.test.class.path",
                        System.getProperty("java.class.path")).split(File.pathSeparator))
                .filter(entry -> !entry.contains("slf4j") && !entry.contains("logback"))
                .collect(Collectors.joining(File.pathSeparator));
        List<String> command = new java.util.ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
                "liquibase.integration.commandline.LiquibaseCommandLine"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    @Test
    void cliWritesItsOwnLogFileAndNoLogLinesOnStdout() throws Exception {
        String out = run("snapshot", "--url=jdbc:h2:mem:test");
        assertTrue(out.contains("Database snapshot"), out);
        assertFalse(out.matches("(?s).*(\\] (FINE|INFO|WARNING|SEVERE) \\[|\\] INFO liquibase|INFO liquibase\\.).*"), out);

        Path logFile = dir.resolve("cli.log");
        run("--log-level=FINE", "--log-file=" + logFile, "snapshot", "--url=jdbc:h2:mem:test");
        assertTrue(Files.readString(logFile).contains("] FINE [liquibase."));
    }
}
