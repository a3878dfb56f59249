package liquibase.license.pro.keygen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import liquibase.Scope;
import liquibase.license.pro.OwnerOnlyFile;

/**
 * The last license response from the endpoint, kept on disk so it can be used while the
 * endpoint cannot be reached.
 * <p>
 * The body is stored verbatim, together with the identity of the endpoint it was fetched from,
 * in files written for the owner only.
 */
public final class LicenseAccessCache {

    private final Path file;

    public LicenseAccessCache(final Path file) {
        this.file = file;
    }

    /**
     * The cached body, or null when there is none, it is blank or unreadable, or it was written
     * for a different endpoint.
     */
    public final String read(final String endpointUrl) {
        // A missing path, or one that is a directory, counts as no cache.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // The origin is checked before the body is read, so a body cached for another endpoint is
        // never returned.
        if (!writtenFor(endpointUrl)) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "The cached license at " + file + " was written for a different endpoint and will not be used");
            return null;
        }
        try {
            final String body = Files.readString(file, StandardCharsets.UTF_8);
            // A blank file counts as no cache, in line with write never storing a blank body.
            return body.isBlank() ? null : body;
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Could not read the cached license at " + file
                + "; it will be fetched again", e);
            return null;
        }
    }

    /** Replaces the cache. Best-effort: a failed write is logged, never thrown. */
    public final void write(final String responseBody, final String endpointUrl) {
        // A blank response leaves any existing cache untouched.
        if (responseBody == null || responseBody.isBlank()) {
            Scope.getCurrentScope().getLog(getClass()).fine("There is no license response to cache at " + file);
            return;
        }
        try {
            final Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The old body is removed first so it is never paired with the new origin.
            Files.deleteIfExists(file);
            // The origin is written before the body it describes.
            OwnerOnlyFile.writeAtomically(originFile(), EndpointUrl.identity(endpointUrl));
            // If this write fails after the origin was written, no body remains, so read returns
            // null rather than pairing the new origin with old data.
            OwnerOnlyFile.writeAtomically(file, responseBody);
        } catch (IOException | RuntimeException e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Could not cache the license at " + file
                + "; the next endpoint outage will have nothing to fall back on", e);
        }
    }

    /** Where the cache is read from and written to. */
    public final Path location() {
        return file;
    }

    /**
     * True when the cache was written for this endpoint, or has no recorded origin to
     * contradict it.
     */
    private boolean writtenFor(final String endpointUrl) {
        final Path origin = originFile();
        if (!Files.isRegularFile(origin)) {
            // A body without an origin file is accepted.
            return true;
        }
        try {
            // Both sides go through EndpointUrl.identity, so only URLs with the same identity
            // share a cache; trailing whitespace in the stored origin is ignored.
            return Files.readString(origin, StandardCharsets.UTF_8).strip()
                .equals(EndpointUrl.identity(endpointUrl));
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Could not read the origin of the cached license at "
                + file + "; the cached license will not be used", e);
            // An origin that exists but cannot be read rejects the cache, unlike a missing one.
            return false;
        }
    }

    private Path originFile() {
        // For example, a cache at "license.json" keeps its origin in "license.json.endpoint" in
        // the same directory.
        return file.resolveSibling(file.getFileName() + ".endpoint");
    }
}
