/*
 * Lists one schema's check constraints as CheckConstraint objects. Oracle is read with a single
 * ALL_CONSTRAINTS query that binds the owner. For MySQL and MariaDB, the registered
 * ProMySQLDatabaseMetadataService is used when there is one; otherwise readMySQL runs two
 * INFORMATION_SCHEMA queries, one for names and enforcement and one for clauses, and joins them in
 * memory. Columns that only some server versions have are probed through
 * INFORMATION_SCHEMA.COLUMNS, and the MariaDB LEVEL answer is cached per connection in a weak map.
 * Every row, from any path, ends up in CheckConstraintSnapshotGenerator.fromRow.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.metadata.ProMySQLDatabaseMetadataService;
import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads check constraints for the databases whose catalogue lists them: Oracle ({@code ALL_CONSTRAINTS}) and
 * MySQL/MariaDB ({@code INFORMATION_SCHEMA}).
 */
public class StandardCheckConstraintService implements CheckConstraintService {

    /** Whether INFORMATION_SCHEMA.CHECK_CONSTRAINTS has a LEVEL column, remembered per connection. */
    private static final Map<DatabaseConnection, Boolean> LEVEL_COLUMN = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public boolean supports(Database database) {
        // MariaDB passes through the MySQLDatabase test, because MariaDBDatabase is a subclass of
        // it.
        return database instanceof OracleDatabase || database instanceof MySQLDatabase;
    }

    @Override
    public CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot)
            throws DatabaseException {
        // A schema without a name falls back to its catalog name, so a Schema with catalog "app"
        // and no name is queried as "app".
        String schemaName = schema.getName() != null ? schema.getName() : schema.getCatalogName();
        List<? extends Map<String, ?>> rows;
        if (database instanceof OracleDatabase) {
            // The resolved name is the single bound OWNER parameter of oracleSql().
            rows = query(database, oracleSql(), schemaName);
        } else {
            DatabaseMetadataService service = DatabaseMetadataServiceFactory.getInstance().getService(database);
            // The Pro service gets a Schema rebuilt with the resolved name, so it never sees a
            // null schema name.
            rows = service instanceof ProMySQLDatabaseMetadataService
                    ? ((ProMySQLDatabaseMetadataService) service).getCheckConstraints(database, new Schema(schema.getCatalogName(), schemaName), snapshot)
                    : readMySQL(database, schemaName);
        }
        // Rows keep their query order, and each is converted against the caller's original schema
        // object.
        List<CheckConstraint> constraints = new ArrayList<>(rows.size());
        for (Map<String, ?> row : rows) {
            constraints.add(CheckConstraintSnapshotGenerator.fromRow(row, schema));
        }
        return new CheckConstraintSchemaResult(constraints);
    }

    /** Oracle: the owner's check constraints, owner bound as the one parameter. */
    static String oracleSql() {
        // Its single placeholder is the owner, and the result columns are the ones fromRow reads.
        return "SELECT TABLE_NAME, CONSTRAINT_NAME, SEARCH_CONDITION, STATUS, VALIDATED, GENERATED "
                + "FROM ALL_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'C' AND OWNER = ?";
    }

    private static List<Map<String, Object>> readMySQL(Database database, String schemaName) throws DatabaseException {
        // Older servers lack TABLE_CONSTRAINTS.ENFORCED, so the literal 'YES' takes its place
        // under the same alias and every constraint then reads as enforced.
        String enforced = hasColumn(database, "TABLE_CONSTRAINTS", "ENFORCED") ? "ENFORCED" : "'YES'";
        List<Map<String, ?>> constraintRows = query(database, "SELECT TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME, " + enforced
                + " AS ENFORCED FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'CHECK' AND TABLE_SCHEMA = ?", schemaName);
        List<Map<String, Object>> result = new ArrayList<>(constraintRows.size());
        // With no constraints the method stops here, which also avoids building an empty "IN ()"
        // list.
        if (constraintRows.isEmpty()) {
            return result;
        }
        boolean includeLevel = hasMariaDbLevelColumn(database);
        // MariaDB names a column-level check after its column, so the same name can stand in several tables
        boolean byTable = hasColumn(database, "CHECK_CONSTRAINTS", "TABLE_NAME");
        // The parameters are the schema followed by one name per constraint, lined up with the
        // placeholders: three constraints give "?, ?, ?" and [schema, n1, n2, n3].
        List<Object> parameters = new ArrayList<>();
        parameters.add(schemaName);
        StringBuilder in = new StringBuilder();
        for (Map<String, ?> row : constraintRows) {
            in.append(in.length() == 0 ? "?" : ", ?");
            parameters.add(AbstractStoredDatabaseLogicSnapshotGenerator.value(row, "CONSTRAINT_NAME"));
        }
        Map<Object, Map<String, ?>> clauses = new HashMap<>();
        for (Map<String, ?> row : query(database, "SELECT CONSTRAINT_NAME, CHECK_CLAUSE AS SEARCH_CONDITION"
                + (includeLevel ? ", LEVEL AS CONSTRAINT_LEVEL" : "") + (byTable ? ", TABLE_NAME" : "")
                + " FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = ? AND CONSTRAINT_NAME IN (" + in + ")",
                parameters.toArray())) {
            // Rows that share a key overwrite each other, so the last one returned wins.
            clauses.put(clauseKey(row, byTable), row);
        }
        for (Map<String, ?> row : constraintRows) {
            Object name = AbstractStoredDatabaseLogicSnapshotGenerator.value(row, "CONSTRAINT_NAME");
            // A constraint with no matching clause row gets a null SEARCH_CONDITION (and a null
            // CONSTRAINT_LEVEL) rather than being dropped.
            Map<String, ?> clause = clauses.get(clauseKey(row, byTable));
            Map<String, Object> merged = new HashMap<>();
            merged.put("TABLE_SCHEMA", AbstractStoredDatabaseLogicSnapshotGenerator.value(row, "TABLE_SCHEMA"));
            merged.put("TABLE_NAME", AbstractStoredDatabaseLogicSnapshotGenerator.value(row, "TABLE_NAME"));
            merged.put("CONSTRAINT_NAME", name);
            merged.put("ENFORCED", AbstractStoredDatabaseLogicSnapshotGenerator.value(row, "ENFORCED"));
            merged.put("SEARCH_CONDITION", clause == null ? null : AbstractStoredDatabaseLogicSnapshotGenerator.value(clause, "SEARCH_CONDITION"));
            // CONSTRAINT_LEVEL is put into the map only when the LEVEL column was selected, so it
            // is absent on MySQL.
            if (includeLevel) {
                merged.put("CONSTRAINT_LEVEL", clause == null ? null : AbstractStoredDatabaseLogicSnapshotGenerator.value(clause, "CONSTRAINT_LEVEL"));
            }
            result.add(merged);
        }
        return result;
    }

    /**
     * The key is a two-element list, and List equality compares element by element: [orders,
     * chk_qty] and [lines, chk_qty] stay apart, while without byTable both become [null, chk_qty]
     * and collapse into one entry.
     */
    private static List<Object> clauseKey(Map<String, ?> row, boolean byTable) {
        return java.util.Arrays.asList(byTable ? AbstractStoredDatabaseLogicSnapshotGenerator.value(row, "TABLE_NAME") : null,
                AbstractStoredDatabaseLogicSnapshotGenerator.value(row, "CONSTRAINT_NAME"));
    }

    /**
     * Rows come back as maps keyed by column label, through the scope's "jdbc" executor.
     */
    private static List<Map<String, ?>> query(Database database, String sql, Object... parameters) throws DatabaseException {
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(sql, parameters));
    }

    /**
     * True only for a MariaDB database whose INFORMATION_SCHEMA.CHECK_CONSTRAINTS has a LEVEL column; false for every
     * other database and on any error.
     */
    public static boolean hasMariaDbLevelColumn(Database database) {
        if (!(database instanceof MariaDBDatabase)) {
            return false;
        }
        DatabaseConnection connection = database.getConnection();
        // Keys are held weakly, so the entry goes away once the connection is no longer
        // referenced.
        Boolean known = LEVEL_COLUMN.get(connection);
        if (known == null) {
            // A false caused by a failed probe is cached as well, so that connection is never
            // probed again.
            known = hasColumn(database, "CHECK_CONSTRAINTS", "LEVEL");
            LEVEL_COLUMN.put(connection, known);
        }
        return known;
    }

    /** Whether an INFORMATION_SCHEMA table has the column; false on any error. */
    private static boolean hasColumn(Database database, String table, String column) {
        // Non-JDBC connections cannot prepare a statement, so they answer false and the narrower
        // queries are used.
        if (!(database.getConnection() instanceof JdbcConnection)) {
            return false;
        }
        // A raw PreparedStatement is used here, and try-with-resources closes it together with the
        // ResultSet.
        try (PreparedStatement stmt = ((JdbcConnection) database.getConnection()).prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            stmt.setString(1, "information_schema");
            stmt.setString(2, table);
            stmt.setString(3, column);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            // The error is logged only at fine level, and returning false makes callers fall back
            // to the query without the column.
            Scope.getCurrentScope().getLog(StandardCheckConstraintService.class)
                    .fine("Cannot tell whether " + table + " has a " + column + " column: " + e.getMessage());
            return false;
        }
    }
}
