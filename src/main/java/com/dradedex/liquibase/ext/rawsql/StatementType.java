package com.dradedex.liquibase.ext.rawsql;

/**
 * The kind of a raw-SQL statement, as a {@link DdlDmlClassifier} reads it.
 */
public enum StatementType {
    DDL,
    DML,
    TRANSACTION_CONTROL,
    PLSQL_BLOCK,
    UNRECOGNIZED,
    ROLLBACK_MARKER
}
