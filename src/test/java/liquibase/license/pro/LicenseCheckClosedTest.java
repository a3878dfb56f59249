package liquibase.license.pro;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import liquibase.Scope;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseCheckClosedTest {

    private static final String KEY = "Zm9vYmFyYmF6cXV4";

    @Test
    void hostSelectsTheProjectServiceAndItRefusesEveryKey(@TempDir Path dir) throws Exception {
        assertTrue(Scope.getCurrentScope().getServiceLocator().findInstances(LicenseService.class).stream()
                .anyMatch(DradedexTrueLicenseService.class::isInstance));
        assertInstanceOf(DradedexTrueLicenseService.class,
                Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService());

        Scope.child(Map.of("liquibase.licenseKey", KEY), () -> {
            assertFalse(LicenseServiceUtils.isProLicenseValid());
            assertFalse(LiquibaseLabsConfiguration.isLabsLicenseValid());
            CommandValidationException refused = assertThrows(CommandValidationException.class,
                    () -> LiquibaseLabsConfiguration.checkLabsLicenseAndThrowException(new String[]{"update", "sql"}));
            assertTrue(refused.getMessage().contains("update sql"), refused.getMessage());
        });
        Path file = Files.writeString(dir.resolve("license.lic"), KEY);
        Scope.child(Map.of("liquibase.licenseFile", file.toString()),
                () -> assertFalse(LicenseServiceUtils.isProLicenseValid()));
    }

    @Test
    void versionWithAKeyWarnsThatTheKeyIsInvalid() {
        TestDatabases.CliRun run = TestDatabases.cli("--license-key=" + KEY, "--version");
        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("Invalid license key detected"), run.out());
        assertFalse((run.out() + run.err()).contains("License service not loaded"));
    }
}
