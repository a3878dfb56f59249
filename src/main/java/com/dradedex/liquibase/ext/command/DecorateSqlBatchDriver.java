package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;
import com.dradedex.liquibase.ext.rawsql.DdlDmlClassifier;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.Enrichable;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.resource.Resource;

/**
 * Orchestrates the per-script half of a batch {@code decorate-sql} run: for each
 * resolved source it computes a sibling output path, reuses the single-file
 * {@link DecorateSqlCommandStep#synthesizeFromResource} core, and records the
 * {@code <include>} entries for the batch's root changelog.
 * It reads the sources and writes nothing — serialization and every
 * filesystem write belong to {@code DecorateSqlBatchWriter}.
 */
final class DecorateSqlBatchDriver {

  /**
   * The whole-batch result: the root changelog path, the includes it lists, and
   * the ordered per-script decorations. All paths are raw Liquibase resource
   * paths (local, remote, or cloud).
   */
  static final class BatchResult {
    final String rootFile;
    final List<ChangeLogInclude> rootIncludes;
    final List<PerScriptDecoration> perScripts;

    BatchResult(String rootFile,
                List<ChangeLogInclude> rootIncludes,
                List<PerScriptDecoration> perScripts) {
      this.rootFile = rootFile;
      this.rootIncludes = rootIncludes;
      this.perScripts = perScripts;
    }
  }

  /**
   * One decorated script: its source resource, the verbatim argument path
   * ({@link #sourceOriginalPath}) and display path ({@link #sourceDisplayPath}),
   * the path its changelog is written to ({@link #outputPath}), and the
   * synthesis result.
   */
  static final class PerScriptDecoration {
    final Resource source;
    final String sourceOriginalPath;
    final String sourceDisplayPath;
    final String outputPath;
    final DecorateSqlCommandStep.SynthesisResult result;

    PerScriptDecoration(Resource source, String sourceOriginalPath, String sourceDisplayPath,
                        String outputPath, DecorateSqlCommandStep.SynthesisResult result) {
      this.source = source;
      this.sourceOriginalPath = sourceOriginalPath;
      this.sourceDisplayPath = sourceDisplayPath;
      this.outputPath = outputPath;
      this.result = result;
    }

    /**
     * The source's name with its location, as used to name the script in messages.
     */
    final String sourceTerminalName() {
      return BatchSourceResolver.nameWithLocation(sourceDisplayPath, sourceOriginalPath);
    }

    /** The synthesised changelog to write to {@link #outputPath}. */
    final DatabaseChangeLog getChangeLog() {
      return result.changeLog();
    }
  }

  private DecorateSqlBatchDriver() {
  }

  /**
   * Decorates every script in {@code sources} into a sibling changelog and
   * collects, in the given order, an {@code <include>} for each sibling.
   * Per-source failures are wrapped with {@code LB-CMD-0045} (read failure) or
   * {@code LB-CMD-0031}, naming the offending script. A runtime exception that is
   * not {@link Enrichable} passes through unchanged.
   *
   * @see DecorateSqlCommandStep#synthesizeFromResource
   */
  static BatchResult decorateBatch(List<BatchSourceResolver.ResolvedSource> sources,
      String rootFile, DdlDmlClassifier classifier, String dbType, String executor,
      String author, boolean allowInBlockTxnControl, boolean allowTxnControlLoss)
      throws LiquibaseException {
    // A decorated script inherits the root's extension.
    String rootExtension = rawExtensionOf(rootFile);

    List<PerScriptDecoration> perScripts = new ArrayList<>();
    List<ChangeLogInclude> includes = new ArrayList<>();
    for (BatchSourceResolver.ResolvedSource source : sources) {
      // The output sits beside the source as the user spelled it, with the root's extension. For
      // example, root "db/root.xml" and source "scripts/a.sql" give "scripts/a.xml".
      String outputPath = swapExtension(source.originalPath, rootExtension);
      // A failing source stops the batch here, so no later source is synthesized and no partial
      // result is returned.
      DecorateSqlCommandStep.SynthesisResult result = synthesizeOrFail(source, outputPath, classifier, dbType, executor, author, allowInBlockTxnControl, allowTxnControlLoss);
      perScripts.add(new PerScriptDecoration(source.resource, source.originalPath, source.displayPath, outputPath, result));
      // Includes are appended in source order, so the root lists them in the same order as
      // perScripts.
      includes.add(buildInclude(outputPath, rootFile));
    }

    return new BatchResult(rootFile, includes, perScripts);
  }

  // A sibling output expressible relative to the root is included relative to the
  // root changelog; otherwise relative to a search path; otherwise by its own path.
  private static ChangeLogInclude buildInclude(String rawOutputPath, String rawRootFile) throws LiquibaseException {
    // Compare on the local form (a file: URI reduces to its platform-native path).
    String outputPath = BatchSourceResolver.toLocalPath(rawOutputPath);
    // Both sides are reduced to local form, so a file: URI on one side and a plain path on the
    // other can still relativize.
    String rootFile = BatchSourceResolver.toLocalPath(rawRootFile);
    ChangeLogInclude include = new ChangeLogInclude();
    String relative;
    // Relative-to-root wins over search-path resolution whenever both are possible.
    if ((relative = relativizeToRoot(outputPath, rootFile)) != null) {
      include.setFile(relative);
      include.setRelativeToChangelogFile(Boolean.TRUE);
      return include;
    }
    String resolved;
    if ((resolved = relativizeToSearchPath(outputPath)) != null) {
      // Not expressible relative to the root, but under a search path.
      include.setFile(resolved);
      include.setRelativeToChangelogFile(Boolean.FALSE);
      return include;
    }
    // A fully-qualified output (a URI, or an absolute path) that is neither
    // relative to the root nor to a search path is refused; a bare relative path
    // is included as-is.
    if (isFullyQualified(outputPath)) {
      // A remote output on a different backend from the root, and not under a search path, also
      // ends here with LB-CMD-0048.
      throw LiquibaseErrors.enrich(new DecorateSqlBatchException(), "LB-CMD-0048", outputPath);
    }
    include.setFile(outputPath);
    include.setRelativeToChangelogFile(Boolean.FALSE);
    return include;
  }

  // A path is fully qualified when it is remote (a URI) or an absolute
  // filesystem path.
  private static boolean isFullyQualified(String outputPath) {
    if (isRemote(outputPath)) {
      return true;
    }
    try {
      // InvalidPathException extends IllegalArgumentException, so a string the default filesystem
      // rejects lands in the catch.
      return Paths.get(outputPath).isAbsolute();
    } catch (IllegalArgumentException notAFilesystemPath) {
      return false; // not a filesystem path → treat as bare relative
    }
  }

  // The output relative to the search path that contains it, or null.
  private static String relativizeToSearchPath(String outputPath) {
    return BatchSourceResolver.searchPathRelative(outputPath);
  }

  private static boolean isRemote(String path) {
    return BatchSourceResolver.isRemote(path);
  }

  /**
   * Expresses {@code outputPath} relative to the directory of {@code rootFile}:
   * two local paths, or two remote paths on the same backend, relativize.
   * Returns {@code null} for a mixed local/remote pair, a root without a parent,
   * or paths that cannot be relativized.
   */
  private static String relativizeToRoot(String outputPath, String rootFile) {
    // A mixed local/remote pair returns null and falls through to the search-path and
    // fully-qualified checks.
    if (isRemote(outputPath) || isRemote(rootFile)) {
      // Only a pair where both sides are remote can relativize.
      return (isRemote(outputPath) && isRemote(rootFile)) ? relativizeRemoteToRoot(outputPath, rootFile) : null;
    }
    try {
      // Relative inputs resolve against the working directory, and normalize drops "." and "..".
      // For example, root "a/b/root.xml" and output "a/c/x.xml" give "../c/x.xml".
      Path output = Paths.get(outputPath).toAbsolutePath().normalize();
      // After toAbsolutePath, the parent is null only when the root names a filesystem root
      // itself.
      Path rootParent = Paths.get(rootFile).toAbsolutePath().normalize().getParent();
      if (rootParent == null) {
        return null;
      }
      // Forward slashes so the include path is the same on every platform.
      return rootParent.relativize(output).toString().replace(File.separatorChar, '/');
    } catch (IllegalArgumentException noCommonPrefix) {
      return null;
    }
  }

  private static String relativizeRemoteToRoot(String outputPath, String rootFile) {
    URI out = parseUri(outputPath);
    URI rootUri = parseUri(rootFile);
    // cloudUri may not parse the path, and a different scheme or authority cannot be expressed
    // relatively; both return null.
    if (out == null || rootUri == null || !sameBackend(out, rootUri)) {
      return null;
    }
    try {
      Path rootParent = Paths.get(rootUri.getPath()).getParent();
      if (rootParent == null) {
        return null;
      }
      return rootParent.relativize(Paths.get(out.getPath())).toString().replace(File.separatorChar, '/');
    } catch (IllegalArgumentException noCommonPrefix) {
      Scope.getCurrentScope().getLog(DecorateSqlBatchDriver.class).fine(
          "decorate-sql could not express '" + outputPath + "' relative to '" + rootFile + "'", noCommonPrefix);
      return null;
    }
  }

  /** True when both URIs share scheme and authority and both have a path. */
  private static boolean sameBackend(URI a, URI b) {
    // The comparison is case-insensitive, and a null scheme or authority on b simply fails
    // equalsIgnoreCase.
    return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
        && a.getAuthority() != null && a.getAuthority().equalsIgnoreCase(b.getAuthority())
        && a.getPath() != null && b.getPath() != null;
  }

  private static URI parseUri(String path) {
    return BatchSourceResolver.cloudUri(path);
  }

  /**
   * Runs the dialect signal check over every source before any synthesis.
   * A read failure is wrapped per source.
   */
  static void checkDialects(List<BatchSourceResolver.ResolvedSource> sources,
      DecorateSqlCommandStep.DialectCheck check) throws LiquibaseException {
    for (BatchSourceResolver.ResolvedSource source : sources) {
      try {
        // Only IOException is wrapped here; any LiquibaseException from the check propagates as
        // thrown.
        DecorateSqlCommandStep.checkDialectSignals("batch script", source.terminalName(),
            source.resource, check);
      } catch (IOException readFailure) {
        throw wrapPerSourceFailure(source, readFailure);
      }
    }
  }

  /**
   * Synthesizes one source through the single-file core, wrapping failures
   * through {@link #wrapPerSourceFailure(BatchSourceResolver.ResolvedSource, Exception)}
   * so the message names the script. A {@link RuntimeException} that is not
   * {@link Enrichable} passes through unchanged.
   */
  private static DecorateSqlCommandStep.SynthesisResult synthesizeOrFail(
      BatchSourceResolver.ResolvedSource source, String outputPath,
      DdlDmlClassifier classifier, String dbType, String executor, String author,
      boolean allowInBlockTxnControl, boolean allowTxnControlLoss) throws LiquibaseException {
    try {
      return DecorateSqlCommandStep.synthesizeFromResource(source.resource,
          source.terminalName(), source.displayPath, outputPath, classifier, dbType, executor, author, allowInBlockTxnControl, allowTxnControlLoss);
    } catch (RuntimeException runtimeFailure) {
      // Enrichable runtime failures are wrapped so the message names the script. Any other runtime
      // exception keeps its type and stack untouched.
      if (runtimeFailure instanceof Enrichable) {
        throw wrapPerSourceFailure(source, runtimeFailure);
      }
      throw runtimeFailure;
    } catch (Exception perSourceFailure) {
      throw wrapPerSourceFailure(source, perSourceFailure);
    }
  }

  /**
   * Wraps a per-source failure in a {@link DecorateSqlBatchException}: an
   * unenriched read failure with {@code LB-CMD-0045}, anything else with
   * {@code LB-CMD-0031} carrying the failure's message.
   */
  private static LiquibaseException wrapPerSourceFailure(BatchSourceResolver.ResolvedSource source,
      Exception perSourceFailure) {
    IOException readFailure;
    // A read failure gets LB-CMD-0045 only when no link in its chain already carries a code.
    if ((readFailure = unenrichedReadFailure(perSourceFailure)) != null) {
      return LiquibaseErrors.enrich(new DecorateSqlBatchException(perSourceFailure), "LB-CMD-0045",
          source.terminalName(), BatchIoFailures.describe(readFailure, source.terminalName()));
    }
    return LiquibaseErrors.enrich(new DecorateSqlBatchException(perSourceFailure), "LB-CMD-0031",
        source.terminalName(), String.valueOf(perSourceFailure.getMessage()));
  }

  /**
   * The first {@link IOException} in {@code failure}'s cause chain, or {@code null}
   * when there is none or any link carries an error code.
   */
  private static IOException unenrichedReadFailure(Throwable failure) {
    // An enriched link anywhere in the chain owns the message.
    IOException found = null;
    for (Throwable link = failure; link != null; link = link.getCause()) {
      // A coded link returns null even when an IOException appears earlier in the chain, so such a
      // failure is reported as LB-CMD-0031.
      if (link instanceof Enrichable && ((Enrichable) link).getErrorCode() != null) {
        return null;
      }
      // The outermost IOException is kept; deeper ones are ignored.
      if (found == null && link instanceof IOException) {
        found = (IOException) link;
      }
    }
    return found;
  }

  /**
   * The output path for {@code originalPath} with its extension replaced by
   * {@code newExtension}: {@code migrate.xml} → {@code migrate.sql}. A leaf
   * with no extension gets the extension appended ({@code migrate} →
   * {@code migrate.sql}). The dot is looked for on the leaf only, never in a
   * parent directory.
   */
  static String swapExtension(String originalPath, String newExtension) {
    int dot = originalPath.lastIndexOf('.');
    int separator = Math.max(originalPath.lastIndexOf('/'), originalPath.lastIndexOf('\\'));
    // A dot counts only if it comes after the last '/' or '\'. For example, "dir.v2/migrate" has
    // its dot at 3 and separator at 6, so it becomes "dir.v2/migrate.sql".
    if (dot >= 0 && dot >= separator) {
      return originalPath.substring(0, dot + 1) + newExtension;
    }
    return originalPath + "." + newExtension;
  }

  // The text after the last dot, or "" when there is none.
  private static String rawExtensionOf(String filename) {
    // The search covers the whole string. For example, "root.xml" gives "xml".
    int dot = filename.lastIndexOf('.');
    if (dot < 0) {
      return "";
    }
    return filename.substring(dot + 1);
  }

}
