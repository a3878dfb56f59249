package com.dradedex.liquibase.ext.rawsql.oracle;

import com.dradedex.liquibase.ext.rawsql.AbstractDdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.StatementType;

import java.util.Set;

/**
 * Oracle SQL / PL/SQL classifier. Stored PL/SQL units are blocks, so they end with the SQL*Plus {@code /} line;
 * {@code CREATE OR REPLACE} statements are repeatable.
 */
public class OracleDdlDmlClassifier extends AbstractDdlDmlClassifier {

    private static final Set<String> DDL_KEYWORDS = unmodifiableUpper(
            "ALTER", "ANALYZE", "ASSOCIATE", "AUDIT", "COMMENT", "CREATE", "DISASSOCIATE", "DROP",
            "FLASHBACK", "GRANT", "NOAUDIT", "PURGE", "RENAME", "REVOKE", "TRUNCATE"
    );

    private static final Set<String> DML_KEYWORDS = unmodifiableUpper(
            "DELETE", "INSERT", "MERGE", "SELECT", "UPDATE", "WITH"
    );

    private static final Set<String> TRANSACTION_CONTROL_KEYWORDS = unmodifiableUpper(
            "COMMIT", "ROLLBACK", "SAVEPOINT"
    );

    private static final Set<String> PLSQL_BLOCK_START_KEYWORDS = unmodifiableUpper(
            "DECLARE"
    );

    // object kinds a CREATE OR REPLACE statement makes repeatable
    private static final Set<String> REPEATABLE_KEYWORDS = unmodifiableUpper(
            "PROCEDURE", "FUNCTION", "PACKAGE", "TRIGGER", "TYPE", "VIEW"
    );

    // stored PL/SQL units, which end with the '/' line
    private static final Set<String> PLSQL_UNIT_KEYWORDS = unmodifiableUpper(
            "FUNCTION", "PROCEDURE", "PACKAGE", "TRIGGER"
    );

    // editioning options that may stand between CREATE OR REPLACE and the object kind
    private static final Set<String> EDITION_OPTIONS = unmodifiableUpper(
            "EDITIONABLE", "NONEDITIONABLE", "FORCE", "NOFORCE", "EDITIONING"
    );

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
    protected Set<String> plsqlBlockStartKeywords() {
        return PLSQL_BLOCK_START_KEYWORDS;
    }

    @Override
    protected StatementType dialectSpecificClassification(String[] head) {
        if (!"CREATE".equals(head[0])) {
            return null;
        }
        int i = 1;
        if (head.length > 2 && "OR".equals(head[1]) && "REPLACE".equals(head[2])) {
            i = 3;
        }
        if (i < head.length && ("EDITIONABLE".equals(head[i]) || "NONEDITIONABLE".equals(head[i]))) {
            i++;
        }
        if (i >= head.length) {
            return null;
        }
        if (PLSQL_UNIT_KEYWORDS.contains(head[i])
                || "TYPE".equals(head[i]) && i + 1 < head.length && "BODY".equals(head[i + 1])) {
            return StatementType.PLSQL_BLOCK;
        }
        return null;
    }

    @Override
    public boolean isRepeatable(String statement) {
        if (statement == null) {
            return false;
        }
        String[] tokens = firstTokens(statement, 6, nestsBlockComments());
        if (tokens.length < 4 || !"CREATE".equals(tokens[0]) || !"OR".equals(tokens[1])
                || !"REPLACE".equals(tokens[2])) {
            return false;
        }
        int i = 3;
        while (i < tokens.length && i < 5 && EDITION_OPTIONS.contains(tokens[i])) {
            i++;
        }
        return i < tokens.length && REPEATABLE_KEYWORDS.contains(tokens[i]);
    }

    @Override
    protected Set<String> repeatableObjectKinds() {
        return REPEATABLE_KEYWORDS;
    }

    @Override
    protected boolean beginFollowerIsName(String statement) {
        return followerUsedAsName(statement);
    }

    @Override
    public boolean supportsAlternativeQuoting() {
        return true;
    }

    @Override
    public boolean nestsBlockComments() {
        return false;
    }

    @Override
    public boolean transactionModeSurvivesChangeSet() {
        return false;
    }

    @Override
    public String plsqlBlockEndDelimiter() {
        return "/";
    }
}
