/*
 * Registers MariaDB one priority above its parent and reports that data definition statements
 * commit on their own.
 */
package com.dradedex.liquibase.ext.database.core;

import liquibase.database.core.MariaDBDatabase;

public class ProMariaDBDatabase extends MariaDBDatabase {
    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    public boolean dataDefinitionAutoCommitted() {
        return true;
    }

}
