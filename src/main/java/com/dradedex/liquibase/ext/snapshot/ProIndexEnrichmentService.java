/*
 * Fills in index and index-column details from cached metadata rows during a database snapshot,
 * choosing behaviour by the kind of database. enrichIndex copies index-level flags such as
 * uniqueness, index type, tablespace and MSSQL options onto the index. handleColumn and
 * handleIncludedColumn turn each column row into either a Column on the index or a name in the
 * list kept under the index's "includedColumns" attribute. handleColumn marks simple columns with
 * computed FALSE, and postProcessIndexes later resets that marker to null. The service reports a
 * usable priority only while a Pro license is valid.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.IndexExpressionServiceFactory;
import liquibase.snapshot.jvm.IndexEnrichmentService;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.util.StringUtil;

/**
 * Pro-licensed {@link IndexEnrichmentService} that enriches discovered
 * {@link Index} objects with database-specific metadata (filter conditions, Db2 INCLUDE columns,
 * Oracle/PostgreSQL/MSSQL/MySQL column nuances).
 */
public class ProIndexEnrichmentService implements IndexEnrichmentService {

    @Override
    public int getPriority(Database database) {
        // The priority is 2 while a Pro license is valid and -1 otherwise, so any service with a
        // higher priority wins.
        if (LicenseServiceUtils.isProLicenseValid()) { return 2; }
        return -1;
    }

    // ---------------------------------------------------------------------------
    // Per-index and per-column hooks
    // ---------------------------------------------------------------------------

    @Override
    public void enrichIndex(Index index, CachedRow row, Database database) {
        // NON_UNIQUE
        Boolean nonUnique = row.getBoolean("NON_UNIQUE");
        // NON_UNIQUE true gives unique false; when the flag is null, the index keeps whatever
        // unique value it already had.
        if (nonUnique != null) { index.setUnique(!nonUnique); }

        // PostgreSQL index type (btree, gin, etc.)
        if (database instanceof PostgresDatabase) {
            index.setUsing(row.getString("INDEX_TYPE"));
        }

        // Tablespace
        String tablespace = row.getString("TABLESPACE_NAME");
        // The tablespace is set only when the row has a value and the database supports
        // tablespaces.
        if ((tablespace != null) && database.supportsTablespaces()) {
            index.setTablespace(tablespace);
        }

        // MSSQL-specific attributes
        if (database instanceof MSSQLDatabase) {
            enrichMssqlAttributes(index, row);
        }
    }

    /**
     * Copies MSSQL-specific index options from the row into index attributes.
     */
    private void enrichMssqlAttributes(Index index, CachedRow row) {
        // NO_RECOMPUTE is inverted to give the recomputeStatistics attribute.
        Boolean isNotRecomputed = (Boolean) row.get("NO_RECOMPUTE");
        // Null is kept as null instead of being inverted, so NO_RECOMPUTE true gives false, false
        // gives true, and null gives null.
        Boolean recomputeStatistics = (isNotRecomputed != null) ? !isNotRecomputed : null;

        // Raw row values are copied as they are, including null.
        index.setAttribute("padIndex", row.get("IS_PADDED"));
        index.setAttribute("fillFactor", row.get("FILL_FACTOR"));
        index.setAttribute("ignoreDuplicateKeys", row.get("IGNORE_DUP_KEY"));
        index.setAttribute("recomputeStatistics", recomputeStatistics);
        index.setAttribute("incrementalStatistics", row.get("IS_INCREMENTAL"));
        index.setAttribute("allowRowLocks", row.get("ALLOW_ROW_LOCKS"));
        index.setAttribute("allowPageLocks", row.get("ALLOW_PAGE_LOCKS"));
    }

    @Override
    public boolean handleIncludedColumn(Index index, String columnName, CachedRow row, Database database) {
        // The name is recorded and true is returned only for MSSQL; for other databases the row is
        // left untouched and false is returned.
        if (database instanceof MSSQLDatabase) {
            addIncludedColumn(index, columnName);
            return true;
        }
        return false;
    }

    private static void addIncludedColumn(Index index, String columnName) {
        // The list is created on first use and stored on the index, so later names for the same
        // index append to it in row order.
        List<String> includedColumns = index.getAttribute("includedColumns", List.class);
        if (includedColumns == null) {
            includedColumns = new ArrayList<>();
            index.setAttribute("includedColumns", includedColumns);
        }
        includedColumns.add(columnName);
    }

    @Override
    public boolean handleColumn(Index index, String columnName, Boolean descending, CachedRow row, Database database) {
        // Db2 LUW included columns are diverted before any key-column handling and never become
        // Column objects.
        if (addedDb2IncludedColumn(index, columnName, row, database)) { return true; }

        // ─────────────────────────────────────────────────────────────────────────
        // Determine if this is a computed / expression column or a simple one
        // ─────────────────────────────────────────────────────────────────────────
        String filterCondition = StringUtil.trimToNull(row.getString("FILTER_CONDITION"));
        // Double quotes are kept for Oracle and Db2 LUW but removed elsewhere, so a filter
        // condition "a" > 0 becomes a > 0.
        if ((filterCondition != null) &&
                !(database instanceof OracleDatabase) &&
                !Db2Luw.isDb2Luw(database)) {
            // Strip quotes for non-Oracle / non-Db2 databases
            filterCondition = filterCondition.replace("\"", "");
        }

        // A row with neither a name nor an expression adds nothing but still reports the row as
        // handled.
        if ((columnName == null) && (filterCondition == null)) { return true; }

        if (database instanceof OracleDatabase) {
            if ((filterCondition != null) && (columnName != null)) {
                // The regex strips one optional leading and trailing double quote, turning "COL1"
                // into COL1. If the result is a valid identifier and not a function, it replaces
                // the column name and the filter condition is dropped.
                String fc = filterCondition.replaceFirst("^\"?(.*?)\"?$", "$1");
                if (((OracleDatabase) database).isValidOracleIdentifier(fc, Index.class) &&
                        !((OracleDatabase) database).isFunction(fc)) {
                    columnName = fc;
                    filterCondition = null;
                }
            }
        }

        boolean isSimpleColumn;
        // PostgreSQL treats any name without a parenthesis as simple, even when a filter condition
        // exists. MSSQL is always simple, and other databases are simple only when no filter
        // condition remains.
        if (database instanceof PostgresDatabase) {
            isSimpleColumn = (columnName == null) || !columnName.contains("(");
        } else if (database instanceof MSSQLDatabase) {
            isSimpleColumn = true;
        } else {
            isSimpleColumn = (filterCondition == null);
        }

        if (isSimpleColumn) {
            // FALSE is a temporary marker that postProcessIndexes turns back into null.
            Column column = new Column(columnName)
                    .setComputed(Boolean.FALSE)
                    .setDescending(descending)
                    .setRelation(index.getRelation());

            // MySQL prefix length (SUB_PART)
            if (database instanceof MySQLDatabase) {
                Object subPart = row.get("SUB_PART");
                // A null or non-numeric SUB_PART adds no prefixLength attribute.
                if (subPart instanceof Number) {
                    column.setAttribute("prefixLength", ((Number) subPart).intValue());
                }
            }

            index.addColumn(column);
        } else {
            // The filter condition takes precedence over the name; for PostgreSQL, a name such as
            // lower(x) with no condition becomes the expression text.
            String expressionText = (filterCondition != null) ? filterCondition : columnName;
            index.addColumn(computedColumn(index, expressionText, descending, database));
        }
        return true;
    }

    /** Db2 LUW rows flagged IS_INCLUDED_COLUMN are recorded as included columns. */
    private static boolean addedDb2IncludedColumn(Index index, String columnName, CachedRow row, Database database) {
        if (Db2Luw.isDb2Luw(database) && Boolean.TRUE.equals(row.getBoolean("IS_INCLUDED_COLUMN"))) {
            addIncludedColumn(index, columnName);
            return true;
        }
        return false;
    }

    private static Column computedColumn(Index index, String expressionText, Boolean descending, Database database) {
        // The expression text is normalised by the index expression service for this database, and
        // the second argument to setName marks the column as computed.
        String expression = IndexExpressionServiceFactory.getInstance().getService(database)
                .processExpression(expressionText, database);
        Column column = new Column()
                .setRelation(index.getRelation())
                .setName(expression, true);
        // Db2 LUW expression columns keep their sort direction.
        if (Db2Luw.isDb2Luw(database)) {
            // On other databases, expression columns leave descending unset.
            column.setDescending(descending);
        }
        return column;
    }

    @Override
    public void postProcessIndexes(Map<String, Index> indexMap, Database database) {
        for (Index index : indexMap.values()) {
            for (Column column : index.getColumns()) {
                // Only FALSE is cleared, while TRUE and null stay, so a second pass over the map
                // changes nothing.
                if (Boolean.FALSE.equals(column.getComputed())) {
                    column.setComputed(null);
                }
            }
        }
    }
}
