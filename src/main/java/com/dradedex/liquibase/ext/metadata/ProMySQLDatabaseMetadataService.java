package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.StandardCheckConstraintService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionCommandStep;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.StandardDatabaseMetadataService;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;
import liquibase.util.JdbcUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Bulk metadata service for MySQL that fetches metadata per schema instead of per table.
 * Bulk-fetches indexes/PKs/UCs (STATISTICS), FKs (KEY_COLUMN_USAGE + REFERENTIAL_CONSTRAINTS),
 * views (VIEWS), check constraints (CHECK_CONSTRAINTS), and sequences (MariaDB only),
 * with an optional async FK fetch on a separate connection.
 *
 * <p><b>MySQL/MariaDB only.</b> {@link #supports(Database)} requires
 * {@code instanceof MySQLDatabase}. The SQL strings here use MySQL
 * {@code INFORMATION_SCHEMA} column names ({@code COLLATION}, {@code NON_UNIQUE},
 * {@code SEQ_IN_INDEX}, {@code CHECK_CLAUSE}).
 */
public class ProMySQLDatabaseMetadataService extends StandardDatabaseMetadataService {

    /**
     * Column names for the synthetic primary key rows derived from STATISTICS data.
     */
    private static final String[] STATISTICS_COLUMNS = new String[]{
            "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER",
            "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
            "CARDINALITY", "PAGES", "FILTER_CONDITION", "KEY_SEQ", "PK_NAME",
            "INDEX_TYPE", "SUB_PART"
    };

    // Cached index data: table name -> List<CachedRow>
    private Map<String, List<CachedRow>> indexCache;
    // Cached FK data: table name -> List<CachedRow> containing KEY_COLUMN_USAGE columns plus UPDATE_RULE/DELETE_RULE
    private Map<String, List<CachedRow>> fkCache;
    // Cached PK data: table name -> List<CachedRow>
    private Map<String, List<CachedRow>> pkCache;
    // Cached UC data: table name -> List<CachedRow> with CONSTRAINT_NAME, TABLE_NAME, CONSTRAINT_SCHEM
    private Map<String, List<CachedRow>> ucCache;
    // Cached sequence data for MariaDB, populated by getSequences(). Keys: SEQUENCE_NAME, START_VALUE,
    // MIN_VALUE, MAX_VALUE, INCREMENT_BY, WILL_CYCLE (Y/N).
    private List<Map<String, Object>> sequenceCache;

    // Guards to avoid re-fetching once we know it will fail or was already fetched
    private boolean statisticsFetchAttempted;
    private boolean fkFetchAttempted;
    // Async FK fetch future — started early via startAsyncFkFetch(), awaited lazily in getForeignKeys()
    private volatile CompletableFuture<Void> fkFetchFuture;
    private boolean ucFetchAttempted;
    private boolean sequenceFetchAttempted;
    // Escaped schema name the instance caches were built for
    private String cachedSchema;
    // Scratch-data flag: TRUE once the caches belong to the snapshot that holds it
    private static final String LOADED_SENTINEL = "ProMySQLDb_loaded";

    /**
     * Takes precedence over the standard service for MySQL when a Pro license is valid.
     */
    @Override
    public int getPriority(Database database) {
        // The license check comes first, so without a valid Pro license this service never
        // outranks the standard one on any database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        if (database instanceof MySQLDatabase) {
            // Any MySQLDatabase instance gets 51, which includes MariaDB, as the MariaDBDatabase
            // checks in this class rely on.
            return 51;
        } else {
            return -1;
        }
    }

    /**
     * This mirrors getPriority: both the MySQL type and a valid Pro license are required.
     */
    @Override
    public boolean supports(Database database) {
        if ((database instanceof MySQLDatabase) && LicenseServiceUtils.isProLicenseValid()) {
            return true;
        }
        return false;
    }

    /**
     * Columns are not bulk-fetched; returning null leaves column lookup to the caller.
     */
    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    /**
     * If the snapshot belongs to a new outer operation (no TRUE "ProMySQLDb_loaded" flag in
     * scratch data), discard stale caches from any prior snapshot.
     * <p>
     * Joins any in-flight async FK fetch from the previous snapshot before
     * resetting the future, so that its merge writes cannot land in the instance
     * fields after they have been cleared.
     */
    private void ensureFreshForSnapshot(DatabaseSnapshot snapshot) {
        if (snapshot == null) return;
        if (Boolean.TRUE.equals(snapshot.getScratchData(LOADED_SENTINEL))) {
            return;
        }
        // New outer operation detected — join any in-flight async FK fetch from
        // the previous snapshot so its merge writes land before we reset caches.
        if (fkFetchFuture != null) {
            try {
                // Joining first matters because the task writes fkCache and fkFetchAttempted when
                // it finishes. If the fields were cleared before it ended, a stale FK map from the
                // previous snapshot could reappear. The task catches its own failures, so join
                // normally returns without throwing.
                fkFetchFuture.join();
            } catch (Exception ignored) {
                // A failed fetch only leaves the previous FK cache unset; it is cleared below anyway.
            }
            fkFetchFuture = null;
        }
        indexCache = null;
        pkCache = null;
        fkCache = null;
        ucCache = null;
        sequenceCache = null;
        statisticsFetchAttempted = false;
        fkFetchAttempted = false;
        ucFetchAttempted = false;
        sequenceFetchAttempted = false;
        // The sentinel is set only after every field is reset. Later calls with the same snapshot
        // then keep the caches, while a different snapshot object starts over.
        snapshot.setScratchData(LOADED_SENTINEL, Boolean.TRUE);
    }

    /**
     * Like ensureFreshForSnapshot, but also discards the caches when the requested schema
     * differs from the one they were built for.
     */
    private void ensureFreshForSchema(Database database, Schema schema, DatabaseSnapshot snapshot) {
        String schemaKey = resolveAndEscapeSchema(database, schema);
        if (snapshot != null && cachedSchema != null && !cachedSchema.equals(schemaKey)) {
            snapshot.setScratchData(LOADED_SENTINEL, Boolean.FALSE);
        }
        cachedSchema = schemaKey;
        ensureFreshForSnapshot(snapshot);
    }

    /**
     * getIndexInfo(Database, Schema, String, String, DatabaseSnapshot)
     *
     * Bulk-fetches all index metadata from INFORMATION_SCHEMA.STATISTICS on first call,
     * then serves all subsequent calls from the cache. Falls back to the standard
     * per-table query if the bulk fetch did not succeed.
     */
    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSchema(database, schema, snapshot);
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
        if (indexCache != null) {
            List<CachedRow> rows = BulkMetadataSupport.rowsForTable(indexCache, tableName);
            // If indexName is specified, filter to only that index
            if (indexName != null) {
                List<CachedRow> filtered = new ArrayList<>();
                for (CachedRow row : rows) {
                    // Index names compare case-insensitively. Every column row of a multi-column
                    // index matches, so one index can return several rows.
                    if (indexName.equalsIgnoreCase(row.getString("INDEX_NAME"))) {
                        filtered.add(row);
                    }
                }
                return filtered;
            }
            return rows;
        }
        return super.getIndexInfo(database, schema, tableName, indexName, snapshot);
    }

    /**
     * getForeignKeys(Database, Schema, String, String, DatabaseSnapshot)
     *
     * Waits for any in-flight async FK fetch (started earlier via
     * {@link #startAsyncFkFetch}) before checking the cache. If no async fetch
     * completed, falls back to a synchronous bulk fetch on first access.
     */
    @Override
    public List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName, DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSchema(database, schema, snapshot);
        // Wait for async fetch to complete (no-op if already done or never started)
        waitForAsyncFkFetch();

        if (!fkFetchAttempted) {
            // If the async task failed, fkFetchAttempted is still false here and the same queries
            // run again on the main connection. If it succeeded, this branch is skipped.
            bulkFetchForeignKeys(database, schema, snapshot);
        }
        if (fkCache != null) {
            List<CachedRow> rows = BulkMetadataSupport.rowsForTable(fkCache, tableName);
            if (fkName != null) {
                List<CachedRow> filtered = new ArrayList<>();
                for (CachedRow row : rows) {
                    // FK names compare case-insensitively, and each column of a multi-column key
                    // is a separate matching row.
                    if (fkName.equalsIgnoreCase(row.getString("FK_NAME"))) {
                        filtered.add(row);
                    }
                }
                return filtered;
            }
            return rows;
        }
        return super.getForeignKeys(database, schema, tableName, fkName, snapshot);
    }

    /**
     * getPrimaryKeys(Database, Schema, String, DatabaseSnapshot)
     *
     * Derives primary key metadata from the STATISTICS cache (rows where
     * INDEX_NAME = 'PRIMARY'). Falls back to the standard per-table query if the
     * bulk fetch did not succeed.
     */
    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSchema(database, schema, snapshot);
        // Ensure STATISTICS cache is populated (it already contains PK rows via INDEX_NAME = 'PRIMARY')
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
        if (pkCache != null) {
            return BulkMetadataSupport.rowsForTable(pkCache, tableName);
        }
        return super.getPrimaryKeys(database, schema, tableName, snapshot);
    }

    /**
     * getUniqueConstraints(Database, Schema, String, DatabaseSnapshot)
     *
     * Derives unique constraints from the already-cached STATISTICS data by filtering
     * for unique indexes (NON_UNIQUE = 0) whose INDEX_NAME is not 'PRIMARY'.
     *
     * Returns null to fall back to per-table query if STATISTICS cache is not
     * available (i.e., bulk fetch was not performed).
     */
    @Override
    public List<CachedRow> getUniqueConstraints(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSchema(database, schema, snapshot);
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
        // Derive from STATISTICS cache: unique, non-PRIMARY indexes are unique constraints
        if (indexCache == null) {
            // STATISTICS cache not available -- fall back to per-table query
            return null;
        }
        if (!ucFetchAttempted) {
            buildUcCacheFromStatistics();
        }
        if (ucCache == null) {
            return null;
        }
        // Return cached UC data for the requested table
        List<CachedRow> rows = ucCache.get(tableName);
        if (rows != null) {
            return rows;
        }
        // No UC for this table -- return empty list (not null, since we have the cache)
        return new ArrayList<>();
    }

    /**
     * getViews(Database, String, String, String, DatabaseSnapshot)
     *
     * Bulk-fetches all view metadata from INFORMATION_SCHEMA.VIEWS on first call
     * for a given catalog/schema, then serves subsequent per-view calls from the cache.
     */
    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        // The cast relies on supports() accepting only MySQLDatabase instances.
        return getViewsWithBulkCaching((MySQLDatabase) database, catalogName, schemaName, viewName, snapshot);
    }

    /**
     * Get cached view data, or perform bulk fetch if not already cached for this schema.
     * For MySQL, uses JDBC PreparedStatement directly.
     */
    private List<CachedRow> getViewsWithBulkCaching(MySQLDatabase database, String catalogName, String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Build a cache key from catalog and schema
        String resolvedSchema = (schemaName != null) ? schemaName : (catalogName != null) ? catalogName : database.getDefaultSchemaName();
        // The view cache lives in the snapshot's scratch data rather than in instance fields, so
        // ensureFreshForSnapshot does not clear it. A null catalog becomes the text "null" in the
        // key.
        String cacheKey = "ProMySQLViews_" + catalogName + "_" + resolvedSchema;
        @SuppressWarnings("unchecked")
        Map<String, CachedRow> cachedViews = (Map<String, CachedRow>) snapshot.getScratchData(cacheKey);

        if (cachedViews == null) {
            // Bulk-load all views for this schema
            Scope.getCurrentScope().getLog(getClass()).info("Loading views (with definitions) for schema " + resolvedSchema + "...");
            cachedViews = bulkLoadViewsForSchema(database, resolvedSchema);
            snapshot.setScratchData(cacheKey, cachedViews);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded " + cachedViews.size() + " views for schema " + resolvedSchema);
        }

        // Build result list based on requested viewName
        List<CachedRow> result = new ArrayList<>();
        if (viewName != null) {
            // Return only the requested view
            CachedRow cached = cachedViews.get(viewName);
            if (cached != null) {
                result.add(cached);
            }
        } else {
            // Return all views for this schema
            result.addAll(cachedViews.values());
        }
        return result;
    }

    /**
     * Bulk-load all view metadata for a schema using JDBC.
     * Returns a Map of viewName -> CachedRow for fast per-view lookup.
     */
    private Map<String, CachedRow> bulkLoadViewsForSchema(MySQLDatabase database, String schemaName) throws DatabaseException {
        // The LEFT JOIN keeps views that have no matching TABLES row, and their REMARKS is null.
        // The schema goes in TABLE_CAT and TABLE_SCHEM is null, since MySQL exposes schemas as
        // JDBC catalogs.
        String sql = "SELECT v.TABLE_SCHEMA AS TABLE_CAT, " +
                     "NULL AS TABLE_SCHEM, " +
                     "v.TABLE_NAME AS TABLE_NAME, " +
                     "'VIEW' AS TABLE_TYPE, " +
                     "t.TABLE_COMMENT AS REMARKS, " +
                     "v.VIEW_DEFINITION AS OBJECT_BODY " +
                     "FROM INFORMATION_SCHEMA.VIEWS v " +
                     "LEFT JOIN INFORMATION_SCHEMA.TABLES t " +
                     "  ON t.TABLE_SCHEMA = v.TABLE_SCHEMA " +
                     " AND t.TABLE_NAME = v.TABLE_NAME " +
                     " AND t.TABLE_TYPE = 'VIEW' " +
                     "WHERE v.TABLE_SCHEMA = ? " +
                     "ORDER BY v.TABLE_NAME";

        try {
            // Only the statement and result set are closed; the connection belongs to the database
            // object and stays open.
            Connection rawConn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            Map<String, CachedRow> viewsByName = new LinkedHashMap<>();

            try (PreparedStatement stmt = rawConn.prepareStatement(sql)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);
                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    Scope.getCurrentScope().getLog(getClass()).fine("Query took " + (endTime - startTime) / 1_000_000 + " ms: " + sql);
                    while (rs.next()) {
                        CachedRow row = createCachedRowFromViewResult(rs);
                        String name = rs.getString("TABLE_NAME");
                        // Rows with a null name are skipped because they could never be looked up.
                        if (name != null) {
                            viewsByName.put(name, row);
                        }
                    }
                }
            }

            return viewsByName;
        } catch (SQLException e) {
            throw new DatabaseException("Error bulk loading MySQL view metadata for schema: " + schemaName, e);
        }
    }

    /**
     * Convert a ResultSet row from the bulk view query into a CachedRow.
     */
    private CachedRow createCachedRowFromViewResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("TABLE_CAT", rs.getString("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
        rowData.put("TABLE_NAME", rs.getString("TABLE_NAME"));
        rowData.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
        rowData.put("REMARKS", rs.getString("REMARKS"));
        // A blank or whitespace-only definition is stored as null.
        rowData.put("OBJECT_BODY", StringUtils.trimToNull(rs.getString("OBJECT_BODY")));
        return new CachedRow(rowData);
    }

    /**
     * Derives unique constraint metadata from the cached STATISTICS data.
     * Unique indexes (NON_UNIQUE = 0) with a name other than 'PRIMARY' are UCs.
     * Each UC row contains CONSTRAINT_NAME, TABLE_NAME and CONSTRAINT_SCHEM.
     */
    private void buildUcCacheFromStatistics() {
        // Set first, so a second call in the same snapshot never rebuilds. The map is built
        // locally and published at the end.
        ucFetchAttempted = true;
        Map<String, List<CachedRow>> cache = new HashMap<>();
        int totalConstraints = 0;

        for (Map.Entry<String, List<CachedRow>> entry : indexCache.entrySet()) {
            String tableName = entry.getKey();
            // Track seen index names to avoid duplicates (each index appears once per column)
            Set<String> seenIndexNames = new HashSet<>();
            for (CachedRow row : entry.getValue()) {
                String indexName = row.getString("INDEX_NAME");
                Object nonUniqueObj = row.get("NON_UNIQUE");
                // NON_UNIQUE may arrive as a Number or as text. Both 0 and "0" count as unique,
                // and null does not.
                boolean isUnique = nonUniqueObj != null
                    && (nonUniqueObj instanceof Number ? ((Number) nonUniqueObj).intValue() == 0 : "0".equals(nonUniqueObj.toString()));
                // A unique constraint is a non-primary, unique index (NON_UNIQUE = 0)
                if (!"PRIMARY".equals(indexName) && isUnique && seenIndexNames.add(indexName)) {
                    Map<String, Object> ucRow = new HashMap<>(3);
                    ucRow.put("CONSTRAINT_NAME", indexName);
                    ucRow.put("TABLE_NAME", tableName);
                    ucRow.put("CONSTRAINT_SCHEM", null);
                    cache.computeIfAbsent(tableName, k -> new ArrayList<>()).add(new CachedRow(ucRow));
                    totalConstraints++;
                }
            }
        }
        this.ucCache = cache;
        Scope.getCurrentScope().getLog(getClass()).info(
            "Derived " + totalConstraints + " unique constraints from STATISTICS cache (" + cache.size() + " tables) — no TABLE_CONSTRAINTS query needed");
    }

    // --- Bulk fetch helpers ---

    /**
     * Bulk-fetch index metadata (STATISTICS) and PK metadata (filtered from STATISTICS).
     * Indexes include PRIMARY rows in the cache since MySQL/MariaDB stores PKs in STATISTICS
     * with INDEX_NAME = 'PRIMARY'. Unique constraints are derived from the same data via
     * {@link #buildUcCacheFromStatistics()}, avoiding a separate TABLE_CONSTRAINTS query.
     */
    private void bulkFetchStatistics(Database database, Schema schema, DatabaseSnapshot snapshot) {
        // This is set before the query, so a failed or unbuildable fetch is not retried within the
        // same snapshot. The getters then use per-table queries for the rest of it.
        statisticsFetchAttempted = true;
        try {
            String sql = buildStatisticsSql(database, schema);
            if (sql == null) {
                return; // could not build query
            }
            Scope.getCurrentScope().getLog(getClass()).info("Starting synchronous STATISTICS bulk fetch");
            List<CachedRow> allRows = executeQuery(sql, database);
            populateStatisticsCaches(allRows);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Failed to bulk-fetch statistics metadata, falling back to per-table: " + e.getMessage());
            // Leave caches null so the getters fall back to per-table queries
        }
    }

    /**
     * Build the SQL to fetch ALL index metadata from INFORMATION_SCHEMA.STATISTICS for the given schema.
     */
    private String buildStatisticsSql(Database database, Schema schema) {
        try {
            // MySQL exposes the schema as the JDBC catalog
            CatalogAndSchema catalogAndSchema = new CatalogAndSchema(
                ((AbstractJdbcDatabase) database).getJdbcCatalogName(schema),
                ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema)
            ).customize(database);
            String schemaName = database.correctObjectName(catalogAndSchema.getCatalogName(), Catalog.class);
            // FILTER_CONDITION carries the functional index expression only where the EXPRESSION
            // column is read. MySQL 5.7 and 8.0.12 keep NULL, while 8.0.13 and 8.4.0 use
            // EXPRESSION. MariaDB always keeps NULL, whatever its version.
            String filterConditionValue = "NULL";
            // Functional index expressions are read from the EXPRESSION column on newer MySQL (not MariaDB)
            if (!(database instanceof MariaDBDatabase) &&
                (database.getDatabaseMajorVersion() > 8 ||
                 (database.getDatabaseMajorVersion() == 8 && ((MySQLDatabase) database).getDatabasePatchVersion() >= 13) ||
                 (database.getDatabaseMajorVersion() == 8 && database.getDatabaseMinorVersion() > 0))) {
                filterConditionValue = "EXPRESSION";
            }
            // TYPE 3 is the JDBC DatabaseMetaData.tableIndexOther value, and PAGES is fixed at 0.
            // The schema is inlined as an escaped string literal because executeQuery takes
            // finished SQL text. There is no ORDER BY, so rows arrive in server order.
            return "SELECT TABLE_CATALOG AS TABLE_CAT, " +
                   "TABLE_SCHEMA AS TABLE_SCHEM, " +
                   "TABLE_NAME, " +
                   "NON_UNIQUE, " +
                   "NULL AS INDEX_QUALIFIER, " +
                   "INDEX_NAME," +
                   "3 AS TYPE, " +
                   "SEQ_IN_INDEX AS ORDINAL_POSITION, " +
                   "COLUMN_NAME, " +
                   "COLLATION AS ASC_OR_DESC, " +
                   "CARDINALITY, " +
                   "0 AS PAGES, " +
                   filterConditionValue + " AS FILTER_CONDITION, " +
                   "SEQ_IN_INDEX AS KEY_SEQ, " +
                   "INDEX_NAME AS PK_NAME, " +
                   "INDEX_TYPE, " +
                   "SUB_PART " +
                   "FROM INFORMATION_SCHEMA.STATISTICS " +
                   "WHERE TABLE_SCHEMA = '" + database.escapeStringForDatabase(schemaName) + "'";
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to build STATISTICS SQL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Convert a STATISTICS row to a PK row. STATISTICS and PK queries return the same columns
     * so we simply carry over matching values.
     */
    private static CachedRow toPrimaryKeyRow(CachedRow statisticsRow) {
        // Only the listed columns are copied; any other key on the statistics row is dropped.
        Map<String, Object> pkRow = new HashMap<>(STATISTICS_COLUMNS.length);
        for (String column : STATISTICS_COLUMNS) {
            pkRow.put(column, statisticsRow.get(column));
        }
        // PK rows carry the schema in TABLE_CAT instead of TABLE_SCHEM
        pkRow.put("TABLE_CAT", statisticsRow.getString("TABLE_SCHEM"));
        pkRow.put("TABLE_SCHEM", null);
        return new CachedRow(pkRow);
    }

    /**
     * Populate indexCache (all index metadata) and pkCache (PK rows derived from PRIMARY indexes).
     */
    private void populateStatisticsCaches(List<CachedRow> allRows) {
        Map<String, List<CachedRow>> idxCache = new HashMap<>();
        Map<String, List<CachedRow>> primaryKeyCache = new HashMap<>();

        for (CachedRow row : allRows) {
            String tableName = row.getString("TABLE_NAME");
            // Indexes cache: all index rows keyed by table name, PRIMARY rows included
            idxCache.computeIfAbsent(tableName, k -> new ArrayList<>()).add(row);

            // PK cache: filter for PRIMARY index rows
            String indexName = row.getString("INDEX_NAME");
            // This is an exact-case match on the name MySQL gives every primary key index.
            if ("PRIMARY".equals(indexName)) {
                // Convert STATISTICS columns to PK query column names
                primaryKeyCache.computeIfAbsent(tableName, k -> new ArrayList<>()).add(toPrimaryKeyRow(row));
            }
        }
        // Both fields are assigned only after the loop, so a getter never sees a half-built map.
        // An exception before this point leaves them null, and the getters then use per-table
        // queries.
        this.indexCache = idxCache;
        this.pkCache = primaryKeyCache;

        Scope.getCurrentScope().getLog(getClass()).info(
            "Bulk-fetched " + allRows.size() + " statistics rows (indexes: " + idxCache.size()
            + " tables, PKs: " + primaryKeyCache.size() + " tables)");
    }

    /**
     * Start the FK metadata fetch asynchronously. {@link #getForeignKeys} will wait for
     * this future and use the cached data.
     *
     * <p>The background queries run on a separate connection opened by
     * {@link #openParallelConnection()} rather than on {@code database.getConnection()},
     * so they do not share a JDBC connection with other threads. If no such connection
     * can be opened, nothing is started and {@link #getForeignKeys} fetches synchronously.
     */
    public void startAsyncFkFetch(Database database, Schema schema, DatabaseSnapshot snapshot) {
        ensureFreshForSchema(database, schema, snapshot);
        // At most one FK fetch runs per snapshot: either a finished synchronous fetch or an
        // already started future stops a second one.
        if (fkFetchAttempted || fkFetchFuture != null) {
            return;
        }

        // Open a dedicated connection for background FK queries.
        DatabaseConnection parallelDbConn = openParallelConnection();
        // No connection means no future, so getForeignKeys does the synchronous fetch.
        if (parallelDbConn == null) {
            return;
        }

        // Resolve schema names now (on the calling thread) so the background task
        // doesn't call correctObjectName/customize on the shared database object.
        String escapedSchema = resolveAndEscapeSchema(database, schema);
        if (escapedSchema == null) {
            // The task never starts, so the connection it would have closed is closed here.
            closeConnection(parallelDbConn);
            return;
        }

        Scope.getCurrentScope().getLog(getClass()).info("Starting async FK bulk fetch for schema " + escapedSchema);
        // try/finally guarantees close even if fetchAndMergeForeignKeys throws.
        // closeConnection itself swallows close exceptions, so no nested try.
        fkFetchFuture = CompletableFuture.runAsync(() -> {
            try {
                Connection rawConn = ((JdbcConnection) parallelDbConn).getUnderlyingConnection();
                fetchAndMergeForeignKeys(rawConn, escapedSchema);
            } finally {
                closeConnection(parallelDbConn);
            }
        });
    }

    /**
     * Wait for the async FK fetch to complete. No-op if no fetch was started or
     * if it already completed.
     */
    private void waitForAsyncFkFetch() {
        CompletableFuture<Void> future = fkFetchFuture;
        if (future != null) {
            // join would rethrow a task failure wrapped in CompletionException. The task body
            // catches its own exceptions and closeConnection swallows close errors, so this
            // returns normally once the task ends.
            future.join();
        }
    }

    /**
     * Bulk-fetch FK metadata synchronously on the database's own connection. Used when
     * no async fetch has completed successfully.
     */
    private void bulkFetchForeignKeys(Database database, Schema schema, DatabaseSnapshot snapshot) {
        fkFetchAttempted = true;
        String escapedSchema = resolveAndEscapeSchema(database, schema);
        // fkFetchAttempted is already true, so when schema resolution fails no bulk fetch is tried
        // again in this snapshot and getForeignKeys uses per-table queries.
        if (escapedSchema == null) return;

        Scope.getCurrentScope().getLog(getClass()).info("Starting synchronous FK bulk fetch for schema " + escapedSchema);
        try {
            String kcuSql = buildKcuSql(escapedSchema);
            String rcSql = buildRcSql(escapedSchema);
            List<CachedRow> kcuRows = executeQuery(kcuSql, database);
            List<CachedRow> rcRows = executeQuery(rcSql, database);
            // Both queries finish before the merge, so an error in either one leaves fkCache null.
            mergeFkResults(kcuRows, rcRows);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to bulk-fetch FK metadata: " + e.getMessage());
            // fkCache stays null → getForeignKeys falls back to the per-table query
        }
    }

    /**
     * Fetch FK data on the raw connection (called from async task).
     */
    private void fetchAndMergeForeignKeys(Connection rawConn, String escapedSchema) {
        try {
            String kcuSql = buildKcuSql(escapedSchema);
            String rcSql = buildRcSql(escapedSchema);
            // Both queries use the parallel connection; the database's own connection is never
            // used on this thread.
            List<CachedRow> kcuRows = executeQueryOnRawConnection(rawConn, kcuSql);
            List<CachedRow> rcRows = executeQueryOnRawConnection(rawConn, rcSql);
            mergeFkResults(kcuRows, rcRows);
            // Mark attempted AFTER successful merge — avoids a race where readers
            // see fkFetchAttempted=true but fkCache is still null
            fkFetchAttempted = true;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Async FK fetch failed: " + e.getMessage());
            // fkCache stays null → synchronous fallback in bulkFetchForeignKeys() will retry
        }
    }

    /**
     * Build the KEY_COLUMN_USAGE SQL for FK metadata.
     */
    private String buildKcuSql(String escapedSchema) {
        // FK rows put the schema in the *_CAT columns and null in *_SCHEM, the same layout as the
        // view and PK rows. The IS NOT NULL filter drops primary and unique key entries, which
        // KEY_COLUMN_USAGE lists as well.
        return "SELECT REFERENCED_TABLE_SCHEMA AS PKTABLE_CAT, "
                + "NULL AS PKTABLE_SCHEM, "
                + "REFERENCED_TABLE_NAME AS PKTABLE_NAME, "
                + "REFERENCED_COLUMN_NAME AS PKCOLUMN_NAME, "
                + "TABLE_SCHEMA AS FKTABLE_CAT, "
                + "NULL AS FKTABLE_SCHEM, "
                + "TABLE_NAME AS FKTABLE_NAME, "
                + "COLUMN_NAME AS FKCOLUMN_NAME, "
                + "ORDINAL_POSITION AS KEY_SEQ, "
                + "CONSTRAINT_NAME AS FK_NAME, "
                + "REFERENCED_TABLE_NAME AS PK_NAME, "
                // Deferrability is not read from the database; 7 = not deferrable
                + "7 AS DEFERRABILITY "
                + "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
                + "WHERE TABLE_SCHEMA = '" + escapedSchema + "' "
                + "  AND REFERENCED_TABLE_NAME IS NOT NULL";
    }

    /**
     * Build the REFERENTIAL_CONSTRAINTS SQL for FK metadata.
     */
    private String buildRcSql(String escapedSchema) {
        // Only the rule columns are read; they are matched to KCU rows by CONSTRAINT_NAME.
        return "SELECT CONSTRAINT_NAME, UPDATE_RULE, DELETE_RULE "
                + "FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS "
                + "WHERE CONSTRAINT_SCHEMA = '" + escapedSchema + "'";
    }

    /**
     * Merge KCU and RC results into the fkCache: each KCU row gets the UPDATE_RULE and
     * DELETE_RULE of its constraint, and rows are grouped by FKTABLE_NAME.
     */
    private void mergeFkResults(List<CachedRow> kcuRows, List<CachedRow> rcRows) {
        // rule mapping: CASCADE=0, RESTRICT=1, NO ACTION=1, SET NULL=2, SET DEFAULT=4
        Map<String, int[]> rulesMap = new HashMap<>();
        for (CachedRow row : rcRows) {
            String name = row.getString("CONSTRAINT_NAME");
            // Index 0 holds the update rule and index 1 the delete rule, and they are read back in
            // that order below.
            int[] rules = new int[]{mapRule(row.getString("UPDATE_RULE")), mapRule(row.getString("DELETE_RULE"))};
            rulesMap.put(name, rules);
        }

        // merge KCU + RC results into fkCache, keyed by FKTABLE_NAME as returned by the database
        Map<String, List<CachedRow>> cache = new HashMap<>();
        for (CachedRow row : kcuRows) {
            String fkName = row.getString("FK_NAME");
            // A constraint with no REFERENTIAL_CONSTRAINTS row gets 1 for both rules, the same
            // value mapRule gives RESTRICT and NO ACTION.
            int[] rules = rulesMap.getOrDefault(fkName, new int[]{1, 1}); // default RESTRICT/RESTRICT
            // The KCU rows are changed in place, so these same rows are the ones cached and later
            // returned.
            row.set("UPDATE_RULE", rules[0]);
            row.set("DELETE_RULE", rules[1]);
            // A multi-column foreign key yields one row per column, each carrying the same rules.
            // KEY_SEQ keeps the column order: a key on (a, b) gives rows with KEY_SEQ 1 and 2.
            cache.computeIfAbsent(row.getString("FKTABLE_NAME"), k -> new ArrayList<>()).add(row);
        }
        this.fkCache = cache;
        Scope.getCurrentScope().getLog(getClass()).info(
            "Bulk-fetched " + kcuRows.size() + " foreign key rows");
    }

    /**
     * Resolve the database schema name for a Schema object and escape it for SQL.
     * Returns null if resolution fails.
     */
    private String resolveAndEscapeSchema(Database database, Schema schema) {
        try {
            CatalogAndSchema catalogAndSchema = new CatalogAndSchema(
                ((AbstractJdbcDatabase) database).getJdbcCatalogName(schema),
                ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema)
            ).customize(database);
            String schemaName = database.correctObjectName(catalogAndSchema.getCatalogName(), Catalog.class);
            // The result is escaped once here, and callers inline it directly between single
            // quotes.
            return database.escapeStringForDatabase(schemaName);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to resolve schema name: " + e.getMessage());
            return null;
        }
    }

    /**
     * Open a new, dedicated {@link DatabaseConnection} for the background FK fetch,
     * using the URL and credentials of the {@link CommandScope} stored on the current
     * Scope under "proSnapshotCommandScope" and the Scope's {@link ResourceAccessor}.
     *
     * <p>Returns null if no CommandScope is bound or the connection cannot be opened.
     */
    private DatabaseConnection openParallelConnection() {
        // The caller must bind a CommandScope under exactly this key, and its URL and credentials
        // open the second connection.
        CommandScope commandScope = Scope.getCurrentScope().get(
            "proSnapshotCommandScope", CommandScope.class);
        if (commandScope == null) {
            // Not an error: the synchronous fetch in getForeignKeys() is used instead.
            Scope.getCurrentScope().getLog(getClass()).fine(
                "CommandScope not available — parallel FK fetch skipped");
            return null;
        }
        try {
            String url = commandScope.getArgumentValue(DbUrlConnectionCommandStep.URL_ARG);
            String username = commandScope.getArgumentValue(DbUrlConnectionCommandStep.USERNAME_ARG);
            String password = commandScope.getArgumentValue(DbUrlConnectionCommandStep.PASSWORD_ARG);
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
            return DatabaseFactory.getInstance().openConnection(
                    url, username, password, null, resourceAccessor);
        } catch (Exception e) {
            // Recoverable: the synchronous fetch in getForeignKeys() is used instead.
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Failed to open parallel connection for FK fetch: " + e.getMessage());
            return null;
        }
    }

    /**
     * Close the parallel connection opened by {@link #openParallelConnection()}.
     * Close exceptions are only logged at fine level.
     */
    private void closeConnection(DatabaseConnection conn) {
        if (conn == null) return;
        // Close failures are only logged, so the async task's finally block never throws from
        // here.
        try {
            conn.close();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Failed to close parallel connection: " + e.getMessage());
        }
    }

    /**
     * Execute a single SQL query on a raw JDBC {@link Connection} and return
     * the result rows as {@link CachedRow}s. Used by the async FK fetch
     * (see {@link #startAsyncFkFetch}). Throws an unchecked exception if the query fails.
     */
    private List<CachedRow> executeQueryOnRawConnection(Connection conn, String sql) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            return buildCachedRows(rs);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Parallel FK query failed: " + e.getMessage());
            throw new IllegalStateException("Parallel FK query failed", e);
        } finally {
            JdbcUtil.close(rs, stmt);
        }
    }

    /**
     * Convert a {@link ResultSet} to a list of {@link CachedRow}s keyed by the
     * upper-cased column labels; string values are trimmed.
     */
    private List<CachedRow> buildCachedRows(ResultSet rs) throws SQLException {
        ResultSetMetaData rsMeta = rs.getMetaData();
        int columnCount = rsMeta.getColumnCount();
        List<CachedRow> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>(columnCount);
            for (int i = 1; i <= columnCount; i++) {
                // Labels are upper-cased with Locale.US so keys do not depend on the default
                // locale. SQL aliases become the keys.
                String key = rsMeta.getColumnLabel(i).toUpperCase(Locale.US);
                Object value = rs.getObject(i);
                if (value instanceof String) {
                    // String values are trimmed, so padded values match their plain names.
                    value = ((String) value).trim();
                }
                row.put(key, value);
            }
            rows.add(new CachedRow(row));
        }
        return rows;
    }

    /**
     * Ensure the STATISTICS cache is populated for the given snapshot.
     */
    public void ensureStatisticsLoaded(Database database, Schema schema, DatabaseSnapshot snapshot) {
        ensureFreshForSchema(database, schema, snapshot);
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
    }

    /**
     * Build a unique constraint column cache from the cached STATISTICS data: each
     * column of a unique, non-PRIMARY index becomes one entry in a
     * {@code Map<String, List<Map<String, ?>>>} where the key is
     * {@code schema_TABLENAME_constraintName} and each value is a
     * {@code Map} with CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME, CONSTRAINT_CONTAINER.
     *
     * <p>Returns null if the STATISTICS cache is not available.
     */
    public Map<String, List<Map<String, ?>>> buildUniqueConstraintColumnCache() {
        // This does not trigger a fetch. It returns null when no STATISTICS fetch has run in this
        // snapshot or the fetch failed; ensureStatisticsLoaded runs it.
        if (indexCache == null) {
            return null;
        }

        Map<String, List<Map<String, ?>>> cache = new ConcurrentHashMap<>();
        for (Map.Entry<String, List<CachedRow>> entry : indexCache.entrySet()) {
            String tableName = entry.getKey();
            for (CachedRow row : entry.getValue()) {
                Object nonUniqueObj = row.get("NON_UNIQUE");
                // Same uniqueness test as in buildUcCacheFromStatistics: Number 0 or text "0" is
                // unique, and null is not.
                boolean isUnique = nonUniqueObj != null
                    && (nonUniqueObj instanceof Number ? ((Number) nonUniqueObj).intValue() == 0 : "0".equals(nonUniqueObj.toString()));
                String indexName = row.getString("INDEX_NAME");
                // Every column row is added here, without de-duplication. Index uq_ab on (a, b) in
                // schema app, table t gives key "app_t_uq_ab" with two entries, in the order the
                // STATISTICS rows were fetched.
                if (isUnique && !"PRIMARY".equals(indexName)) {
                    // TABLE_SCHEM on index rows holds the schema, because only PK rows move it
                    // into TABLE_CAT.
                    String schemaName = row.getString("TABLE_SCHEM");
                    String cacheKey = schemaName + "_" + tableName + "_" + indexName;
                    Map<String, Object> ucRow = new HashMap<>(4);
                    ucRow.put("CONSTRAINT_NAME", indexName);
                    ucRow.put("TABLE_NAME", tableName);
                    ucRow.put("COLUMN_NAME", row.getString("COLUMN_NAME"));
                    ucRow.put("CONSTRAINT_CONTAINER", schemaName);
                    cache.computeIfAbsent(cacheKey, k -> new ArrayList<>()).add(ucRow);
                }
            }
        }
        return cache;
    }

    /**
     * Maps a REFERENTIAL_CONSTRAINTS rule name to the number stored in UPDATE_RULE/DELETE_RULE.
     * Null and unknown names give 1, and NO ACTION also gives 1, the same as RESTRICT. Matching is
     * exact and case-sensitive, so "cascade" maps to 1.
     */
    static int mapRule(String rule) {
        if (rule == null) return 1; // RESTRICT
        switch (rule) {
            case "CASCADE": return 0;
            case "RESTRICT": return 1;
            case "SET NULL": return 2;
            case "NO ACTION": return 1;
            case "SET DEFAULT": return 4;
            default: return 1;
        }
    }

    /**
     * Bulk-fetch sequence metadata for all sequences in a schema.
     * <p>
     * <b>MariaDB only.</b> Returns null for any other database.
     * <p>
     * MariaDB lists sequences in INFORMATION_SCHEMA.TABLES (with TABLE_TYPE = 'SEQUENCE');
     * each sequence's metadata is then read from the sequence itself.
     * <p>
     * QUERIES
     * <p>
     * 1. Name enumeration (1 query per schema):
     * <pre>
     * SELECT TABLE_NAME AS SEQUENCE_NAME
     * FROM INFORMATION_SCHEMA.TABLES
     * WHERE TABLE_SCHEMA = '&lt;schema&gt;'
     *   AND TABLE_TYPE = 'SEQUENCE'
     * ORDER BY TABLE_NAME
     * </pre>
     * <p>
     * 2. Per-sequence metadata (1 query per sequence):
     * <pre>
     * SELECT '&lt;seqName&gt;' AS SEQUENCE_NAME,
     *        START_VALUE, MINIMUM_VALUE AS MIN_VALUE, MAXIMUM_VALUE AS MAX_VALUE,
     *        INCREMENT AS INCREMENT_BY, CYCLE_OPTION AS WILL_CYCLE
     * FROM &lt;schema&gt;.&lt;seqName&gt;
     * </pre>
     *
     * @return List of Maps with uppercase string keys, or null if the database is not MariaDB
     */
    public List<Map<String, Object>> getSequences(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        // The MariaDB check comes before ensureFreshForSnapshot, so a call for any other database
        // returns null without touching any cache.
        if (!(database instanceof MariaDBDatabase)) {
            return null;
        }
        ensureFreshForSchema(database, schema, snapshot);

        // The fetch runs at most once per snapshot. If it threw, sequenceCache stays null and
        // later calls in the same snapshot return null without querying again.
        if (sequenceFetchAttempted) {
            return sequenceCache;
        }
        sequenceFetchAttempted = true;

        try {
            String schemaName = schema.getName();

            // Step 1: Get list of sequence names (stored as TABLE_TYPE = 'SEQUENCE').
            String namesSql = "SELECT TABLE_NAME AS SEQUENCE_NAME " +
                "FROM INFORMATION_SCHEMA.TABLES " +
                "WHERE TABLE_SCHEMA = '" + database.escapeStringForDatabase(schemaName) + "' " +
                "AND TABLE_TYPE = 'SEQUENCE' " +
                "ORDER BY TABLE_NAME";

            List<CachedRow> nameRows = executeQuery(namesSql, database);

            if (nameRows.isEmpty()) {
                // No sequences in this schema -- cache an empty list to avoid re-querying
                sequenceCache = new ArrayList<>();
                Scope.getCurrentScope().getLog(getClass()).info(
                    "No sequences found for schema " + schemaName);
                return sequenceCache;
            }

            // Step 2: For each sequence, fetch its metadata into a Map with uppercase keys.
            List<Map<String, Object>> results = new ArrayList<>(nameRows.size());
            for (CachedRow row : nameRows) {
                String seqName = row.getString("SEQUENCE_NAME");

                // The name is inlined twice: escaped as a string literal for SEQUENCE_NAME and
                // escaped as an object name after FROM. Each sequence costs its own query, so 40
                // sequences mean 41 queries.
                String seqSql = "SELECT '" + database.escapeStringForDatabase(seqName) + "' AS SEQUENCE_NAME, " +
                    "START_VALUE AS START_VALUE, " +
                    "MINIMUM_VALUE AS MIN_VALUE, " +
                    "MAXIMUM_VALUE AS MAX_VALUE, " +
                    "INCREMENT AS INCREMENT_BY, " +
                    "CYCLE_OPTION AS WILL_CYCLE " +
                    "FROM " + database.escapeObjectName(schemaName, Catalog.class) + "." +
                    database.escapeObjectName(seqName, Sequence.class);

                List<CachedRow> seqRows = executeQuery(seqSql, database);
                // A sequence whose query returns no row is left out of the result.
                if (!seqRows.isEmpty()) {
                    CachedRow seqRow = seqRows.get(0);
                    Map<String, Object> seqData = new HashMap<>(6);
                    seqData.put("SEQUENCE_NAME", seqRow.getString("SEQUENCE_NAME"));
                    seqData.put("START_VALUE", seqRow.get("START_VALUE"));
                    seqData.put("MIN_VALUE", seqRow.get("MIN_VALUE"));
                    seqData.put("MAX_VALUE", seqRow.get("MAX_VALUE"));
                    seqData.put("INCREMENT_BY", seqRow.get("INCREMENT_BY"));
                    // CYCLE_OPTION may come back as Boolean; WILL_CYCLE is stored as "Y"/"N"
                    Object cycleVal = seqRow.get("WILL_CYCLE");
                    if (cycleVal instanceof Boolean) {
                        seqData.put("WILL_CYCLE", ((Boolean) cycleVal) ? "Y" : "N");
                    } else {
                        // Other non-null values are stored as their text, so only Boolean values
                        // are turned into "Y"/"N". null becomes "N".
                        seqData.put("WILL_CYCLE", cycleVal != null ? cycleVal.toString() : "N");
                    }
                    results.add(seqData);
                }
            }

            sequenceCache = results;
            Scope.getCurrentScope().getLog(getClass()).info(
                String.format("Bulk-fetched %d sequences for schema %s (individual queries)",
                    results.size(), schemaName));
            return sequenceCache;
        } catch (SQLException e) {
            throw new DatabaseException("Error fetching sequences for schema " + schema.getName(), e);
        }
    }

    /**
     * Bulk-fetch check constraint metadata for all check constraints in a schema.
     * <p>
     * QUERIES
     * <p>
     * 1. TABLE_CONSTRAINTS query (1 query per schema):
     * <pre>
     * SELECT TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME, 'YES' AS ENFORCED
     * FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS
     * WHERE CONSTRAINT_TYPE = 'CHECK'
     *   AND TABLE_SCHEMA = '&lt;schema&gt;'
     * </pre>
     * <p>
     * 2. CHECK_CONSTRAINTS query (1 query per schema, LEVEL included where available):
     * <pre>
     * SELECT CONSTRAINT_NAME, CHECK_CLAUSE AS SEARCH_CONDITION
     * FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS
     * WHERE CONSTRAINT_SCHEMA = '&lt;schema&gt;'
     *   AND CONSTRAINT_NAME IN (&lt;quoted names from step 1&gt;)
     * </pre>
     * <p>
     * If the step-1 query returns no names, the step-2 query is skipped entirely.
     * <p>
     * Each returned Map has the uppercase keys:
     * <ul>
     *   <li>TABLE_SCHEMA</li>
     *   <li>TABLE_NAME</li>
     *   <li>CONSTRAINT_NAME</li>
     *   <li>SEARCH_CONDITION</li>
     *   <li>ENFORCED</li>
     *   <li>CONSTRAINT_LEVEL (only when the LEVEL column is available)</li>
     * </ul>
     *
     * @return List of Maps with uppercase String keys. An empty list means the schema
     *         has no check constraints.
     */
    public List<Map<String, ?>> getCheckConstraints(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        // Nothing here is cached or reset per snapshot, so every call runs both queries again.
        String schemaName = schema.getName();
        String escapedSchema = database.escapeStringForDatabase(schemaName);

        try {
            // Step 1: Fetch the names and tables of all CHECK constraints in the schema.
            String constraintsSql = "SELECT TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME, 'YES' AS ENFORCED " +
                "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS " +
                "WHERE CONSTRAINT_TYPE = 'CHECK' " +
                "AND TABLE_SCHEMA = '" + escapedSchema + "'";

            // ENFORCED is the literal 'YES' in every row; it is not read from the database.
            List<CachedRow> constraintRows = executeQuery(constraintsSql, database);
            if (constraintRows.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).info(
                    "No check constraints found for schema " + schemaName);
                return new ArrayList<>();
            }

            // Step 2: Fetch constraint clauses (and level for MariaDB) for just those constraint names.
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < constraintRows.size(); i++) {
                if (i > 0) {
                    inClause.append(", ");
                }
                // Names go in as escaped string literals, one per step-1 row, for example 'c1',
                // 'c2'.
                inClause.append("'").append(database.escapeStringForDatabase(
                    constraintRows.get(i).getString("CONSTRAINT_NAME"))).append("'");
            }
            // The LEVEL column and the CONSTRAINT_LEVEL key appear only when this returns true.
            boolean includeLevel = StandardCheckConstraintService.hasMariaDbLevelColumn(database);

            String clauseSql = "SELECT CONSTRAINT_NAME, CHECK_CLAUSE AS SEARCH_CONDITION" +
                (includeLevel ? ", LEVEL AS CONSTRAINT_LEVEL" : "") +
                " FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS " +
                "WHERE CONSTRAINT_SCHEMA = '" + escapedSchema + "' " +
                "AND CONSTRAINT_NAME IN (" + inClause + ")";

            List<CachedRow> clauseRows = executeQuery(clauseSql, database);

            // Build lookup maps: name -> clause, name -> level
            Map<String, String> clauseMap = new HashMap<>(clauseRows.size());
            Map<String, String> levelMap = new HashMap<>(clauseRows.size());
            for (CachedRow row : clauseRows) {
                String name = row.getString("CONSTRAINT_NAME");
                // Clauses are matched by constraint name alone, so if two rows share a name the
                // last one read wins.
                clauseMap.put(name, row.getString("SEARCH_CONDITION"));
                if (includeLevel) {
                    levelMap.put(name, row.getString("CONSTRAINT_LEVEL"));
                }
            }

            // Build result with uppercase keys
            List<Map<String, ?>> result = new ArrayList<>(constraintRows.size());
            for (CachedRow constraintRow : constraintRows) {
                Map<String, Object> merged = new HashMap<>();
                String constraintName = constraintRow.getString("CONSTRAINT_NAME");
                merged.put("TABLE_SCHEMA", constraintRow.getString("TABLE_SCHEMA"));
                merged.put("TABLE_NAME", constraintRow.getString("TABLE_NAME"));
                merged.put("CONSTRAINT_NAME", constraintName);
                merged.put("ENFORCED", constraintRow.getString("ENFORCED"));
                // A constraint with no CHECK_CONSTRAINTS row gets a null SEARCH_CONDITION rather
                // than being dropped.
                merged.put("SEARCH_CONDITION", clauseMap.get(constraintName));
                if (includeLevel) {
                    merged.put("CONSTRAINT_LEVEL", levelMap.get(constraintName));
                }
                result.add(merged);
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                String.format("Bulk-fetched %d check constraints for schema %s", result.size(), schemaName));
            return result;
        } catch (SQLException e) {
            throw new DatabaseException("Error fetching check constraints for schema " + schemaName, e);
        }
    }

    /**
     * Execute a SQL query and convert the result set to a List of CachedRows.
     */
    private List<CachedRow> executeQuery(String sql, Database database) throws DatabaseException, SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This runs on the database's own connection; only the result set and statement are
            // closed afterwards.
            JdbcConnection conn = (JdbcConnection) database.getConnection();
            long startTime = System.nanoTime();
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            long endTime = System.nanoTime();
            Scope.getCurrentScope().getLog(ProMySQLDatabaseMetadataService.class).fine("Query took " + (endTime - startTime) / 1_000_000 + " ms: " + sql);
            rs.setFetchSize(database.getFetchSize());

            ResultSetMetaData rsMeta = rs.getMetaData();
            int columnCount = rsMeta.getColumnCount();
            List<CachedRow> rows = new ArrayList<>();

            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    String key = rsMeta.getColumnLabel(i).toUpperCase(Locale.US);
                    Object value = rs.getObject(i);
                    if (value instanceof String) {
                        value = ((String) value).trim();
                    }
                    row.put(key, value);
                }
                rows.add(new CachedRow(row));
            }

            return rows;
        } finally {
            JdbcUtil.close(rs, stmt);
        }
    }
}
