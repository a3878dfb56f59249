package com.dradedex.liquibase.ext.rawsql;

import java.util.Set;

/**
 * Reads a dialect's raw-SQL statements: their kind, whether they define a repeatable object, and the lexical rules
 * of the dialect.
 */
public interface DdlDmlClassifier {

    StatementType classify(String sql);

    /** The {@code <kind>.<schema>.<name>} id of a repeatable statement, or null. */
    String repeatableObjectId(String sql);

    /** The upper-cased words that start a statement in this dialect. */
    Set<String> statementStartKeywords();

    /** Whether the statement (re)defines an object and can run again on change. */
    boolean isRepeatable(String sql);

    default boolean nestsBlockComments() {
        return false;
    }

    /** Whether a transaction mode set in one changeset still holds in the next. */
    default boolean transactionModeSurvivesChangeSet() {
        return false;
    }

    /** Whether the statement must be alone in its batch. */
    default boolean requiresOwnBatch(String sql) {
        return false;
    }

    /** Whether Oracle's {@code q'...'} literals are read. */
    default boolean supportsAlternativeQuoting() {
        return false;
    }

    /** The end delimiter of a block's changeset. */
    default String plsqlBlockEndDelimiter() {
        return ";";
    }
}
