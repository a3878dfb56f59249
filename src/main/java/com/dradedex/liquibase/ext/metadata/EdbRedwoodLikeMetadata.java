/*
 * Probes EDB databases once per driver connection for the datredwoodlike flag, running the query
 * inside a savepoint when a transaction is open so that a failure degrades to false without
 * disturbing the caller's work. Table and column lookups call DatabaseMetaData with the table name
 * or a match-all pattern, then keep only rows whose schema and table names are exactly equal.
 * Column lookups for ordinary tables go through a map stored in the snapshot's scratch data, so
 * each schema is read once per snapshot. Liquibase's tracking tables bypass that map and are read
 * on each request.
 */
package com.dradedex.liquibase.ext.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.LiquibaseTableNamesFactory;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;
import liquibase.executor.jvm.ColumnMapRowMapper;
import liquibase.executor.jvm.RowMapperResultSetExtractor;
import liquibase.util.JdbcUtil;

/**
 * EDB Postgres support for databases with {@code pg_database.datredwoodlike}
 * set. It probes the flag once per connection, loads table and column metadata
 * through the JDBC driver keeping only rows that match exactly, and caches
 * schema-wide column rows for per-table lookups.
 */
final class EdbRedwoodLikeMetadata {

    /**
     * Joined with the resolved schema name, so each schema gets its own scratch entry; for schema
     * "hr" the key is "ProEdbRedwoodLikeColumns_hr".
     */
    private static final String COLUMNS_SCRATCH_KEY_PREFIX = "ProEdbRedwoodLikeColumns_";
    /**
     * The JDBC pattern wildcard; it stands in for a null table name and is always the column-name
     * pattern, so every column is fetched.
     */
    private static final String MATCH_ALL = "%";

    /** Probe results per driver connection, guarded against concurrent access. */
    private static final Map<Connection, Boolean> REDWOOD_LIKE_BY_CONNECTION =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The verbatim redwood-like probe query. */
    static final String REDWOOD_LIKE_QUERY =
            "SELECT (to_jsonb(d) ->> 'datredwoodlike')::boolean " +
            "FROM pg_catalog.pg_database d WHERE d.datname = current_database()";

    private EdbRedwoodLikeMetadata() {
    }

    /**
     * Whether {@code database} is an EDB database with Redwood-like
     * compatibility enabled; the answer is cached per driver connection.
     */
    static boolean isRedwoodLike(Database database) {
        // Assigned inside the condition so the connection is fetched only for EDB databases;
        // non-EDB databases and non-JDBC connections fall through to false.
        DatabaseConnection databaseConnection;
        if (database instanceof EnterpriseDBDatabase
                && (databaseConnection = database.getConnection()) instanceof JdbcConnection) {
            JdbcConnection connection = (JdbcConnection) databaseConnection;
            if (connection.getUnderlyingConnection() != null) {
                // The weak keys let an entry go once the driver connection is unreachable. The
                // synchronized map's lock is held while the probe runs, so concurrent first calls
                // wait. A failed probe caches false for that connection.
                return REDWOOD_LIKE_BY_CONNECTION.computeIfAbsent(
                        connection.getUnderlyingConnection(), driverConnection -> queryRedwoodLike(connection));
            }
        }
        return false;
    }

    /**
     * Returns the probe's answer, or false after logging at fine level when any SQLException
     * occurs.
     */
    private static boolean queryRedwoodLike(JdbcConnection connection) {
        Connection driverConnection = connection.getUnderlyingConnection();
        Savepoint savepoint = null;
        boolean redwoodLike;
        try {
            // A savepoint keeps this best-effort probe from aborting an enclosing
            // transaction when it fails.
            // getAutoCommit runs first so a failure there cannot leak the savepoint.
            savepoint = driverConnection.getAutoCommit() ? null : driverConnection.setSavepoint();
            // With auto-commit on, the savepoint is null, so neither the rollback nor the release
            // below does anything.
            redwoodLike = runProbe(connection);
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(EdbRedwoodLikeMetadata.class).fine(
                    "Cannot determine EDB datredwoodlike, assuming false: " + e.getMessage(), e);
            // Rolls back only to the savepoint, which keeps earlier work in the caller's
            // transaction.
            rollbackToSavepoint(driverConnection, savepoint);
            return false;
        }
        // Released only after success; the failure path has already rolled back instead.
        releaseSavepoint(driverConnection, savepoint);
        return redwoodLike;
    }

    private static boolean runProbe(JdbcConnection connection) throws SQLException {
        try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, REDWOOD_LIKE_QUERY);
             ResultSet rs = stmt.executeQuery()) {
            // Reading the column through to_jsonb makes a server without datredwoodlike return
            // NULL rather than fail, and getBoolean maps SQL NULL to false, as it does when there
            // is no row.
            return rs.next() && rs.getBoolean(1);
        }
    }

    private static void releaseSavepoint(Connection driverConnection, Savepoint savepoint) {
        if (savepoint == null) {
            return;
        }
        try {
            driverConnection.releaseSavepoint(savepoint);
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(EdbRedwoodLikeMetadata.class).fine(
                    "Cannot release the EDB datredwoodlike probe savepoint: " + e.getMessage(), e);
            // If release fails, rolls back to the savepoint so it is not left open; the probe
            // result is still returned.
            rollbackToSavepoint(driverConnection, savepoint);
        }
    }

    private static void rollbackToSavepoint(Connection driverConnection, Savepoint savepoint) {
        if (savepoint == null) {
            return;
        }
        try {
            // A failed rollback is only logged, so the probe never throws to its caller.
            driverConnection.rollback(savepoint);
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(EdbRedwoodLikeMetadata.class).fine(
                    "Cannot roll back the EDB datredwoodlike probe savepoint: " + e.getMessage(), e);
        }
    }

    /**
     * The driver treats schema and table names as patterns, so schema "a_b" also matches "axb";
     * the exact-match filter then drops such rows. A null table name fetches every table in the
     * schema.
     */
    static List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName,
                                     String[] types) throws DatabaseException {
        try {
            return retainExactMatches(
                    extract(((JdbcConnection) database.getConnection()).getUnderlyingConnection().getMetaData()
                            .getTables(catalogName, schemaName, tableName == null ? MATCH_ALL : tableName, types),
                            database), schemaName, tableName);
        } catch (SQLException e) {
            throw LiquibaseErrors.enrich(new DatabaseException(), "LB-DBX-0012", e,
                    new Object[]{"Error loading EDB redwood-like table metadata for schema: " + schemaName});
        }
    }

    // --- column metadata ---

    static List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName,
                                      DatabaseSnapshot snapshot) throws DatabaseException {
        // The same bare name is bound in the query, forms the cache key and drives the exact-match
        // filter, so all three agree.
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        List<CachedRow> tableRows;
        // The comparison ignores case, so "databasechangelog" and "DATABASECHANGELOG" both skip
        // the cache.
        if (isLiquibaseTable(database, tableName)) {
            // Liquibase's own tracking tables are probed before they are guaranteed to
            // exist; load them directly instead of through the schema-wide cache.
            tableRows = loadColumns(database, schema, schemaName, tableName);
        } else {
            // A table that has no cached rows yields an empty list, not null.
            tableRows = BulkMetadataSupport.rowsForTable(
                    schemaColumns(database, schema, schemaName, snapshot), tableName);
        }
        List<CachedRow> result = new ArrayList<>();
        for (CachedRow row : tableRows) {
            // A null column name keeps every row; otherwise the match is exact and case-sensitive.
            if (columnName != null && !columnName.equals(row.getString("COLUMN_NAME"))) {
                continue;
            }
            result.add(row);
        }
        return result;
    }

    /** Liquibase's own tracking tables, which are probed before they are guaranteed to exist. */
    private static boolean isLiquibaseTable(Database database, String tableName) {
        return tableName != null && Scope.getCurrentScope().getSingleton(LiquibaseTableNamesFactory.class)
                .getLiquibaseTableNames(database).stream()
                .anyMatch(tableName::equalsIgnoreCase);
    }

    /**
     * The first call for a snapshot and schema loads every column once and groups the rows by
     * TABLE_NAME, keeping the driver's order within each table. Later calls return the stored map.
     */
    private static Map<String, List<CachedRow>> schemaColumns(Database database, Schema schema, String schemaName,
                                                              DatabaseSnapshot snapshot) throws DatabaseException {
        String cacheKey = COLUMNS_SCRATCH_KEY_PREFIX + schemaName;
        // Unchecked cast; only this method writes this key, and it always stores this map type.
        Map<String, List<CachedRow>> columnsByTable = (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);
        if (columnsByTable == null) {
            columnsByTable = new HashMap<>();
            for (CachedRow row : loadColumns(database, schema, schemaName, null)) {
                columnsByTable.computeIfAbsent(row.getString("TABLE_NAME"), k -> new ArrayList<>()).add(row);
            }
            snapshot.setScratchData(cacheKey, columnsByTable);
        }
        return columnsByTable;
    }

    private static List<CachedRow> loadColumns(Database database, Schema schema, String schemaName, String tableName)
            throws DatabaseException {
        // The catalog is resolved from the same customized catalog-and-schema pair as the schema
        // name, keeping both arguments consistent.
        String catalogName = ((AbstractJdbcDatabase) database)
                .getJdbcCatalogName(new CatalogAndSchema(schema.getCatalogName(), schema.getName()).customize(database));
        try {
            return retainExactMatches(
                    extract(((JdbcConnection) database.getConnection()).getUnderlyingConnection().getMetaData()
                            .getColumns(catalogName, schemaName, tableName == null ? MATCH_ALL : tableName, MATCH_ALL),
                            database), schemaName, tableName);
        } catch (SQLException e) {
            throw LiquibaseErrors.enrich(new DatabaseException(), "LB-DBX-0012", e,
                    new Object[]{"Error loading EDB redwood-like column metadata for schema: " + schemaName});
        }
    }

    // --- shared ---

    /**
     * Retains only rows whose schema and table match exactly, since the JDBC
     * metadata calls treat the names as patterns.
     */
    static List<CachedRow> retainExactMatches(List<CachedRow> rows, String schemaName, String tableName) {
        List<CachedRow> matches = new ArrayList<>();
        for (CachedRow row : rows) {
            // A null name turns that check off. equals is case-sensitive, so names must match the
            // stored catalog spelling.
            if ((schemaName == null || schemaName.equals(row.getString("TABLE_SCHEM")))
                    && (tableName == null || tableName.equals(row.getString("TABLE_NAME")))) {
                matches.add(row);
            }
        }
        return matches;
    }

    /** Extracts {@code resultSet} and closes the statement that produced it. */
    private static List<CachedRow> extract(ResultSet resultSet, Database database) throws SQLException {
        // Taken first because closing the statement also closes its result set. The finally block
        // closes it even when extraction fails.
        Statement statement = resultSet.getStatement();
        try {
            List<CachedRow> rows = new ArrayList<>();
            // Rows are keyed according to the database's case sensitivity, and each one is copied
            // into its own HashMap for the CachedRow.
            for (Object map : (List<?>) new RowMapperResultSetExtractor(new ColumnMapRowMapper(database.isCaseSensitive())).extractData(resultSet)) {
                rows.add(new CachedRow(new HashMap<>((Map<String, Object>) map)));
            }
            return rows;
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }
}
