/*
 * Reads Teradata unique constraints from the type U rows of DBC.IndicesV instead of JDBC metadata.
 * listConstraints returns one cached row per constraint of a table, and listColumns returns the
 * columns of one constraint. Both name unnamed constraints through resolveConstraintName, so a
 * synthetic name produced by the first can be found again by the second. resolveSchemaName chooses
 * the database name used in both queries.
 */
package liquibase.ext.teradata.snapshot;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.teradata.database.TeradataDatabase;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.UniqueConstraintSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

public class UniqueConstraintSnapshotGeneratorTeradata extends UniqueConstraintSnapshotGenerator {
	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		// Outranks the core generator on Teradata and returns PRIORITY_NONE on every other
		// database.
		if (database instanceof TeradataDatabase) {
			return super.getPriority(objectType, database) + PRIORITY_DATABASE;
		}
		return PRIORITY_NONE;
	}

	@Override
	public Class<? extends SnapshotGenerator>[] replaces() {
		// Declares the core UniqueConstraintSnapshotGenerator as replaced.
		return new Class[]{UniqueConstraintSnapshotGenerator.class};
	}

	@Override
	protected List<CachedRow> listConstraints(Table table, DatabaseSnapshot snapshot, Schema schema) throws DatabaseException, SQLException {
		Database database = snapshot.getDatabase();
		String schemaName = resolveSchemaName(schema, database);
		String tableName = database.correctObjectName(table.getName(), Table.class);

		String sql = "SELECT TRIM(IndexName) AS CONSTRAINT_NAME, "
				+ "TRIM(TableName) AS TABLE_NAME, "
				+ "TRIM(ColumnName) AS COLUMN_NAME, IndexNumber AS INDEX_NUMBER "
				+ "FROM DBC.IndicesV "
				+ "WHERE IndexType = 'U' "
				+ "AND DatabaseName = ? "
				+ "AND TableName = ? "
				+ "ORDER BY IndexNumber, ColumnPosition";

		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
				.getExecutor("jdbc", database)
				.queryForList(new RawParameterizedSqlStatement(sql, schemaName, tableName));

		List<CachedRow> results = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// Each index number is named from its first row, the one with the lowest column position,
		// and seen drops the further column rows, so a two-column constraint yields one entry.
		Map<Object, String> namesByNumber = new HashMap<>();

		for (Map<String, ?> row : rows) {
			String name = namesByNumber.computeIfAbsent(row.get("INDEX_NUMBER"), number -> resolveConstraintName(row, tableName));
			if (seen.add(name)) {
				Map<String, Object> map = new HashMap<>();
				map.put("CONSTRAINT_NAME", name);
				map.put("TABLE_NAME", row.get("TABLE_NAME"));

				results.add(new CachedRow(map));
			}
		}

		return results;
	}

	@Override
	protected List<Map<String, ?>> listColumns(UniqueConstraint example, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
		Relation table = example.getRelation();
		Schema schema = example.getSchema();
		String name = example.getName();

		String schemaName = resolveSchemaName(schema, database);
		String tableName = database.correctObjectName(table.getName(), Table.class);
		String constraintName = database.correctObjectName(name, UniqueConstraint.class);

		String sql = "SELECT TRIM(ColumnName) AS COLUMN_NAME, TRIM(IndexName) AS CONSTRAINT_NAME, IndexNumber AS INDEX_NUMBER "
				+ "FROM DBC.IndicesV "
				+ "WHERE IndexType = 'U' "
				+ "AND DatabaseName = ? "
				+ "AND TableName = ?";

		List<Object> params = new ArrayList<>();
		params.add(schemaName);
		params.add(tableName);

		// Synthetic names don't exist in the dictionary, so they are matched after the query
		boolean isSynthetic = constraintName != null && constraintName.startsWith("UQ_");

		if (constraintName != null && !isSynthetic) {
			sql += " AND IndexName = ?";
			params.add(constraintName);
		}

		sql += " ORDER BY IndexNumber, ColumnPosition";

		List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
				.getExecutor("jdbc", database)
				.queryForList(new RawParameterizedSqlStatement(sql, params.toArray()));

		// Rows go back as the query produced them, with COLUMN_NAME, CONSTRAINT_NAME and
		// INDEX_NUMBER.
		if (!isSynthetic) {
			return rows;
		}

		// A real name that starts with UQ_ also comes here and still matches, since
		// resolveConstraintName returns real names unchanged. UQ_ORDERS_EMAIL matches every row of
		// the unnamed index whose first column is EMAIL, including its other columns.
		List<Map<String, ?>> filtered = new ArrayList<>();
		Map<Object, String> namesByNumber = new HashMap<>();
		for (Map<String, ?> row : rows) {
			String resolved = namesByNumber.computeIfAbsent(row.get("INDEX_NUMBER"), number -> resolveConstraintName(row, tableName));
			if (resolved.equalsIgnoreCase(constraintName)) {
				Map<String, Object> mapped = new HashMap<>();
				// Each matched row carries only the requested name and the column name.
				mapped.put("CONSTRAINT_NAME", constraintName);
				mapped.put("COLUMN_NAME", row.get("COLUMN_NAME"));
				filtered.add(mapped);
			}
		}

		return filtered;
	}

	/**
	 * Uses the same fallback as the index generator, UQ_<TABLE>_<COLUMN>. For example,
	 * orders.email gives UQ_ORDERS_EMAIL. Callers name all rows of one index number from its
	 * first row.
	 */
	private String resolveConstraintName(Map<String, ?> row, String tableName) {
		String name = (String) row.get("CONSTRAINT_NAME");
		if (name != null) name = name.trim();
		if (name == null || name.isEmpty() || "?".equals(name)) {
			String col = (String) row.get("COLUMN_NAME");
			name = ("UQ_" + tableName + "_" + (col != null ? col.trim() : "")).toUpperCase();
		}
		return name;
	}

	/**
	 * Tries, in order, the corrected catalog name, the corrected schema name, the JDBC schema name
	 * and the database default, stopping at the first non-null value; the schema itself must not
	 * be null. A schema with catalog SALES gives SALES even when its schema name differs.
	 */
	private String resolveSchemaName(Schema schema, Database database) {
		String name = database.correctObjectName(schema.getCatalogName(), Schema.class);

		if (name == null && schema.getName() != null) {
			name = database.correctObjectName(schema.getName(), Schema.class);
		}

		if (name == null && database instanceof AbstractJdbcDatabase) {
			name = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
		}

		if (name == null) {
			name = database.getDefaultSchemaName();
		}

		return name;
	}
}
