/*
 * Carries the catalog, schema and package-body name for dropping a package body; the three values
 * are set once in the constructor and only read back afterwards.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

/**
 * Drops a package body.
 */
public class DropPackageBodyStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String packageBodyName;

    /**
     * Each name is stored exactly as given, null included.
     */
    public DropPackageBodyStatement(String catalogName, String schemaName, String packageBodyName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageBodyName = packageBodyName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getPackageBodyName() {
        return packageBodyName;
    }
}
