/*
 * Renders a database function default for MySQL and, on MySQL 8 or later, wraps it in parentheses
 * when it looks like a call expression. formatDefaultValue gets the text from the database and
 * asks requiresParentheses, which first rules out enclosed values, NOW calls and ON UPDATE clauses
 * and then checks for both parenthesis characters.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import java.util.Locale;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.DefaultValueExpressionService;
import liquibase.statement.DatabaseFunction;

/**
 * Formats MySQL default value expressions, wrapping function expressions in parentheses on
 * MySQL 8 and later.
 */
public class ProMySqlDefaultValueExpressionService implements DefaultValueExpressionService {

    private static final int PRIORITY_PRO = 2;

    /**
     * Returns 0 without a valid Pro license or for non-MySQL databases, otherwise PRIORITY_PRO.
     */
    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return 0;
        }
        return supports(database) ? PRIORITY_PRO : 0;
    }

    @Override
    public boolean supports(Database database) {
        return (database instanceof MySQLDatabase) && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public String formatDefaultValue(DatabaseFunction databaseFunction, Database database) {
        String value = database.generateDatabaseFunctionValue(databaseFunction);
        // A null rendering is returned as null rather than wrapped.
        if (value == null) {
            return null;
        }
        if (requiresParentheses(value, database)) {
            return "("+value+")";
        }
        return value;
    }

    /**
     * Example on MySQL 8: uuid() becomes (uuid()), while NOW(3), CURRENT_TIMESTAMP and (a+b) stay
     * unchanged; on earlier versions nothing is wrapped.
     */
    private boolean requiresParentheses(String value, Database database) {
        if (!isMySql8OrLater(database)) {
            return false;
        }
        if (isFullyEnclosed(value)) {
            return false;
        }
        if (isCurrentTimestampFunction(value)) {
            return false;
        }
        // The ON UPDATE test ignores case.
        if (value.toLowerCase(Locale.ROOT).contains("on update")) {
            return false;
        }
        // Anything containing a parenthesized call is treated as an expression
        return value.contains("(") && value.contains(")");
    }

    /**
     * Checks if the entire expression is wrapped in a single pair of parentheses by walking
     * open/close counts.
     */
    private boolean isFullyEnclosed(String value) {
        if (!value.startsWith("(") || !value.endsWith(")")) {
            return false;
        }

        int depth = 0;
        for (int i = 0; i < value.length(); i++) {
            final char current = value.charAt(i);
            if (current == '(') {
                depth++;
            } else if (current == ')') {
                depth--;
            }
            // Depth returning to zero before the last character means the first group closed
            // early, as in (a)+(b), so there is no single enclosing pair.
            if (depth == 0 && i < value.length() - 1) {
                return false;
            }
        }
        return depth == 0;
    }

    private boolean isCurrentTimestampFunction(String value) {
        // Whole-string, case-insensitive match of NOW with an empty or all-digit argument, such as
        // NOW() or now(6).
        return value.matches("(?i)NOW\\(\\d*\\)");
    }

    private boolean isMySql8OrLater(Database database) {
        try {
            // If the version lookup throws, the catch logs at fine level and reports 8 or later,
            // so wrapping still applies.
            return database.getDatabaseMajorVersion() >= 8;
        } catch (DatabaseException e) {
            // Unable to determine the version - assume 8.0+
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Unable to determine MySQL version, assuming 8.0+: " + e.getMessage());
            return true;
        }
    }
}
