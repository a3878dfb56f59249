/*
 * Carries the catalog, schema and type names of a composite type to drop, plus the cascade and
 * force flags, as values for a SQL generator to read.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

/**
 * Drops a composite (object) type. The two options are optional: null leaves the drop as it is.
 */
public class DropCompositeTypeStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String typeName;
    /**
     * Three states each for cascade and force: true, false, or null for not given.
     */
    private final Boolean cascade;
    private final Boolean force;

    public DropCompositeTypeStatement(String catalogName, String schemaName, String typeName, Boolean cascade,
                                      Boolean force) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.typeName = typeName;
        this.cascade = cascade;
        this.force = force;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTypeName() {
        return typeName;
    }

    public Boolean getCascade() {
        return cascade;
    }

    public Boolean getForce() {
        return force;
    }
}
