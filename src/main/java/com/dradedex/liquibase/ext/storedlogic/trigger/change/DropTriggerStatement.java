/*
 * Carries the catalog, schema and trigger name for dropping a trigger; the values are fixed at
 * construction and only read afterwards.
 */
package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

/**
 * Drops a trigger.
 */
public class DropTriggerStatement extends AbstractSqlStatement {

    private final String catalogName;
    private final String schemaName;
    private final String triggerName;

    /**
     * Each name is stored as given, null included.
     */
    public DropTriggerStatement(String catalogName, String schemaName, String triggerName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.triggerName = triggerName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTriggerName() {
        return triggerName;
    }
}
