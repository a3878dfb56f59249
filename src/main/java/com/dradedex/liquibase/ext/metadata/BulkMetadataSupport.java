package com.dradedex.liquibase.ext.metadata;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.CatalogAndSchema;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.Schema;

/** Shared helpers for the per-database bulk metadata lookups. */
final class BulkMetadataSupport {
    private BulkMetadataSupport() {
    }

    /** The bare schema name a generated query binds for {@code schema} (catalog-and-schema-mode aware). */
    static String resolveQuerySchemaName(Database database, Schema schema) {
        // The requested catalog and schema go through customize so the database's
        // catalog-and-schema mode decides the bound name; the cast means a database that is not an
        // AbstractJdbcDatabase throws ClassCastException.
        CatalogAndSchema requested = new CatalogAndSchema(schema.getCatalogName(), schema.getName());
        return ((AbstractJdbcDatabase) database).getJdbcSchemaName(requested.customize(database));
    }

    /** Rows recorded for {@code tableName} (the schema-wide rows when {@code tableName} is {@code null}). */
    static List<CachedRow> rowsForTable(Map<String, List<CachedRow>> cache, String tableName) {
        // A missing cache yields an empty, mutable list rather than null.
        if (cache == null) {
            return new ArrayList<>();
        }
        // With no table name, every table's rows are merged into a fresh list, in the map's
        // iteration order.
        if (tableName == null) {
            List<CachedRow> all = new ArrayList<>();
            cache.values().forEach(all::addAll);
            return all;
        }
        List<CachedRow> rows = cache.get(tableName);
        // A hit returns the cached list itself, so a caller that edits it edits the cache.
        return rows != null ? rows : new ArrayList<>();
    }

    /** Prepares a verbatim (formatting-free) metadata query on the snapshot's connection. */
    static PreparedStatement prepareBulkQuery(JdbcConnection connection, String sql) throws SQLException {
        // Prepared straight on the driver connection, so the SQL text reaches the driver as
        // written.
        return connection.getUnderlyingConnection().prepareStatement(sql);
    }
}
