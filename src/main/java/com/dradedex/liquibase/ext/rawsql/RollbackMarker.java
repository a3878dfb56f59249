package com.dradedex.liquibase.ext.rawsql;

/**
 * The SQL of a {@code --rollbackSQL} line and its 1-based line number.
 */
public record RollbackMarker(String sql, int line) {
}
