/*
 * Carries the catalog, schema and function name for dropping a function; the values are fixed at
 * construction and only read afterwards.
 */
package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.statement.AbstractSqlStatement;

/**
 * Drops a function.
 */
public class DropFunctionStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String functionName;

    /**
     * Each name is stored as given, null included.
     */
    public DropFunctionStatement(String catalogName, String schemaName, String functionName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.functionName = functionName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getFunctionName() {
        return functionName;
    }
}
