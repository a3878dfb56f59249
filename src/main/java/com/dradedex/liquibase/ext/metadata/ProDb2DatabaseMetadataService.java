/*
 * Supplies Liquibase snapshot metadata for DB2 LUW by querying the SYSCAT and SYSIBM catalog
 * views, and it is selected only when a Pro license is valid and the database is DB2 LUW. Columns,
 * indexes and primary keys follow one pattern. The public method resolves a schema name and looks
 * for a per-schema map in the snapshot's scratch data. On a miss it bulk-loads every row of that
 * kind for the whole schema, stores the map, and then filters it by table and object name. Views
 * are queried on every call with no caching, and each loader turns result rows into CachedRow maps
 * with JDBC-style keys and trimmed DB2 names.
 */
package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.View;
import liquibase.util.StringUtil;

/**
 * Holds no fields, so all reuse between calls goes through the DatabaseSnapshot scratch data
 * passed in, and one instance can serve several snapshots without their cached rows mixing.
 */
public class ProDb2DatabaseMetadataService implements DatabaseMetadataService {

    public ProDb2DatabaseMetadataService() {
    }

    @Override
    public int getPriority(Database database) {
        // The license check runs first, so an invalid license yields -1 for any database; a valid
        // license yields 51 on DB2 LUW and -1 on anything else.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return (isDb2Luw(database))
                ? 51
                : -1;
    }

    @Override
    public boolean supports(Database database) {
        // Requires the same two conditions as getPriority, so supports is true exactly when
        // getPriority returns 51.
        return isDb2Luw(database)
                && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Delegates to the cached path, which needs the snapshot because the per-schema index map
        // lives in its scratch data.
        return getIndexInfoWithBulkCaching(database, schema, tableName, indexName, databaseSnapshot);
    }

    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        return getPrimaryKeysWithBulkCaching(database, schema, tableName, databaseSnapshot);
    }

    @Override
    public List<CachedRow> getColumns(String sql, Database database) throws DatabaseException {
        // Runs the caller's SQL without bind values through Liquibase's jdbc executor and copies
        // each returned map into a new HashMap before wrapping it, so each CachedRow holds its own
        // map.
        try {
            List<CachedRow> rows = new ArrayList<>();
            for (Map<String, ?> map : Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                    .queryForList(new RawParameterizedSqlStatement(sql))) {
                rows.add(new CachedRow(new HashMap<>(map)));
            }
            return rows;
        } catch (Exception e) {
            throw new DatabaseException("Error executing DB2 column query", e);
        }
    }

    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk) throws DatabaseException {
        // Returns a fresh empty list whatever the arguments or bulk flag are, so callers never
        // receive not-null constraint rows from this service.
        return new ArrayList<>();
    }

    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName) throws DatabaseException {
        // Throws unconditionally with the message shown, so any table lookup routed to this
        // service fails at once.
        throw new DatabaseException("DB2 table metadata should use standard JDBC path; ProDb2DatabaseMetadataService.getTables() should not be called directly");
    }

    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        // The catalog name and snapshot are ignored, and views are read fresh on each call rather
        // than from scratch data.
        return getViewsWithBulkDefinitions(database, schemaName, viewName);
    }

    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        // For a table that TrackingTableNames.isLiquibaseTable accepts, this returns null instead
        // of a list and skips the schema-wide bulk load, so callers must handle null here.
        if (TrackingTableNames.isLiquibaseTable(database, tableName)) {
            return null;
        }
        return getColumnsWithBulkCaching(database, schema, tableName, columnName, snapshot);
    }

    @Override
    public List<Map<String, ?>> executeQuery(String rawSql, List<String> arrayParams, Database database) throws DatabaseException {
        // arrayParams must not be null because toArray is called on it; its strings are bound in
        // list order, one per ? marker in rawSql.
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(rawSql, arrayParams.toArray(new Object[]{})));
    }

    /**
     * Shared bulk view metadata query for DB2 views, including view definitions.
     */
    private List<CachedRow> getViewsWithBulkDefinitions(Database database, String schemaName,
                                                        String viewName) throws DatabaseException {
        String resolvedSchemaName;
        // When correctObjectName returns null for the given schema name, the database's default
        // schema name is used as the bind value instead.
        if ((resolvedSchemaName = database.correctObjectName(schemaName, Schema.class)) == null) {
            resolvedSchemaName = database.getDefaultSchemaName();
        }

        // Skip views whose SYSCAT.TABLES.PROPERTY has 'Y' in position 19
        // (18 arbitrary characters followed by 'Y').
        String sql = "SELECT NULL AS TABLE_CAT, " +
                "v.TABLE_SCHEMA AS TABLE_SCHEM, " +
                "v.TABLE_NAME AS TABLE_NAME, " +
                "'VIEW' AS TABLE_TYPE, " +
                "t.REMARKS AS REMARKS, " +
                "v.VIEW_DEFINITION AS OBJECT_BODY " +
                "FROM SYSIBM.VIEWS v " +
                "LEFT OUTER JOIN SYSCAT.TABLES t " +
                "ON v.TABLE_SCHEMA = t.TABSCHEMA AND v.TABLE_NAME = t.TABNAME " +
                "WHERE v.TABLE_SCHEMA = ? " +
                "AND (t.PROPERTY IS NULL OR t.PROPERTY NOT LIKE '" + "_".repeat(18) + "Y%')";
        // The parameter list is built alongside the SQL so each appended ? gets the next element;
        // the schema is always the first bind value.
        List<String> params = new ArrayList<>();
        params.add(resolvedSchemaName);

        // Without a view name, every qualifying view in the schema is returned. With one, the name
        // is corrected through correctObjectName for View before binding as the second parameter.
        if (viewName != null) {
            sql += " AND v.TABLE_NAME = ?";
            params.add(database.correctObjectName(viewName, View.class));
        }

        // The timing covers preparation, execution and reading every row, and it is logged only
        // when the query succeeds.
        long startTime = System.currentTimeMillis();
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            List<CachedRow> results = new ArrayList<>();
            // The statement and result set are closed by try-with-resources even when reading a
            // row throws.
            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, sql)) {
                for (int i = 0; i < params.size(); i++) {
                    stmt.setString(i + 1, params.get(i));
                }
                // Uses the database's configured fetch size, unlike the column loader's fixed
                // value.
                stmt.setFetchSize(database.getFetchSize());

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        results.add(createCachedRowFromViewResult(rs));
                    }
                }
            }
            long elapsed = System.currentTimeMillis() - startTime;
            // Logs at info even when no views match; the seconds use the default locale, so 1234
            // ms prints as 1.23 in an English locale.
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                    "DB2 bulk view load: %d views for schema %s in %.2f sec",
                    results.size(), resolvedSchemaName, elapsed / 1000.0));
            return results;
        } catch (SQLException e) {
            throw LiquibaseErrors.enrich(new DatabaseException(), "LB-DBX-0012", e,
                    new Object[]{"Error bulk loading DB2 view metadata for schema: " + resolvedSchemaName});
        }
    }

    // ========================================================================
    // Bulk column loading with scratch data caching
    // ========================================================================

    /**
     * Gets columns using bulk-loaded cache.
     * On first call for a schema, performs a single bulk query to load ALL column metadata
     * for all tables in the schema. Subsequent calls filter from cache.
     */
    private List<CachedRow> getColumnsWithBulkCaching(Database database, Schema schema, String tableName,
            String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        // The scratch key is built from resolveSchemaName, so calls whose Schema objects resolve
        // to the same name share one load; for example, schema APP gives the key
        // ProDb2Columns_APP.
        String schemaName = resolveSchemaName(database, schema);
        String cacheKey = "ProDb2Columns_" + schemaName;

        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> allColumnsForSchema =
                (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);

        // A missing entry triggers the single schema-wide query. The resulting map is stored even
        // when empty, so a schema with no columns is not queried again.
        if (allColumnsForSchema == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Bulk-loading columns for schema " + schemaName + "...");
            allColumnsForSchema = bulkLoadColumnsForSchema(database, schema);
            snapshot.setScratchData(cacheKey, allColumnsForSchema);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded columns for " + allColumnsForSchema.size() + " tables in schema " + schemaName);
        }

        List<CachedRow> result = new ArrayList<>();
        if (tableName != null) {
            // The requested name is trimmed the same way the loader trimmed its keys, so 'ORDERS '
            // and 'ORDERS' find the same list; this table match is case-sensitive, unlike the
            // column match below.
            List<CachedRow> columns = allColumnsForSchema.get(columnCacheKey(tableName));
            if (columns != null) {
                // With a column name, every column of the table is scanned and compared ignoring
                // case, so names differing only in case would all be returned.
                if (columnName == null) {
                    result.addAll(columns);
                } else {
                    for (CachedRow column : columns) {
                        if (columnName.equalsIgnoreCase(column.getString("COLUMN_NAME"))) {
                            result.add(column);
                        }
                    }
                }
            }
        } else {
            // Without a table name, the whole schema is returned or searched. Table order then
            // follows HashMap iteration rather than the query's ORDER BY, but columns within each
            // table stay in COLNO order.
            for (List<CachedRow> columns : allColumnsForSchema.values()) {
                if (columnName == null) {
                    result.addAll(columns);
                } else {
                    for (CachedRow column : columns) {
                        if (columnName.equalsIgnoreCase(column.getString("COLUMN_NAME"))) {
                            result.add(column);
                        }
                    }
                }
            }
        }
        // Never null: an unknown table or an unmatched column yields an empty list.
        return result;
    }

    /**
     * Bulk load all columns for a schema with a single query.
     */
    private Map<String, List<CachedRow>> bulkLoadColumnsForSchema(Database database, Schema schema) throws DatabaseException {
        // The schema bound into the query is resolved by BulkMetadataSupport, separately from the
        // resolveSchemaName value used for the cache key.
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Catalog codes become JDBC-style values in SQL. COLNO is zero-based, so COLNO 0
            // becomes ORDINAL_POSITION 1. NULLS 'Y' gives 1, 'N' gives 0 and anything else 2.
            // IDENTITY 'Y' and GENERATED 'A' or 'D' become YES, otherwise NO. The DATATYPES join
            // matches only types outside SYSIBM with no module, so every UDT_ column is null for
            // built-in types.
            String bulkQuery = "SELECT\n" +
                    "    CAST(NULL AS VARCHAR(1)) AS TABLE_CAT,\n" +
                    "    TRIM(c.TABSCHEMA) AS TABLE_SCHEM,\n" +
                    "    c.TABNAME AS TABLE_NAME,\n" +
                    "    c.COLNAME AS COLUMN_NAME,\n" +
                    "    c.COLNO + 1 AS ORDINAL_POSITION,\n" +
                    "    TRIM(c.TYPESCHEMA) AS CAT_TYPESCHEMA,\n" +
                    "    c.TYPENAME AS CAT_TYPENAME,\n" +
                    "    c.LENGTH AS CAT_LENGTH,\n" +
                    "    c.SCALE AS CAT_SCALE,\n" +
                    "    c.CODEPAGE AS CAT_CODEPAGE,\n" +
                    "    c.STRINGUNITSLENGTH AS CAT_STRINGUNITSLENGTH,\n" +
                    "    d.METATYPE AS UDT_METATYPE,\n" +
                    "    COALESCE(d.SOURCENAME, d.TYPENAME) AS UDT_TYPENAME,\n" +
                    "    d.LENGTH AS UDT_LENGTH,\n" +
                    "    d.SCALE AS UDT_SCALE,\n" +
                    "    d.CODEPAGE AS UDT_CODEPAGE,\n" +
                    "    d.STRINGUNITSLENGTH AS UDT_STRINGUNITSLENGTH,\n" +
                    "    CASE c.NULLS WHEN 'Y' THEN 1 WHEN 'N' THEN 0 ELSE 2 END AS NULLABLE,\n" +
                    "    c.DEFAULT AS COLUMN_DEF,\n" +
                    "    c.REMARKS,\n" +
                    "    CASE c.IDENTITY WHEN 'Y' THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT,\n" +
                    "    CASE WHEN c.GENERATED IN ('A', 'D') THEN 'YES' ELSE 'NO' END AS IS_GENERATEDCOLUMN\n" +
                    "FROM SYSCAT.COLUMNS c\n" +
                    "LEFT OUTER JOIN SYSCAT.DATATYPES d\n" +
                    "    ON c.TYPESCHEMA <> 'SYSIBM'\n" +
                    "    AND d.TYPESCHEMA = c.TYPESCHEMA\n" +
                    "    AND d.TYPENAME = c.TYPENAME\n" +
                    "    AND d.TYPEMODULENAME IS NULL\n" +
                    "WHERE c.TABSCHEMA = ?\n" +
                    "ORDER BY c.TABNAME, c.COLNO\n";

            // Keys are trimmed table names, and each list keeps its rows in COLNO order because
            // rows arrive sorted and are appended.
            Map<String, List<CachedRow>> columnsByTable = new HashMap<>();
            int totalRows = 0;
            long startTime = System.currentTimeMillis();

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                // Fixed at 5000 rows per fetch here, regardless of database.getFetchSize().
                stmt.setFetchSize(5000);
                stmt.setString(1, schemaName);

                // This nanosecond timer stops when executeQuery returns, so fetching the remaining
                // rows is counted only in the overall elapsed time logged below.
                long queryStartTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long queryEndTime = System.nanoTime();
                    Scope.getCurrentScope().getLog(getClass()).fine("Query took " + (queryEndTime - queryStartTime) / 1_000_000 + " ms: " + bulkQuery);

                    while (rs.next()) {
                        totalRows++;

                        // The name is trimmed once and used both in the row and as the map key,
                        // which keeps the two consistent.
                        String tblName = trim(rs.getString("TABLE_NAME"));
                        CachedRow cachedRow = createCachedRowFromColumnResult(rs, tblName);
                        columnsByTable.computeIfAbsent(columnCacheKey(tblName), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            long elapsed = System.currentTimeMillis() - startTime;
            // Locale.ROOT keeps the decimal point fixed, so 2500 ms prints as 2.50 sec in any
            // default locale.
            Scope.getCurrentScope().getLog(getClass()).info(String.format(Locale.ROOT,
                    "DB2 bulk column load: %d columns for %d tables in schema %s in %.2f sec",
                    totalRows, columnsByTable.size(), schemaName, elapsed / 1000.0));

            return columnsByTable;

        } catch (SQLException e) {
            throw LiquibaseErrors.enrich(new DatabaseException(), "LB-DBX-0012", e,
                    new Object[]{"Error bulk loading DB2 column metadata for schema: " + schemaName});
        }
    }

    // ========================================================================
    // Bulk index loading with scratch data caching
    // ========================================================================

    /**
     * Gets indexes using bulk-loaded cache.
     * On first call for a schema, performs a single bulk query to load ALL indexes
     * for all tables in the schema. Subsequent calls filter from cache.
     */
    private List<CachedRow> getIndexInfoWithBulkCaching(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Uses its own key, for example ProDb2Indexes_APP, separate from the column and primary
        // key maps, so each kind is loaded only when first requested.
        String schemaName = resolveSchemaName(database, schema);
        String cacheKey = "ProDb2Indexes_" + schemaName;

        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> allIndexesForSchema =
                (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);

        // An empty map is cached as well, so a schema without indexes is queried only once per
        // snapshot.
        if (allIndexesForSchema == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for schema " + schemaName + "...");
            allIndexesForSchema = bulkLoadIndexesForSchema(database, schema);
            snapshot.setScratchData(cacheKey, allIndexesForSchema);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded indexes for " + allIndexesForSchema.size() + " tables in schema " + schemaName);
        }

        // Filter to requested table
        List<CachedRow> result = new ArrayList<>();
        if (tableName != null) {
            // Only trailing spaces are stripped, matching how the loader keyed the rows; a
            // requested name with leading spaces does not match a catalog name without them.
            List<CachedRow> indexes = allIndexesForSchema.get(tableLookupKey(tableName));
            if (indexes != null) {
                for (CachedRow index : indexes) {
                    // A null indexName accepts every row; otherwise INDEX_NAME is compared
                    // ignoring case. Each index contributes one row per key column, so a matching
                    // three-column index adds three rows.
                    if (indexName == null || indexName.equalsIgnoreCase(index.getString("INDEX_NAME"))) {
                        result.add(index);
                    }
                }
            }
        } else {
            for (List<CachedRow> indexes : allIndexesForSchema.values()) {
                for (CachedRow index : indexes) {
                    if (indexName == null || indexName.equalsIgnoreCase(index.getString("INDEX_NAME"))) {
                        result.add(index);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Bulk load all indexes for a schema with a single query.
     * Uses JOIN between SYSCAT.INDEXES and SYSCAT.INDEXCOLUSE.
     */
    private Map<String, List<CachedRow>> bulkLoadIndexesForSchema(
            Database database, Schema schema) throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // UNIQUERULE 'U' or 'P' yields NON_UNIQUE 0, and anything else 1. TYPE is the constant
            // 3 on every row. A VIRTUAL 'S' entry gets a null COLUMN_NAME and its TEXT as
            // FILTER_CONDITION, while other entries get a null filter because that CASE has no
            // ELSE. COLORDER 'A' and 'D' pass through, others become null, and 'I' marks an
            // included column. The inner join drops indexes that have no INDEXCOLUSE rows.
            String bulkQuery =
                    "SELECT\n" +
                    "    CAST(NULL AS VARCHAR(1)) AS TABLE_CAT,\n" +
                    "    i.TABSCHEMA AS TABLE_SCHEM,\n" +
                    "    i.TABNAME AS TABLE_NAME,\n" +
                    "    CASE WHEN i.UNIQUERULE IN ('U', 'P') THEN 0 ELSE 1 END AS NON_UNIQUE,\n" +
                    "    TRIM(i.INDSCHEMA) AS INDEX_QUALIFIER,\n" +
                    "    i.INDNAME AS INDEX_NAME,\n" +
                    "    3 AS TYPE,\n" +
                    "    ic.COLSEQ AS ORDINAL_POSITION,\n" +
                    "    CASE WHEN ic.VIRTUAL = 'S' THEN CAST(NULL AS VARCHAR(1)) ELSE ic.COLNAME END AS COLUMN_NAME,\n" +
                    "    CASE ic.COLORDER\n" +
                    "        WHEN 'A' THEN 'A'\n" +
                    "        WHEN 'D' THEN 'D'\n" +
                    "        ELSE CAST(NULL AS VARCHAR(1))\n" +
                    "    END AS ASC_OR_DESC,\n" +
                    "    i.FIRSTKEYCARD AS CARDINALITY,\n" +
                    "    i.NLEAF AS PAGES,\n" +
                    "    CASE WHEN ic.VIRTUAL = 'S' THEN CAST(ic.TEXT AS VARCHAR(32672)) END AS FILTER_CONDITION,\n" +
                    "    CASE WHEN ic.COLORDER = 'I' THEN 1 ELSE 0 END AS IS_INCLUDED_COLUMN\n" +
                    "FROM SYSCAT.INDEXES i\n" +
                    "JOIN SYSCAT.INDEXCOLUSE ic\n" +
                    "    ON i.INDSCHEMA = ic.INDSCHEMA AND i.INDNAME = ic.INDNAME\n" +
                    "WHERE i.TABSCHEMA = ?\n" +
                    "ORDER BY i.TABNAME, i.INDNAME, ic.COLSEQ\n";

            Map<String, List<CachedRow>> indexesByTable = new HashMap<>();
            // Used only for progress logging and the final table count; the grouping itself
            // happens in indexesByTable.
            Set<String> processedTables = new HashSet<>();
            int totalRows = 0;

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    Scope.getCurrentScope().getLog(getClass()).fine("Query took " + (endTime - startTime) / 1_000_000 + " ms: " + bulkQuery);

                    while (rs.next()) {
                        totalRows++;

                        // The raw, possibly padded name goes to progress tracking, and
                        // tableLookupKey strips its trailing spaces before grouping.
                        String tblName = rs.getString("TABLE_NAME");
                        logTableProgress(processedTables, tblName, "indexes");

                        CachedRow cachedRow = createCachedRowFromIndexResult(rs);
                        // Rows for each table keep the query's INDNAME-then-COLSEQ order because
                        // they are appended as read.
                        indexesByTable.computeIfAbsent(tableLookupKey(tblName), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            // Reports rows and distinct upper-cased table names; two tables with a two-column and
            // a one-column index give 3 rows for 2 tables.
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Processed " + totalRows + " index rows for " + processedTables.size() +
                    " tables in schema " + schemaName);

            return indexesByTable;

        } catch (SQLException e) {
            throw LiquibaseErrors.enrich(new DatabaseException(), "LB-DBX-0012", e,
                    new Object[]{"Error bulk loading DB2 index metadata for schema: " + schemaName});
        }
    }

    /**
     * String values are trimmed of padding, with null staying null, and numeric columns are kept
     * as the driver's objects.
     */
    private CachedRow createCachedRowFromIndexResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", trim(rs.getString("TABLE_SCHEM")));
        rowData.put("TABLE_NAME", trim(rs.getString("TABLE_NAME")));
        rowData.put("NON_UNIQUE", rs.getObject("NON_UNIQUE"));
        rowData.put("INDEX_QUALIFIER", trim(rs.getString("INDEX_QUALIFIER")));
        rowData.put("INDEX_NAME", trim(rs.getString("INDEX_NAME")));
        rowData.put("TYPE", rs.getObject("TYPE"));
        rowData.put("ORDINAL_POSITION", rs.getObject("ORDINAL_POSITION"));
        rowData.put("COLUMN_NAME", trim(rs.getString("COLUMN_NAME")));
        rowData.put("ASC_OR_DESC", trim(rs.getString("ASC_OR_DESC")));
        rowData.put("CARDINALITY", rs.getObject("CARDINALITY"));
        rowData.put("PAGES", rs.getObject("PAGES"));
        rowData.put("FILTER_CONDITION", trim(rs.getString("FILTER_CONDITION")));
        // getInt returns 0 for SQL NULL, so only a stored 1 becomes true, and the value is stored
        // as a Boolean rather than the query's integer.
        rowData.put("IS_INCLUDED_COLUMN", rs.getInt("IS_INCLUDED_COLUMN") == 1);
        return new CachedRow(rowData);
    }

    // ========================================================================
    // Bulk primary key loading with scratch data caching
    // ========================================================================

    /**
     * Gets primary keys using bulk-loaded cache.
     * On first call for a schema, performs a single bulk query to load ALL primary keys
     * for all tables in the schema. Subsequent calls filter from cache.
     */
    private List<CachedRow> getPrimaryKeysWithBulkCaching(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        String schemaName = resolveSchemaName(database, schema);
        // Uses a key separate from the column and index caches, for example ProDb2PrimaryKeys_APP,
        // and caches an empty map as well.
        String cacheKey = "ProDb2PrimaryKeys_" + schemaName;

        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> allPrimaryKeysForSchema =
                (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);

        if (allPrimaryKeysForSchema == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading primary keys for schema " + schemaName + "...");
            allPrimaryKeysForSchema = bulkLoadPrimaryKeysForSchema(database, schema);
            snapshot.setScratchData(cacheKey, allPrimaryKeysForSchema);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded primary keys for " + allPrimaryKeysForSchema.size() + " tables in schema " + schemaName);
        }

        // A null table name is passed on as a null key instead of being looked up; rowsForTable
        // gets the full schema map in either case.
        String tableKey = tableName != null ? tableLookupKey(tableName) : null;
        return BulkMetadataSupport.rowsForTable(allPrimaryKeysForSchema, tableKey);
    }

    /**
     * Bulk load all primary keys for a schema with a single query.
     */
    private Map<String, List<CachedRow>> bulkLoadPrimaryKeysForSchema(
            Database database, Schema schema) throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Reads only constraints of TYPE 'P'. Joining KEYCOLUSE on schema, table and
            // constraint name yields one row per key column, with KEY_SEQ taken from COLSEQ and
            // rows ordered by it within each constraint.
            String bulkQuery =
                    "SELECT\n" +
                    "    CAST(NULL AS VARCHAR(1)) AS TABLE_CAT,\n" +
                    "    tc.TABSCHEMA AS TABLE_SCHEM,\n" +
                    "    tc.TABNAME AS TABLE_NAME,\n" +
                    "    kc.COLNAME AS COLUMN_NAME,\n" +
                    "    kc.COLSEQ AS KEY_SEQ,\n" +
                    "    tc.CONSTNAME AS PK_NAME\n" +
                    "FROM SYSCAT.TABCONST tc\n" +
                    "JOIN SYSCAT.KEYCOLUSE kc\n" +
                    "    ON tc.TABSCHEMA = kc.TABSCHEMA\n" +
                    "    AND tc.TABNAME = kc.TABNAME\n" +
                    "    AND tc.CONSTNAME = kc.CONSTNAME\n" +
                    "WHERE tc.TYPE = 'P'\n" +
                    "    AND tc.TABSCHEMA = ?\n" +
                    "ORDER BY tc.TABNAME, tc.CONSTNAME, kc.COLSEQ\n";

            Map<String, List<CachedRow>> keysByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRows = 0;

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    Scope.getCurrentScope().getLog(getClass()).fine("Query took " + (endTime - startTime) / 1_000_000 + " ms: " + bulkQuery);

                    while (rs.next()) {
                        totalRows++;

                        // The row's TABLE_NAME is trimmed at both ends, while the map key loses
                        // only trailing spaces, so lookups must go through tableLookupKey as
                        // getPrimaryKeysWithBulkCaching does.
                        String tblName = rs.getString("TABLE_NAME");
                        logTableProgress(processedTables, tblName, "primary keys");

                        CachedRow cachedRow = createCachedRowFromPkResult(rs, trim(tblName));
                        keysByTable.computeIfAbsent(tableLookupKey(tblName), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                    "Processed " + totalRows + " primary key rows for " + processedTables.size() +
                    " tables in schema " + schemaName);

            return keysByTable;

        } catch (SQLException e) {
            throw LiquibaseErrors.enrich(new DatabaseException(), "LB-DBX-0012", e,
                    new Object[]{"Error bulk loading DB2 primary key metadata for schema: " + schemaName});
        }
    }

    /**
     * Creates a CachedRow from a bulk view query result.
     */
    private CachedRow createCachedRowFromViewResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", trim(rs.getString("TABLE_SCHEM")));
        rowData.put("TABLE_NAME", trim(rs.getString("TABLE_NAME")));
        // TABLE_TYPE is always the literal 'VIEW' from the query and is stored without trimming.
        rowData.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
        rowData.put("REMARKS", trim(rs.getString("REMARKS")));
        String body = rs.getString("OBJECT_BODY");
        // A non-null definition gets the literal prefix 'FULL_DEFINITION: ', so 'CREATE VIEW V AS
        // ...' becomes 'FULL_DEFINITION: CREATE VIEW V AS ...'; a null body stays null with no
        // prefix.
        rowData.put("OBJECT_BODY", body == null ? null : "FULL_DEFINITION: " + body);
        return new CachedRow(rowData);
    }

    private CachedRow createCachedRowFromColumnResult(ResultSet rs, String tableName) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        // Stored as read because the query already applies TRIM to TABSCHEMA, and tableName
        // arrives already trimmed from the loader.
        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
        rowData.put("TABLE_NAME", tableName);
        rowData.put("COLUMN_NAME", trim(rs.getString("COLUMN_NAME")));
        rowData.put("ORDINAL_POSITION", rs.getInt("ORDINAL_POSITION"));
        // NULLABLE always comes from a CASE with an ELSE, so it is 0, 1 or 2 and never the 0 that
        // getInt would return for a null.
        rowData.put("NULLABLE", rs.getInt("NULLABLE"));
        rowData.put("COLUMN_DEF", trim(rs.getString("COLUMN_DEF")));
        rowData.put("REMARKS", trim(rs.getString("REMARKS")));
        rowData.put("IS_AUTOINCREMENT", rs.getString("IS_AUTOINCREMENT"));
        rowData.put("IS_GENERATEDCOLUMN", rs.getString("IS_GENERATEDCOLUMN"));
        // The type fields from Db2ColumnTypeMapper are added after the fixed entries above.
        mapColumnType(rs).putInto(rowData);
        return new CachedRow(rowData);
    }

    /**
     * Keeps null as null; otherwise String.trim removes leading and trailing characters up to
     * U+0020, which includes spaces and control characters.
     */
    private static String trim(String value) {
        if (value == null) {
            return null;
        }
        return value.trim();
    }

    private static String columnCacheKey(String tableName) {
        // Unlike trim, this throws NullPointerException on null and strips both ends, so '  ORDERS
        // ' becomes 'ORDERS'.
        return tableName.trim();
    }

    private static String tableLookupKey(String tableName) {
        int end = tableName.length();
        // Strips only trailing space characters. For example, 'ORDERS   ' becomes 'ORDERS', while
        // ' ORDERS' keeps its leading space and a trailing tab is kept. An all-space name becomes
        // the empty string, and null throws NullPointerException.
        while (end > 0 && tableName.charAt(end - 1) == ' ') {
            end--;
        }
        return tableName.substring(0, end);
    }

    private Db2ColumnTypeMapper.JdbcType mapColumnType(ResultSet rs) throws SQLException {
        // The column's own type comes from the CAT_ columns, and a user type is read from the UDT_
        // columns only when UDT_METATYPE is non-null. Built-in SYSIBM types never match the
        // DATATYPES join, so they always map with a null user type.
        Db2ColumnTypeMapper.CatalogType column = readCatalogType(rs, "CAT_");
        String metatype = rs.getString("UDT_METATYPE");
        Db2ColumnTypeMapper.UserType userType = metatype == null
                ? null
                : new Db2ColumnTypeMapper.UserType(metatype, readCatalogType(rs, "UDT_"));
        return Db2ColumnTypeMapper.map(rs.getString("CAT_TYPESCHEMA"), column, userType);
    }

    private Db2ColumnTypeMapper.CatalogType readCatalogType(ResultSet rs, String prefix) throws SQLException {
        String typeName = rs.getString(prefix + "TYPENAME");
        // getInt returns 0 for SQL NULL, so a null length, scale or codepage becomes 0 in the
        // CatalogType.
        int length = rs.getInt(prefix + "LENGTH");
        int scale = rs.getInt(prefix + "SCALE");
        int codepage = rs.getInt(prefix + "CODEPAGE");
        int stringUnitsLength = rs.getInt(prefix + "STRINGUNITSLENGTH");
        // wasNull reports only the most recent getter, so it must directly follow the
        // STRINGUNITSLENGTH read; inserting another read between them would make this null check
        // test the wrong column.
        Integer nullableStringUnitsLength = rs.wasNull() ? null : stringUnitsLength;
        return new Db2ColumnTypeMapper.CatalogType(typeName, length, scale, codepage, nullableStringUnitsLength);
    }

    private CachedRow createCachedRowFromPkResult(ResultSet rs, String tableName) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        // Text values are trimmed, while TABLE_NAME arrives already trimmed from the loader and
        // KEY_SEQ keeps the driver's numeric object.
        rowData.put("TABLE_SCHEM", trim(rs.getString("TABLE_SCHEM")));
        rowData.put("TABLE_NAME", tableName);
        rowData.put("COLUMN_NAME", trim(rs.getString("COLUMN_NAME")));
        rowData.put("KEY_SEQ", rs.getObject("KEY_SEQ"));
        rowData.put("PK_NAME", trim(rs.getString("PK_NAME")));
        return new CachedRow(rowData);
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    /**
     * Logs progress when processing a new table during bulk loading.
     * Only logs at configured intervals, using the actual count of unique tables processed.
     *
     * @param processedTables Set of table names (uppercase) already processed
     * @param tableName       Current table name being processed
     * @param objectType      Type of objects being loaded (e.g., "indexes", "primary keys")
     */
    private void logTableProgress(Set<String> processedTables, String tableName, String objectType) {
        // Set.add is true only for a name not yet seen, compared in ROOT-locale upper case, so
        // rows for 'Orders' and 'ORDERS' count as one table. A null name throws
        // NullPointerException.
        if (processedTables.add(tableName.toUpperCase(Locale.ROOT))) {
            int tableCount = processedTables.size();
            int interval = 100;
            // Logs only at each hundredth distinct table, such as the 100th and 200th, so a schema
            // with 99 tables logs nothing here.
            if (tableCount % interval == 0) {
                Scope.getCurrentScope().getLog(getClass()).info(
                        "Loading " + objectType + " for table " + tableCount + " (" + tableName + ")...");
            }
        }
    }

    /**
     * Resolves the schema name from a Schema object. If the schema object has a name
     * (even an empty string), returns that name. Otherwise, falls back to the database's
     * JDBC schema name, then the default catalog name.
     */
    private String resolveSchemaName(Database database, Schema schema) {
        String name = schema.getName();
        // An empty-string name is kept as is, since only null triggers the fallbacks.
        if (name == null) {
            // The cast expects the database to extend AbstractJdbcDatabase; any other Database
            // implementation raises ClassCastException here, but only when the schema has no name.
            name = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
        }
        if (name == null) {
            // Falls back to the default catalog name, not the default schema name, when the JDBC
            // schema name is also null.
            name = database.getDefaultCatalogName();
        }
        return name;
    }

    private boolean isDb2Luw(Database database) {
        // Shared by getPriority and supports, so both apply the same DB2 LUW check.
        return Db2Luw.isDb2Luw(database);
    }

}
