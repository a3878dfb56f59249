/*
 * Reads the indexes of a Teradata table or view from DBC.IndicesV, grouping the per-column rows
 * into Index objects by index number. addTo attaches every index of a table or view at once, and
 * gives a unique constraint or foreign key an unnamed backing index when it has none.
 * snapshotObject rebuilds all indexes of the example's relation and returns the first that matches
 * by name, or else by columns. Unnamed indexes get synthetic names from resolveIndexName, so both
 * paths agree on names. Non-Teradata databases use the core generator.
 */
package liquibase.ext.teradata.snapshot;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.teradata.database.TeradataDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.IndexSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;

/**
 * Teradata-specific IndexSnapshotGenerator that reads indexes from DBC.IndicesV,
 * creating synthetic names for indexes without explicit names.
 */
public class IndexSnapshotGeneratorTeradata extends IndexSnapshotGenerator {

	/**
	 * Rows come sorted by index number and then column position. Each index's rows are therefore
	 * contiguous, its first row holds its lowest position, and columns are added in key order.
	 */
	private static final String INDEX_QUERY = "SELECT TRIM(IndexName) AS INDEX_NAME, TRIM(ColumnName) AS COLUMN_NAME, "
			+ "IndexType AS INDEX_TYPE, UniqueFlag AS UNIQUE_FLAG, ColumnPosition AS ORDINAL_POSITION, "
			+ "IndexNumber AS INDEX_NUMBER "
			+ "FROM DBC.IndicesV WHERE DatabaseName = ? AND TableName = ? "
			+ "ORDER BY IndexNumber, ColumnPosition";

	/**
	 * Outranks the core generator on Teradata by adding PRIORITY_DATABASE, and returns
	 * PRIORITY_NONE on every other database.
	 */
	@Override
	public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
		if (database instanceof TeradataDatabase) {
			return super.getPriority(objectType, database) + PRIORITY_DATABASE;
		}
		return PRIORITY_NONE;
	}

	@Override
	public Class<? extends SnapshotGenerator>[] replaces() {
		// Declares the core IndexSnapshotGenerator as replaced, so only this one runs.
		return new Class[]{ IndexSnapshotGenerator.class };
	}

	@Override
	protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
		// When indexes are excluded or unsupported, the method returns at once, so unique
		// constraints and foreign keys also get no backing index.
		if (!snapshot.getSnapshotControl().shouldInclude(Index.class)) {
			return;
		}
		if (!snapshot.getDatabase().supports(Index.class)) {
			return;
		}

		if (foundObject instanceof Table || foundObject instanceof View) {
			Relation relation = (Relation) foundObject;
			Database database = snapshot.getDatabase();

			if (!(database instanceof TeradataDatabase)) {
				super.addTo(foundObject, snapshot);
				return;
			}

			Schema schema = relation.getSchema();
			String schemaName = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
			String tableName = database.correctObjectName(relation.getName(), Table.class);

			try {
				List<Map<String, ?>> rows = executeQuery(database, INDEX_QUERY, schemaName, tableName);

				// Insertion order keeps the indexes in the index-number order the query returned.
				Map<String, Index> foundIndexes = new LinkedHashMap<>();
				Map<Object, String> namesByNumber = new HashMap<>();
				for (Map<String, ?> row : rows) {
					// The name is resolved once per index number, from that index's first row, so
					// a synthetic name built from a column stays the same for every later row. For
					// example, an unnamed index 2 on (A, B) is named from A, and both columns join
					// it.
					String indexName = namesByNumber.computeIfAbsent(row.get("INDEX_NUMBER"), number -> resolveIndexName(row, tableName));
					if (indexName == null) continue;

					Index index = foundIndexes.get(indexName);
					if (index == null) {
						index = new Index();
						index.setName(indexName);
						index.setRelation(relation);

						// Uniqueness comes from the first row only: a UNIQUE_FLAG of Y means
						// unique, and any other value or null means not unique.
						String uniqueFlag = (String) row.get("UNIQUE_FLAG");
						index.setUnique("Y".equals(uniqueFlag));

						foundIndexes.put(indexName, index);
					}

					String columnName = (String) row.get("COLUMN_NAME");
					// A row without a column name still creates the index but adds no column to
					// it.
					if (columnName != null) {
						columnName = columnName.trim();
						index.addColumn(new Column(columnName).setComputed(false).setRelation(relation));
					}
				}

				// Indexes are attached only after every row is read, so a failure part way through
				// attaches none of them.
				for (Index index : foundIndexes.values()) {
					relation.getIndexes().add(index);
				}
			} catch (Exception e) {
				throw new DatabaseException(e);
			}
		}

		if (foundObject instanceof UniqueConstraint) {
			// A unique constraint without a backing index gets an unnamed one on the same relation
			// and columns; an existing backing index is left as it is.
			if (((UniqueConstraint) foundObject).getBackingIndex() == null) {
				Index backingIndex = new Index().setRelation(((UniqueConstraint) foundObject).getRelation());
				backingIndex.getColumns().addAll(((UniqueConstraint) foundObject).getColumns());
				((UniqueConstraint) foundObject).setBackingIndex(backingIndex);
			}
		}

		if (foundObject instanceof ForeignKey) {
			// A foreign key gets the same treatment, using its child table and child columns.
			if (((ForeignKey) foundObject).getBackingIndex() == null) {
				Index backingIndex = new Index().setRelation(((ForeignKey) foundObject).getForeignKeyTable());
				backingIndex.getColumns().addAll(((ForeignKey) foundObject).getForeignKeyColumns());
				((ForeignKey) foundObject).setBackingIndex(backingIndex);
			}
		}
	}

	@Override
	protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
		// Returns null when the example has no relation. Otherwise it returns the first index of
		// that relation whose name matches, or else the first whose columns match.
		Database database = snapshot.getDatabase();

		if (!(database instanceof TeradataDatabase)) {
			return super.snapshotObject(example, snapshot);
		}

		Index exampleIndex = (Index) example;
		Relation relation = exampleIndex.getRelation();
		if (relation == null) {
			return null;
		}

		Schema schema = relation.getSchema();
		if (schema == null) {
			// A relation with no schema falls back to the database's default catalog and schema.
			schema = new Schema(database.getDefaultCatalogName(), database.getDefaultSchemaName());
		}
		String schemaName = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
		String tableName = database.correctObjectName(relation.getName(), Table.class);
		// A null example name skips the name match, so only the column match can succeed.
		String exampleName = example.getName() != null ? database.correctObjectName(example.getName(), Index.class) : null;

		// Unlike in addTo, a query failure propagates here without further wrapping.
		List<Map<String, ?>> rows = executeQuery(database, INDEX_QUERY, schemaName, tableName);

		// Build all indexes first
		Map<String, Index> allIndexes = new LinkedHashMap<>();
		Map<Object, String> namesByNumber = new HashMap<>();
		for (Map<String, ?> row : rows) {
			// Naming matches addTo, so synthetic names agree with those attached there.
			String indexName = namesByNumber.computeIfAbsent(row.get("INDEX_NUMBER"), number -> resolveIndexName(row, tableName));
			if (indexName == null) continue;

			Index idx = allIndexes.get(indexName);
			if (idx == null) {
				idx = new Index();
				idx.setName(indexName);
				idx.setRelation(relation);
				String uniqueFlag = (String) row.get("UNIQUE_FLAG");
				idx.setUnique("Y".equals(uniqueFlag));
				allIndexes.put(indexName, idx);
			}

			String col = (String) row.get("COLUMN_NAME");
			if (col != null) {
				idx.addColumn(new Column(col.trim()).setComputed(false).setRelation(relation));
			}
		}

		// Try 1: name match
		if (exampleName != null) {
			for (Index idx : allIndexes.values()) {
				// Both sides pass through correctObjectName before the case-insensitive compare,
				// so ORDERS_IDX matches orders_idx.
				if (exampleName.equalsIgnoreCase(database.correctObjectName(idx.getName(), Index.class))) {
					return idx;
				}
			}
		}

		// Try 2: column match
		if (!exampleIndex.getColumns().isEmpty()) {
			// This match is tried only when the example lists columns; with no name match and no
			// columns, the method returns null.
			for (Index idx : allIndexes.values()) {
				if (columnsMatch(exampleIndex, idx)) {
					return idx;
				}
			}
		}

		return null;
	}

	/**
	 * Resolves index name, generating synthetic name if needed
	 */
	private String resolveIndexName(Map<String, ?> row, String tableName) {
		String name = (String) row.get("INDEX_NAME");
		if (name != null) name = name.trim();

		// An unnamed index has a null, blank or ? name. Type K gives PK_<TABLE>, U gives
		// UQ_<TABLE>_<COLUMN>, and any other type gives IDX_<TABLE>_<COLUMN>. For example, table
		// orders, column id and type U give UQ_ORDERS_ID. Callers name all rows of one index number
		// from its first row, so an unnamed multi-column index takes its first column's name.
		if (name == null || name.isEmpty() || "?".equals(name)) {
			String indexType = (String) row.get("INDEX_TYPE");
			String col = (String) row.get("COLUMN_NAME");
			String colPart = col != null ? col.trim() : "";

			if ("K".equals(indexType)) {
				name = ("PK_" + tableName).toUpperCase();
			} else if ("U".equals(indexType)) {
				name = ("UQ_" + tableName + "_" + colPart).toUpperCase();
			} else {
				name = ("IDX_" + tableName + "_" + colPart).toUpperCase();
			}
		}
		return name;
	}

	/**
	 * Checks if two indexes have same columns in same order
	 */
	private boolean columnsMatch(Index example, Index candidate) {
		if (example.getColumns().size() != candidate.getColumns().size()) {
			return false;
		}
		for (int i = 0; i < example.getColumns().size(); i++) {
			String exCol = example.getColumns().get(i).getName();
			String canCol = candidate.getColumns().get(i).getName();
			if (exCol == null || !exCol.equalsIgnoreCase(canCol)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs a parameterized statement through the current scope's JDBC executor and returns one map
	 * per row.
	 */
	private List<Map<String, ?>> executeQuery(Database database, String sql, Object... params) throws DatabaseException {
		return Scope.getCurrentScope().getSingleton(ExecutorService.class)
				.getExecutor("jdbc", database)
				.queryForList(new RawParameterizedSqlStatement(sql, params));
	}
}
