package com.dradedex.liquibase.ext.index;

import java.util.Map;

import liquibase.change.AddColumnConfig;
import liquibase.statement.core.CreateIndexStatement;

/**
 * A create-index statement whose columns may carry a prefix length (column name to number of leading characters
 * indexed), as MySQL allows.
 */
public class ProCreateIndexStatement extends CreateIndexStatement {

    private final Map<String, Integer> columnPrefixes;

    public ProCreateIndexStatement(String indexName, String tableCatalogName, String tableSchemaName, String tableName,
                                   Boolean isUnique, String associatedWith, String using,
                                   Map<String, Integer> columnPrefixes, AddColumnConfig... columns) {
        super(indexName, tableCatalogName, tableSchemaName, tableName, isUnique, associatedWith, using, columns);
        this.columnPrefixes = columnPrefixes;
    }

    public Map<String, Integer> getColumnPrefixes() {
        return columnPrefixes;
    }
}
