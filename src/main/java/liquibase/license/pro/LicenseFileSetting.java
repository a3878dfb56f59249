package liquibase.license.pro;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ProvidedValue;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseFileException;

/**
 * Use of {@code liquibase.licenseFile}.
 * <p>
 * Reads the license key from the file named by {@code liquibase.licenseFile} and
 * hands it on as {@code liquibase.licenseKey}.
 */
public final class LicenseFileSetting {

    /**
     * Source description given to the key read from the file.
     */
    public static final String SOURCE_DESCRIPTION = "License file";

    /**
     * Advice on writing a Windows path in a properties file.
     */
    private static final String PROPERTIES_ESCAPING =
            "If you set it in a properties file, write it C:/dir/license.lic or"
                    + " C:\\\\dir\\\\license.lic, because a properties file reads a single"
                    + " backslash as an escape: \\l disappears and \\t becomes a tab.";

    private LicenseFileSetting() {
    }

    /**
     * {@code true} when {@code liquibase.licenseFile} is named; the file is not
     * opened to find out.
     */
    public static boolean isConfigured() {
        ConfiguredValue<String> path = LiquibaseLabsConfiguration.LICENSE_FILE.getCurrentConfiguredValue();
        // A blank value counts as not set, so describe and read treat it the same as a missing
        // one.
        return path.found() && path.getValue() != null && !path.getValue().isBlank();
    }

    /**
     * Describes the configured file by its absolute path, or by the path as it was
     * given when that path is not valid on this system.
     *
     * @return the description, such as {@code License file 'C:\work\license.lic'}
     * @throws IllegalStateException if {@code liquibase.licenseFile} is not set; call {@link #isConfigured()} first
     */
    public static String describe() {
        if (!isConfigured()) {
            throw new IllegalStateException(LiquibaseLabsConfiguration.LICENSE_FILE.getKey() + " is not set");
        }

        String stated = LiquibaseLabsConfiguration.LICENSE_FILE.getCurrentConfiguredValue()
                .getValue()
                .strip();

        String shown;
        try {
            // A relative path resolves against the working directory.
            shown = Path.of(stated).toAbsolutePath().toString();
        } catch (InvalidPathException e) {
            shown = stated; // invalid paths cannot be made absolute, which is fine
        }

        return "License file '" + shown + "'";
    }

    /**
     * Reads the file at {@code liquibase.licenseFile} into {@code liquibase.licenseKey},
     * so that every path that reads a key from the configuration reads this one too.
     * <p>
     * The path is trimmed before it is opened. An unreadable path is reported
     * rather than read as having supplied nothing.
     *
     * @return the key, once it is out of the file
     * @throws IllegalStateException  if {@code liquibase.licenseFile} is not set; call {@link #isConfigured()} first
     * @throws LicenseFileException   if the file cannot be read or holds no key
     */
    public static ConfiguredValue<String> read() throws LicenseFileException {
        if (!isConfigured()) {
            throw new IllegalStateException(LiquibaseLabsConfiguration.LICENSE_FILE.getKey() + " is not set");
        }

        ConfiguredValue<String> configuredPath =
                LiquibaseLabsConfiguration.LICENSE_FILE.getCurrentConfiguredValue();
        // Stripped here as well as in describe, so stray whitespace around the path in
        // configuration does not make the file impossible to find.
        String stated = configuredPath.getValue().strip();

        Path file;
        try {
            file = Path.of(stated).toAbsolutePath();
        } catch (InvalidPathException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(),
                    "LB-LIC-0022",
                    e,
                    stated,
                    lostItsBackslashes(stated)
                            ? "the path is not valid on this system. " + PROPERTIES_ESCAPING
                            : "the path is not valid on this system");
        }

        // Checked before reading so that a directory gets its own reason instead of a generic I/O
        // message.
        if (Files.isDirectory(file)) {
            throw LiquibaseErrors.enrich(new LicenseFileException(),
                    "LB-LIC-0022",
                    file,
                    "the path is a directory");
        }

        String content;
        try {
            // Invalid UTF-8 throws MalformedInputException rather than being replaced.
            content = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            // A path that looks like it lost its backslashes gets advice on escaping.
            throw LiquibaseErrors.enrich(new LicenseFileException(),
                    "LB-LIC-0022",
                    e,
                    file,
                    missingFileReason(stated));
        } catch (AccessDeniedException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(),
                    "LB-LIC-0022",
                    e,
                    file,
                    "permission denied");
        } catch (MalformedInputException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(),
                    "LB-LIC-0022",
                    e,
                    file,
                    "the file is not UTF-8 text");
        } catch (IOException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(),
                    "LB-LIC-0022",
                    e,
                    file,
                    e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }

        // A file holding only whitespace is treated as empty. Otherwise the content is passed on
        // unchanged, including surrounding whitespace.
        if (content.isBlank()) {
            throw LiquibaseErrors.enrich(new LicenseFileException(),
                    "LB-LIC-0022",
                    file,
                    "the file is empty");
        }

        // Override the key with the file's content, credited to the provider of the file setting.
        ConfiguredValue<String> licence = LiquibaseLabsConfiguration.LICENSE_KEY.getCurrentConfiguredValue();
        // Credited to whoever supplied liquibase.licenseFile, so the key reports the same provider
        // as the path.
        licence.override(new ProvidedValue(LiquibaseLabsConfiguration.LICENSE_KEY.getKey(),
                file.toString(),
                content,
                SOURCE_DESCRIPTION,
                configuredPath.getProvidedValue().getProvider()));
        return licence;
    }

    /**
     * Reason for a missing file, with escaping advice when the path looks like it
     * lost its backslashes.
     */
    private static String missingFileReason(String stated) {
        if (lostItsBackslashes(stated)) {
            return "no such file. " + PROPERTIES_ESCAPING;
        }
        return "no such file";
    }

    /**
     * Whether the path looks like a Windows path whose backslashes a properties file
     * swallowed: it holds a tab, newline, carriage return or form feed, or it is a
     * drive letter followed by a name with no separators.
     */
    private static boolean lostItsBackslashes(String stated) {
        // In a properties file, C:\temp\license.lic becomes C:, a tab, then "emplicense.lic", and
        // the tab is what gets caught here.
        if (stated.chars()
                .anyMatch(c -> c == '\t' || c == '\n' || c == '\r' || c == '\f')) {
            return true;
        }

        // A Windows path with its separators gone: drive letter at the front, file
        // name at the end, nothing between them.
        if (stated.length() > 2
                && Character.isLetter(stated.charAt(0))
                && stated.charAt(1) == ':'
                && stated.indexOf('\\') < 0
                && stated.indexOf('/') < 0) {
            return true;
        }

        return false;
    }

    /**
     * Reads the file as {@link #read()} reads it, or returns {@code null} when it
     * cannot be read, leaving the keygen service to report why.
     * <p>
     * The error is logged at {@code fine}.
     *
     * @return the key the file supplied, or {@code null} when the file could not be read
     */
    public static ConfiguredValue<String> readOrNull() {
        try {
            // IllegalStateException is not caught here, so calling this without a configured file
            // still throws.
            return read();
        } catch (LicenseFileException e) {
            Scope.getCurrentScope().getLog(LicenseFileSetting.class).fine(
                    "The configured license file could not be read; the keygen service reports why: " + e.getMessage());
            return null;
        }
    }
}
