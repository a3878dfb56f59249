package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.resource.Resource;

/**
 * Answers one question about the batch's {@code .decorated.sql} outputs: do any of them resolve to the same file, or name one
 * of the SQL files it came from?
 * <p>
 * Identity is read from the file system, so {@code table_a.sql} and {@code Table_A.sql} on a case-insensitive file system, and
 * a symbolic link, are all the same file.
 */
final class BatchOutputIdentity {

    private BatchOutputIdentity() {
    }

    /**
     * Fails when two {@code .decorated.sql} outputs are the same file, or when one of them is one of the SQL files they came
     * from.
     */
    static void failIfOutputsAreExistingFiles(final DecorateSqlBatchDriver.BatchResult result, final String rootOwner)
            throws DecorateSqlBatchException {
        // Sources are indexed before any output is claimed, so an output matching any source is
        // caught whatever its position in the batch.
        final Map<Object, String> sources = new HashMap<>();
        for (final DecorateSqlBatchDriver.PerScriptDecoration decoration : result.perScripts) {
            final Object id;
            if ((id = of(decoration.source)) != null) {
                sources.put(id, decoration.sourceTerminalName());
            }
        }
        final Map<Object, Claim> outputs = new HashMap<>();
        for (final DecorateSqlBatchDriver.PerScriptDecoration decoration : result.perScripts) {
            claim(decoration.outputPath, decoration.sourceTerminalName(), sources, outputs);
        }
        // The root file is claimed last, so it is checked against both the sources and every
        // per-script output.
        claim(result.rootFile, rootOwner, sources, outputs);
    }

    private static void claim(final String path, final String owner, final Map<Object, String> sources,
            final Map<Object, Claim> outputs) throws DecorateSqlBatchException {
        final Object id;
        if ((id = of(path)) == null) {
            return;
        }
        final String source;
        // This runs before the duplicate test, so an output that is a source is reported as
        // LB-CMD-0054, not LB-CMD-0053.
        if ((source = sources.get(id)) != null) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(), "LB-CMD-0054", path, owner, source);
        }
        final Claim previous;
        // putIfAbsent keeps the first claim, so the error names the earlier owner first and the
        // later one second.
        if ((previous = outputs.putIfAbsent(id, new Claim(owner, path))) != null) {
            throw sameFile(previous, owner);
        }
    }

    private static DecorateSqlBatchException sameFile(final Claim first, final String secondOwner)
    {
        return LiquibaseErrors.enrich(new DecorateSqlBatchException(), "LB-CMD-0053", first.owner(), secondOwner,
                location(first.path()));
    }

    private record Claim(String owner, String path) {
    }

    /**
     * Whatever identifies the file: a file key where one exists, otherwise its real path; null for a URL or for a file that
     * does not exist or whose identity cannot be read.
     */
    static Object of(final String path) {
        // A URL has no file identity here; returning null means it is never compared.
        if (path.contains("://")) {
            return null;
        }
        // A relative path is made absolute first, so it resolves against the working directory.
        return of(new File(path).getAbsoluteFile().toPath());
    }

    private static Object of(final Resource resource) {
        final URI uri = resource.getUri();
        // Only local file URIs are compared; Paths.get rejects a file URI that carries an
        // authority.
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getAuthority() != null) {
            return null;
        }
        return of(Paths.get(uri));
    }

    private static Object of(final Path path) {
        // A file that does not exist yet has no identity, so it can never clash with another file.
        if (!Files.exists(path)) {
            return null;
        }
        try {
            return keyOrRealPath(Files.readAttributes(path, BasicFileAttributes.class).fileKey(), path);
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchOutputIdentity.class).fine("decorate-sql could not read the identity of '"
                    + path + "'; it is not compared with the batch's other files", e);
            return null;
        }
    }

    /** The file key when the file system reports one, otherwise the real path of the file. */
    static Object keyOrRealPath(final Object fileKey, final Path path) throws IOException {
        // Some file systems report no file key; the real path then still merges case variants and
        // symbolic links.
        if (fileKey != null) {
            return fileKey;
        }
        return path.toRealPath().toString();
    }

    /**
     * The canonical name of the file the two outputs share, so a symbolic link is reported against its target; the path as
     * given when it cannot be resolved.
     */
    private static String location(final String path) {
        try {
            return new File(path).getAbsoluteFile().toPath().toRealPath().toString();
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchOutputIdentity.class)
                    .fine("decorate-sql could not resolve '" + path + "' for an error message", e);
            return path;
        }
    }

    /** The outputs the batch has written, remembered by file rather than by path. */
    static final class WrittenFiles {

        private final Map<Object, Claim> claims = new HashMap<>();

        /** Fails when {@code path} is a file the batch has already written. */
        final void failIfAlreadyWritten(final String path, final String origin) throws DecorateSqlBatchException {
            final Object id;
            final Claim first;
            // A path with no identity is never reported as already written.
            if ((first = (id = BatchOutputIdentity.of(path)) == null ? null : claims.get(id)) != null) {
                throw BatchOutputIdentity.sameFile(first, origin);
            }
        }

        /** Remembers that {@code owner} has written the file at {@code path}. */
        final void record(final String path, final String owner) {
            final Object id;
            // A path with no identity is not remembered, so later checks against it always pass.
            if ((id = BatchOutputIdentity.of(path)) != null) {
                claims.put(id, new Claim(owner, path));
            }
        }
    }
}
