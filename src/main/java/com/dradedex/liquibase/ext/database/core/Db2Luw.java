package com.dradedex.liquibase.ext.database.core;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;

/**
 * Checks whether a database is DB2 LUW, i.e. a {@link DB2Database} with the short name "db2".
 */
public final class Db2Luw {

    private Db2Luw() {}

    private static final String SHORT_NAME = "db2";

    public static boolean isDb2Luw(Database database) {

        // A null database or a DB2Database subclass whose short name is not "db2" gives false.
        if ((database instanceof DB2Database) && SHORT_NAME.equals(database.getShortName())) {
            return true;
        }
        return false;
    }

}
