package liquibase.license.pro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import liquibase.Scope;

/**
 * Writes a license file so that nobody but the account running Liquibase can read or change it.
 * <p>
 * The write goes to a temporary file in the same directory, created owner-only, and is then moved over
 * the target with {@code ATOMIC_MOVE} where the file system allows it. On POSIX file systems the
 * temporary is created with {@code rw-------}; elsewhere its access control list is replaced with a
 * single entry for the running account, when the file system keeps one.
 * </p>
 */
public final class OwnerOnlyFile {

  /** {@code rw-------}: the owner reads and writes, nobody else touches it. */
  private static final Set<PosixFilePermission> OWNER_ONLY =
      PosixFilePermissions.fromString("rw-------");

  private OwnerOnlyFile() {
  }

  /**
   * Writes {@code content} to {@code target} through an owner-only temporary file and a move.
   * <p>
   * The move is atomic where the file system supports it, and a plain replacing move otherwise.
   * </p>
   *
   * @param target the file, its directory already existing
   * @param content the UTF-8 text to place in it
   * @throws IOException when the temporary cannot be written or the move fails
   */
  public static void writeAtomically(Path target, String content) throws IOException {
    // The temporary sits in the target's own directory, so the move stays on one file store; a
    // move across stores cannot be atomic.
    Path temporary = createTemporary(target);
    try {
      // There is no CREATE here: the temporary already exists with its owner-only permissions, and
      // writing into it keeps them.
      Files.writeString(temporary, content, StandardCharsets.UTF_8,
          StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      try {
        Files.move(temporary, target,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        // Without atomic support the target may be replaced in more than one step, but the content
        // still comes from the owner-only temporary.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      // Removes the temporary if the move left it behind.
      try {
        // After a successful move the temporary is gone and this does nothing. A failed cleanup is
        // only logged, so it neither hides the write's own exception nor fails a write that
        // succeeded.
        Files.deleteIfExists(temporary);
      } catch (IOException e) {
        Scope.getCurrentScope().getLog(OwnerOnlyFile.class)
            .fine("Could not remove the temporary file " + temporary, e);
      }
    }
  }

  /**
   * A temporary file in {@code target}'s own directory, already restricted to its owner.
   */
  private static Path createTemporary(Path target) throws IOException {
    // The path is made absolute so that a bare file name still has a parent directory; a relative
    // single name would give null.
    Path directory = target.toAbsolutePath().getParent();
    // The temporary is named after the target, with a generated part and ".tmp" added, so a
    // leftover can be traced to its file.
    String prefix = target.getFileName().toString();
    if (supports(directory, "posix")) {
      // The permissions are applied as the file is created, so it is never readable by others,
      // even briefly.
      return Files.createTempFile(directory, prefix, ".tmp",
          PosixFilePermissions.asFileAttribute(OWNER_ONLY));
    }
    // Until restrictToOwner runs, this file has whatever its directory passes down.
    Path temporary = Files.createTempFile(directory, prefix, ".tmp");
    restrictToOwner(temporary);
    return temporary;
  }

  /**
   * Locks a file away from everyone but the account running Liquibase, to whatever this store allows.
   * <p>
   * Used only where the store has no POSIX permissions. Without an access control list either, the
   * file keeps what its directory passes down.
   * </p>
   */
  private static void restrictToOwner(Path file) {
    AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
    if (acl == null) {
      Scope.getCurrentScope().getLog(OwnerOnlyFile.class)
          .fine("Permissions on " + file + " are the ones its directory passes down; this file "
              + "system keeps neither POSIX permissions nor access control lists");
      return;
    }
    try {
      // The list replaces the whole ACL, which drops inherited entries and leaves one ALLOW entry
      // with every permission.
      acl.setAcl(List.of(AclEntry.newBuilder()
          .setType(AclEntryType.ALLOW)
          .setPrincipal(runningAccount(file, acl))
          .setPermissions(EnumSet.allOf(AclEntryPermission.class))
          .build()));
    } catch (IOException | RuntimeException e) {
      // Keeping what the directory allows is the worst case, and that is what the file already has.
      Scope.getCurrentScope().getLog(OwnerOnlyFile.class)
          .warning("Could not restrict " + file + " to the account running Liquibase; it keeps "
              + "the permissions it inherited from its directory", e);
    }
  }

  /**
   * The account Liquibase runs as, looked up by its name; the file's owner when that lookup fails.
   */
  private static UserPrincipal runningAccount(Path file, AclFileAttributeView acl)
      throws IOException {
    String name = System.getProperty("user.name");
    try {
      return FileSystems.getDefault().getUserPrincipalLookupService()
          .lookupPrincipalByName(name);
    } catch (IOException | RuntimeException e) {
      Scope.getCurrentScope().getLog(OwnerOnlyFile.class)
          .fine("Could not look up the account " + name + "; " + file + " will be restricted to "
              + "its owner instead", e);
      // The temporary was just created by this process, so its reported owner is used when the
      // name lookup fails.
      return acl.getOwner();
    }
  }

  /**
   * Whether the store holding {@code directory} supports the attribute view {@code view}; false when
   * that cannot be told.
   */
  private static boolean supports(Path directory, String view) {
    try {
      // A store that cannot be asked counts as non-POSIX, and the ACL path then handles whatever
      // it finds.
      return Files.getFileStore(directory).supportsFileAttributeView(view);
    } catch (IOException | UnsupportedOperationException e) {
      Scope.getCurrentScope().getLog(OwnerOnlyFile.class)
          .fine("Could not tell which permissions " + directory + " keeps", e);
      return false;
    }
  }
}
