package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.metadata.ProMySQLDatabaseMetadataService;
import com.dradedex.liquibase.ext.metadata.ProPostgresDatabaseMetadataService;
import com.dradedex.liquibase.ext.storedlogic.MySQLStoredLogicBulkLoader;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.AbstractPostgresDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.snapshot.SnapshotIdService;
import liquibase.snapshot.jvm.ColumnMetadataService;
import liquibase.snapshot.jvm.ColumnMetadataServiceFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.ForeignKeyConstraintType;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

/**
 * JDBC snapshot that caches generator chains, indexes known-null examples by hash,
 * starts schema-level bulk prefetches early and pre-registers table sub-objects
 * from bulk metadata.
 */
public class ProJdbcDatabaseSnapshot extends JdbcDatabaseSnapshot {

    /**
     * Returns an iterator over a copy of the collection so that concurrent
     * modification of the collection does not affect iteration.
     */
    @Override
    protected <T> Iterator<T> createDefensiveCopyIterator(Collection<T> collection) {
        return new ArrayList<>(collection).iterator();
    }

    // Thread-safe fast Set checks
    private Set<String> processedSnapshotIds;

    // Thread-safe generator cache to avoid resolving the generators repeatedly
    private Map<Class<? extends DatabaseObject>, SortedSet<SnapshotGenerator>> generatorCache;

    public ProJdbcDatabaseSnapshot(DatabaseObject[] examples, Database database, SnapshotControl snapshotControl) throws DatabaseException, InvalidExampleException {
        super(examples, database, snapshotControl);
    }

    @Override
    protected DatabaseObjectCollection createObjectCollection(Database database) {
        // None of these three fields has an initializer: if the superclass constructor calls this
        // method, an initializer would run afterwards and replace the values set here. Until this
        // method has run they stay null, and the overrides below fall back to the base behaviour.
        hashIndexedKnownNull = new ConcurrentHashMap<>();
        processedSnapshotIds = ConcurrentHashMap.newKeySet();
        generatorCache = new ConcurrentHashMap<>();

        return new ProDatabaseObjectCollection(database);
    }

    @Override
    protected SnapshotGeneratorChain createGeneratorChain(Class<? extends DatabaseObject> databaseObjectType, Database database) {
        if (generatorCache == null) {
            return super.createGeneratorChain(databaseObjectType, database);
        }

        // The cache is keyed by object type only, so the generators resolved for the first
        // database passed in are reused for every later call. A null result is not stored by
        // ConcurrentHashMap, so it is resolved again on each call. The cast fails if the
        // registered factory is not a ProSnapshotGeneratorFactory.
        SortedSet<SnapshotGenerator> generators = generatorCache.computeIfAbsent(databaseObjectType, type ->
            ((ProSnapshotGeneratorFactory) SnapshotGeneratorFactory.getInstance()).resolveGenerators(type, database)
        );
        // Callers get null rather than an empty chain when no generator handles the type.
        if (generators == null || generators.isEmpty()) {
            return null;
        } else {
            return new SnapshotGeneratorChain(generators);
        }
    }

    @Override
    protected <T extends DatabaseObject> T include(T example) throws DatabaseException, InvalidExampleException {
        if (example == null) {
            return null;
        }

        // Start schema-level bulk prefetches as early as possible.
        if (example instanceof Schema) {
            startEarlyAsyncFetches((Schema) example);
        }

        // Reuse an already-found instance; if it has no snapshotId yet, assign one
        // and process its nested objects.
        T existing = get(example);
        if (existing != null) {
            if (existing.getSnapshotId() == null) {
                // The id is assigned before processNestedObjects runs so the dedup there records
                // it. A later include of the same object then skips the nested pass.
                existing.setSnapshotId(SnapshotIdService.getInstance().generateId());
                try {
                    processNestedObjects(existing);
                } catch (ReflectiveOperationException e) {
                    // include does not declare ReflectiveOperationException, so it is wrapped
                    // unchecked here.
                    throw new UnexpectedLiquibaseException(e);
                }
            }
            return existing;
        }

        T result = super.include(example);

        // Prefer the instance registered in allFound over a different one returned
        // by super.include().
        T canonical = result == null ? null : get(result);
        // If allFound has no match, or holds the very instance super returned, the result is
        // returned unchanged.
        return (canonical != null && canonical != result) ? canonical : result;
    }

    // ========================================================================
    // isKnownNull / addKnownNull: hash-indexed acceleration.
    // ========================================================================

    private Map<Class<? extends DatabaseObject>, Map<String, Set<DatabaseObject>>> hashIndexedKnownNull;

    @Override
    protected boolean isKnownNull(DatabaseObject example) {
        if (hashIndexedKnownNull == null) {
            return super.isKnownNull(example);
        }
        // Known nulls are grouped by exact runtime class, so an example only matches entries added
        // with the same concrete class.
        Map<String, Set<DatabaseObject>> byHash = hashIndexedKnownNull.get(example.getClass());
        if (byHash == null) return false;
        // A hash only narrows the candidates; isSameObject below decides the match, so a shared
        // hash between different objects gives no false positive.
        String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, getDatabase());
        for (String hash : hashes) {
            Set<DatabaseObject> candidates = byHash.get(hash);
            if (candidates == null) continue;
            for(DatabaseObject o : candidates) {
                if(DatabaseObjectComparatorFactory.getInstance().isSameObject(o, example, getSchemaComparisons(), getDatabase())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void addKnownNull(DatabaseObject example) {
        // The base list is always updated first, so the base lookup still works while the hash
        // index is unset.
        super.addKnownNull(example);
        if (hashIndexedKnownNull == null) return;
        Map<String, Set<DatabaseObject>> byHash = hashIndexedKnownNull
                .computeIfAbsent(example.getClass(), x -> new ConcurrentHashMap<>());
        String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, getDatabase());
        // The example is stored under every hash it produces. If hash returns ["a", "b"], a later
        // lookup whose hashes include either "a" or "b" reaches it.
        for (String hash : hashes) {
            byHash.computeIfAbsent(hash, x -> Collections.synchronizedSet(new HashSet<>())).add(example);
        }
    }

    // ========================================================================
    // processNestedObjects: dedup + schema/table pre-population
    // ========================================================================

    /**
     * Intercepts nested object processing to:
     * <ol>
     *   <li>Skip redundant work for objects whose snapshotId was already processed</li>
     *   <li>Pre-populate schema-level caches and pre-register table sub-objects</li>
     * </ol>
     */
    @Override
    protected void processNestedObjects(DatabaseObject example)
            throws DatabaseException, InvalidExampleException, ReflectiveOperationException {
        if (processedSnapshotIds == null) {
            super.processNestedObjects(example);
            return;
        }

        // Dedup: skip if this snapshotId was already processed.
        String snapshotId = example.getSnapshotId();
        // Set.add returns false only when the id is already present, so each snapshotId is
        // processed once. Objects without an id are never deduplicated.
        if (snapshotId != null && !processedSnapshotIds.add(snapshotId)) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Skipping already-processed nested objects for "
                            + example.getClass().getSimpleName() + " " + example.getName());
            return;
        }

        // The schema caches are filled before super runs, so generators invoked during the nested
        // pass can read them.
        if (example instanceof Schema) {
            prePopulateUcColumnCache((Schema) example);
            prewarmPostgresPrimaryKeyCache((Schema) example);
        }

        // Table children are registered before super runs, so the nested pass finds them already
        // in allFound.
        if (example instanceof Table) {
            preRegisterTableSubObjects((Table) example);
        }

        super.processNestedObjects(example);
    }

    // ========================================================================
    // UC column data pre-population
    // ========================================================================

    /**
     * Starts the schema-level async prefetches (columns, foreign keys, stored logic)
     * for databases whose services support them; all others are no-ops here.
     */
    private void startEarlyAsyncFetches(Schema schema) {
        startColumnPrefetchIfSupported(schema);
        startAsyncFkFetchIfSupported(schema);
        startStoredLogicPrefetchIfSupported(schema);
    }

    /**
     * Starts the schema-scoped stored-logic bulk prefetch for MySQL.
     */
    private void startStoredLogicPrefetchIfSupported(Schema schema) {
        final Database database = getDatabase();
        if (database instanceof MySQLDatabase) {
            MySQLStoredLogicBulkLoader.getInstance().startAsyncPrefetch(database, schema, this);
        }
    }

    private void startColumnPrefetchIfSupported(Schema schema) {
        final Database database = getDatabase();
        final ColumnMetadataService service = ColumnMetadataServiceFactory.getInstance().getService(database);
        if (service instanceof ProMySQLColumnMetadataService) {
            final ProMySQLColumnMetadataService proService = (ProMySQLColumnMetadataService) service;
            final String schemaName = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
            proService.startAsyncPrefetch(database, schemaName, this);
        }
    }

    private void startAsyncFkFetchIfSupported(Schema schema) {
        final Database database = getDatabase();
        final DatabaseMetadataService metadataService =
                DatabaseMetadataServiceFactory.getInstance().getService(database);
        if (metadataService instanceof ProMySQLDatabaseMetadataService) {
            ((ProMySQLDatabaseMetadataService) metadataService).startAsyncFkFetch(database, schema, this);
        }
    }

    /**
     * For MySQL schemas: pre-populates the unique constraint column cache in the
     * snapshot's scratch data from the bulk STATISTICS data.
     */
    private void prePopulateUcColumnCache(Schema schema) {
        final Database database = getDatabase();
        if (!(database instanceof MySQLDatabase)) {
            return;
        }

        final DatabaseMetadataService metadataService =
                DatabaseMetadataServiceFactory.getInstance().getService(database);
        if (!(metadataService instanceof ProMySQLDatabaseMetadataService)) {
            return;
        }

        final ProMySQLDatabaseMetadataService proService = (ProMySQLDatabaseMetadataService) metadataService;
        // Ensure the per-schema STATISTICS data is loaded before building the cache.
        proService.ensureStatisticsLoaded(database, schema, this);
        final Map<String, List<Map<String, ?>>> ucCache = proService.buildUniqueConstraintColumnCache();
        if (ucCache == null || ucCache.isEmpty()) {
            return;
        }

        // The key joins "uniqueConstraints-", the class simple name and the customized
        // catalog/schema string. It has to equal the key the unique constraint lookup reads, or
        // the pre-populated data is never used.
        final String cacheKey = "uniqueConstraints-" + UniqueConstraint.class.getSimpleName() + "-"
                + schema.toCatalogAndSchema().customize(database).toString();
        setScratchData(cacheKey, ucCache);
        Scope.getCurrentScope().getLog(getClass()).info(
                "Pre-populated UC column cache with " + ucCache.size()
                        + " unique constraints from bulk STATISTICS data");
    }

    /**
     * Pre-warms the Postgres primary key cache for the schema when primary keys are
     * included and the Pro metadata service is active. Failures fall back to lazy loading.
     */
    void prewarmPostgresPrimaryKeyCache(Schema schema) {
        if (!getSnapshotControl().shouldInclude(PrimaryKey.class)) {
            return;
        }
        final Database database = getDatabase();
        if (!(database instanceof AbstractPostgresDatabase)) {
            return;
        }
        final DatabaseMetadataService metadataService =
                DatabaseMetadataServiceFactory.getInstance().getService(database);
        if (!(metadataService instanceof ProPostgresDatabaseMetadataService)) {
            return;
        }
        final ProPostgresDatabaseMetadataService proService =
                (ProPostgresDatabaseMetadataService) metadataService;
        try {
            proService.warmPrimaryKeyCache(database, schema, this);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to pre-warm PG primary key cache for schema "
                            + schema.getName() + ", falling back to lazy load: "
                            + e.getMessage());
        }
    }

    // ========================================================================
    // Table sub-object pre-registration
    // ========================================================================

    /**
     * Pre-registers a table's child objects:
     * <ol>
     *   <li>Columns: reuses already-found instances or registers them with a snapshotId</li>
     *   <li>Indexes: resolves plain column references via the table column map and
     *       registers them in allFound</li>
     *   <li>MySQL: pre-registers the primary key and foreign keys from bulk metadata</li>
     *   <li>Other databases: reuses or pre-caches a complete primary key</li>
     * </ol>
     */
    void preRegisterTableSubObjects(Table table) {
        // Columns: reuse found instances, otherwise register with a snapshotId.
        List<Column> columns = table.getColumns();
        if (columns != null) {
            // An index loop is used so found columns can replace entries in place; the table's
            // column list must therefore be mutable. Only found columns that already carry a
            // snapshotId are reused.
            for (int ci = 0; ci < columns.size(); ci++) {
                Column column = columns.get(ci);
                if (column.getSnapshotId() == null) {
                    Column existing = getAllFound().get(column, getSchemaComparisons());
                    if (existing != null && existing.getSnapshotId() != null) {
                        columns.set(ci, existing);
                    } else {
                        // Clear the complete marker before registering the column.
                        column.setAttribute("liquibase-complete", null);
                        registerPreResolved(column);
                    }
                }
            }
        }

        // Build column name map ONCE for index/PK/FK column resolution (used by all checks below)
        Map<String, Column> tableColumnsByName = buildTableColumnMap(table);

        // Indexes: resolve plain column refs via the column map; complex column refs
        // (descending/computed/prefixLength) are marked as referenced objects instead.
        List<Index> indexes = table.getIndexes();
        if (indexes != null) {
            for (Index index : indexes) {
                if (index.getSnapshotId() == null) {
                    // Column references are resolved before registration, so the registered index
                    // already holds the table's own Column objects.
                    resolveIndexColumns(index, tableColumnsByName);
                    registerPreResolved(index);
                }
            }
        }

        // MySQL: pre-register PK and FKs from bulk metadata.
        if (getDatabase() instanceof liquibase.database.core.MySQLDatabase) {
            // MySQL returns here, so the completed-PK path below applies only to other databases.
            preRegisterPrimaryKey(table, tableColumnsByName);
            preRegisterForeignKeys(table, tableColumnsByName);
            return;
        }

        PrimaryKey pk = table.getPrimaryKey();
        // Only a primary key marked complete is pre-cached; any other unsnapshotted PK is just
        // logged and left to normal processing.
        if (pk != null && pk.getSnapshotId() == null
                && Boolean.TRUE.equals(pk.getAttribute("liquibase-complete", Boolean.class))) {
            // Reuse an already-found PK; otherwise clear the complete marker and pre-cache it.
            PrimaryKey existing = get(pk);
            if (existing != null) {
                table.setPrimaryKey(existing);
            } else {
                pk.setAttribute("liquibase-complete", null);
                // preCacheInAllFound adds the PK without a snapshotId, unlike registerPreResolved.
                preCacheInAllFound(pk);
            }
        } else if (pk != null && pk.getSnapshotId() == null) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "PK " + pk.getName() + " on " + table.getName()
                            + " NOT pre-cached: liquibase-complete="
                            + pk.getAttribute("liquibase-complete", Object.class));
        }
    }

    /**
     * Builds a lowercase column-name-to-Column map for a table to avoid repeated
     * lookups by name. Called once per table in preRegisterTableSubObjects.
     */
    private Map<String, Column> buildTableColumnMap(Table table) {
        Map<String, Column> map = new HashMap<>();
        List<Column> tableColumns = table.getColumns();
        if (tableColumns != null) {
            for (Column c : tableColumns) {
                if (c.getName() != null) {
                    // Locale.US keeps lowercasing independent of the default locale. Names that
                    // differ only by case collide, and the last column wins.
                    map.put(c.getName().toLowerCase(Locale.US), c);
                }
            }
        }
        return map;
    }

    /**
     * Resolves plain column references in an index, replacing name-only stubs with
     * the actual Column objects from the table. Complex references (descending,
     * computed, prefixLength) get a snapshotId and are added to the referenced objects.
     */
    private void resolveIndexColumns(Index index, Map<String, Column> tableColumnsByName) {
        List<Column> indexColumns = index.getColumns();
        if (indexColumns == null) {
            return;
        }

        // Copy-on-write: the index keeps its original list unless at least one stub resolves.
        // Stubs with no matching table column stay as they are.
        List<Column> resolved = null; // lazy-init; null means no changes needed

        for (int i = 0; i < indexColumns.size(); i++) {
            Column stub = indexColumns.get(i);
            // Skip columns that are already snapshotted or have no name
            if (stub.getSnapshotId() != null || stub.getName() == null) {
                continue;
            }
            if (Boolean.TRUE.equals(stub.getDescending())
                    || Boolean.TRUE.equals(stub.getComputed())
                    || stub.getAttribute("prefixLength", Integer.class) != null) {
                // Complex column ref — mark as referenced object
                stub.setSnapshotId(SnapshotIdService.getInstance().generateId());
                // The stub itself receives the id, so the same object in the original or copied
                // list is the registered one.
                getReferencedObjects().add(stub);
                continue;
            }

            Column tableColumn = tableColumnsByName.get(stub.getName().toLowerCase(Locale.US));
            if (tableColumn != null) {
                if (resolved == null) {
                    resolved = new ArrayList<>(indexColumns);
                }
                resolved.set(i, tableColumn);
            }
        }

        if (resolved != null) {
            index.setColumns(resolved);
        }
    }

    /**
     * Pre-registers the table's primary key from bulk-cached primary key metadata,
     * populating its columns and backing index.
     */
    void preRegisterPrimaryKey(Table table, Map<String, Column> tableColumnsByName) {
        PrimaryKey pk = table.getPrimaryKey();
        if (pk == null || pk.getSnapshotId() != null) {
            return;
        }

        Database database = getDatabase();

        try {
            List<CachedRow> pkRows = DatabaseMetadataServiceFactory.getInstance()
                    .getService(database).getPrimaryKeys(database, table.getSchema(), table.getName(), this);
            // An empty result leaves the PK untouched and unregistered, so normal include()
            // handles it.
            if (pkRows.isEmpty()) {
                return;
            }
            for (CachedRow row : pkRows) {
                String columnName = row.getString("COLUMN_NAME");
                if (columnName != null) {
                    columnName = columnName.trim();
                }
                // KEY_SEQ is 1-based and addColumn takes a 0-based position. For example, KEY_SEQ
                // 2 goes to slot 1.
                short position = row.getShort("KEY_SEQ");
                String ascOrDesc = row.getString("ASC_OR_DESC");

                Boolean descending = null;
                if ("D".equals(ascOrDesc)) {
                    descending = true;
                } else if ("A".equals(ascOrDesc)) {
                    descending = false;
                }
                // computed is true exactly when descending is true, so the branch below is taken
                // only for "D" rows.
                boolean computed = descending != null && descending;

                Column pkColumn;
                if (Boolean.TRUE.equals(descending) || computed) {
                    // Complex column — create plain and register as referenced object
                    pkColumn = new Column(columnName).setDescending(descending).setComputed(computed).setRelation(table);
                    pkColumn.setSnapshotId(SnapshotIdService.getInstance().generateId());
                    getReferencedObjects().add(pkColumn);
                } else {
                    // Plain column — find or create from table
                    pkColumn = columnName != null
                            ? tableColumnsByName.get(columnName.toLowerCase(Locale.US))
                            : null;
                    // A column missing from the table map becomes a new name-only column tied to
                    // this table.
                    if (pkColumn == null) {
                        pkColumn = new Column(columnName).setDescending(descending).setComputed(computed).setRelation(table);
                    }
                }

                pk.addColumn(position - 1, pkColumn);
            }

            // Reuse the table index whose name matches the PK name, if any.
            Index backingIndex = null;
            List<Index> tableIndexes = table.getIndexes();
            if (tableIndexes != null && pk.getName() != null) {
                for (Index idx : tableIndexes) {
                    // The match ignores case. A PK with no name never matches and always gets a
                    // new index.
                    if (pk.getName().equalsIgnoreCase(idx.getName())) {
                        backingIndex = idx;
                        break;
                    }
                }
            }
            if (backingIndex == null) {
                // No matching index found — create one from the PK's column list.
                backingIndex = new Index().setRelation(table);
                // The PK's column list itself is passed to the index. Only a newly created index
                // is registered here; a matched one keeps its current registration state.
                backingIndex.setColumns(pk.getColumns());
                registerPreResolved(backingIndex);
            } else {
                // Rebuild the existing index's columns from the PK's columns.
                backingIndex.setColumns(pk.getColumns());
            }

            pk.setBackingIndex(backingIndex);

            // The PK is registered last, with its complete marker cleared, after its columns and
            // backing index are set.
            pk.setAttribute("liquibase-complete", null);
            registerPreResolved(pk);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to pre-cache PK for table " + table.getName()
                            + ", falling back to normal include(): " + e.getMessage());
        }
    }

    /**
     * Builds the table's outgoing foreign keys from bulk-cached foreign key metadata
     * and adds them to allFound.
     */
    void preRegisterForeignKeys(Table table, Map<String, Column> tableColumnsByName) {
        List<ForeignKey> outgoingFKs = table.getOutgoingForeignKeys();
        // Nothing is queried when the table reports no outgoing foreign keys.
        if (outgoingFKs == null || outgoingFKs.isEmpty()) {
            return;
        }

        Database database = getDatabase();
        List<CachedRow> allFkRows;
        try {
            // Single call for all FKs on this table.
            allFkRows = DatabaseMetadataServiceFactory.getInstance()
                    .getService(database).getForeignKeys(database, table.getSchema(),
                        database.correctObjectName(table.getName(), Table.class), null, this);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to pre-cache FKs for table " + table.getName()
                            + ", falling back to normal include(): " + e.getMessage());
            return;
        }

        if (allFkRows.isEmpty()) {
            return;
        }

        // Group result rows by FK name.
        // Using LinkedHashMap to preserve insertion order.
        Map<String, List<CachedRow>> rowsByFkName = new LinkedHashMap<>();
        for (CachedRow row : allFkRows) {
            String fkName = row.getString("FK_NAME");
            rowsByFkName.computeIfAbsent(fkName, k -> new ArrayList<>()).add(row);
        }

        // Build a ForeignKey object from each group and add to allFound.
        for (List<CachedRow> fkRows : rowsByFkName.values()) {
            ForeignKey fk = buildForeignKey(fkRows, table, database, tableColumnsByName);
            if (fk != null) {
                // Foreign keys are added to allFound directly and receive no snapshotId here.
                getAllFound().add(fk);
            }
        }
    }

    /**
     * Builds a {@link ForeignKey} object from cached result rows for a single FK.
     */
    private ForeignKey buildForeignKey(List<CachedRow> rows, Table fkTable, Database database,
                                        Map<String, Column> tableColumnsByName) {
        ForeignKey foreignKey = new ForeignKey();

        for (CachedRow row : rows) {
            String fkName = row.getString("FK_NAME");
            if (fkName != null) {
                fkName = fkName.trim();
            }
            // Name, table, referenced table and rules are rewritten on every row, so the last
            // row's values are kept.
            foreignKey.setName(fkName);
            foreignKey.setForeignKeyTable(fkTable);

            String fkColName = row.getString("FKCOLUMN_NAME");
            if (fkColName != null) {
                fkColName = fkColName.trim();
            }
            Column fkColumn = fkColName != null
                    ? tableColumnsByName.get(fkColName.toLowerCase(Locale.US))
                    : null;
            if (fkColumn == null) {
                fkColumn = new Column(fkColName).setRelation(fkTable);
            }

            // Resolve the primary key (referenced) table catalog/schema
            CatalogAndSchema pkTableSchema = ((AbstractJdbcDatabase) database).getSchemaFromJdbcInfo(
                    row.getString("PKTABLE_CAT"),
                    row.getString("PKTABLE_SCHEM"));
            // Each row creates a new referenced-table stub. Every PK column points at the stub
            // from its own row, while the FK keeps the one from the last row.
            Table tempPkTable = (Table) new Table()
                    .setName(row.getString("PKTABLE_NAME"))
                    .setSchema(new Schema(pkTableSchema.getCatalogName(), pkTableSchema.getSchemaName()));
            foreignKey.setPrimaryKeyTable(tempPkTable);

            String pkColName = row.getString("PKCOLUMN_NAME");
            if (pkColName != null) {
                pkColName = pkColName.trim();
            }
            Column pkColumn = new Column(pkColName).setRelation(tempPkTable);

            // Columns are appended in row order; no KEY_SEQ ordering is applied here.
            foreignKey.addForeignKeyColumn(fkColumn);
            foreignKey.addPrimaryKeyColumn(pkColumn);

            foreignKey.setUpdateRule(mapJdbcFkRule(row.getInt("UPDATE_RULE")));
            foreignKey.setDeleteRule(mapJdbcFkRule(row.getInt("DELETE_RULE")));

            // 0 is treated like importedKeyNotDeferrable
            short deferrability = row.getShort("DEFERRABILITY");
            if (deferrability == 0 || deferrability == DatabaseMetaData.importedKeyNotDeferrable) {
                foreignKey.setDeferrable(false);
                foreignKey.setInitiallyDeferred(false);
            } else if (deferrability == DatabaseMetaData.importedKeyInitiallyDeferred) {
                foreignKey.setDeferrable(true);
                foreignKey.setInitiallyDeferred(true);
            } else if (deferrability == DatabaseMetaData.importedKeyInitiallyImmediate) {
                foreignKey.setDeferrable(true);
                foreignKey.setInitiallyDeferred(false);
            }

            // A new backing index is built for each row from the FK columns collected so far, so
            // the one kept after the last row covers all of them.
            Index exampleIndex = new Index().setRelation(fkTable);
            exampleIndex.getColumns().addAll(foreignKey.getForeignKeyColumns());
            exampleIndex.addAssociatedWith("foreignKey");
            foreignKey.setBackingIndex(exampleIndex);
        }

        return foreignKey;
    }

    /**
     * Maps a JDBC FK constraint rule constant to a {@link ForeignKeyConstraintType}.
     */
    private static ForeignKeyConstraintType mapJdbcFkRule(Integer rule) {
        // A null or unrecognised rule code maps to importedKeyRestrict.
        if (rule == null) {
            return ForeignKeyConstraintType.importedKeyRestrict;
        }
        switch (rule) {
            case DatabaseMetaData.importedKeyCascade: return ForeignKeyConstraintType.importedKeyCascade;
            case DatabaseMetaData.importedKeySetNull: return ForeignKeyConstraintType.importedKeySetNull;
            case DatabaseMetaData.importedKeyNoAction: return ForeignKeyConstraintType.importedKeyNoAction;
            case DatabaseMetaData.importedKeySetDefault: return ForeignKeyConstraintType.importedKeySetDefault;
            case DatabaseMetaData.importedKeyRestrict: return ForeignKeyConstraintType.importedKeyRestrict;
            default: return ForeignKeyConstraintType.importedKeyRestrict;
        }
    }

    /**
     * Adds an object to {@code allFound} without assigning a snapshotId.
     */
    public void preCacheInAllFound(DatabaseObject object) {
        getAllFound().add(object);
    }

    /**
     * Assigns a snapshotId if the object has none and registers it in {@code allFound}.
     */
    public void registerPreResolved(DatabaseObject object) {
        if (object.getSnapshotId() == null) {
            // An existing snapshotId is kept, so calling this twice on one object does not change
            // its id.
            object.setSnapshotId(SnapshotIdService.getInstance().generateId());
        }
        getAllFound().add(object);
    }
}
