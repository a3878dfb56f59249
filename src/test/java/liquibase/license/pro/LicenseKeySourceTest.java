package liquibase.license.pro;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseKeySourceTest {

    private static final String KEY = "liquibase.licenseKey";
    private static final String PRO_KEY = "liquibase.pro.licenseKey";
    private static final String FILE = "liquibase.licenseFile";

    private static String keyWith(String... settings) throws Exception {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < settings.length; i += 2) {
            values.put(settings[i], settings[i + 1]);
        }
        return Scope.child(values, () -> {
            ConfiguredValue<String> key = LiquibaseLabsConfiguration.getLicenseKey();
            return key == null ? null : key.getValue();
        });
    }

    @Test
    void keySettingsAndTheLicenceFileTakePrecedenceInOrder(@TempDir Path dir) throws Exception {
        assertEquals("new", keyWith(KEY, "new"));
        assertEquals("old", keyWith(PRO_KEY, "old"));
        assertEquals("new", keyWith(KEY, "new", PRO_KEY, "old"));
        assertNull(keyWith());
        assertEquals("new", keyWith(FILE, "  ", KEY, "new"));

        Path file = Files.writeString(dir.resolve("license.lic"), "  from file\n");
        assertEquals("  from file\n", keyWith(FILE, file.toString(), KEY, "new"));
        Scope.child(Map.of(FILE, file.toString()), () -> assertEquals(LicenseFileSetting.describe(),
                LiquibaseLabsConfiguration.getLicenseKey().getProvidedValue().describe()));
    }

    @Test
    void keysAreMaskedToTheirFirstTenCharacters() throws Exception {
        assertEquals("license starting with ABCDEFGHIJ", Scope.child(Map.of(KEY, "ABCDEFGHIJKLMNOP"),
                () -> LiquibaseLabsConfiguration.LICENSE_KEY.getCurrentValueObfuscated()));
        assertEquals("license starting with abc", Scope.child(Map.of(KEY, "abc"),
                () -> LiquibaseLabsConfiguration.LICENSE_KEY.getCurrentValueObfuscated()));
    }

    @Test
    void anUnreadableLicenceFileIsReportedWithItsReason(@TempDir Path dir) throws Exception {
        Path blank = Files.writeString(dir.resolve("blank.lic"), " \n\t");
        Path latin = Files.write(dir.resolve("latin.lic"), new byte[]{(byte) 0xC3, 0x28});
        String[][] cases = {
                {dir.resolve("missing.lic").toString(), "no such file"},
                {"C:license.lic", "properties file"},
                {dir + "/a\tb.lic", "properties file"},
                {dir.toString(), "the path is a directory"},
                {blank.toString(), "the file is empty"},
                {latin.toString(), "the file is not UTF-8 text"},
                {dir + "/a\0b.lic", "the path is not valid on this system"}};
        for (String[] c : cases) {
            Scope.child(Map.of(FILE, c[0]), () -> {
                LicenseFileException e = assertThrows(LicenseFileException.class, LicenseFileSetting::read);
                assertEquals("LB-LIC-0022", e.getErrorCode());
                assertTrue(e.getMessage().contains(c[1]), e.getMessage());
                if (c[1].equals("properties file")) {
                    assertTrue(e.getMessage().contains("no such file"), e.getMessage());
                }
                assertNull(LicenseFileSetting.readOrNull());
            });
        }
        assertThrows(IllegalStateException.class, LicenseFileSetting::read);
        assertThrows(IllegalStateException.class, LicenseFileSetting::describe);
    }
}
