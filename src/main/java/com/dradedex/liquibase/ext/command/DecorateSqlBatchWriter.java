package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.changelog.ChangeLogChild;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.ChangeLogSerializerFactory;

/**
 * The write half of a batch {@code decorate-sql} run: persists a
 * {@link DecorateSqlBatchDriver.BatchResult} — each decorated changelog, then the
 * root changelog — with best-effort rollback on failure.
 *
 * <p>Rollback is best-effort: it deletes the local files it created and
 * restores the prior content of files it overwrote; files it cannot delete or
 * restore are reported.
 *
 * <p>Failures carry codes: an existing target in preserve mode is
 * {@code LB-CMD-0032}; two outputs with the same path are {@code LB-CMD-0046};
 * distinct paths resolving to one file are {@code LB-CMD-0053}; an I/O failure
 * with a clean rollback is {@code LB-CMD-0043}; one leaving written files behind
 * is {@code LB-CMD-0049}; one leaving overwritten files unrestored is
 * {@code LB-CMD-0050}.
 */
final class DecorateSqlBatchWriter {

  /** Names the root changelog in collision messages. */
  private static final String ROOT_OWNER = "the root changelog (--changelog-file)";

  private DecorateSqlBatchWriter() {
  }

  /**
   * Writes the decorated batch using the {@link PathHandlerFactory} of the
   * current scope. Without {@code overwriteOutputFile} any existing target
   * fails the batch before anything is written.
   *
   * @throws liquibase.exception.LiquibaseException with the failure's code
   */
  static void write(DecorateSqlBatchDriver.BatchResult batch, boolean overwriteOutputFile) throws liquibase.exception.LiquibaseException {
    // The factory comes from the current Scope, so callers inside a child scope get that scope's
    // handlers.
    write(batch, overwriteOutputFile, Scope.getCurrentScope().getSingleton(PathHandlerFactory.class));
  }

  /**
   * Overload that takes the {@link PathHandlerFactory} explicitly.
   *
   * @throws liquibase.exception.LiquibaseException with the failure's code
   */
  static void write(DecorateSqlBatchDriver.BatchResult batch, boolean overwriteOutputFile,
      PathHandlerFactory pathHandlerFactory) throws liquibase.exception.LiquibaseException {
    // 1. Output↔output collisions fail before any write.
    failIfOutputsCollide(batch);

    // 2. Preserve mode fails on any existing target before any write; overwrite
    //    mode lets BatchOutputIdentity check the outputs against existing files.
    if (!overwriteOutputFile) {
      // The root is checked before the outputs, and the first existing target fails the batch with
      // LB-CMD-0032.
      failIfAnyTargetExists(pathHandlerFactory, batch);
    } else {
      BatchOutputIdentity.failIfOutputsAreExistingFiles(batch, ROOT_OWNER);
    }

    // Paths fully written by this run.
    List<String> written = new ArrayList<>();
    // Prior bytes captured before each overwrite, so a failed rewrite can be
    // restored.
    Map<String, byte[]> replaced = new LinkedHashMap<>();
    // Paths that existed before this run.
    Set<String> preExisting = new LinkedHashSet<>();
    // Paths whose output stream was opened (and so may have been truncated).
    Set<String> truncated = new LinkedHashSet<>();
    // This stays null until the first output starts, and it keeps the last path after the loop, so
    // a failure always names the path being written.
    String inFlight = null;
    BatchOutputIdentity.WrittenFiles writtenFiles = new BatchOutputIdentity.WrittenFiles();

    try {
      // 3. Write each decorated changelog: capture prior content, then serialize.
      for (DecorateSqlBatchDriver.PerScriptDecoration psd : batch.perScripts) {
        // This is checked before capture. If one file were written twice, the capture would take
        // this run's own output as prior content, and rollback would "restore" it.
        writtenFiles.failIfAlreadyWritten(psd.outputPath, psd.sourceTerminalName());
        // The path is set before capture and open, so a failure while opening or serializing still
        // includes it in rollback.
        inFlight = psd.outputPath;
        capturePriorContent(pathHandlerFactory, psd.outputPath, replaced, preExisting);
        writeChangeLogChildren(pathHandlerFactory, psd.outputPath, psd.getChangeLog().getChangeSets(), truncated);
        // A path is listed only after its stream closed without error.
        written.add(psd.outputPath);
        writtenFiles.record(psd.outputPath, psd.sourceTerminalName());
      }

      // 4. Write the root last, so its includes reference outputs that exist.
      writtenFiles.failIfAlreadyWritten(batch.rootFile, ROOT_OWNER);
      inFlight = batch.rootFile;
      capturePriorContent(pathHandlerFactory, batch.rootFile, replaced, preExisting);
      writeChangeLogChildren(pathHandlerFactory, batch.rootFile, batch.rootIncludes, truncated);
      written.add(batch.rootFile);
    } catch (IOException writeFailure) {
      // The in-flight path is rolled back too, since it may already be created or truncated.
      throw reportFailure(writeFailure, inFlight,
          rollbackWrittenFiles(pathHandlerFactory, touched(written, inFlight), replaced, preExisting, truncated));
    } catch (DecorateSqlBatchException | RuntimeException e) {
      // Roll back, announce what is left, and propagate the failure unchanged.
      RollbackOutcome cleanup = rollbackWrittenFiles(pathHandlerFactory, touched(written, inFlight),
          replaced, preExisting, truncated);
      announceLeftovers(cleanup);
      throw e;
    }
  }

  /**
   * Maps a write failure to its coded exception. When files were left
   * unrestored, the files left behind are announced first, since the returned
   * exception names only the unrestored ones.
   */
  private static LiquibaseException reportFailure(IOException writeFailure, String inFlight,
      RollbackOutcome cleanup) {
    if (!cleanup.unrestored.isEmpty()) {
      announceLeftovers(new RollbackOutcome(cleanup.remaining, List.of()));
    }
    return writeFailure(writeFailure, inFlight, cleanup);
  }

  /**
   * The coded exception for a write failure: {@code LB-CMD-0043} after a clean
   * rollback, {@code LB-CMD-0050} when overwritten files could not be restored,
   * otherwise {@code LB-CMD-0049} naming the files left behind.
   */
  static LiquibaseException writeFailure(IOException cause, String inFlight, RollbackOutcome outcome) {
    String msg = BatchIoFailures.describe(cause, inFlight);
    // Unrestored files take precedence: with both kinds present, LB-CMD-0050 names only the
    // unrestored ones, and reportFailure announces the remaining ones separately.
    if (outcome.isClean()) {
      return LiquibaseErrors.enrich(new DecorateSqlBatchException(cause),
          "LB-CMD-0043", inFlight, msg);
    }
    if (!outcome.unrestored.isEmpty()) {
      return LiquibaseErrors.enrich(new DecorateSqlBatchException(cause),
          "LB-CMD-0050", inFlight, msg, String.join(", ", outcome.unrestored));
    }
    return LiquibaseErrors.enrich(new DecorateSqlBatchException(cause),
        "LB-CMD-0049", inFlight, msg, String.join(", ", outcome.remaining));
  }

  private static void announceLeftovers(RollbackOutcome cleanup) {
    if (!cleanup.remaining.isEmpty()) {
      Scope.getCurrentScope().getUI().sendMessage(
          "decorate-sql could not remove the changelogs it had already written: "
              + String.join(", ", cleanup.remaining)
              + ". A re-run with --overwrite-output-file=true replaces them; without it, delete them first.");
    }
    if (!cleanup.unrestored.isEmpty()) {
      Scope.getCurrentScope().getUI().sendMessage(
          "decorate-sql overwrote these changelogs and could not restore them, so their"
              + " previous contents are lost: " + String.join(", ", cleanup.unrestored)
              + ". Recover them from source control or a backup before re-running; do not"
              + " delete them.");
    }
  }

  // Fails when two outputs, or an output and the root, resolve to the same file.
  private static void failIfOutputsCollide(DecorateSqlBatchDriver.BatchResult batch) throws liquibase.exception.LiquibaseException {
    Map<String, DecorateSqlBatchDriver.PerScriptDecoration> claimedBy = new LinkedHashMap<>();
    for (DecorateSqlBatchDriver.PerScriptDecoration psd : batch.perScripts) {
      String key = collisionKey(psd.outputPath);
      // The first claimant stays in the map, so the message names it as the prior owner.
      DecorateSqlBatchDriver.PerScriptDecoration prior = claimedBy.put(key, psd);
      if (prior != null) {
        throw collision(psd.outputPath, prior.outputPath, prior.sourceTerminalName(), psd.sourceTerminalName(), key);
      }
    }
    // The root is compared only after all outputs are registered, so output/output collisions are
    // reported first.
    String rootKey = collisionKey(batch.rootFile);
    DecorateSqlBatchDriver.PerScriptDecoration rootOwner = claimedBy.get(rootKey);
    if (rootOwner != null) {
      throw collision(batch.rootFile, rootOwner.outputPath, rootOwner.sourceTerminalName(),
          ROOT_OWNER, rootKey);
    }
  }

  private static DecorateSqlBatchException collision(
      String offendingPath, String prior, String sourceTerminal, String claimant, String resolved) {
    // The same normalized path is LB-CMD-0046; different paths resolving to one
    // file are LB-CMD-0053.
    if (lexicalKey(offendingPath).equals(lexicalKey(prior))) {
      return LiquibaseErrors.enrich(new DecorateSqlBatchException(),
          "LB-CMD-0046", offendingPath, sourceTerminal, claimant);
    }
    return LiquibaseErrors.enrich(new DecorateSqlBatchException(),
        "LB-CMD-0053", sourceTerminal, claimant, resolved);
  }

  private static String lexicalKey(String path) {
    return path.contains("://")
        ? path
        : new File(path).getAbsoluteFile().toPath().normalize().toString();
  }

  // Remote paths compare as written; local paths by their real-path key.
  private static String collisionKey(String path) {
    // Anything containing "://" counts as remote and is compared exactly as written.
    if (path.contains("://")) {
      return path;
    }
    return BatchSourceResolver.realPathKey(new File(path).getAbsoluteFile().toPath());
  }

  // Checks the root and every output, the exact set of paths the write touches.
  private static void failIfAnyTargetExists(PathHandlerFactory pathHandlerFactory,
      DecorateSqlBatchDriver.BatchResult batch) throws liquibase.exception.LiquibaseException {
    failIfTargetExists(pathHandlerFactory, batch.rootFile);
    for (DecorateSqlBatchDriver.PerScriptDecoration psd : batch.perScripts) {
      failIfTargetExists(pathHandlerFactory, psd.outputPath);
    }
  }

  private static void failIfTargetExists(PathHandlerFactory pathHandlerFactory, String path)
      throws liquibase.exception.LiquibaseException {
    boolean exists;
    try {
      Resource resource = pathHandlerFactory.getResource(path);
      // A null resource counts as absent.
      exists = resource != null && resource.exists();
    } catch (IOException existenceFailure) {
      // An existence check that cannot complete fails the batch with LB-CMD-0043 before anything
      // is written.
      throw LiquibaseErrors.enrich(new DecorateSqlBatchException(existenceFailure),
          "LB-CMD-0043", path, BatchIoFailures.describe(existenceFailure, path));
    }
    if (exists) {
      throw LiquibaseErrors.enrich(new DecorateSqlBatchException(),
          "LB-CMD-0032", path);
    }
  }

  // Writes through the PathHandlerFactory resource SPI, so remote paths work too.
  // The serializer is chosen by the path's extension.
  private static void writeChangeLogChildren(PathHandlerFactory pathHandlerFactory, String path,
      List<? extends ChangeLogChild> children, Set<String> truncated) throws IOException {
    // The serializer follows the target's extension, so the root and each output may use different
    // formats.
    ChangeLogSerializer serializer = ChangeLogSerializerFactory.getInstance()
        .getSerializer(DecorateSqlCommandStep.extensionOf(path));
    try (OutputStream outputStream = pathHandlerFactory.getResource(path)
        .openOutputStream(new liquibase.resource.OpenOptions().setCreateIfNeeded(true))) {
      // Recorded once the stream is open: the file may already be truncated.
      truncated.add(path);
      serializer.write(children, outputStream);
    }
  }

  // The written paths plus the one being written when the failure hit.
  private static List<String> touched(List<String> written, String inFlight) {
    // After a full loop, the in-flight path is already listed, so the original list is returned
    // and nothing appears twice.
    if (inFlight != null && !written.contains(inFlight)) {
      List<String> all = new ArrayList<>(written);
      all.add(inFlight);
      return all;
    }
    return written;
  }

  // Records an existing target and captures its bytes for restore on rollback.
  private static void capturePriorContent(PathHandlerFactory pathHandlerFactory, String path,
      Map<String, byte[]> replaced, Set<String> preExisting) {
    try {
      Resource resource = pathHandlerFactory.getResource(path);
      // An absent target is not recorded, so rollback treats it as created by this run and deletes
      // it.
      if (resource == null || !resource.exists()) {
        return;
      }
      preExisting.add(path);
      try (InputStream in = resource.openInputStream()) {
        // The whole prior file is held in memory until the write finishes.
        replaced.put(path, in.readAllBytes());
      }
    } catch (IOException unreadable) {
      Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
          "decorateSql batch: could not read existing " + path
              + " before overwriting it, so it cannot be restored on rollback: " + unreadable.getMessage());
    }
  }

  // The outcome of a cleanup pass: files this run created that could not be
  // removed (remaining), and pre-existing files that were overwritten and could
  // not be restored (unrestored).
  static final class RollbackOutcome {
    final List<String> remaining;
    final List<String> unrestored;

    RollbackOutcome(List<String> remaining, List<String> unrestored) {
      this.remaining = remaining;
      this.unrestored = unrestored;
    }

    /** No leftovers of either kind. */
    final boolean isClean() {
      return remaining.isEmpty() && unrestored.isEmpty();
    }
  }

  // Best-effort cleanup of the touched paths: restores captured prior content
  // of truncated files, deletes files this run created, and leaves untouched
  // pre-existing files alone.
  static RollbackOutcome rollbackWrittenFiles(PathHandlerFactory pathHandlerFactory,
      List<String> writtenPaths, Map<String, byte[]> replaced, Set<String> preExisting, Set<String> truncated) {
    List<String> remaining = new ArrayList<>();
    List<String> unrestored = new ArrayList<>();
    for (String path : writtenPaths) {
      try {
        Resource resource = pathHandlerFactory.getResource(path);
        // An absent path has nothing to undo: it was never created or is already gone.
        if (resource == null || !resource.exists()) {
          continue;
        }
        // Pre-existing without captured content: lost if truncated, else untouched.
        if (!replaced.containsKey(path) && preExisting.contains(path)) {
          if (truncated.contains(path)) {
            unrestored.add(path);
          } else {
            Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
                "decorateSql batch rollback: leaving pre-existing " + path + " alone.");
          }
          continue;
        }
        if (replaced.containsKey(path) && !truncated.contains(path)) { // never opened for writing: the prior bytes are intact
          continue;
        }
        if (replaced.containsKey(path)) {
          if (!restorePriorContent(resource, path, replaced.get(path))) {
            unrestored.add(path);
          }
          continue;
        }
        // Only paths that did not exist before this run reach here.
        if (!deleteCreated(resource)) {
          remaining.add(path);
        }
      } catch (Exception cleanupError) {
        Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
            "decorateSql batch rollback: failed to delete " + path + ": " + cleanupError.getMessage());
        // A path never opened for writing is not reported, because this run did not change its
        // content.
        if (truncated.contains(path)) {
          if (replaced.containsKey(path) || preExisting.contains(path)) {
            unrestored.add(path);
          } else {
            remaining.add(path);
          }
        }
      }
    }
    return new RollbackOutcome(remaining, unrestored);
  }

  // Rewrites the prior bytes; when that fails, reports whether the resource
  // still holds exactly those bytes.
  private static boolean restorePriorContent(Resource resource, String path, byte[] prior) {
    try {
      try (OutputStream out = resource.openOutputStream(new OpenOptions())) {
        out.write(prior);
      }
      return true;
    } catch (Exception restoreFailed) {
      Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
          "decorateSql batch rollback: could not restore " + path + ": " + restoreFailed.getMessage());
      // A failed restore still counts as success if the file reads back byte-for-byte equal to the
      // prior content, for example when the failure happened on close.
      return holdsExactly(resource, path, prior);
    }
  }

  private static boolean holdsExactly(Resource resource, String path, byte[] prior) {
    try (InputStream in = resource.openInputStream()) {
      return Arrays.equals(in.readAllBytes(), prior);
    } catch (Exception unreadable) {
      Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
          "decorateSql batch rollback: could not read back " + path + " to check whether it is intact: "
              + unreadable.getMessage());
      return false;
    }
  }

  // The Resource SPI has no delete, so only a file: resource can be removed;
  // anything else is reported as left behind.
  private static boolean deleteCreated(Resource resource) throws IOException {
    java.net.URI uri = resource.getUri();
    // The scheme check is case-insensitive, so "FILE" also counts.
    if (!"file".equalsIgnoreCase(uri.getScheme())) {
      Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
          "decorateSql batch rollback: cannot delete non-file resource " + uri
              + " through Resource SPI; reporting it as left behind.");
      return false;
    }
    // deleteIfExists treats a file that is already gone as success.
    Files.deleteIfExists(createdFileAt(Paths.get(uri)));
    return true;
  }

  // A symbolic link resolves to its target, which is what was written.
  private static Path createdFileAt(Path path) throws IOException {
    if (Files.isSymbolicLink(path)) {
      // Only the link's target is deleted; the link itself stays in place.
      return path.toRealPath();
    }
    return path;
  }
}
