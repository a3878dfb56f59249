package com.dradedex.liquibase.ext.storedlogic.function.postgres;

/**
 * Reads functions of an EnterpriseDB database. What EDB needs beyond PostgreSQL is unsure and no EDB server can be
 * had, so it reads them as PostgreSQL does.
 */
public class EDBPostgresFunctionSnapshotGenerator extends PostgresFunctionSnapshotGenerator {
}
