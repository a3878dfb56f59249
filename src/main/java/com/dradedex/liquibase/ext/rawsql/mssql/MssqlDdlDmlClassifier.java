package com.dradedex.liquibase.ext.rawsql.mssql;

import com.dradedex.liquibase.ext.rawsql.AbstractDdlDmlClassifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Microsoft SQL Server / T-SQL classifier.
 *
 * <p>The keyword taxonomy is {@link #DDL_KEYWORDS} / {@link #DML_KEYWORDS};
 * the hooks in {@link AbstractDdlDmlClassifier} decide the rest:
 * <ul>
 *   <li>{@link #transactionModeSurvivesChangeSet()} is {@code true}.</li>
 *   <li>Block comments nest ({@link #nestsBlockComments()}).</li>
 *   <li>A trailing {@code BEGIN} may open a label rather than a transaction
 *       ({@link #beginFollowerIsName(String)}).</li>
 * </ul>
 */
public class MssqlDdlDmlClassifier extends AbstractDdlDmlClassifier {

    // keywords that introduce a DDL object — anything created/altered/dropped
    // or administered at the server/database level.
    private static final Set<String> DDL_KEYWORDS = uppercase(
            "ALTER", "BACKUP", "CREATE", "DBCC", "DENY", "DISABLE", "DROP",
            "ENABLE", "GRANT", "RESTORE", "REVOKE", "TRUNCATE", "USE"
    );

    // keywords that introduce a DML statement
    private static final Set<String> DML_KEYWORDS = uppercase(
            "BULK", "DELETE", "INSERT", "MERGE", "SELECT", "UPDATE",
            "WITH"
    );

    // transaction-control keywords that set a transaction boundary
    private static final Set<String> TRANSACTION_CONTROL_KEYWORDS = uppercase(
            "COMMIT", "ROLLBACK", "SAVE"
    );

    // keywords that open a T-SQL block
    private static final Set<String> PLSQL_BLOCK_START_KEYWORDS = uppercase(
            "DECLARE"
    );

    // object kinds accepted after CREATE OR ALTER for a repeatable statement
    private static final Set<String> REPEATABLE_KEYWORDS = uppercase(
            "PROCEDURE", "FUNCTION", "TRIGGER", "VIEW"
    );

    // non-classifying leading keywords: T-SQL control / output / procedural
    // statements.
    private static final Set<String> NON_CLASSIFYING_STATEMENT_STARTS = uppercase(
            "BREAK", "CHECKPOINT", "CLOSE", "CONTINUE", "DEALLOCATE", "EXEC",
            "EXECUTE", "FETCH", "GOTO", "IF", "KILL", "OPEN", "PRINT",
            "RAISERROR", "RECONFIGURE", "RETURN", "SET", "THROW", "WAITFOR", "WHILE"
    );

    /**
     * Leading keywords listed here start statements that are classified as neither DDL nor DML.
     */
    @Override
    protected Set<String> nonClassifyingStatementStartKeywords() {
        return NON_CLASSIFYING_STATEMENT_STARTS;
    }

    @Override
    protected Set<String> ddlKeywords() {
        return DDL_KEYWORDS;
    }

    @Override
    protected Set<String> dmlKeywords() {
        return DML_KEYWORDS;
    }

    @Override
    protected Set<String> transactionControlKeywords() {
        return TRANSACTION_CONTROL_KEYWORDS;
    }

    @Override
    public boolean transactionModeSurvivesChangeSet() {
        return true;
    }

    @Override
    public boolean nestsBlockComments() {
        return true;
    }

    @Override
    protected boolean beginFollowerIsName(String statement) {
        // Uses the same comment-nesting rule as the rest of this classifier, so label detection
        // tokenizes the statement consistently.
        return followerStartsLabel(statement, nestsBlockComments());
    }

    @Override
    protected Set<String> plsqlBlockStartKeywords() {
        return PLSQL_BLOCK_START_KEYWORDS;
    }

    /**
     * Returns {@code true} if the statement's first 4 tokens match the pattern
     * {@code CREATE . OR . ALTER . <obj>} where {@code <obj>} is one of
     * PROCEDURE / FUNCTION / TRIGGER / VIEW.
     */
    @Override
    public boolean isRepeatable(String statement) {
        String[] tokens = firstTokens(statement, 4, nestsBlockComments());
        // At least four tokens are required. "CREATE PROCEDURE p" or a plain "ALTER VIEW" is not
        // repeatable.
        if (tokens.length >= 4
                && "CREATE".equals(tokens[0])
                && "OR".equals(tokens[1])
                && "ALTER".equals(tokens[2])
                && REPEATABLE_KEYWORDS.contains(tokens[3])) {
            return true;
        }
        return false;
    }

    @Override
    protected Set<String> repeatableObjectKinds() {
        return REPEATABLE_KEYWORDS;
    }

    // object kinds whose CREATE / CREATE OR ALTER statement must run in its own batch
    private static final Set<String> OWN_BATCH_KEYWORDS = uppercase(
            "DEFAULT", "FUNCTION", "PROCEDURE", "RULE", "SCHEMA",
            "TRIGGER", "VIEW"
    );

    @Override
    public boolean requiresOwnBatch(String statement) {
        // Null is treated as not needing its own batch.
        if (statement == null) return false;
        String[] tokens = firstTokens(statement, 4, nestsBlockComments());
        if (tokens.length < 2) return false;
        // Plain ALTER of a view, procedure, function or trigger must also be alone in its batch.
        if ("ALTER".equals(tokens[0]) && REPEATABLE_KEYWORDS.contains(tokens[1])) return true;
        if (!"CREATE".equals(tokens[0])) return false;
        // Covers plain CREATE of these kinds. For example, "CREATE VIEW v" has tokens CREATE, VIEW
        // and returns true, while "CREATE TABLE t" returns false.
        if (OWN_BATCH_KEYWORDS.contains(tokens[1])) return true;
        // Covers CREATE OR ALTER. For example, the tokens CREATE, OR, ALTER, TRIGGER return true.
        // This set also includes DEFAULT, RULE and SCHEMA, which are not in REPEATABLE_KEYWORDS.
        if (tokens.length >= 4
                && "OR".equals(tokens[1])
                && "ALTER".equals(tokens[2])
                && OWN_BATCH_KEYWORDS.contains(tokens[3])) {
            return true;
        }
        return false;
    }

    /**
     * Builds a read-only upper-cased set, so the shared static sets cannot be changed through the
     * returned references.
     */
    private static Set<String> uppercase(String... values) {
        Set<String> set = new HashSet<>();
        for (String v : values) set.add(v.toUpperCase());
        return Collections.unmodifiableSet(set);
    }
}
