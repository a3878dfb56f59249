package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.metadata.TrackingTableNames;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintService;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintServiceFactory;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import java.util.HashSet;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.snapshot.jvm.ColumnMetadataService;
import liquibase.snapshot.jvm.ColumnMetadataServiceFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Pro-specific CheckConstraintSnapshotGenerator.
 * 
 * <p>Extends the open-source {@link CheckConstraintSnapshotGenerator} with a bulk schema load
 * for Oracle databases and a column-cache warm-up for MySQL databases.
 */
public class ProCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

    /**
     * Scratch-data key caching the resolved Pro MySQL column-metadata service for the current
     * snapshot, so the {@link ColumnMetadataServiceFactory} lookup runs at most once per
     * snapshot — including when no Pro service applies and the MySQL warm-up is skipped.
     */
    private static final String RESOLVED_PRO_SERVICE_KEY = "ProCheckConstraintSnapshotGenerator.proService";

    /**
     * Scratch-data flag set once the column cache has been warmed for a snapshot, so the
     * per-{@code Table} warm-up in {@link #snapshot} fires at most once per snapshot instead of once
     * per table.
     */
    private static final String COLUMN_CACHE_WARM_KEY = "ProCheckConstraintSnapshotGenerator.cacheWarm";

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Registering as a replacement keeps the open-source generator from also running for the
        // same objects.
        return new Class[]{CheckConstraintSnapshotGenerator.class};
    }
    
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) return -1;
        int basePriority = super.getPriority(objectType, database);
        // Priority +1 for Oracle to override the open-source implementation
        if (database instanceof OracleDatabase && basePriority != -1) {
            return basePriority + 1;
        }
        return basePriority;
    }

    @Override
    public DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain)
            throws DatabaseException, InvalidExampleException {
        if (example == null) {
            return null;
        }

        // If snapshotting a CheckConstraint directly, use parent's behavior
        if (CheckConstraint.class.isAssignableFrom(example.getClass())) {
            // CheckConstraint examples skip the MySQL warm-up and go straight to the inherited
            // path.
            return super.snapshot(example, snapshot, chain);
        }

        // Warm the column cache once per snapshot before CHECK constraints are resolved
        // against their tables.
        if (example instanceof Table && snapshot.getDatabase() instanceof MySQLDatabase) {
            // The warm-up runs before chain.snapshot so the column metadata is already cached when
            // the table is resolved.
            ensureColumnCacheWarm((Table) example, snapshot);
        }

        // Apply Table/View logic from base implementation but use our addTo(Schema)
        DatabaseObject chainResponse = chain.snapshot(example, snapshot);
        
        // If the chain returns null, addTo still runs against the example, but null is what this
        // method returns.
        DatabaseObject target = chainResponse != null ? chainResponse : example;
        
        if (shouldAddTo(example.getClass(), snapshot) && this.addsTo() != null) {
            for (Class<? extends DatabaseObject> addTo : this.addsTo()) {
                if (addTo.isAssignableFrom(example.getClass())) {
                    // Stop at the first matching addsTo type so addTo runs at most once per
                    // object.
                    addTo(target, snapshot);
                    break;
                }
            }
        }
        
        return chainResponse;
    }

    /**
     * Warms the Pro column-metadata cache for the schema of the MySQL table about to be processed,
     * once per snapshot (scratch flag). Skips Liquibase's own tracking tables, snapshots where no
     * Pro column-metadata service applies, and tables without a schema. A warm-up failure is
     * logged and not fatal.
     */
    void ensureColumnCacheWarm(Table table, DatabaseSnapshot snapshot) {
        // The flag is set only after a successful fetch, so a failed warm-up is tried again on the
        // next table.
        if (Boolean.TRUE.equals(snapshot.getScratchData(COLUMN_CACHE_WARM_KEY))) {
            return;
        }
        // Tracking tables return without setting the flag, so the next user table still triggers
        // the warm-up.
        if (TrackingTableNames.isLiquibaseTable(snapshot.getDatabase(), table.getName())) {
            return;
        }
        ProMySQLColumnMetadataService proService = resolvedProService(snapshot);
        if (proService == null) {
            return;
        }
        Database database = snapshot.getDatabase();
        Schema schema = table.getSchema();
        if (schema == null) {
            return;
        }
        String schemaName = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
        try {
            // A null table name fetches the whole schema's column metadata in one call.
            proService.fetchColumnMetadata(database, schemaName, null, snapshot);
            snapshot.setScratchData(COLUMN_CACHE_WARM_KEY, Boolean.TRUE);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass())
                    .fine("Column cache warm-up failed; falling back to GetColumnResultSetCache: " + e.getMessage());
        }
    }

    /**
     * Resolves and memoizes the Pro MySQL column-metadata service for this snapshot via
     * {@link ColumnMetadataServiceFactory}.
     * Returns {@code null} when the active service is not the Pro service.
     */
    ProMySQLColumnMetadataService resolvedProService(DatabaseSnapshot snapshot) {
        Object cached = snapshot.getScratchData(RESOLVED_PRO_SERVICE_KEY);
        if (cached instanceof ProMySQLColumnMetadataService) {
            return (ProMySQLColumnMetadataService) cached;
        }
        // FALSE is the "no Pro service" marker; without it the factory lookup would repeat for
        // every table, since null means "not yet resolved".
        if (Boolean.FALSE.equals(cached)) {
            return null;
        }
        ColumnMetadataService service = columnMetadataServiceFor(snapshot.getDatabase());
        if (service instanceof ProMySQLColumnMetadataService) {
            ProMySQLColumnMetadataService ps = (ProMySQLColumnMetadataService) service;
            snapshot.setScratchData(RESOLVED_PRO_SERVICE_KEY, ps);
            return ps;
        }
        snapshot.setScratchData(RESOLVED_PRO_SERVICE_KEY, Boolean.FALSE);
        return null;
    }

    /**
     * Looks up the {@link ColumnMetadataService} for {@code database} via the factory.
     */
    ColumnMetadataService columnMetadataServiceFor(Database database) {
        return ColumnMetadataServiceFactory.getInstance().getService(database);
    }

    /**
     * Pro-specific addTo that bulk-reads all check constraints of an Oracle schema at once.
     */
    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (snapshot.getDatabase() instanceof OracleDatabase && foundObject instanceof Schema) {
            // When check constraints are excluded, return before the schema is marked bulk-loaded.
            if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
                return;
            }
            Schema schema = (Schema) foundObject;
            
            // Detect new snapshot run and clear stale state to avoid cross-contamination
            if (lastSnapshot != null && snapshot != lastSnapshot) {
                // New snapshot - clear stale state
                constraintsByTableName = null;
                bulkLoadedSchemaKeys = new HashSet<>();
            }
            // On the first call lastSnapshot is null, so existing state is kept; only a different
            // snapshot instance resets it.
            lastSnapshot = snapshot;
            
            // Data-driven bulk optimization using CheckConstraintService
            Scope.getCurrentScope().getLog(getClass()).info(
                "ProCheckConstraintSnapshotGenerator: processing Oracle schema with streaming bulk optimization");
            
            // Clear cached results before re-reading
            invalidateSchemaCache(schema, snapshot.getDatabase());
            
            CheckConstraintService.CheckConstraintSchemaResult result = fetchConstraintsForSchema(schema, snapshot);
            if (result == null) {
                // A missing service leaves foundAllCheckConstraints and bulkLoadedSchemaKeys
                // unchanged, so the schema is not treated as bulk-loaded.
                return; // Service not available for this database
            }
            
            for (CheckConstraint constraint : result.constraints()) {
                // Only user-defined constraints are attached to the schema; the others are
                // dropped.
                if (isUserDefinedConstraint(constraint)) {
                    schema.addDatabaseObject(constraint);
                }
            }
            // Completion is recorded only after every constraint is added; an exception from the
            // fetch leaves the schema unmarked.
            foundAllCheckConstraints = true;
            bulkLoadedSchemaKeys.add(computeSchemaKey(schema, snapshot.getDatabase()));
        } else {
            super.addTo(foundObject, snapshot);
        }
    }

    /**
     * Fetch constraints for the given Oracle schema using the CheckConstraintService.
     *
     * @return Result with all constraints, or null if service unavailable
     */
    protected CheckConstraintService.CheckConstraintSchemaResult fetchConstraintsForSchema(Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        CheckConstraintService service = Scope.getCurrentScope().getSingleton(CheckConstraintServiceFactory.class)
                .getService(snapshot.getDatabase());
        if (service == null) {
            return null;
        }
        return service.getCheckConstraintsForSchema(schema, snapshot.getDatabase(), snapshot);
    }
}
