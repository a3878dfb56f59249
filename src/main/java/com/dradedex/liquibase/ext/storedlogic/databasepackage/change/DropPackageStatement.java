/*
 * Carries the catalog, schema and package name for dropping a package; the values are fixed at
 * construction and exposed only through getters.
 */
package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

/**
 * Drops a package.
 */
public class DropPackageStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String packageName;

    /**
     * Each name is stored as given, null included.
     */
    public DropPackageStatement(String catalogName, String schemaName, String packageName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageName = packageName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getPackageName() {
        return packageName;
    }
}
