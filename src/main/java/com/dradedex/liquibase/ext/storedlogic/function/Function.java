/*
 * Function type of stored logic, typed to itself and adding no state of its own.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A function stored in the database: its name, schema, body and valid flag.
 */
public class Function extends StoredDatabaseLogic<Function> {

    public Function() {
    }
}
