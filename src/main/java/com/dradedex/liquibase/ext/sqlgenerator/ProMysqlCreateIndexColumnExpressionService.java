/*
 * Formats a computed MySQL index column expression so the result starts and ends with an enclosing
 * pair of parentheses, adding a pair only when the trimmed text is not already one enclosing
 * group. The service ranks at 2 for MySQL with a valid Pro license and at -1 otherwise.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.CreateIndexColumnExpressionService;

public class ProMysqlCreateIndexColumnExpressionService implements
    CreateIndexColumnExpressionService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (!(database instanceof MySQLDatabase)) {
            return -1;
        }
        return 2;
    }

    @Override
    public String formatComputedExpression(String trimmedBody, Database database) {
        // Trimming first lets an already wrapped expression with surrounding spaces be recognized:
        // ' (a+b) ' returns (a+b), and a+b returns (a+b).
        String t = trimmedBody.trim();
        if (isWrappedInBalancedParens(t)) {
            return t;
        }
        return "(" + t + ")";
    }

    /**
     * True if {@code s} is a single balanced parenthesized group <em>as the whole string</em>, ignoring
     * parentheses inside single, double, and backtick literals (e.g. {@code '('} is not a paren).
     */
    private static boolean isWrappedInBalancedParens(String s) {
        if (s.isEmpty() || s.charAt(0) != '(' || s.charAt(s.length() - 1) != ')') {
            return false;
        }
        int depth = 0;
        // The final character is excluded, so depth must stay above zero at every earlier
        // position; (a)+(b) drops to zero at index 2 and returns false.
        for (int i = 0; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                final char q = c;
                i++;
                for (; i < s.length(); i++) {
                    c = s.charAt(i);
                    // Inside a literal a backslash skips the next character, and a doubled quote
                    // character is an escaped quote rather than the literal's end.
                    if (c == '\\') {
                        i++;
                    } else if (c == q) {
                        if (i + 1 < s.length() && s.charAt(i + 1) == q) {
                            i++;
                        } else {
                            break;
                        }
                    }
                }
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (depth == 0) {
                return false;
            }
        }
        return true;
    }
}
