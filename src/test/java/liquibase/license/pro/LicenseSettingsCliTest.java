package liquibase.license.pro;

import com.dradedex.liquibase.ext.TestDatabases;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseSettingsCliTest {

    @Test
    void helpListsTheLicenceSettingsAndHidesTheInternalOnes() {
        TestDatabases.CliRun run = TestDatabases.cli("--help");
        assertEquals(0, run.exitCode(), run.err());
        for (String option : new String[]{"--license-key", "--pro-license-key", "--license-file",
                "--license-endpoint-url", "--license-endpoint-timeout-seconds", "--license-cache-file",
                "--platform-api-key", "--license-tracking-payload-version", "--license-tracking-spool-dir",
                "--license-tracking-required", "liquibase.licenseFile"}) {
            assertTrue(run.out().contains(option), option);
        }
        assertFalse(run.out().contains("trust-development-key"));
        assertFalse(run.out().contains("retry-delays-millis"));
    }
}
