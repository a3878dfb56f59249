/*
 * Decides whether a foreign key found during a snapshot should be marked as not validated, by
 * querying a catalog specific to the database. getPriority returns 2 for PostgreSQL other than
 * CockroachDB, for MSSQL and for DB2 when the license check passes, and -1 otherwise.
 * setValidateStatus then dispatches on the database type. Every path only ever sets shouldValidate
 * to false, so a key keeps its prior value when the catalog reports it validated, trusted or
 * enforced, or when no row matches. PostgreSQL and MSSQL run one parameterized query per key,
 * while DB2 loads a whole schema once into a static map shared by all instances and threads.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.jvm.ForeignKeyValidateService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Determines whether a foreign key is {@code NOCHECK}/{@code NOVALIDATE}/{@code NOT ENFORCED}
 * (i.e., {@code shouldValidate=false}).
 *
 * <ul>
 *   <li>PostgreSQL (not CockroachDB): reads {@code convalidated} from the cached row, or
 *       from a {@code pg_constraint} catalog query when the row does not carry it.</li>
 *   <li>MSSQL: reads {@code sys.foreign_keys.is_not_trusted}.</li>
 *   <li>DB2: reads {@code SYSCAT.TABCONST.ENFORCED}.</li>
 * </ul>
 *
 */
public class ProForeignKeyValidateService implements ForeignKeyValidateService {

    /**
     * Maps (database identity hash, schema) to a map from "TABLE.CONSTNAME" to whether that
     * constraint is enforced; the shown code adds entries and never removes them, so each key is
     * loaded at most once.
     */
    private static final Map<DbSchemaCacheKey, Map<String, Boolean>> DB2_ENFORCED_CACHE = new ConcurrentHashMap<>();
    /**
     * A single lock for all schemas, so two threads missing the same key do not both run the
     * catalog query.
     */
    private static final Object DB2_CACHE_LOAD_LOCK = new Object();

    @Override
    public int getPriority(final Database database) {
        // The license check comes first, so without a valid license no database gets a positive
        // priority; ProForeignKeySnapshotGenerator only uses services whose priority is above 0.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
            return 2;
        }
        if (database instanceof MSSQLDatabase) {
            return 2;
        }
        if (database instanceof DB2Database) {
            return 2;
        }
        return -1;
    }

    @Override
    public void setValidateStatus(final Database database, final ForeignKey foreignKey,
                                  final CachedRow cachedRow) throws DatabaseException {
        // Anything that is neither MSSQL nor DB2 takes the PostgreSQL path, which with the
        // priorities above means PostgreSQL, provided callers only use this service when
        // getPriority is positive.
        if (database instanceof MSSQLDatabase) {
            setMssqlValidateStatus(database, foreignKey);
        } else if (database instanceof DB2Database) {
            setDb2ValidateStatus(database, foreignKey);
        } else {
            setPostgresValidateStatus(database, foreignKey, cachedRow);
        }
    }

    // ---- PostgreSQL ----

    private void setPostgresValidateStatus(final Database database, final ForeignKey foreignKey,
                                           final CachedRow cachedRow) throws DatabaseException {
        // A Boolean CONVALIDATED already on the metadata row is used directly, and the method
        // returns without querying even when the value is true.
        if (cachedRow != null) {
            Object convalidated = cachedRow.get("CONVALIDATED");
            if (convalidated instanceof Boolean) {
                if (!(boolean) convalidated) {
                    foreignKey.setShouldValidate(false);
                }
                return;
            }
        }
        // Reached when the row is null, lacks the column, or holds a non-Boolean value; this costs
        // one query per key.
        setPostgresValidateStatusFallback(database, foreignKey);
    }

    /** Queries {@code pg_constraint} when the cached row does not carry {@code CONVALIDATED}. */
    private void setPostgresValidateStatusFallback(final Database database, final ForeignKey foreignKey)
            throws DatabaseException {
        String conname = foreignKey.getName();
        String nspname = resolveSchemaName(database, foreignKey);
        // resolveSchemaName already falls back to the default schema, so null here means no schema
        // could be resolved at all; the key is then left unchanged.
        if (conname == null || nspname == null) {
            return;
        }
        String query = "SELECT c.convalidated FROM pg_constraint c"
                + " JOIN pg_namespace n ON n.oid = c.connamespace"
                + " WHERE c.contype = 'f' AND c.conname = ? AND n.nspname = ?";
        // Only the first returned row is read, so if several foreign keys in the schema share the
        // name, that row alone decides.
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(query, conname, nspname));
        if (!rows.isEmpty()) {
            Object convalidated = rows.get(0).get("CONVALIDATED");
            if (convalidated instanceof Boolean) {
                if (!(boolean) convalidated) {
                    foreignKey.setShouldValidate(false);
                }
            }
        }
    }

    // ---- MSSQL ----

    private void setMssqlValidateStatus(final Database database, final ForeignKey foreignKey)
            throws DatabaseException {
        String fkName = foreignKey.getName();
        String schemaName = resolveSchemaName(database, foreignKey);
        if (fkName == null || schemaName == null) {
            return;
        }
        String query = "SELECT fk.is_not_trusted FROM sys.foreign_keys fk"
                + " JOIN sys.schemas s ON s.schema_id = fk.schema_id"
                + " WHERE fk.name = ? AND s.name = ?";
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(query, fkName, schemaName));
        if (!rows.isEmpty()) {
            Object notTrusted = rows.get(0).get("IS_NOT_TRUSTED");
            if (notTrusted instanceof Boolean) {
                // is_not_trusted is true for keys that SQL Server has not checked against existing
                // data, for example those added WITH NOCHECK; false leaves shouldValidate
                // unchanged.
                if ((boolean) notTrusted) {
                    foreignKey.setShouldValidate(false);
                }
            }
        }
    }

    // ---- DB2 ----

    /**
     * {@code SYSCAT.TABCONST} is queried once per schema and the result is kept in a
     * static cache keyed by {@code System.identityHashCode(database)} together with the
     * schema name, so later foreign keys of the same schema need no further query.
     */
    private void setDb2ValidateStatus(final Database database, final ForeignKey foreignKey)
            throws DatabaseException {
        String fkName = foreignKey.getName();
        String tabSchema = resolveSchemaName(database, foreignKey);
        if (fkName == null || tabSchema == null) {
            return;
        }
        // The table name is required because the per-schema map is keyed by table and constraint
        // name together.
        String tabName = resolveTableName(database, foreignKey);
        if (tabName == null) {
            return;
        }

        Map<String, Boolean> cache = getOrLoadDb2EnforcedCache(database, tabSchema);
        Boolean enforced = cache.get(db2FkCacheKey(tabName, fkName));
        // A missing entry leaves the key unchanged; only a stored false marks it not validated.
        // For example, the row (ORDERS, FK_CUST, 'N') stores "ORDERS.FK_CUST" -> false.
        if (enforced != null && !enforced) {
            foreignKey.setShouldValidate(false);
        }
    }

    private Map<String, Boolean> getOrLoadDb2EnforcedCache(final Database database,
                                                           final String tabSchema) throws DatabaseException {
        // Uses the identity hash of the Database object rather than equals, so each Database
        // instance gets its own entry per schema.
        DbSchemaCacheKey key = new DbSchemaCacheKey(System.identityHashCode(database), tabSchema);
        Map<String, Boolean> cache = DB2_ENFORCED_CACHE.get(key);
        // Double-checked lookup: a read without the lock first, then a re-check under the lock so
        // that a result loaded by a concurrent thread is reused.
        if (cache != null) {
            return cache;
        }
        synchronized (DB2_CACHE_LOAD_LOCK) {
            cache = DB2_ENFORCED_CACHE.get(key);
            if (cache != null) {
                return cache;
            }
            cache = loadDb2EnforcedStatusesForSchema(database, tabSchema);
            DB2_ENFORCED_CACHE.put(key, cache);
            return cache;
        }
    }

    private Map<String, Boolean> loadDb2EnforcedStatusesForSchema(final Database database,
                                                                  final String tabSchema)
            throws DatabaseException {
        String query = "SELECT TABNAME, CONSTNAME, ENFORCED FROM SYSCAT.TABCONST"
                + " WHERE TYPE = 'F' AND TABSCHEMA = ?";
        Scope.getCurrentScope().getLog(getClass())
                .info("Loading DB2 FK enforced statuses for schema " + tabSchema + "...");
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(query, tabSchema));
        // The initial capacity is twice the row count, so 100 rows start with room for 200, which
        // stays under the default 0.75 load factor and avoids resizing.
        Map<String, Boolean> cache = new HashMap<>(rows.size() << 1);
        for (Map<String, ?> row : rows) {
            Object tabObj = row.get("TABNAME");
            Object constObj = row.get("CONSTNAME");
            Object enforcedObj = row.get("ENFORCED");
            // Rows whose three columns are not all Strings are skipped. Table and constraint names
            // are trimmed before forming the key, and any ENFORCED value other than "Y" counts as
            // not enforced.
            if (tabObj instanceof String tab && constObj instanceof String cons && enforcedObj instanceof String enforced) {
                cache.put(db2FkCacheKey(tab.trim(), cons.trim()), "Y".equals(enforced));
            }
        }
        Scope.getCurrentScope().getLog(getClass())
                .info("Loaded " + cache.size() + " DB2 FK enforced statuses for schema " + tabSchema);
        return cache;
    }

    private static String db2FkCacheKey(final String tabName, final String constName) {
        // For example, "ORDERS" and "FK_CUST" become "ORDERS.FK_CUST"; the loader and the lookup
        // must build keys the same way to match.
        return tabName + "." + constName;
    }

    private record DbSchemaCacheKey(int dbIdentity, String schema) {
        private DbSchemaCacheKey {
            // Callers reach this only after resolveSchemaName returned non-null, so the check
            // guards against other uses.
            Objects.requireNonNull(schema, "schema");
        }
    }

    // ---- Shared helpers ----

    private String resolveSchemaName(final Database database, final ForeignKey foreignKey) {
        Table fkTable = foreignKey.getForeignKeyTable();
        Schema schema;
        // Prefers the foreign key table's schema, then the connection's default schema; both pass
        // through correctObjectName so they are normalized the same way as other object names.
        if (fkTable != null && (schema = fkTable.getSchema()) != null && schema.getName() != null) {
            return database.correctObjectName(schema.getName(), Schema.class);
        }
        return database.correctObjectName(database.getDefaultSchemaName(), Schema.class);
    }

    private String resolveTableName(final Database database, final ForeignKey foreignKey) {
        Table fkTable = foreignKey.getForeignKeyTable();
        // There is no fallback table, so null is returned and the DB2 lookup is skipped.
        if (fkTable != null && fkTable.getName() != null) {
            return database.correctObjectName(fkTable.getName(), Table.class);
        }
        return null;
    }
}
