package com.dradedex.liquibase.ext.snapshot;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.SybaseASADatabase;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.exception.DatabaseException;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ForeignKeySnapshotGenerator;
import liquibase.snapshot.jvm.ForeignKeyValidateService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.ForeignKeyConstraintType;
import liquibase.structure.core.Index;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Replacement for {@link ForeignKeySnapshotGenerator}. Foreign key metadata is looked up through
 * the database metadata service when available, falling back to the JDBC metadata cache. For each
 * matching row the validate option is set where available, so foreign keys that are not validated
 * are loaded with {@code shouldValidate=false}. Table references are then resolved against the
 * tables already in the snapshot.
 */
public class ProForeignKeySnapshotGenerator extends ForeignKeySnapshotGenerator {

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Registers this class in place of the standard foreign key generator.
        return new Class[]{ForeignKeySnapshotGenerator.class};
    }

    @Override
    protected DatabaseObject snapshotObject(final DatabaseObject example,
                                            final DatabaseSnapshot snapshot) throws DatabaseException,
            InvalidExampleException {
        final Database database = snapshot.getDatabase();
        try {
            Table fkTable = ((ForeignKey) example).getForeignKeyTable();
            String searchTableName = database.correctObjectName(fkTable.getName(), Table.class);
            Schema fkSchema = fkTable.getSchema();

            String matchedFkName = example.getName();
            List<CachedRow> importedKeyMetadataResultSet =
                    lookUpForeignKeys(database, snapshot, fkSchema, searchTableName, matchedFkName);

            String correctedFkName = database.correctObjectName(example.getName(), ForeignKey.class);
            // The corrected FK name is retried only when the first lookup found nothing and
            // correction changed the name. From then on, matchedFkName is the name rows must
            // match.
            if (importedKeyMetadataResultSet.isEmpty() && correctedFkName != null && !correctedFkName.equals(
                    matchedFkName)) {
                matchedFkName = correctedFkName;
                importedKeyMetadataResultSet =
                        lookUpForeignKeys(database, snapshot, fkSchema, searchTableName, matchedFkName);
            }

            ForeignKey foreignKey = null;
            for (CachedRow row : importedKeyMetadataResultSet) {
                String fkName = cleanNameFromDatabase(row.getString("FK_NAME"), database);
                // Evaluates as (caseSensitive && exact mismatch) || case-insensitive mismatch. A
                // row is skipped if its name differs ignoring case, or differs at all on a
                // case-sensitive database.
                if (snapshot.getDatabase().isCaseSensitive() && !fkName.equals(matchedFkName)
                        || !fkName.equalsIgnoreCase(matchedFkName)) {
                    continue;
                }

                // One ForeignKey collects a column pair from each matching row, so composite keys
                // end up with several columns.
                if (foreignKey == null) {
                    foreignKey = new ForeignKey();
                }
                foreignKey.setName(fkName);

                String fkTableCatalog = cleanNameFromDatabase(row.getString("FKTABLE_CAT"), database);
                String fkTableSchema = cleanNameFromDatabase(row.getString("FKTABLE_SCHEM"), database);
                String fkTableName = cleanNameFromDatabase(row.getString("FKTABLE_NAME"), database);

                Table foreignKeyTable = new Table().setName(fkTableName);
                foreignKeyTable.setSchema(new Schema(new Catalog(fkTableCatalog), fkTableSchema));

                foreignKey.setForeignKeyTable(foreignKeyTable);
                Column fkColumn = new Column(cleanNameFromDatabase(
                        row.getString("FKCOLUMN_NAME"), database)).setRelation(foreignKeyTable);

                boolean alreadyAdded = false;
                for (Column existing : foreignKey.getForeignKeyColumns()) {
                    if (DatabaseObjectComparatorFactory.getInstance().isSameObject(existing,
                            fkColumn, snapshot.getSchemaComparisons(), database)) {
                        alreadyAdded = true;
                    }
                }
                // A foreign key column that was already added ends the scan, and later rows are
                // not read.
                if (alreadyAdded) {
                    break;
                }

                // These casts assume a JDBC database. A ClassCastException is wrapped into
                // DatabaseException by the catch below.
                CatalogAndSchema pkTableSchema = ((AbstractJdbcDatabase) database)
                        .getSchemaFromJdbcInfo(row.getString("PKTABLE_CAT"),
                                row.getString("PKTABLE_SCHEM"));
                // The placeholder tables and columns built here are swapped for the snapshot's own
                // tables in resolveTableReferences.
                Table tempPkTable = (Table) new Table().setName(row.getString("PKTABLE_NAME"))
                        .setSchema(new Schema(pkTableSchema.getCatalogName(), pkTableSchema.getSchemaName()));
                foreignKey.setPrimaryKeyTable(tempPkTable);
                Column pkColumn = new Column(cleanNameFromDatabase(row.getString("PKCOLUMN_NAME"), database)).setRelation(tempPkTable);

                foreignKey.addForeignKeyColumn(fkColumn);
                foreignKey.addPrimaryKeyColumn(pkColumn);

                // On DB2 z/OS the update rule is not read and stays unset.
                if (!(database instanceof Db2zDatabase)) {
                    ForeignKeyConstraintType updateRule = convertToForeignKeyConstraintType(
                            row.getInt("UPDATE_RULE"), database);
                    foreignKey.setUpdateRule(updateRule);
                }

                ForeignKeyConstraintType deleteRule = convertToForeignKeyConstraintType(row.getInt("DELETE_RULE"), database);
                foreignKey.setDeleteRule(deleteRule);

                // A null deferrability becomes 7. Under JDBC, 5 is initially deferred, 6 is
                // initially immediate and 7 is not deferrable. 0 is also treated as not
                // deferrable.
                short deferrability = resolveDeferrability(row.getShort("DEFERRABILITY"));
                if (database instanceof SybaseASADatabase && deferrability == DatabaseMetaData.importedKeyInitiallyImmediate) {
                    // Sybase ASA: a reported 6 is treated as not deferrable (7)
                    deferrability = DatabaseMetaData.importedKeyNotDeferrable;
                }
                if (deferrability == 0 || deferrability == DatabaseMetaData.importedKeyNotDeferrable) {
                    foreignKey.setDeferrable(false);
                    foreignKey.setInitiallyDeferred(false);
                } else if (deferrability == DatabaseMetaData.importedKeyInitiallyDeferred) {
                    foreignKey.setDeferrable(true);
                    foreignKey.setInitiallyDeferred(true);
                } else if (deferrability == DatabaseMetaData.importedKeyInitiallyImmediate) {
                    foreignKey.setDeferrable(true);
                    foreignKey.setInitiallyDeferred(false);
                } else {
                    // This is rethrown as DatabaseException by the outer catch.
                    throw new RuntimeException("Unknown deferrability result: " + deferrability);
                }

                // Set the validate option from the metadata row where available
                setValidateOptionIfAvailable(database, foreignKey, row);

                // The backing index is rebuilt on every row, so after the last row it covers all
                // of the key's columns.
                Index exampleIndex = new Index().setRelation(foreignKey.getForeignKeyTable());
                exampleIndex.getColumns().addAll(foreignKey.getForeignKeyColumns());
                exampleIndex.addAssociatedWith(Index.MARK_FOREIGN_KEY);
                foreignKey.setBackingIndex(exampleIndex);
            }

            // A key already in the snapshot returns null, so it is not added twice.
            if (foreignKey != null && snapshot.get(foreignKey) != null) {
                return null;
            }

            if (foreignKey != null) {
                resolveTableReferences(foreignKey, snapshot);
            }

            return foreignKey;
        } catch (Exception e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Retrieves foreign key metadata for the specified table and foreign key name. This method
     * first asks the DatabaseMetadataService for the foreign key metadata. If the service returns
     * null, it falls back to the JDBC metadata cache of the snapshot.
     *
     * @param database        - database
     * @param snapshot        - snapshot
     * @param fkSchema        - schema of the FK table
     * @param searchTableName - table name
     * @param fkName          - FK name
     * @return list of foreign key metadata
     */
    private List<CachedRow> lookUpForeignKeys(final Database database,
                                              final DatabaseSnapshot snapshot,
                                              final Schema fkSchema,
                                              final String searchTableName,
                                              final String fkName) throws DatabaseException, SQLException {
        List<CachedRow> importedKeyMetadataResultSet =
                DatabaseMetadataServiceFactory.getInstance().getService(database)
                        .getForeignKeys(database, fkSchema, searchTableName, fkName, snapshot);
        // Only null falls back to the JDBC metadata cache. An empty list from the service is
        // returned as it is.
        if (importedKeyMetadataResultSet != null) {
            return importedKeyMetadataResultSet;
        }
        String searchCatalog = ((AbstractJdbcDatabase) database).getJdbcCatalogName(fkSchema);
        String searchSchema = ((AbstractJdbcDatabase) database).getJdbcSchemaName(fkSchema);
        // This cast assumes the snapshot is a JdbcDatabaseSnapshot.
        return ((JdbcDatabaseSnapshot) snapshot).getMetaDataFromCache()
                .getForeignKeys(searchCatalog, searchSchema, searchTableName, fkName);
    }

    /**
     * Asks the foreign-key validation service with the highest priority above 0 to set the key's validate status;
     * without one, an Oracle row's FK_VALIDATE sets it as the host's own generator does.
     */
    void setValidateOptionIfAvailable(final Database database, final ForeignKey foreignKey,
                                              final CachedRow row) throws DatabaseException {
        ForeignKeyValidateService best = null;
        int bestPriority = 0;
        for (ForeignKeyValidateService service : Scope.getCurrentScope().getServiceLocator()
                .findInstances(ForeignKeyValidateService.class)) {
            int priority = service.getPriority(database);
            if (priority > bestPriority) {
                best = service;
                bestPriority = priority;
            }
        }
        if (best != null) {
            best.setValidateStatus(database, foreignKey, row);
        } else if (database instanceof OracleDatabase) {
            String validate = row.getString("FK_VALIDATE");
            if (validate != null && !validate.isEmpty()) {
                foreignKey.setShouldValidate("VALIDATED".equals(cleanNameFromDatabase(validate.trim(), database)));
            }
        }
    }

    /**
     * Resolves the deferrability when the database does not return deferrability metadata.
     * A null value maps to {@link DatabaseMetaData#importedKeyNotDeferrable} (7). Any non-null
     * value is returned unchanged.
     *
     * @param rawDeferrability value read from the jdbc metadata; may be null
     * @return the raw value unchanged, or
     * {@link DatabaseMetaData#importedKeyNotDeferrable} (7) when the source is null.
     */
    static short resolveDeferrability(final Short rawDeferrability) {
        return rawDeferrability == null ? (short) DatabaseMetaData.importedKeyNotDeferrable : rawDeferrability;
    }

    /**
     * Resolves table and index references in the foreign key to match with snapshot data.
     * Updates the foreignKeyTable, primaryKeyTable, and backingIndex references so that
     * they point to the tables in the snapshot.
     *
     * @param foreignKey The foreign key to resolve references for
     * @param snapshot The database snapshot containing the tables
     */
    private void resolveTableReferences(final ForeignKey foreignKey, final DatabaseSnapshot snapshot) {
        Table realFkTable = snapshot.get(foreignKey.getForeignKeyTable());
        // When a table is not in the snapshot, the placeholder table and its columns are kept.
        if (realFkTable != null) {
            foreignKey.setForeignKeyTable(realFkTable);
            for (Column column : foreignKey.getForeignKeyColumns()) {
                column.setRelation(realFkTable);
            }
            Index backingIndex = foreignKey.getBackingIndex();
            if (backingIndex != null) {
                backingIndex.setRelation(realFkTable);
            }
        }

        Table realPkTable = snapshot.get(foreignKey.getPrimaryKeyTable());
        if (realPkTable != null) {
            foreignKey.setPrimaryKeyTable(realPkTable);
            for (Column column : foreignKey.getPrimaryKeyColumns()) {
                column.setRelation(realPkTable);
            }
        }
    }

}
