/*
 * Adjusts how SQL Server json and vector column types are read during snapshots, and applies only
 * when a Pro license is valid and the database is an MSSQLDatabase. For vector columns,
 * sanitizeColumnSize first looks up the dimension in a cache keyed by database, then by qualified
 * table name. On a cache miss it queries sys.columns once for all vector columns of that table. If
 * no dimension is found, it derives one from the reported byte size. Both json and vector handling
 * require a major version of 17 or later, and an unreadable version turns both off.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.StandardColumnDataTypeService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Column;

import org.apache.commons.lang3.StringUtils;

/**
 * Pro-tier extension of {@link StandardColumnDataTypeService} that handles the SQL Server native
 * {@code json} / {@code vector} column types:
 *
 * <ul>
 *   <li>{@link #isDataTypeNotModifiable} — reports {@code json} as not-modifiable when
 *       {@code database} is SQL Server major version 17 or later;</li>
 *   <li>{@link #sanitizeColumnSize} — for {@code vector} columns, reads the dimension from
 *       {@code sys.columns.vector_dimensions} if available, else derives it from the reported
 *       storage size as {@code (bytes − 8) / 4}.</li>
 * </ul>
 */
public class MssqlColumnDataTypeService extends StandardColumnDataTypeService {

    /**
     * Both type names are matched case-insensitively, so "VECTOR" and "Json" are treated the same
     * as the lowercase forms.
     */
    private static final String VECTOR_TYPE = "vector";
    private static final String JSON_TYPE = "json";

    // Native JSON / VECTOR types are only handled from SQL Server major version 17 onwards;
    // lower versions fall through to StandardColumnDataTypeService's defaults.
    private static final int MSSQL_2025_MAJOR_VERSION = 17;

    /**
     * Storage size is a fixed header plus four bytes per element, so a reported 1608 bytes gives
     * (1608 − 8) / 4 = 400 dimensions.
     */
    private static final int VECTOR_HEADER_BYTES = 8;
    private static final int VECTOR_ELEMENT_BYTES = 4;

    /** Per-Database → per-qualifiedTableName → { columnName(lower) → dimension }. */
    private final Map<Database, Map<String, Map<String, Integer>>> vectorDimensionCache =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public int getPriority(Database database) {
        // Returning -1 keeps this service from being chosen when there is no Pro license or the
        // database is not SQL Server.
        if (!LicenseServiceUtils.isProLicenseValid()) return -1;
        return (database instanceof MSSQLDatabase) ? 10 : -1;
    }

    @Override
    public boolean isDataTypeNotModifiable(String typeName, Database database) {
        if (typeName != null
                && JSON_TYPE.equalsIgnoreCase(typeName)
                && supportsNativeJsonAndVector(database)) {
            return true;
        }
        return super.isDataTypeNotModifiable(typeName, database);
    }

    @Override
    public Integer sanitizeColumnSize(String typeName, Integer columnSize, Column column, Database database) {
        if (typeName != null
                && VECTOR_TYPE.equalsIgnoreCase(typeName)
                && supportsNativeJsonAndVector(database)) {

            Integer dim = lookupVectorDimension(column, database);
            // A dimension read from sys.columns wins over the reported size, even when columnSize
            // is null.
            if (dim != null) return dim;

            // Sizes of 8 bytes or less, or a null size, cannot yield a positive dimension, so they
            // skip the derivation and are returned as reported.
            if (columnSize != null && columnSize > VECTOR_HEADER_BYTES) {
                // No dimension row found: (bytes − header) / element size backs out the dimension.
                String ctx = column != null && column.getRelation() != null
                        ? qualifiedTableName(column)
                        : "the vector column";
                Scope.getCurrentScope().getLog(MssqlColumnDataTypeService.class).fine(
                        "No sys.columns.vector_dimensions row for " + ctx
                        + "; deriving the dimension from the reported storage size instead.");
                // Integer division truncates, so a reported 1610 bytes still gives 400.
                return (columnSize - VECTOR_HEADER_BYTES) / VECTOR_ELEMENT_BYTES;
            }
            return columnSize;
        }
        return columnSize;
    }

    protected boolean supportsNativeJsonAndVector(Database database) {
        if (database == null) return false;
        try {
            return database.getDatabaseMajorVersion() >= MSSQL_2025_MAJOR_VERSION;
        } catch (Exception e) {
            // Version unknown: treat json/vector as ordinary types rather than fail.
            Scope.getCurrentScope().getLog(MssqlColumnDataTypeService.class).fine(
                "Could not determine the SQL Server version; treating json/vector as "
                    + "ordinary type names and leaving the reported column size unchanged.",
                e);
            return false;
        }
    }

    /**
     * A missing relation or name leaves no table to query, so this returns null and the caller
     * falls back to the byte-size derivation.
     */
    private Integer lookupVectorDimension(Column column, Database database) {
        if (column == null || column.getRelation() == null
                || column.getName() == null || database == null) {
            return null;
        }
        // Lowercasing here matches the lowercase keys that queryVectorDimensions stores, so
        // "Embedding" and "embedding" resolve to the same dimension.
        return getVectorDimensions(column, database).get(column.getName().toLowerCase(Locale.ROOT));
    }

    private Map<String, Integer> getVectorDimensions(Column column, Database database) {
        // The outer map holds each Database weakly, so its per-table entries can be dropped once
        // that Database is no longer referenced elsewhere.
        Map<String, Map<String, Integer>> dimensionsByTable = vectorDimensionCache.computeIfAbsent(
                database, db -> new ConcurrentHashMap<>());
        String tableKey = qualifiedTableName(column);

        Map<String, Integer> cached;
        // An empty map from a failed or row-less lookup is cached too, so that table is not
        // queried again for the same Database.
        if ((cached = dimensionsByTable.get(tableKey)) != null) {
            return cached;
        }
        Map<String, Integer> loaded = loadVectorDimensions(column, database, tableKey);
        dimensionsByTable.put(tableKey, loaded);
        return loaded;
    }

    private Map<String, Integer> loadVectorDimensions(Column column, Database database, String tableKey) {
        try {
            // Any exception, including the cast in queryVectorDimensions, becomes an empty map
            // rather than failing the snapshot.
            return queryVectorDimensions(column, database);
        } catch (Exception e) {
            // Let sanitizeColumnSize fall back to the byte-size derivation.
            Scope.getCurrentScope().getLog(MssqlColumnDataTypeService.class).fine(
                "sys.columns.vector_dimensions lookup failed for " + tableKey
                    + " — falling back to byte-size derivation.",
                e);
            return Collections.emptyMap();
        }
    }

    protected Map<String, Integer> queryVectorDimensions(Column column, Database database) throws Exception {
        String qualifiedTable = qualifiedTableName(column);
        // The catalog is passed separately so the query reads that database's sys.columns rather
        // than the connection's current one.
        String catalog = column.getSchema() == null ? null : column.getSchema().getCatalogName();
        String sql = vectorDimensionsSql(catalog);
        List<Map<String, ?>> rows = Scope.getCurrentScope()
                .getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(sql, qualifiedTable));
        Map<String, Integer> dims = new HashMap<>();
        for (Map<String, ?> row : rows) {
            // The result-map key case depends on the driver and executor, so the upper-case alias
            // is tried first and the lower-case one second.
            Object name = row.get("COLUMN_NAME") != null ? row.get("COLUMN_NAME") : row.get("column_name");
            Object dim = row.get("DIMENSION") != null ? row.get("DIMENSION") : row.get("dimension");
            if (name != null && dim != null) {
                // The dimension value is assumed to be numeric; a non-numeric value throws, and
                // loadVectorDimensions turns that into an empty map.
                dims.put(String.valueOf(name).toLowerCase(Locale.ROOT), ((Number) dim).intValue());
            }
        }
        return dims;
    }

    /** Builds {@code [catalog].[schema].[table]} and omits catalog when empty. */
    static String qualifiedTableName(Column column) {
        String catalog = column.getSchema() == null ? null : column.getSchema().getCatalogName();
        String schema = column.getSchema() == null ? null : column.getSchema().getName();
        String table = column.getRelation().getName();

        StringBuilder qualified = new StringBuilder();
        // With catalog "db" and no schema this yields "[db]..[t]", leaving the schema slot empty
        // between the dots; with only schema "dbo" it yields "[dbo].[t]".
        if (StringUtils.isNotEmpty(catalog)) {
            qualified.append(bracketQuote(catalog)).append('.');
            qualified.append(StringUtils.isNotEmpty(schema) ? bracketQuote(schema) : "").append('.');
        } else if (StringUtils.isNotEmpty(schema)) {
            qualified.append(bracketQuote(schema)).append('.');
        }
        qualified.append(bracketQuote(table));
        return qualified.toString();
    }

    /** Queries the given catalog's {@code sys.columns} when a catalog is set. */
    static String vectorDimensionsSql(String catalog) {
        // Catalog "db" produces a query over "[db].sys.columns"; a null or empty catalog leaves
        // sys.columns unprefixed.
        String prefix = (catalog == null || catalog.isEmpty()) ? "" : bracketQuote(catalog) + ".";
        return "SELECT c.name AS column_name, c.vector_dimensions AS dimension "
             + "FROM " + prefix + "sys.columns c "
             + "WHERE c.object_id = OBJECT_ID(?) AND c.vector_dimensions IS NOT NULL";
    }

    private static String bracketQuote(String identifier) {
        // A closing bracket is doubled so it stays inside the quoted name: "a]b" becomes "[a]]b]".
        return "[" + identifier.replace("]", "]]") + "]";
    }
}
