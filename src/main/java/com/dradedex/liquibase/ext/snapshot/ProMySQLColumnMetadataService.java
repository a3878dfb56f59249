package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.metadata.TrackingTableNames;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.StandardColumnMetadataService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.util.JdbcUtil;

/**
 * Bulk-fetches column metadata from INFORMATION_SCHEMA.COLUMNS in a single query
 * per schema, avoiding per-table JDBC round-trips.
 *
 * <p>The bulk query can run asynchronously on a parallel connection. Its rows are
 * post-processed to match the JDBC driver's {@code getColumns()} output, and carry
 * the MYSQL_COLUMN_TYPE and MYSQL_EXTRA enrichment columns. When rows come from the
 * standard path instead, {@code enrichColumnMetadata} adds those two columns.</p>
 */
public class ProMySQLColumnMetadataService extends StandardColumnMetadataService {

    /**
     * Two bind values, schema then table, in that order.
     */
    private static final String ENRICHMENT_QUERY =
            "SELECT COLUMN_NAME, COLUMN_TYPE, EXTRA FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";

    /**
     * Bulk column metadata query. Aliases INFORMATION_SCHEMA.COLUMNS to the
     * {@code DatabaseMetaData.getColumns()} column names, maps the MySQL type
     * name to a JDBC SQL type code via an explicit CASE, adds an "UNSIGNED"
     * suffix to TYPE_NAME for unsigned numeric columns, and derives COLUMN_SIZE
     * per type (including mediumint unsigned reported as 8).
     */
    private static final String BULK_COLUMNS_QUERY =
            // JDBC-equivalent columns (aliased to match DatabaseMetaData.getColumns())
            "SELECT "
            + "TABLE_CATALOG AS TABLE_CAT, "
            + "TABLE_SCHEMA AS TABLE_SCHEM, "
            + "TABLE_NAME, "
            + "COLUMN_NAME, "
            + "ORDINAL_POSITION, "
            + "COLUMN_DEFAULT AS COLUMN_DEF, "
            + "CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END AS NULLABLE, "
            + "CASE WHEN DATA_TYPE IN ('tinyint','smallint','mediumint','int','bigint','decimal','float','double') "
            + "          AND COLUMN_TYPE LIKE '%unsigned%' "
            + "     THEN CONCAT(UPPER(DATA_TYPE), ' UNSIGNED') "
            + "     ELSE UPPER(DATA_TYPE) END AS TYPE_NAME, "
            + "CASE DATA_TYPE "
            + "  WHEN 'tinyint' THEN -6 "
            + "  WHEN 'smallint' THEN 5 "
            + "  WHEN 'mediumint' THEN 4 "
            + "  WHEN 'int' THEN 4 "
            + "  WHEN 'bigint' THEN -5 "
            + "  WHEN 'float' THEN 7 "
            + "  WHEN 'double' THEN 8 "
            + "  WHEN 'decimal' THEN 3 "
            + "  WHEN 'date' THEN 91 "
            + "  WHEN 'datetime' THEN 93 "
            + "  WHEN 'timestamp' THEN 93 "
            + "  WHEN 'time' THEN 92 "
            + "  WHEN 'year' THEN 91 "
            + "  WHEN 'char' THEN 1 "
            + "  WHEN 'varchar' THEN 12 "
            + "  WHEN 'tinytext' THEN 12 "
            + "  WHEN 'text' THEN -1 "
            + "  WHEN 'mediumtext' THEN -1 "
            + "  WHEN 'longtext' THEN -1 "
            + "  WHEN 'tinyblob' THEN -3 "
            + "  WHEN 'blob' THEN -4 "
            + "  WHEN 'mediumblob' THEN -4 "
            + "  WHEN 'longblob' THEN -4 "
            + "  WHEN 'binary' THEN -2 "
            + "  WHEN 'varbinary' THEN -3 "
            + "  WHEN 'bit' THEN -7 "
            + "  WHEN 'enum' THEN 12 "
            + "  WHEN 'set' THEN 12 "
            + "  WHEN 'json' THEN -1 "
            + "  ELSE 1111 END AS DATA_TYPE, "
            // COLUMN_SIZE per MySQL type; types not listed yield NULL
            + "CASE "
            + "  WHEN DATA_TYPE IN ('char','varchar','binary','varbinary') THEN CHARACTER_MAXIMUM_LENGTH "
            + "  WHEN DATA_TYPE IN ('tinytext','text','mediumtext','longtext','tinyblob','blob','mediumblob','longblob') THEN CHARACTER_MAXIMUM_LENGTH "
            + "  WHEN DATA_TYPE = 'mediumint' AND COLUMN_TYPE LIKE '%unsigned%' THEN 8 "
            + "  WHEN DATA_TYPE IN ('tinyint','smallint','mediumint','int','bigint') THEN NUMERIC_PRECISION "
            + "  WHEN DATA_TYPE IN ('decimal','float','double') THEN NUMERIC_PRECISION "
            + "  WHEN DATA_TYPE = 'bit' THEN NUMERIC_PRECISION "
            + "  WHEN DATA_TYPE = 'date' THEN 10 "
            + "  WHEN DATA_TYPE = 'datetime' THEN CASE WHEN COALESCE(DATETIME_PRECISION, 0) > 0 THEN 20 + DATETIME_PRECISION ELSE 19 END "
            + "  WHEN DATA_TYPE = 'timestamp' THEN CASE WHEN COALESCE(DATETIME_PRECISION, 0) > 0 THEN 20 + DATETIME_PRECISION ELSE 19 END "
            + "  WHEN DATA_TYPE = 'time' THEN NULLIF(DATETIME_PRECISION, 0) "
            + "  WHEN DATA_TYPE = 'year' THEN COALESCE(DATETIME_PRECISION, 4) "
            + "  WHEN DATA_TYPE IN ('enum','set') THEN CHARACTER_MAXIMUM_LENGTH "
            + "  WHEN DATA_TYPE = 'vector' THEN CHARACTER_MAXIMUM_LENGTH DIV 4 "
            + "  ELSE NULL END AS COLUMN_SIZE, "
            + "NUMERIC_SCALE AS DECIMAL_DIGITS, "
            + "CHARACTER_OCTET_LENGTH AS CHAR_OCTET_LENGTH, "
            + "CASE IS_NULLABLE WHEN 'YES' THEN 'YES' ELSE 'NO' END AS IS_NULLABLE, "
            + "CASE WHEN EXTRA LIKE '%auto_increment%' THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT, "
            + "CASE WHEN GENERATION_EXPRESSION IS NOT NULL AND GENERATION_EXPRESSION != '' THEN 'YES' ELSE 'NO' END AS IS_GENERATEDCOLUMN, "
            + "10 AS NUM_PREC_RADIX, "
            + "COLUMN_COMMENT AS REMARKS, "
            // Enrichment columns
            + "COLUMN_TYPE AS MYSQL_COLUMN_TYPE, "
            + "EXTRA AS MYSQL_EXTRA "
            + "FROM INFORMATION_SCHEMA.COLUMNS "
            + "WHERE TABLE_SCHEMA = ? "
            + "ORDER BY TABLE_NAME, ORDINAL_POSITION";

    /**
     * The three fields are volatile because the prefetch thread writes columnCache while the
     * snapshot thread reads it; a stale read would trigger a second, synchronous bulk query.
     */
    private volatile Map<String, List<CachedRow>> columnCache;
    private volatile CompletableFuture<Void> prefetchFuture;
    private volatile DatabaseConnection prefetchConnection;
    // Schema name the cache and the prefetch were started for
    private volatile String cachedSchema;

    @Override
    public int getPriority(Database database) {
        // Without a valid Pro license this service reports -1 so that it is never chosen over the
        // standard one, whatever the database type.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof MySQLDatabase) {
            // MariaDB databases also pass this check, which is why applyDriverParity tests for
            // MariaDBDatabase before MySQLDatabase.
            return 10;
        }
        return -1;
    }

    @Override
    public void enrichColumnMetadata(Database database, String schemaName, String tableName, List<CachedRow> columnRows) {
        // Null or empty input returns without running a query.
        if (columnRows == null || columnRows.isEmpty()) {
            return;
        }

        try {
            // Single bulk query for this table's column enrichment instead of per-column RawSqlStatements
            List<Map<String, ?>> enrichmentRows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database)
                    .queryForList(new RawParameterizedSqlStatement(ENRICHMENT_QUERY, schemaName, tableName));

            // Build lookup keyed by lowercase column name
            Map<String, Map<String, String>> enrichmentLookup = new HashMap<>(enrichmentRows.size());
            for (Map<String, ?> enrichRow : enrichmentRows) {
                String enrichColumnName = (String) enrichRow.get("COLUMN_NAME");
                if (enrichColumnName != null) {
                    Map<String, String> values = new HashMap<>(2);
                    values.put("COLUMN_TYPE", (String) enrichRow.get("COLUMN_TYPE"));
                    values.put("EXTRA", (String) enrichRow.get("EXTRA"));
                    // Keys are lower-cased so names differing only in case between the driver row
                    // and INFORMATION_SCHEMA still match.
                    enrichmentLookup.put(enrichColumnName.toLowerCase(Locale.ROOT), values);
                }
            }

            // Zip enrichment onto existing cached rows
            for (CachedRow row : columnRows) {
                String columnName = row.getString("COLUMN_NAME");
                if (columnName == null) {
                    continue;
                }
                Map<String, String> enrichment = enrichmentLookup.get(columnName.toLowerCase(Locale.ROOT));
                if (enrichment == null) {
                    continue;
                }

                String columnType = enrichment.get("COLUMN_TYPE");
                // Null values are not written, so a row keeps whatever it already had for these
                // keys.
                if (columnType != null) {
                    row.set("MYSQL_COLUMN_TYPE", columnType);
                }

                String extra = enrichment.get("EXTRA");
                if (extra != null) {
                    row.set("MYSQL_EXTRA", extra);
                }
            }
        } catch (Exception e) {
            // Enrichment is best-effort; log and leave the rows as they are on error.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not bulk-fetch " + database.getShortName()
                    + " column metadata for " + schemaName + "." + tableName + "; "
                    + "falling back to per-column queries: " + e.getMessage());
        }
    }

    @Override
    public List<CachedRow> fetchColumnMetadata(Database database, String schemaName, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Discard cross-snapshot state on a new DatabaseSnapshot or schema so a second
        // snapshot or schema does not read the prior one's cache.
        ensureFreshForSchema(schemaName, snapshot);

        // If async prefetch was started, wait for it to complete before using the cache.
        if (this.columnCache == null && this.prefetchFuture != null) {
            try {
                // Failures inside executeBulkColumnQuery are caught there, so join normally
                // returns; a failed prefetch simply leaves columnCache null and the synchronous
                // fetch below runs instead.
                this.prefetchFuture.join();
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Async column prefetch failed: " + e.getMessage());
            } finally {
                // The parallel connection is closed once the prefetch is done, in success or
                // failure, and before the tracking-table early return.
                closePrefetchConnection();
            }
        }

        if (TrackingTableNames.isLiquibaseTable(database, tableName)) {
            // Liquibase tracking tables are skipped
            return null;
        }

        // Runs when no prefetch was started or it failed; on failure the cache stays null and this
        // method returns null.
        if (this.columnCache == null) {
            bulkFetchColumns(database, schemaName);
        }

        if (this.columnCache != null) {
            // The lookup is case-sensitive on TABLE_NAME exactly as INFORMATION_SCHEMA reports it,
            // and the cache holds only the schema it was built for.
            List<CachedRow> cachedRows = this.columnCache.get(tableName);
            if (cachedRows != null) {
                return cachedRows;
            }
            // Table not in the bulk query result; return an empty list rather than null.
            return new ArrayList<>();
        }
        // Null (no cache could be built) differs from the empty list above (cache built, table has
        // no rows in it).
        return null;
    }

    /**
     * Detects a new snapshot via a scratch-data sentinel and drops the state
     * left over from a previous snapshot. Later calls within the same snapshot
     * find the sentinel and do nothing.
     */
    private void ensureFreshForSnapshot(DatabaseSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // The sentinel lives in the snapshot's scratch data, so each new DatabaseSnapshot object
        // triggers exactly one reset.
        String initKey = SNAPSHOT_INIT_KEY;
        if (snapshot.getScratchData(initKey) != null) {
            return;
        }
        discardCrossSnapshotState();
        // Set after the reset so a failure inside discardCrossSnapshotState leaves the snapshot
        // unmarked.
        snapshot.setScratchData(initKey, Boolean.TRUE);
    }

    /**
     * Like ensureFreshForSnapshot, but also drops the cache and a pending prefetch, with its
     * connection, when the requested schema differs from the one they were built for.
     */
    private void ensureFreshForSchema(String schemaName, DatabaseSnapshot snapshot) {
        if (!Objects.equals(cachedSchema, schemaName)) {
            discardCrossSnapshotState();
        }
        cachedSchema = schemaName;
        ensureFreshForSnapshot(snapshot);
    }

    /**
     * Drops cross-snapshot state. Joins any pending prefetch future before
     * nulling prefetchFuture, then closes the prefetchConnection.
     */
    private void discardCrossSnapshotState() {
        // Join before clearing: an in-flight prefetch assigns columnCache when it finishes, so
        // nulling first could let it republish the previous snapshot's rows afterwards.
        if (prefetchFuture != null) {
            try {
                prefetchFuture.join();
            } catch (Exception ignore) {
                // Already logged inside executeBulkColumnQuery.
            }
        }
        prefetchFuture = null;
        columnCache = null;
        closePrefetchConnection();
    }

    private static final String SNAPSHOT_INIT_KEY = "ProMySQLColumns_snapshotInit";

    /**
     * Starts an async bulk column metadata query on a parallel connection.
     */
    public void startAsyncPrefetch(Database database, String schemaName, DatabaseSnapshot snapshot) {
        // Reset first, so the "started" marker is checked against this snapshot's state, not a
        // previous one's, and a pending prefetch for another schema releases its connection.
        ensureFreshForSchema(schemaName, snapshot);
        if (snapshot != null) {
            // Start at most one prefetch per snapshot and schema.
            String startedKey = "ProMySQLColumns_prefetchStarted_" + schemaName;
            if (snapshot.getScratchData(startedKey) != null) {
                return;
            }
            snapshot.setScratchData(startedKey, Boolean.TRUE);
        } else {
            // Without a snapshot, only prefetch when no prefetch or cache exists yet.
            if (prefetchFuture != null || columnCache != null) {
                return;
            }
        }
        // Connection settings for the parallel connection come from the command scope.
        CommandScope commandScope = Scope.getCurrentScope().get("proSnapshotCommandScope", CommandScope.class);
        if (commandScope == null) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "CommandScope not available \u2014 async column prefetch skipped");
            return;
        }

        // Resolved before opening the connection so that an unresolvable schema costs no
        // connection.
        String resolvedSchema = resolveSchemaName(database, schemaName);
        if (resolvedSchema == null) {
            return;
        }

        try {
            String url = commandScope.getArgumentValue(DbUrlConnectionCommandStep.URL_ARG);
            String username = commandScope.getArgumentValue(DbUrlConnectionCommandStep.USERNAME_ARG);
            String password = commandScope.getArgumentValue(DbUrlConnectionCommandStep.PASSWORD_ARG);
            String driverPropertiesFile = commandScope.getArgumentValue(DbUrlConnectionCommandStep.DRIVER_PROPERTIES_FILE_ARG);
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
            // A separate connection is opened so the bulk query does not share the snapshot's own
            // connection.
            prefetchConnection = DatabaseFactory.getInstance()
                    .openConnection(url, username, password, null, null, driverPropertiesFile, null, resourceAccessor);

            Scope.getCurrentScope().getLog(getClass()).info(
                    "Starting async column prefetch for schema " + resolvedSchema);

            // runAsync without an executor uses the common ForkJoinPool.
            prefetchFuture = CompletableFuture.runAsync(() ->
                    executeBulkColumnQuery(database, prefetchConnection, resolvedSchema));
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to open parallel connection for column prefetch: " + e.getMessage());
            // Releases a connection opened before the failure, for example if runAsync throws.
            closePrefetchConnection();
        }
    }

    /**
     * Resolves the logical schema name to the physical name used as the SQL bind value.
     * Returns null if resolution fails, which callers treat as "don't populate the cache."
     */
    private String resolveSchemaName(Database database, String schemaName) {
        try {
            // The cast throws for a non-JDBC database; the exception is caught below and null is
            // returned.
            CatalogAndSchema toCatalogAndSchema = new CatalogAndSchema(
                    ((AbstractJdbcDatabase) database).getJdbcCatalogName(new Schema(new Catalog(schemaName), schemaName)), schemaName
            ).customize(database);

            // The bind value for TABLE_SCHEMA is the corrected catalog name, not the raw schema
            // argument.
            return database.correctObjectName(toCatalogAndSchema.getCatalogName(), Catalog.class);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to resolve schema name: " + e.getMessage());
            return null;
        }
    }

    /**
     * Executes the bulk column query on the given connection and populates the cache.
     * Called from both the async prefetch thread and the synchronous fallback path.
     */
    private void executeBulkColumnQuery(Database database, DatabaseConnection dbConnection, String resolvedSchema) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A connection that is not a JdbcConnection fails the cast here and leaves the cache
            // unset.
            Connection connection = ((JdbcConnection) dbConnection).getUnderlyingConnection();

            long startTime = System.nanoTime();
            ps = connection.prepareStatement(BULK_COLUMNS_QUERY);
            ps.setString(1, resolvedSchema);
            rs = ps.executeQuery();
            // Measures only executeQuery, not reading the rows; integer division truncates, e.g.
            // 2,600,000 ns logs as 2 ms.
            long elapsedMs = (System.nanoTime() - startTime) / 1_000_000;
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Bulk INFORMATION_SCHEMA.COLUMNS fetch (async) took " + elapsedMs + " ms");

            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();

            Map<String, List<CachedRow>> newCache = new HashMap<>();
            int rowCount = 0;

            while (rs.next()) {
                Map<String, Object> columnData = new HashMap<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    // Labels are upper-cased with a fixed locale so the keys match the
                    // "TABLE_NAME", "COLUMN_SIZE" etc. looked up later.
                    String colName = metaData.getColumnLabel(i).toUpperCase(Locale.US);
                    Object val = rs.getObject(i);
                    // Every string value is trimmed, including COLUMN_DEF and REMARKS.
                    if (val instanceof String) {
                        val = ((String) val).trim();
                    }
                    columnData.put(colName, val);
                }
                CachedRow cachedRow = new CachedRow(columnData);

                String tblName = cachedRow.getString("TABLE_NAME");
                newCache.computeIfAbsent(tblName, k -> new ArrayList<>()).add(cachedRow);
                rowCount++;
            }

            // Post-processing happens on the private map before publication, so readers never see
            // unadjusted rows.
            applyDriverParity(database, dbConnection, connection, newCache);

            // One volatile write publishes the finished map; any exception before this leaves
            // columnCache unchanged.
            this.columnCache = newCache;
            Scope.getCurrentScope().getLog(getClass()).info("Bulk-fetched " + rowCount
                    + " column rows for schema " + resolvedSchema
                    + " (" + newCache.size() + " tables)");
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Async bulk column fetch failed: " + e.getMessage());
        } finally {
            // Only the statement and result set are closed; the connection belongs to the caller.
            JdbcUtil.close(rs, ps);
        }
    }

    /**
     * Post-processes the bulk-fetched rows to match the JDBC driver's
     * {@code getColumns()} output. Always clamps oversized length values to
     * {@link Integer#MAX_VALUE} and appends the ZEROFILL marker where it is
     * redeployable. On MariaDB, remaps {@code tinyint(1)} columns to
     * {@code BOOLEAN}; on MySQL, remaps them to {@code BIT(1)} when
     * {@code tinyInt1isBit} is in effect.
     */
    private static void applyDriverParity(
            Database database, DatabaseConnection dbConnection,
            Connection connection, Map<String, List<CachedRow>> newCache) {
        clampLengthsToIntRange(newCache);
        appendZerofill(newCache);
        if (database instanceof MariaDBDatabase) {
            remapMariaDbBooleans(newCache);
        } else if (database instanceof MySQLDatabase) {
            String jdbcUrl = null;
            try {
                // If the URL cannot be read it stays null, which isTinyInt1isBit treats as "true"
                // when the live property is also unavailable.
                jdbcUrl = dbConnection.getURL();
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(ProMySQLColumnMetadataService.class).fine(
                        "Could not read the connection URL for the tinyInt1isBit check: " + e.getMessage());
            }
            if (isTinyInt1isBit(connection, jdbcUrl)) {
                remapMySQLTinyint1AsBit(newCache);
            }
        }
    }

    /**
     * Clamps oversized column-length values to {@link Integer#MAX_VALUE};
     * TEXT/BLOB columns can report lengths exceeding int range.
     * Applies to both COLUMN_SIZE and CHAR_OCTET_LENGTH.
     */
    static void clampLengthsToIntRange(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                clampToIntRange(row, "COLUMN_SIZE");
                clampToIntRange(row, "CHAR_OCTET_LENGTH");
            }
        }
    }

    private static void clampToIntRange(CachedRow row, String field) {
        Object value = row.get(field);
        if (value instanceof Number) {
            long longValue = ((Number) value).longValue();
            // Only values above int range change, e.g. a length of 4294967295 becomes 2147483647;
            // smaller values and non-numbers are left as they are.
            if (longValue > Integer.MAX_VALUE) {
                row.set(field, Integer.MAX_VALUE);
            }
        }
    }

    // Matches an integer type with a declared display width, e.g. "int(10)".
    private static final Pattern INTEGER_DISPLAY_WIDTH = Pattern.compile(
            "(tinyint|smallint|mediumint|int|bigint)\\((\\d+)\\)");

    /**
     * Default display widths of the zerofill integer types, keyed by the
     * lowercase type name as reported in COLUMN_TYPE.
     */
    private static final Map<String, String> DEFAULT_ZEROFILL_DISPLAY_WIDTHS = Map.of(
            "tinyint", "3",
            "smallint", "5",
            "mediumint", "8",
            "int", "10",
            "bigint", "20"
    );

    static void appendZerofill(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                String columnType = row.getString("MYSQL_COLUMN_TYPE");
                String typeName = row.getString("TYPE_NAME");
                // Only rows whose TYPE_NAME the bulk query already suffixed with " UNSIGNED" are
                // candidates, e.g. "INT UNSIGNED" with COLUMN_TYPE "int(10) unsigned zerofill"
                // becomes "INT UNSIGNED ZEROFILL".
                if (columnType == null || typeName == null || !typeName.endsWith(" UNSIGNED")) {
                    continue;
                }
                if (!isRedeployableZerofill(columnType)) {
                    continue;
                }
                row.set("TYPE_NAME", typeName + " ZEROFILL");
            }
        }
    }

    /**
     * Returns true for a zerofill column type that has either no declared
     * integer display width or the default width for its type.
     * @see #INTEGER_DISPLAY_WIDTH
     */
    static boolean isRedeployableZerofill(String columnType) {
        String lowercased = columnType.toLowerCase(Locale.ROOT);
        if (!lowercased.endsWith(" zerofill")) {
            return false;
        }
        Matcher width = INTEGER_DISPLAY_WIDTH.matcher(lowercased);
        // lookingAt anchors at the start of the type, so decimal, float and double zerofill types
        // never match and count as redeployable.
        if (!width.lookingAt()) {
            return true; // no declared display width
        }
        // The group-1 alternatives are exactly the map's keys, so get never yields null; e.g.
        // "int(10)" matches the default "10", "int(5)" does not and stays without ZEROFILL.
        return width.group(2).equals(DEFAULT_ZEROFILL_DISPLAY_WIDTHS.get(width.group(1)));
    }

    private void bulkFetchColumns(Database database, String schemaName) {
        String resolvedSchema = resolveSchemaName(database, schemaName);
        if (resolvedSchema == null) {
            return;
        }
        // The synchronous fallback uses the database's own connection, which is not closed here.
        executeBulkColumnQuery(database, database.getConnection(), resolvedSchema);
    }

    /**
     * Remaps MariaDB boolean columns (tinyint(1)) to BOOLEAN JDBC metadata
     * with null COLUMN_SIZE.
     */
    static void remapMariaDbBooleans(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                String columnType = row.getString("MYSQL_COLUMN_TYPE");
                // Only an exact "tinyint(1)" matches; "tinyint(1) unsigned" or another width keeps
                // its TINYINT metadata.
                if (columnType != null && "tinyint(1)".equalsIgnoreCase(columnType)) {
                    row.set("TYPE_NAME", "BOOLEAN");
                    row.set("DATA_TYPE", Types.BOOLEAN);
                    row.set("COLUMN_SIZE", null);
                }
            }
        }
    }

    /**
     * Decides whether {@code tinyint(1)} should be reported as
     * {@link java.sql.Types#BIT}. Reads the live {@code tinyInt1isBit}
     * connection property via reflection when the raw connection is
     * available; falls back to the textual {@code tinyInt1isBit=false}
     * URL check otherwise. A missing URL or a URL without that marker
     * means "true".
     * @param connection nullable — callers without a JDBC connection should pass null
     * @param jdbcUrl nullable — used as the fallback signal when the property cannot be read
     */
    static boolean isTinyInt1isBit(Connection connection, String jdbcUrl) {
        if (connection != null) {
            try {
                // The methods are looked up by name on the runtime class; a wrapper or driver
                // lacking them throws and falls through to the URL check.
                Object propertySet = connection.getClass().getMethod("getPropertySet").invoke(connection);
                if (propertySet != null) {
                    Object property = propertySet.getClass()
                            .getMethod("getBooleanProperty", String.class)
                            .invoke(propertySet, "tinyInt1isBit");
                    if (property != null) {
                        Object value = property.getClass().getMethod("getValue").invoke(property);
                        // A null property value fails unboxing here; the exception is caught and
                        // the URL check decides.
                        return (Boolean) value;
                    }
                }
            } catch (Exception ignored) {
                // Fall through to URL fallback.
            }
        }
        if (jdbcUrl == null) {
            return true;
        }
        // Only the literal text "tinyint1isbit=false" (any case) turns the remap off; any other
        // spelling counts as true.
        return !jdbcUrl.toLowerCase(Locale.US).contains("tinyint1isbit=false");
    }

    static void remapMySQLTinyint1AsBit(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                String columnType = row.getString("MYSQL_COLUMN_TYPE");
                // Same exact-match rule as the MariaDB remap: only a plain "tinyint(1)" becomes
                // BIT(1).
                if (columnType != null && "tinyint(1)".equalsIgnoreCase(columnType)) {
                    row.set("TYPE_NAME", "BIT");
                    row.set("DATA_TYPE", Types.BIT);
                    row.set("COLUMN_SIZE", 1);
                }
            }
        }
    }

    private void closePrefetchConnection() {
        if (prefetchConnection != null) {
            try {
                prefetchConnection.close();
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Error closing prefetch connection: " + e.getMessage());
            }
            // The field is cleared even when close fails, so repeated calls are harmless and never
            // close twice.
            prefetchConnection = null;
        }
    }

}
