/*
 * Registers MySQL one priority above its parent and reports that data definition statements commit
 * on their own.
 */
package com.dradedex.liquibase.ext.database.core;

import liquibase.database.core.MySQLDatabase;

public class ProMySQLDatabase extends MySQLDatabase {
    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    public boolean dataDefinitionAutoCommitted() {
        return true;
    }

}
