package liquibase.license.pro;

import liquibase.Scope;
import liquibase.license.Location;
import liquibase.util.LiquibaseUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DradedexTrueLicenseServiceTest {

    private static final String KEY = "Zm9vYmFyYmF6cXV4";
    private static final String INVALID = "WARNING! Invalid license key detected";
    private static final String OPEN_SOURCE = String.format(DradedexTrueLicenseService.LIQUIBASE_OPEN_SOURCE_MSG,
            LiquibaseUtil.getBuildVersionInfo());

    @Test
    void withoutAKeyNothingIsInstalledAndTheOpenSourceLineIsShown() throws Exception {
        Scope.child(Map.of(), () -> {
            DradedexTrueLicenseService service = new DradedexTrueLicenseService();
            assertFalse(service.licenseIsInstalled());
            assertFalse(service.licenseIsValid(LicenseTier.PRO.getSubject()));
            assertEquals(OPEN_SOURCE, service.getLicenseInfo());
        });
    }

    @Test
    void aKeyIsRefusedWithTheInvalidKeyWarning() throws Exception {
        Scope.child(Map.of("liquibase.licenseKey", KEY), () -> {
            DradedexTrueLicenseService service = new DradedexTrueLicenseService();
            assertTrue(service.installLicense(new Location("test", KEY)).messages.stream()
                    .anyMatch(m -> m.startsWith(INVALID)));
            assertRefused(service);
        });
    }

    @Test
    void aKeyFromTheLicenceFileIsReadAndRefused(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("license.lic"), KEY);
        Scope.child(Map.of("liquibase.licenseFile", file.toString()), () -> {
            DradedexTrueLicenseService service = new DradedexTrueLicenseService();
            assertEquals(KEY, service.getLicenseKey().getValue());
            assertRefused(service);
        });
        Scope.child(Map.of("liquibase.licenseFile", dir.resolve("missing.lic").toString()), () -> {
            DradedexTrueLicenseService service = new DradedexTrueLicenseService();
            assertNull(service.getLicenseKey());
            assertEquals(OPEN_SOURCE, service.getLicenseInfo());
        });
    }

    private static void assertRefused(DradedexTrueLicenseService service) {
        assertFalse(service.licenseIsValid(LicenseTier.PRO.getSubject()));
        assertFalse(service.licenseIsValid(LicenseTier.LABS.getSubject()));
        String info = service.getLicenseInfo();
        assertTrue(info.startsWith(INVALID), info);
        assertTrue(info.endsWith(OPEN_SOURCE), info);
        assertEquals(Integer.MAX_VALUE, service.daysTilExpiration());
        assertNull(service.getExpirationDate());
        assertNull(service.getLicenseInfoObject());
        assertFalse(service.licenseIsAboutToExpire());
    }

    @Test
    void expiryIsRecognisedByEitherText() {
        assertTrue(DradedexTrueLicenseService.saysExpired("x: License validity period has expired"));
        assertTrue(DradedexTrueLicenseService.saysExpired("Your Liquibase License has expired!"));
        assertFalse(DradedexTrueLicenseService.saysExpired(null));
        assertFalse(DradedexTrueLicenseService.saysExpired("signature mismatch"));
    }
}
