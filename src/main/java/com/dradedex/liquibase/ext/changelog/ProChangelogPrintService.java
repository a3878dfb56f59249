package com.dradedex.liquibase.ext.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.type.CreateCompositeTypeChange;
import com.dradedex.liquibase.ext.config.LiquibaseChangelogConfiguration;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.util.ChangelogFilenamePatterns;
import com.dradedex.liquibase.ext.util.ObjectsChangelogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.AddForeignKeyConstraintChange;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.change.core.AddUniqueConstraintChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.CreateViewChange;
import liquibase.change.core.InsertDataChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.output.changelog.core.StandardChangelogPrintService;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;

import org.apache.commons.io.FilenameUtils;

/**
 * Pro-tier changelog print service.
 *
 * <p>With a valid Pro license it takes a higher priority than
 * {@link StandardChangelogPrintService}, and it overrides the inherited entry points
 * ({@code print(Resource, PrintStream, ChangeLogSerializer)}, {@code printNew(...)},
 * {@code printChangeSets(...)}) to add the per-object file splitting, the
 * foreign-key-after-primary-key reordering, and the optional pretty-printed-SQL
 * temp-file-and-move write.
 */
public class ProChangelogPrintService extends StandardChangelogPrintService {

  /**
   * Folder names end in "/" so they can be joined directly to an object name and placed after a
   * schema prefix.
   */
  public static final String TABLES = "tables/";
  public static final String VIEWS = "views/";
  public static final String INSERTS = "inserts/";
  public static final String SEQUENCES = "sequences/";
  public static final String INDEXES = "indexes/";
  public static final String STOREDPROCEDURES = "storedprocedures/";
  public static final String FUNCTIONS = "functions/";
  public static final String TRIGGERS = "triggers/";
  public static final String PACKAGES = "packages/";
  public static final String SYNONYMS = "synonyms/";
  public static final String TYPES = "types/";
  public static final String FOREIGNKEYS = "foreignkeys/";
  public static final String PRIMARYKEYS = "primarykeys/";
  public static final String UNIQUECONSTRAINTS = "uniqueconstraints/";
  public static final String CHECKCONSTRAINTS = "checkconstraints/";
  public static final String COLUMNS = "columns/";
  public static final String DDLTRIGGERS = "ddltriggers/";

  /**
   * Suffix appended to the table-bucket name for the "post" layouts (deferred indexes,
   * check constraints, per-table triggers)
   */
  public static final String POST_BUCKET_SUFFIX = "-post";

  /**
   * Scope key for the database short name that goes before the extension of sql files.
   */
  public static final String DATABASE_SHORT_NAME = "databaseShortName";

  /**
   * Keyed by exact change class. NAME_BASED_REGISTRY is only consulted when no class in the
   * change's hierarchy has an entry.
   */
  private static final Map<Class<? extends Change>, ChangeTypeDescriptor> CHANGE_TYPE_REGISTRY;
  private static final Map<String, ChangeTypeDescriptor> NAME_BASED_REGISTRY;

  static {
    CHANGE_TYPE_REGISTRY = new LinkedHashMap<>();

    CHANGE_TYPE_REGISTRY.put(CreateTableChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.TABLE, TABLES,
        change -> ((CreateTableChange) change).getTableName(),
        change -> ((CreateTableChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(CreateViewChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.VIEW, VIEWS,
        change -> ((CreateViewChange) change).getViewName(),
        change -> ((CreateViewChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(InsertDataChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.DML, INSERTS,
        change -> ((InsertDataChange) change).getTableName(),
        change -> ((InsertDataChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(CreateSequenceChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.SEQUENCE, SEQUENCES,
        change -> ((CreateSequenceChange) change).getSequenceName(),
        change -> ((CreateSequenceChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(CreateIndexChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.INDEX, INDEXES,
        change -> ((CreateIndexChange) change).getIndexName(),
        change -> ((CreateIndexChange) change).getSchemaName(),
        change -> {
          CreateIndexChange idx = (CreateIndexChange) change;
          // Indexes that IndexClassifier reports as structural-safe fold into the table's main
          // file; all others go to the table's -post bucket.
          return IndexClassifier.isStructuralSafe(idx)
              ? ByTableTarget.foldIntoTableStructural(idx.getSchemaName(), idx.getTableName())
              : ByTableTarget.foldIntoTablePost(idx.getSchemaName(), idx.getTableName());
        }));

    CHANGE_TYPE_REGISTRY.put(CreateProcedureChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.STOREDPROCEDURE, STOREDPROCEDURES,
        change -> ((CreateProcedureChange) change).getProcedureName(),
        change -> ((CreateProcedureChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(CreateFunctionChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.FUNCTION, FUNCTIONS,
        change -> ((CreateFunctionChange) change).getFunctionName(),
        change -> ((CreateFunctionChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(CreateTriggerChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.TRIGGER, TRIGGERS,
        change -> ((CreateTriggerChange) change).getTriggerName(),
        change -> ((CreateTriggerChange) change).getSchemaName(),
        change -> {
          CreateTriggerChange trigger = (CreateTriggerChange) change;
          // Table-based triggers have a non-blank tableName and go into the per-table
          // tables/<table>-post bucket. Triggers without a table (DDL-event triggers)
          // get their own [<schema>/]ddltriggers/<name> file instead.
          String tableName = trigger.getTableName();
          if (tableName == null || tableName.isBlank()) {
            return ByTableTarget.ddlTrigger();
          }
          return ByTableTarget.foldIntoTablePost(trigger.getSchemaName(), tableName);
        }));

    CHANGE_TYPE_REGISTRY.put(CreatePackageChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.PACKAGE, PACKAGES,
        change -> ((CreatePackageChange) change).getPackageName(),
        change -> ((CreatePackageChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(CreatePackageBodyChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.PACKAGE, PACKAGES,
        change -> ((CreatePackageBodyChange) change).getPackageBodyName() + "_body",
        change -> ((CreatePackageBodyChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(AddForeignKeyConstraintChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.FOREIGNKEY, FOREIGNKEYS,
        change -> {
          AddForeignKeyConstraintChange fkChange = (AddForeignKeyConstraintChange) change;
          // Use user-defined constraint name if available
          String name = fkChange.getConstraintName();
          if (name != null) {
            return name;
          }
          // Unnamed FKs on the same base table all get "<table>_fk" and so share one file.
          return fkChange.getBaseTableName() + "_fk";
        },
        change -> ((AddForeignKeyConstraintChange) change).getBaseTableSchemaName(),
        change -> {
          AddForeignKeyConstraintChange fk = (AddForeignKeyConstraintChange) change;
          return ByTableTarget.fkPair(
              fk.getBaseTableSchemaName(), fk.getBaseTableName(),
              fk.getReferencedTableSchemaName(), fk.getReferencedTableName());
        }));

    CHANGE_TYPE_REGISTRY.put(AddPrimaryKeyChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.PRIMARYKEY, PRIMARYKEYS,
        change -> {
          AddPrimaryKeyChange pkChange = (AddPrimaryKeyChange) change;
          // Use user-defined constraint name if available
          String name = pkChange.getConstraintName();
          if (name != null) {
            return name;
          }
          return pkChange.getTableName() + "_pk";
        },
        change -> ((AddPrimaryKeyChange) change).getSchemaName(),
        change -> {
          AddPrimaryKeyChange pk = (AddPrimaryKeyChange) change;
          // A PK with a non-blank forIndexName goes to the table's -post bucket, otherwise to the
          // table's main file. The unique-constraint entry below uses the same rule.
          return (pk.getForIndexName() != null && !pk.getForIndexName().isBlank())
              ? ByTableTarget.foldIntoTablePost(pk.getSchemaName(), pk.getTableName())
              : ByTableTarget.foldIntoTableStructural(pk.getSchemaName(), pk.getTableName());
        }));

    CHANGE_TYPE_REGISTRY.put(AddUniqueConstraintChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.UNIQUECONSTRAINT, UNIQUECONSTRAINTS,
        change -> {
          AddUniqueConstraintChange ucChange = (AddUniqueConstraintChange) change;
          // Use user-defined constraint name if available
          String name = ucChange.getConstraintName();
          if (name != null) {
            return name;
          }
          return ucChange.getTableName() + "_unique";
        },
        change -> ((AddUniqueConstraintChange) change).getSchemaName(),
        change -> {
          AddUniqueConstraintChange uc = (AddUniqueConstraintChange) change;
          return (uc.getForIndexName() != null && !uc.getForIndexName().isBlank())
              ? ByTableTarget.foldIntoTablePost(uc.getSchemaName(), uc.getTableName())
              : ByTableTarget.foldIntoTableStructural(uc.getSchemaName(), uc.getTableName());
        }));

    CHANGE_TYPE_REGISTRY.put(AddCheckConstraintChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.CHECKCONSTRAINT, CHECKCONSTRAINTS,
        change -> {
          AddCheckConstraintChange ccChange = (AddCheckConstraintChange) change;
          // Use user-defined constraint name if available
          String name = ccChange.getConstraintName();
          if (name != null) {
            return name;
          }
          return ccChange.getTableName() + "_check";
        },
        change -> ((AddCheckConstraintChange) change).getSchemaName(),
        change -> {
          AddCheckConstraintChange cc = (AddCheckConstraintChange) change;
          // Check constraints always go to the -post bucket, whatever they reference.
          return ByTableTarget.foldIntoTablePost(cc.getSchemaName(), cc.getTableName());
        }));

    CHANGE_TYPE_REGISTRY.put(CreateSynonymChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.SYNONYM, SYNONYMS,
        change -> ((CreateSynonymChange) change).getSynonymName(),
        change -> ((CreateSynonymChange) change).getSynonymSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(CreateCompositeTypeChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.TYPE, TYPES,
        change -> ((CreateCompositeTypeChange) change).getTypeName(),
        change -> ((CreateCompositeTypeChange) change).getSchemaName(),
        change -> ByTableTarget.standalone()));

    CHANGE_TYPE_REGISTRY.put(AddColumnChange.class, new ChangeTypeDescriptor(
        ObjectsChangelogEnum.COLUMN, COLUMNS,
        change -> ((AddColumnChange) change).getTableName() + "_columns",
        change -> ((AddColumnChange) change).getSchemaName(),
        change -> {
          AddColumnChange col = (AddColumnChange) change;
          return ByTableTarget.foldIntoTableStructural(col.getSchemaName(), col.getTableName());
        }));

    // --- Name-based fallback, keyed by the @DatabaseChange name ---

    NAME_BASED_REGISTRY = new LinkedHashMap<>();
    // One descriptor serves both table change names, so both land in tables/.
    ChangeTypeDescriptor psoTable = new ChangeTypeDescriptor(
        ObjectsChangelogEnum.TABLE, TABLES,
        change -> stringFieldValue(change, "tableName"),
        change -> stringFieldValue(change, "schemaName"),
        change -> ByTableTarget.standalone());
    NAME_BASED_REGISTRY.put("createStandardTable", psoTable);
    NAME_BASED_REGISTRY.put("createDynamicTable", psoTable);

    NAME_BASED_REGISTRY.put("createMaterializedView", new ChangeTypeDescriptor(
        ObjectsChangelogEnum.VIEW, VIEWS,
        change -> stringFieldValue(change, "viewName"),
        change -> stringFieldValue(change, "schemaName"),
        change -> ByTableTarget.standalone()));

    NAME_BASED_REGISTRY.put("addStandardTableColumn", new ChangeTypeDescriptor(
        ObjectsChangelogEnum.COLUMN, COLUMNS,
        change -> stringFieldValue(change, "tableName") + "_columns",
        change -> stringFieldValue(change, "schemaName"),
        change -> ByTableTarget.foldIntoTableStructural(
            stringFieldValue(change, "schemaName"),
            stringFieldValue(change, "tableName"))));
  }

  /**
   * Describes how a change type maps to an objects changelog folder and how
   * to extract the name and schema for file naming.
   *
   * <p>The {@code byTableClassifier} field drives the by-table bucketing mode.
   * See {@link ByTableTarget} for the layouts; see {@link #classifyChangeSet(ChangeSet)}
   * for the dispatch.
   */
  static class ChangeTypeDescriptor {
    /**
     * The registry folder constant that holds the object files. This field together with the
     * extractors makes up the file path in per-type mode.
     */
    final ObjectsChangelogEnum enumValue;
    final String folderName;
    final Function<Change, String> nameExtractor;
    final Function<Change, String> schemaExtractor;
    final Function<Change, ByTableTarget> byTableClassifier;

    ChangeTypeDescriptor(ObjectsChangelogEnum enumValue,
                         String folderName,
                         Function<Change, String> nameExtractor,
                         Function<Change, String> schemaExtractor,
                         Function<Change, ByTableTarget> byTableClassifier) {
      this.enumValue = enumValue;
      this.folderName = folderName;
      this.nameExtractor = nameExtractor;
      this.schemaExtractor = schemaExtractor;
      this.byTableClassifier = byTableClassifier;
    }
  }

  private static String stringFieldValue(Change change, String fieldName) {
    Object value = change.getSerializableFieldValue(fieldName);
    // Returns null when the field has no value, so extractors built on it can yield null.
    return value != null ? value.toString() : null;
  }

  // ------------------------------------------------------------------------
  // Selector hooks: declare priority + dialect-DB.
  // ------------------------------------------------------------------------

  @Override
  public int getPriority() {
    // -1 keeps this service from being chosen without a valid Pro license. With one, it outranks
    // the standard service by exactly one.
    return LicenseServiceUtils.isProLicenseValid()
        ? super.getPriority() + 1
        : -1;
  }

  /**
   * Uses the parent's choice when it has one. Otherwise, unless the target file carries a
   * database-type segment (such targets belong to database-specific services), falls back to
   * the database of the reference snapshot, then of the comparison snapshot.
   */
  @Override
  public Database selectDialectDatabase(DiffResult diffResult, Resource targetFile) {
    Database defaultChoice = super.selectDialectDatabase(diffResult, targetFile);
    if (defaultChoice != null) {
      return defaultChoice;
    }
    // A null target gives no dialect database.
    if (targetFile == null || hasDbTypeSegment(targetFile.getPath())) {
      return null;
    }
    Database opted = optedInDatabase(diffResult.getReferenceSnapshot());
    if (opted == null) {
      opted = optedInDatabase(diffResult.getComparisonSnapshot());
    }
    return opted;
  }

  /**
   * Matches paths that contain a segment shaped like {@code .<dbType>.sql} (e.g.
   * {@code triggers/foo.sqlserver.sql}); those paths are owned by the database-specific
   * service and must not be claimed by the generic Pro service.
   */
  private static final Pattern DB_TYPE_SQL_SEGMENT = ChangelogFilenamePatterns.DB_TYPE_SQL_SEGMENT;

  private static boolean hasDbTypeSegment(String filePath) {
    if (filePath == null) {
      return false;
    }
    // matches() must match the whole path, not just part of it.
    return DB_TYPE_SQL_SEGMENT.matcher(filePath).matches();
  }

  private static Database optedInDatabase(DatabaseSnapshot snapshot) {
    if (snapshot == null) {
      return null;
    }
    Database connectedDb = snapshot.getDatabase();
    if (connectedDb == null) {
      return null;
    }
    // This returns the implementation registered under the snapshot database's short name rather
    // than the snapshot's own instance.
    return DatabaseFactory.getInstance().getDatabase(connectedDb.getShortName());
  }

  // ------------------------------------------------------------------------
  // Output pipeline overrides.
  // ------------------------------------------------------------------------

  @Override
  public void printNew(ChangeLogSerializer changeLogSerializer, Resource file)
      throws ParserConfigurationException, IOException, DatabaseException {
    // An absent key counts as "None". Any other value, in any letter case, switches to per-object
    // files.
    if (!Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", "None")
        .equalsIgnoreCase("None")) {
      printNewToSeparateFiles(changeLogSerializer, file);
      return;
    }

    List<ChangeSet> changeSets =
        reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());
    List<ChangeLogChild> changeLogChildren = new ArrayList<>(changeSets);
    printChangeSets(changeLogSerializer, file, changeLogChildren, new OpenOptions());
  }

  @Override
  public void print(Resource file, PrintStream out, ChangeLogSerializer changeLogSerializer)
      throws ParserConfigurationException, IOException, DatabaseException {
    // This tests only whether the key is present, unlike printNew, which compares the value with
    // "None". An explicit "None" still takes the split path here and then needs
    // DiffToChangeLog.externalFilesDir to be set.
    if (!Scope.getCurrentScope().has("DiffToChangeLog.objectsChangelog")) {
      List<ChangeSet> changeSets =
          reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());
      changeLogSerializer.write(changeSets, out);
      out.flush();
      return;
    }

    Resource objectsDir = createObjectsDirResource();
    List<ChangeSet> changeSets =
        reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());
    List<ChangeLogChild> changeLogChildren =
        isByTableMode()
            ? createChangeLogChildrenByTable(changeLogSerializer, changeSets, file, objectsDir)
            : createChangeLogChildren(changeLogSerializer, changeSets, file, objectsDir);

    Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changeSets.size());
    if (changeLogChildren.isEmpty()) {
      Scope.getCurrentScope()
          .getLog(getClass())
          .info("No changesets to add to the changelog output.");
      return;
    }
    changeLogSerializer.write(changeLogChildren, out);
  }

  private void printNewToSeparateFiles(ChangeLogSerializer changeLogSerializer,
                                       Resource masterChangeLogResource) throws IOException {
    List<ChangeSet> changeSets =
        reorderForeignKeysAfterPrimaryKeys(diffToChangeLog.generateChangeSets());
    // With no changesets, neither the master nor any object file is written.
    if (changeSets.isEmpty()) {
      Scope.getCurrentScope()
          .getLog(getClass())
          .info("No changesets to add to the changelog output.");
      return;
    }

    Resource objectsDir = createObjectsDirResource();
    List<ChangeLogChild> changeLogChildren =
        isByTableMode()
            ? createChangeLogChildrenByTable(
                changeLogSerializer, changeSets, masterChangeLogResource, objectsDir)
            : createChangeLogChildren(changeLogSerializer, changeSets, masterChangeLogResource,
                objectsDir);

    printChangeSets(changeLogSerializer, masterChangeLogResource, changeLogChildren,
        new OpenOptions());
  }

  /**
   * Honor the {@code pretty-print-sql} flag for file:-URI targets by writing to a sibling
   * temp file and moving it into place. For non-file targets, or when pretty-print is off,
   * defer to the parent's default behavior.
   */
  @Override
  public void printChangeSets(ChangeLogSerializer changeLogSerializer,
                              Resource file,
                              List<ChangeLogChild> changelogChildren,
                              OpenOptions openOptions) throws IOException {
    boolean prettyPrint = Boolean.TRUE.equals(LiquibaseChangelogConfiguration.PRETTY_PRINT_SQL.getCurrentValue());

    if (!prettyPrint) {
      super.printChangeSets(changeLogSerializer, file, changelogChildren, openOptions);
      return;
    }

    // From here on openOptions is not used; the target is always replaced whole.
    URI uri = file.getUri();
    if (!"file".equalsIgnoreCase(uri.getScheme())) {
      // Resource has no local-file URI. Delegate to super
      super.printChangeSets(changeLogSerializer, file, changelogChildren, openOptions);
      return;
    }

    Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changelogChildren.size());
    // With no children the method returns before creating the temp file, so an existing target
    // file stays as it was.
    if (changelogChildren.isEmpty()) {
      Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
      return;
    }

    // Serialize the full changelog list into a sibling tmp file, then move it into place.
    Path target = Paths.get(uri);
    // The temp file is created in the target's own directory so the move stays on one file system.
    // A path without a parent falls back to the working directory.
    Path dir = target.getParent() != null ? target.getParent() : Paths.get(".");
    Files.createDirectories(dir);
    Path tempFile = createTempFile(dir);
    boolean moved = false;
    try {
      String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
      // Both streams are closed when this block ends, so every byte is in the temp file before it
      // replaces the target.
      try (OutputStream stream = Files.newOutputStream(tempFile);
           PrintStream out = new PrintStream(stream, true, encoding)) {
        changeLogSerializer.write(changelogChildren, out);
      }
      // The target is only overwritten once the whole changelog was written successfully.
      Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
      // On any failure before this point the finally block deletes the temp file. After a
      // successful move the temp path no longer exists.
      moved = true;
    } finally {
      if (!moved) {
        Files.deleteIfExists(tempFile);
      }
    }
  }

  /**
   * Creates a temporary file in {@code dir} with rw-r--r-- permissions where POSIX
   * attributes are supported, and with the default permissions otherwise.
   */
  private static Path createTempFile(Path dir) throws IOException {
    try {
      FileAttribute<Set<PosixFilePermission>> attr =
          PosixFilePermissions.asFileAttribute(
              PosixFilePermissions.fromString("rw-r--r--"));
      // A null suffix makes the JDK use ".tmp", which gives a name like ".lbtmp-<random>.tmp". The
      // leading dot hides it on Unix-like systems.
      return Files.createTempFile(dir, ".lbtmp-", null, attr);
    } catch (UnsupportedOperationException unsupportedPosix) {
      // File systems without POSIX attributes, such as the default one on Windows, throw
      // UnsupportedOperationException for the attribute, so the file is created with default
      // permissions.
      return Files.createTempFile(dir, ".lbtmp-", null);
    }
  }

  // ------------------------------------------------------------------------
  // Helpers.
  // ------------------------------------------------------------------------

  /**
   * Reorders changesets so that changesets containing FK constraints referencing
   * tables with AddPrimaryKeyChange are moved after those PK changesets.
   */
  List<ChangeSet> reorderForeignKeysAfterPrimaryKeys(List<ChangeSet> changeSets) {
    // Table keys are lower-cased, so "HR"."Emp" and "hr"."EMP" count as the same table.
    Set<String> tablesWithAddPk = new HashSet<>();
    for (ChangeSet cs : changeSets) {
      for (Change change : cs.getChanges()) {
        if (change instanceof AddPrimaryKeyChange addPk) {
          tablesWithAddPk.add(buildTableKey(addPk.getSchemaName(), addPk.getTableName()));
        }
      }
    }

    if (tablesWithAddPk.isEmpty()) {
      // With nothing to move, the input list instance itself is returned rather than a copy.
      return changeSets;
    }

    List<ChangeSet> dependentFKs = new ArrayList<>();
    List<ChangeSet> others = new ArrayList<>();

    // The whole changeset moves when any of its FK changes references a table that has an
    // AddPrimaryKeyChange. Both groups keep their input order, so this is a stable partition.
    for (ChangeSet cs : changeSets) {
      boolean hasDependentFk = cs.getChanges().stream().anyMatch(change -> {
        if (change instanceof AddForeignKeyConstraintChange addFk) {
          String referencedTableKey = buildTableKey(addFk.getReferencedTableSchemaName(), addFk.getReferencedTableName());
          return tablesWithAddPk.contains(referencedTableKey);
        }
        return false;
      });

      if (hasDependentFk) {
        dependentFKs.add(cs);
      } else {
        others.add(cs);
      }
    }

    if (dependentFKs.isEmpty()) {
      return changeSets;
    }

    List<ChangeSet> result = new ArrayList<>(others);
    result.addAll(dependentFKs);
    return result;
  }

  private static String buildTableKey(String schema, String tableName) {
    // Example: ("HR", "Emp") gives "hr.emp", and (null, "EMP") or ("", "EMP") gives "emp". An FK
    // without a referenced schema therefore does not match a PK that has one. When the schema is
    // null or empty, tableName must not be null.
    if (schema != null && !schema.isEmpty()) {
      return (schema + "." + tableName).toLowerCase();
    }
    return tableName.toLowerCase();
  }

  /**
   * Resolve the {@code DiffToChangeLog.externalFilesDir} scope value to a
   * {@link Resource}. Absence is treated as an internal error and surfaces as an
   * {@link UnexpectedLiquibaseException}.
   */
  private static Resource createObjectsDirResource() {
    Resource objectsDir = Scope.getCurrentScope()
        .get("DiffToChangeLog.externalFilesDir", Resource.class);
    if (objectsDir == null) {
      throw new UnexpectedLiquibaseException(
          "Internal error: DiffToChangeLog.externalFilesDir is not set; cannot determine"
              + " objects directory for --object-changelogs output.");
    }
    return objectsDir;
  }

  private List<ChangeLogChild> createChangeLogChildren(ChangeLogSerializer changeLogSerializer,
                                                       List<ChangeSet> changeSets,
                                                       Resource masterChangelogResource,
                                                       Resource objectsDir) throws IOException {
    List<ChangeLogChild> changeLogChildren = new ArrayList<>();
    Map<String, List<ChangeSet>> filesToWrite = new LinkedHashMap<>();

    for (ChangeSet changeSet : changeSets) {
      // One matching change sends the whole changeset to its own file. The file name comes from
      // the first change that has a registry entry, which need not be the change that matched.
      if (changeSet.getChanges().stream()
          .anyMatch(this::shouldCreateSeparateFileForType)) {
        ChangeLogInclude changeLogInclude = new ChangeLogInclude();
        // Besides building the name, createFileName also overwrites the changeset's file path.
        String fileName = createFileName(changeSet);
        String separator = "";
        if (!objectsDir.getPath().endsWith("/")) {
          separator = "/";
        }
        // Only the last name of objectsDir is used, and the file is written next to the master
        // under that name. The parent directories of objectsDir play no part.
        String includeFile = new File(objectsDir.getPath()).getName() + separator + fileName;
        changeLogInclude.setFile(includeFile);
        changeLogInclude.setRelativeToChangelogFile(Boolean.TRUE);
        changeLogInclude.setErrorIfMissing(Boolean.TRUE);
        if (!filesToWrite.containsKey(includeFile)) {
          changeLogChildren.add(changeLogInclude);
        }

        // This runs before serialization so that the written file carries the adjusted paths.
        adjustExternalFilePaths(changeSet, includeFile);

        filesToWrite.computeIfAbsent(includeFile, k -> new ArrayList<>()).add(changeSet);
      } else {
        changeLogChildren.add(changeSet);
      }
    }
    for (Map.Entry<String, List<ChangeSet>> entry : filesToWrite.entrySet()) {
      try (OutputStream stream = masterChangelogResource.resolveSibling(entry.getKey())
          .openOutputStream(new OpenOptions())) {
        PrintStream out = new PrintStream(stream, true, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
        changeLogSerializer.write(entry.getValue(), out);
      }
    }
    return changeLogChildren;
  }

  private String createFileName(ChangeSet changeSet) {
    String fileName;
    String extension;
    Change objChange = null;
    ChangeTypeDescriptor descriptor = null;

    for (Change change : changeSet.getChanges()) {
      descriptor = findDescriptor(change);
      if (descriptor != null) {
        objChange = change;
        break;
      }
    }

    extension = FilenameUtils.getExtension(changeSet.getFilePath());

    if (descriptor != null) {
      String objectName = descriptor.nameExtractor.apply(objChange);
      String schemaName = descriptor.schemaExtractor.apply(objChange);
      if (schemaName != null) {
        fileName = schemaName + "/" + descriptor.folderName + objectName;
      } else {
        fileName = descriptor.folderName + objectName;
      }
    } else {
      // This branch is only reached after shouldCreateSeparateFileForType matched a change, and
      // that match needs a registry entry, so the throw does not happen from
      // createChangeLogChildren.
      throw new IllegalStateException("No registry entry for any change type in changeset: " + changeSet.getId());
    }

    fileName += ".";
    String databaseShortName = determineDatabaseShortName(extension);
    // Example: source path "changelog.sql", scope short name "postgresql", schema "public", table
    // "emp" give "public/tables/emp.postgresql.sql". The same change from "changelog.xml" gives
    // "public/tables/emp.xml".
    String pathToChangelog = fileName + databaseShortName + extension;
    changeSet.setFilePath(pathToChangelog);

    return pathToChangelog;
  }

  private static String determineDatabaseShortName(String extension) {
    String databaseShortName = "";
    // Only sql extensions get a database short name. For example "postgresql" becomes
    // "postgresql." so it can sit right before the extension. Without a scope value nothing is
    // inserted.
    if (extension.equalsIgnoreCase("sql")) {
      databaseShortName = Scope.getCurrentScope().get(DATABASE_SHORT_NAME, String.class);
      if (databaseShortName == null) {
        databaseShortName = "";
      } else {
        databaseShortName += ".";
      }
    }
    return databaseShortName;
  }

  private boolean shouldCreateSeparateFileForType(Change change) {
    ChangeTypeDescriptor descriptor = findDescriptor(change);
    if (descriptor == null) {
      return false;
    }
    // The scope value must be set here. It is a comma list whose entries are trimmed and
    // upper-cased, and a name that is not an ObjectsChangelogEnum constant makes valueOf throw
    // IllegalArgumentException.
    String[] objectsChangelogMode = Scope.getCurrentScope()
        .get("DiffToChangeLog.objectsChangelog", String.class)
        .split(",");
    for (String s : objectsChangelogMode) {
      ObjectsChangelogEnum objectsChangelogEnum = ObjectsChangelogEnum.valueOf(s.trim().toUpperCase());
      // The first NONE or ALL entry decides for every type. With "TABLE,NONE", tables get files
      // and every other type hits NONE and stays inline.
      if (objectsChangelogEnum == ObjectsChangelogEnum.NONE) {
        return false;
      } else if (objectsChangelogEnum == ObjectsChangelogEnum.ALL) {
        return true;
      } else if (objectsChangelogEnum == descriptor.enumValue) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adjust {@code path} attributes on external-file changes to be relative to the
   * changelog file. Once the changelog is moved into an objects directory, relative
   * paths need an extra {@code ../} per directory nesting level.
   */
  private static void adjustExternalFilePaths(ChangeSet changeSet, String includeFilePath) {
    // One ../ for each directory above the file. Example: "objects/hr/tables/EMP.xml" has 4 names,
    // so depth 3 gives "../../../".
    int depth = Paths.get(includeFilePath).getNameCount() - 1;
    StringBuilder prefix = new StringBuilder();
    for (int i = 0; i < depth; i++) {
      prefix.append("../");
    }
    String relativePrefix = prefix.toString();

    for (Change change : changeSet.getChanges()) {
      if (change instanceof CreateProcedureChange) {
        CreateProcedureChange procChange = (CreateProcedureChange) change;
        // Only paths marked relative to the changelog file are rewritten. Absolute or
        // classpath-relative paths are left alone.
        if (procChange.getPath() != null && Boolean.TRUE.equals(procChange.isRelativeToChangelogFile())) {
          procChange.setPath(relativePrefix + procChange.getPath());
        }
      } else if (change instanceof SQLFileChange) {
        SQLFileChange sqlFileChange = (SQLFileChange) change;
        if (sqlFileChange.getPath() != null && Boolean.TRUE.equals(sqlFileChange.isRelativeToChangelogFile())) {
          sqlFileChange.setPath(relativePrefix + sqlFileChange.getPath());
        }
      }
    }
  }

  /**
   * Finds the registry entry for the given change.
   *
   * <p>Tries the class hierarchy first, then falls back to the name-based registry
   * keyed by {@link DatabaseChange#name()}.
   */
  static ChangeTypeDescriptor findDescriptor(Change change) {
    Class<?> clazz = change.getClass();
    // The exact class is tried first and then its superclasses, so a subclass of a registered
    // change shares its parent's entry.
    while (clazz != null && Change.class.isAssignableFrom(clazz)) {
      ChangeTypeDescriptor descriptor = CHANGE_TYPE_REGISTRY.get(clazz);
      if (descriptor != null) {
        return descriptor;
      }
      clazz = clazz.getSuperclass();
    }
    // The name-based registry is used only when no class in the hierarchy has an entry. The
    // annotation is read from the runtime class.
    DatabaseChange dbChange = change.getClass().getAnnotation(DatabaseChange.class);
    if (dbChange != null) {
      return NAME_BASED_REGISTRY.get(dbChange.name());
    }
    return null;
  }

  private static boolean isByTableMode() {
    return ObjectsChangelogUtil.isByTable(Scope.getCurrentScope()
        .get("DiffToChangeLog.objectsChangelog", String.class));
  }

  // ------------------------------------------------------------------------
  // By-table mode.
  //
  // Each routable changeset is dispatched via ChangeTypeDescriptor.byTableClassifier.
  // Structural table changes accumulate in tables/<table>.<ext>; deferred per-table
  // objects (some indexes and constraints, check constraints, table triggers) accumulate
  // in tables/<table>-post.<ext>. The master includes a post bucket at the position of
  // its last changeset and every other bucket at the position of its first changeset.
  // ------------------------------------------------------------------------

  /**
   * The primary change of a changeset together with its registry entry and its
   * by-table target.
   */
  record ChangeClassification(Change primaryChange,
                              ChangeTypeDescriptor descriptor,
                              ByTableTarget target) {}

  /**
   * Locates the first {@link Change} in {@code changeSet} that
   * {@link #findDescriptor(Change)} can dispatch on, and asks its registry entry to
   * classify it. Returns {@code null} for changesets that match no registry entry;
   * callers keep these inline in the master changelog.
   */
  static ChangeClassification classifyChangeSet(ChangeSet changeSet) {
    // The first change with a registry entry decides the target of the whole changeset; later
    // changes in it do not affect the bucket.
    for (Change change : changeSet.getChanges()) {
      ChangeTypeDescriptor descriptor;
      if ((descriptor = findDescriptor(change)) != null) {
        return new ChangeClassification(change, descriptor, descriptor.byTableClassifier.apply(change));
      }
    }
    return null;
  }

  /**
   * Resolves a per-bucket file path (relative to the external files dir) for a
   * routable changeset in by-table mode. The suffix is {@code .<ext>}, with the
   * database short name inserted before {@code sql} extensions when one is set:
   * <ul>
   *   <li>STANDALONE — {@code [<schema>/]<folder><name><suffix>}.</li>
   *   <li>FOLD_INTO_TABLE_STRUCTURAL — {@code [<schema>/]tables/<table><suffix>}.</li>
   *   <li>FOLD_INTO_TABLE_POST — {@code [<schema>/]tables/<table>-post<suffix>}.</li>
   *   <li>DDL_TRIGGER — {@code [<schema>/]ddltriggers/<name><suffix>}.</li>
   *   <li>FK_PAIR — {@code <base>_<ref>/<constraint-name><suffix>}, with the table
   *       names qualified by their schemas when set.</li>
   * </ul>
   */
  static String resolveByTableFilePath(ChangeSet changeSet, ChangeClassification classification) {
    String extension = FilenameUtils.getExtension(changeSet.getFilePath());
    String dbShortName = determineDatabaseShortName(extension);
    String suffix = "." + dbShortName + extension;

    ByTableTarget target = classification.target();
    ChangeTypeDescriptor descriptor = classification.descriptor();
    Change primary = classification.primaryChange();

    switch (target.layout()) {
      case STANDALONE: {
        String objectName = descriptor.nameExtractor.apply(primary);
        String schemaName = descriptor.schemaExtractor.apply(primary);
        // Example: a view "v_emp" in schema "hr" from an xml changelog gives "hr/views/v_emp.xml".
        // A null or blank schema drops the "hr/" prefix.
        return schemaPrefix(schemaName) + descriptor.folderName + objectName + suffix;
      }
      case FOLD_INTO_TABLE_STRUCTURAL:
        return schemaPrefix(target.schema()) + TABLES + target.tableName() + suffix;
      case FOLD_INTO_TABLE_POST:
        return schemaPrefix(target.schema()) + TABLES + target.tableName() + POST_BUCKET_SUFFIX + suffix;
      case FK_PAIR: {
        String base = qualifyTable(target.schema(), target.tableName());
        String ref = qualifyTable(target.referencedSchema(), target.referencedTable());
        String fkName = descriptor.nameExtractor.apply(primary);
        // FK files sit under neither a schema directory nor a type folder. Example: base hr.EMP,
        // referenced hr.DEPT, constraint FK_E_D, xml give "hr.EMP_hr.DEPT/FK_E_D.xml".
        return base + "_" + ref + "/" + fkName + suffix;
      }
      case DDL_TRIGGER: {
        // Triggers without a table go to their own folder so they don't collide with the
        // table-scoped tables/<table>-post path.
        String triggerSchema = descriptor.schemaExtractor.apply(primary);
        String triggerName = descriptor.nameExtractor.apply(primary);
        return schemaPrefix(triggerSchema) + DDLTRIGGERS + triggerName + suffix;
      }
      default:
        throw new IllegalStateException("Unknown ByTableLayout: " + target.layout());
    }
  }

  /**
   * Blank schemas count as absent. schemaPrefix yields a directory level, and qualifyTable yields
   * a dotted name for the FK pair folder.
   */
  private static String schemaPrefix(String schema) {
    return (schema == null || schema.isBlank()) ? "" : schema + "/";
  }

  private static String qualifyTable(String schema, String name) {
    return (schema == null || schema.isBlank()) ? name : schema + "." + name;
  }

  /**
   * Result of a by-table bucketing pass: the bucket map (include path → owned
   * ChangeSets, in arrival order) plus the master document's child list.
   */
  record ByTableBucketing(LinkedHashMap<String, List<ChangeSet>> buckets,
                          List<ChangeLogChild> changeLogChildren) {}

  /**
   * Buckets {@code changeSets} by their by-table target (via
   * {@link #classifyChangeSet(ChangeSet)}):
   *
   * <ul>
   *   <li>{@link ByTableLayout#FOLD_INTO_TABLE_POST} buckets are included in the master
   *       at the position of their last changeset.</li>
   *   <li>All other buckets ({@link ByTableLayout#STANDALONE},
   *       {@link ByTableLayout#FOLD_INTO_TABLE_STRUCTURAL}, {@link ByTableLayout#FK_PAIR},
   *       {@link ByTableLayout#DDL_TRIGGER}) are included at the position of their first
   *       changeset.</li>
   * </ul>
   *
   * <p>Non-routable changesets stay inline in {@code changeLogChildren} at their
   * input-list position. The upper-cased stored-logic names and the index names referenced
   * by {@code forIndexName} are made available to the classifiers through the scope keys
   * {@code byTable.udfNames} and {@code byTable.deferredIndexNames}.
   */
  static ByTableBucketing bucketByTable(List<ChangeSet> changeSets, Resource objectsDir) {
    // Both name sets are built over the whole input before any changeset is classified, so a
    // classifier also sees names created later in the list. Scope.child exposes them only while
    // bucketByTableInner runs.
    Set<String> udfNames = collectUserDefinedFunctionNames(changeSets);
    Set<String> deferredIndexNames = collectIndexNamesReferencedByForIndexName(changeSets);
    try {
      return Scope.child(Map.of(
          "byTable.udfNames", udfNames,
          "byTable.deferredIndexNames", deferredIndexNames),
          () -> bucketByTableInner(changeSets, objectsDir));
    } catch (RuntimeException re) {
      // Scope.child declares Exception; only checked exceptions get wrapped.
      throw re;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static ByTableBucketing bucketByTableInner(List<ChangeSet> changeSets,
                                                     Resource objectsDir) {
    LinkedHashMap<String, List<ChangeSet>> buckets = new LinkedHashMap<>();
    Map<String, Integer> firstArrival = new LinkedHashMap<>();
    Map<String, Integer> lastArrival = new LinkedHashMap<>();
    Map<String, ByTableLayout> bucketLayout = new LinkedHashMap<>();
    Map<Integer, String> indexToBucket = new LinkedHashMap<>();
    Map<Integer, ChangeSet> inlinePositions = new LinkedHashMap<>();

    String separator = objectsDir.getPath().endsWith("/") ? "" : "/";
    String objectsDirName = new File(objectsDir.getPath()).getName();

    for (int i = 0; i < changeSets.size(); i++) {
      ChangeSet changeSet = changeSets.get(i);
      ChangeClassification classification = classifyChangeSet(changeSet);
      if (classification == null) {
        // Non-routable: inline.
        inlinePositions.put(i, changeSet);
        continue;
      }

      String relativePath = resolveByTableFilePath(changeSet, classification);
      String includeFile = objectsDirName + separator + relativePath;

      if (!buckets.containsKey(includeFile)) {
        buckets.put(includeFile, new ArrayList<>());
        firstArrival.put(includeFile, i);
        // The layout is taken from the first changeset that maps to this path; later changesets
        // with the same path reuse it.
        bucketLayout.put(includeFile, classification.target().layout());
      }
      // lastArrival is overwritten on every hit and ends as the bucket's highest index, while
      // firstArrival is set only when the bucket is created.
      lastArrival.put(includeFile, i);
      buckets.get(includeFile).add(changeSet);
      indexToBucket.put(i, includeFile);

      // This gets includeFile, which starts with the objects directory name, so the ../ depth
      // counts that level too. The changeset is changed in place, so a second pass over the same
      // changesets would prefix the paths twice.
      adjustExternalFilePaths(changeSet, includeFile);
      // The stored file path is relative to the objects directory and leaves out the directory's
      // own name.
      changeSet.setFilePath(relativePath);
    }

    List<ChangeLogChild> children = buildMasterChildren(
        changeSets.size(), bucketLayout, firstArrival, lastArrival, indexToBucket, inlinePositions);
    return new ByTableBucketing(buckets, children);
  }

  /**
   * Collects the (uppercased) names of every function, procedure, package and package body
   * created by {@code changeSets}.
   */
  static Set<String> collectUserDefinedFunctionNames(List<ChangeSet> changeSets) {
    Set<String> names = new LinkedHashSet<>();
    for (ChangeSet cs : changeSets) {
      for (Change change : cs.getChanges()) {
        String name = extractStoredLogicName(change);
        if (name != null && !name.isBlank()) {
          names.add(name.toUpperCase(Locale.ROOT));
        }
      }
    }
    return names;
  }

  /**
   * Direct name extraction for the stored-logic change types.
   */
  private static String extractStoredLogicName(Change change) {
    if (change instanceof CreateFunctionChange) {
      return ((CreateFunctionChange) change).getFunctionName();
    }
    if (change instanceof CreateProcedureChange) {
      return ((CreateProcedureChange) change).getProcedureName();
    }
    if (change instanceof CreatePackageChange) {
      return ((CreatePackageChange) change).getPackageName();
    }
    if (change instanceof CreatePackageBodyChange) {
      return ((CreatePackageBodyChange) change).getPackageBodyName();
    }
    return null;
  }

  /**
   * Collects the (uppercased) names of every index that some other change's {@code forIndexName}
   * attribute references, covering {@link AddUniqueConstraintChange#getForIndexName()} and
   * {@link AddPrimaryKeyChange#getForIndexName()}.
   */
  static Set<String> collectIndexNamesReferencedByForIndexName(List<ChangeSet> changeSets) {
    Set<String> names = new LinkedHashSet<>();
    for (ChangeSet cs : changeSets) {
      for (Change change : cs.getChanges()) {
        String forIndexName = extractForIndexName(change);
        if (forIndexName != null && !forIndexName.isBlank()) {
          names.add(forIndexName.toUpperCase(Locale.ROOT));
        }
      }
    }
    return names;
  }

  private static String extractForIndexName(Change change) {
    if (change instanceof AddUniqueConstraintChange) {
      return ((AddUniqueConstraintChange) change).getForIndexName();
    }
    if (change instanceof AddPrimaryKeyChange) {
      return ((AddPrimaryKeyChange) change).getForIndexName();
    }
    return null;
  }

  /**
   * Walks the input list once, emitting an {@code <include>} at the bucket's last
   * arrival for {@link ByTableLayout#FOLD_INTO_TABLE_POST} buckets and at the bucket's
   * first arrival for all other buckets. Non-routable children stay inline at their
   * input-list position.
   */
  private static List<ChangeLogChild> buildMasterChildren(int size,
                                                          Map<String, ByTableLayout> bucketLayout,
                                                          Map<String, Integer> firstArrival,
                                                          Map<String, Integer> lastArrival,
                                                          Map<Integer, String> indexToBucket,
                                                          Map<Integer, ChangeSet> inlinePositions) {
    List<ChangeLogChild> children = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      if (inlinePositions.containsKey(i)) {
        children.add(inlinePositions.get(i));
        continue;
      }
      String bucketKey = indexToBucket.get(i);
      if (bucketKey == null) {
        continue;
      }
      ByTableLayout layout = bucketLayout.get(bucketKey);
      // Post buckets are emitted at their last member and all other buckets at their first.
      // Example: changesets 0 = create EMP (tables/EMP), 1 = create function (functions/F), 2 =
      // check on EMP (tables/EMP-post), 3 = unmatched, 4 = trigger on EMP (tables/EMP-post) give
      // the children include tables/EMP, include functions/F, changeset 3 inline, include
      // tables/EMP-post.
      int emitPos = layout == ByTableLayout.FOLD_INTO_TABLE_POST
          ? lastArrival.get(bucketKey)
          : firstArrival.get(bucketKey);
      // emitPos is one fixed index per bucket, so each bucket gets exactly one include however
      // many changesets it holds.
      if (i == emitPos) {
        children.add(newInclude(bucketKey));
      }
    }
    return children;
  }

  private static ChangeLogInclude newInclude(String relativeFile) {
    ChangeLogInclude include = new ChangeLogInclude();
    include.setFile(relativeFile);
    include.setRelativeToChangelogFile(Boolean.TRUE);
    include.setErrorIfMissing(Boolean.TRUE);
    return include;
  }

  /**
   * Writes the buckets produced by {@link #bucketByTable(List, Resource)} next to the
   * master changelog and returns the master changelog's child list (with an
   * {@code <include>} per bucket at the appropriate position).
   */
  private List<ChangeLogChild> createChangeLogChildrenByTable(
      ChangeLogSerializer changeLogSerializer,
      List<ChangeSet> changeSets,
      Resource masterChangelogResource,
      Resource objectsDir) throws IOException {
    // Each bucket is written once with all of its changesets, in input order.
    ByTableBucketing bucketing = bucketByTable(changeSets, objectsDir);

    String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
    // The LinkedHashMap iterates in order of first arrival. Each bucket file is opened once and
    // gets all its changesets in input order.
    for (Map.Entry<String, List<ChangeSet>> entry : bucketing.buckets().entrySet()) {
      try (OutputStream stream = masterChangelogResource
          .resolveSibling(entry.getKey())
          .openOutputStream(new OpenOptions())) {
        PrintStream out = new PrintStream(stream, true, encoding);
        writeBucket(out, changeLogSerializer, entry.getValue(), entry.getKey(), encoding);
      }
    }
    return bucketing.changeLogChildren();
  }

  /**
   * Writes a bucket's changeSets to the output stream, prepending a
   * format-appropriate deferred-objects header when the bucket is a
   * {@link #POST_BUCKET_SUFFIX} (deferred) bucket.
   *
   * <ul>
   *   <li>SQL: a {@code --} line-comment block followed by the serialized changesets.</li>
   *   <li>XML: the changesets are serialized to a buffer, then the
   *       {@code <!-- ... -->} comment is spliced in right after the XML declaration.</li>
   *   <li>YAML: {@code #} line-comment lines prepended to the output.</li>
   * </ul>
   *
   * <p>For non-post buckets and other extensions the changesets are serialized straight
   * to the stream.
   */
  private static void writeBucket(PrintStream out,
                                  ChangeLogSerializer serializer,
                                  List<ChangeSet> changeSets,
                                  String relativePath,
                                  String encoding) throws IOException {
    // Only files named "<table>-post.<ext>" get the deferred-objects header. Every other bucket is
    // serialized straight through.
    String tableName = postBucketTableName(relativePath);
    if (tableName == null) {
      serializer.write(changeSets, out);
      return;
    }

    // The extension is lower-cased, so "XML" and "xml" take the same branch.
    String extension = FilenameUtils.getExtension(relativePath).toLowerCase(Locale.ROOT);
    switch (extension) {
      case "xml" -> writeXmlWithSplicedComment(out, serializer, changeSets, tableName, encoding);
      case "sql" -> {
        printLinePrefixedHeader(out, "-- ", tableName);
        serializer.write(changeSets, out);
      }
      case "yaml", "yml" -> {
        printLinePrefixedHeader(out, "# ", tableName);
        serializer.write(changeSets, out);
      }
      default -> serializer.write(changeSets, out);
    }
  }

  /**
   * Returns the table name if {@code relativePath} is a deferred (post) bucket, or
   * {@code null} otherwise. Detection is by the filename pattern {@code <table>-post.<ext>}.
   */
  private static String postBucketTableName(String relativePath) {
    String fileName = FilenameUtils.getName(relativePath);
    // The database short name sits before the extension, so "hr/tables/EMP-post.postgresql.sql"
    // still matches "-post." and yields "EMP".
    int postIdx = fileName.indexOf(POST_BUCKET_SUFFIX + ".");
    if (postIdx < 0) {
      return null;
    }
    return fileName.substring(0, postIdx);
  }

  /**
   * Serializes {@code changeSets} to a buffer, then writes the result out with the
   * deferred-objects {@code <!-- ... -->} comment spliced in right after the
   * {@code <?xml ... ?>} declaration. Without a declaration the content is written unchanged.
   */
  private static void writeXmlWithSplicedComment(PrintStream out,
                                                 ChangeLogSerializer serializer,
                                                 List<ChangeSet> changeSets,
                                                 String tableName,
                                                 String encoding) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The same encoding is used to write and to read back the buffer, so the decoded text matches
    // what the serializer produced.
    PrintStream bufStream = new PrintStream(buf, true, encoding);
    serializer.write(changeSets, bufStream);
    String content = buf.toString(encoding);

    int splice = xmlInsertionPoint(content);
    if (splice < 0) {
      // Serializer didn't produce a declaration we can splice after: write it unannotated.
      out.print(content);
      return;
    }

    // An XML declaration must come first in the document, so the comment goes right after it and
    // never before it.
    out.print(content.substring(0, splice));
    out.println("<!--");
    for (String line : postBucketHeaderLines(tableName)) {
      // XML does not allow "--" inside a comment, so none of the header lines may contain it.
      out.println("  " + line);
    }
    out.println("-->");
    out.print(content.substring(splice));
  }

  /**
   * Returns the offset within {@code content} right after the first {@code ?>} (and a
   * directly following newline), or {@code -1} if there is no {@code ?>}.
   */
  private static int xmlInsertionPoint(String content) {
    // Only the first "?>" counts; the declaration is expected at the start of the serialized
    // output. Example: for "<?xml version=\"1.0\"?>\n<databaseChangeLog", the offset points just
    // past the newline.
    int piEnd = content.indexOf("?>");
    if (piEnd < 0) {
      return -1;
    }
    int splice = piEnd + 2;
    // Consume the trailing newline so the comment starts on its own line.
    if (splice < content.length() && content.charAt(splice) == '\n') {
      splice++;
    }
    return splice;
  }

  /**
   * Formats the deferred-objects header for a SQL or YAML bucket: each comment line gets the
   * supplied {@code linePrefix} ({@code --} for SQL, {@code #} for YAML); blank lines emit a
   * bare prefix line so the prose stays visually grouped.
   */
  private static void printLinePrefixedHeader(PrintStream out,
                                              String linePrefix,
                                              String tableName) {
    for (String line : postBucketHeaderLines(tableName)) {
      if (line.isEmpty()) {
        // Blank lines print a bare "--" or "#" with no trailing space.
        out.println(linePrefix.stripTrailing());
      } else {
        out.println(linePrefix + line);
      }
    }
    // The empty line separates the header from the serialized changesets.
    out.println();
  }

  /**
   * The deferred-objects header text, shared across SQL, XML, and YAML formats.
   */
  private static List<String> postBucketHeaderLines(String tableName) {
    return List.of(
        "Deferred objects for " + tableName + ".",
        "",
        "This file is kept separate from " + tableName + " because the objects below may",
        "reference functions, types, or operator classes created elsewhere in the",
        "changelog. The master changelog includes this file AFTER those references",
        "exist, so deployment order is preserved.",
        "",
        "Children of this file include:",
        "  - indexes with expressions, custom storage, or non-default `using` values",
        "  - check constraints that may reference user-defined functions",
        "  - table-scoped triggers"
    );
  }
}
