package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.util.SqlLeadingComments;

import java.util.regex.Pattern;

/**
 * Reads SQL the way SQL*Plus tells PL/SQL units from plain statements.
 */
public final class SqlPlusContentAnalyzer {

    private static final Pattern PLSQL_UNIT_START = Pattern.compile("(?i)(?:DECLARE|BEGIN|CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
            + "(?:(?:NON)?EDITIONABLE\\s+)?(?:PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE|LIBRARY))\\b");

    private SqlPlusContentAnalyzer() {
    }

    /** Whether the SQL, after its leading comments, starts a PL/SQL block or stored unit. */
    public static boolean isPlsqlConstruct(String sql) {
        if (sql == null) {
            return false;
        }
        int start = SqlLeadingComments.leadingSqlOffset(sql, false);
        return PLSQL_UNIT_START.matcher(sql).region(start, sql.length()).lookingAt();
    }
}
