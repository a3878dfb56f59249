package liquibase.ext.bteq;

import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;

import java.util.regex.Pattern;

import liquibase.database.DatabaseConnection;

/**
 * Pure utility methods for BTEQ script construction and analysis.
 *
 * <p>All methods are stateless and independent of Liquibase lifecycle,
 * making them easily unit-testable.</p>
 *
 * @see BteqRunner
 */
final class BteqScriptUtils {

    /**
     * Escape a password for BTEQ's comma-delimited syntax.
     *
     * <ul>
     *   <li>Contains {@code '} → double-quote (also when {@code ,} or {@code ;} are present)</li>
     *   <li>Contains {@code ,} or {@code ;} but <b>not</b> {@code '} → single-quote</li>
     *   <li>No special chars → pass through bare</li>
     * </ul>
     *
     * @param password raw password (may be {@code null})
     * @return escaped password suitable for BTEQ .LOGON, or an empty string for {@code null}
     */
    static String escapePassword(String password) {
        // A null password becomes an empty field, so the logon line built from it ends in a bare
        // comma.
        if (password == null) {
            return "";
        }
        boolean hasDelimiter = password.contains(",") || password.contains(";");
        boolean hasSingleQuote = password.contains("'");

        // The single-quote check runs first, so double quotes win whenever a single quote is
        // present, even alongside , or ;. For example, a'b,c becomes "a'b,c", a,b becomes 'a,b',
        // and ab stays ab.
        if (hasSingleQuote) {
            return "\"" + password + "\"";
        }
        if (hasDelimiter) {
            return "'" + password + "'";
        }
        return password;
    }

    /**
     * Build a .LOGON command string with the real password (for stdin delivery only).
     * <p>
     * <strong>Security:</strong> The returned string contains the plaintext password.
     * It must only be written to the BTEQ process's stdin pipe and must never appear
     * in logs, exception messages, or temporary files.
     * </p>
     */
    static String buildLogonStringWithPassword(BteqConnectionInfo connInfo, String username, String password) {
        // Example: host h, port 1026, user u and password p;w give .LOGON h:1026/u,'p;w'.
        return buildLogonBase(connInfo, username)
                .append(",").append(escapePassword(password))
                .toString();
    }

    /**
     * Build a .LOGON command string without the password (safe for trace/error messages).
     */
    static String buildLogonStringWithoutPassword(BteqConnectionInfo connInfo, String username) {
        return buildLogonBase(connInfo, username).toString();
    }

    /**
     * Build a sanitized .LOGON string with placeholders for the credentials — safe for log messages.
     *
     * @param connInfo parsed connection info (its hostname and non-default port are included;
     *                 {@code null} yields a hostname placeholder)
     * @param logdata  LOGDATA value (presence affects placeholder selection)
     * @return e.g. {@code .LOGON <hostname>/<username>,<password>} or {@code .LOGON <hostname>/<username>}
     */
    static String buildSanitizedLogonString(BteqConnectionInfo connInfo, String logdata) {
        // Follows buildLogonBase's host and port rule but also accepts a null connInfo. A null
        // port and port 1025 are both left out.
        StringBuilder logon = new StringBuilder(".LOGON ");
        if (connInfo != null) {
            logon.append(connInfo.getHostname());
            String port = connInfo.getPort();
            if (port != null && !BteqConnectionInfo.DEFAULT_PORT.equals(port)) {
                logon.append(":").append(port);
            }
        } else {
            logon.append("<hostname>");
        }
        // When LOGDATA is present the logon carries no password field, so only the username
        // placeholder appears.
        if (logdata != null && !logdata.isEmpty()) {
            logon.append("/<username>");
        } else {
            logon.append("/<username>,<password>");
        }
        return logon.toString();
    }

    /**
     * Redact credentials from BTEQ stdout before it is used in error messages or logs.
     * <p>
     * If the {@code username} argument is non-blank, any occurrence of that username in
     * the context of a {@code .LOGON X/username} pattern is replaced with {@code ******}.
     * </p>
     * <p>
     * Independently of the username, any {@code .LOGDATA <value>} text (which may contain
     * an auth-mech password such as {@code authcid=user password=secret}) is replaced
     * with {@code .LOGDATA <redacted>}.
     * </p>
     *
     * @param output   BTEQ stdout text (may be {@code null})
     * @param username the connection username (may be {@code null} or blank)
     * @return output with the credentials redacted
     */
    static String redactCredentials(String output, String username) {
        if (output == null) {
            return output;
        }
        // A null or empty username skips this step. The name is quoted so regex metacharacters
        // match literally. It must be followed by a comma, whitespace or end of input, so a longer
        // name that shares the prefix is left alone.
        if (username != null && !username.isEmpty()) {
            // Replace the username immediately following .LOGON <host>/ with asterisks
            output = output.replaceAll(
                    "(\\.LOGON\\s+[^/]+/)" + Pattern.quote(username) + "(,|\\s|$)",
                    "$1******$2");
        }
        // Replace any .LOGDATA <value> text with a redacted form.
        output = output.replaceAll("(?i)\\.LOGDATA\\s+.+", ".LOGDATA <redacted>");
        // The .LOGDATA rule above ignores case and stops at the line break, so only the rest of
        // that line is replaced.
        return output;
    }

    /**
     * Extract the username from a DatabaseConnection.
     *
     * @param conn database connection
     * @return username, or {@code null} if unavailable
     */
    static String extractUsername(DatabaseConnection conn) {
        String username = null;
        // ProJdbcConnection's username is used first. The generic connection user name is the
        // fallback when that is null or the type differs, so conn must not be null.
        if (conn instanceof ProJdbcConnection) {
            username = ((ProJdbcConnection) conn).getUsername();
        }
        if (username == null) {
            username = conn.getConnectionUserName();
        }
        return username;
    }

    /**
     * Extract the password from a DatabaseConnection.
     *
     * @param conn database connection
     * @return password (trimmed), never {@code null}
     */
    static String extractPassword(DatabaseConnection conn) {
        String password = null;
        if (conn instanceof ProJdbcConnection) {
            password = ((ProJdbcConnection) conn).getPassword();
        }
        // Non-Pro connections and a null password both give an empty string. Surrounding spaces
        // are trimmed, so BTEQ receives the password without them.
        return password != null ? password.trim() : "";
    }

    /**
     * \A anchors at the start of input, so only whitespace may precede the keyword and a leading
     * comment prevents a match. \s+ spans line breaks, and \b rejects names such as PROCEDURES.
     */
    private static final Pattern STORED_PROCEDURE_PATTERN =
            Pattern.compile("\\A\\s*(CREATE|REPLACE)\\s+PROCEDURE\\b",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Detect whether a SQL block is a BTEQ dot command or a .LOGON-prefixed block.
     *
     * <p>A block is a dot command if its last line starts with {@code .}
     * (e.g., {@code .GOTO cleanup}). This catches standalone commands like
     * {@code .GOTO}, {@code .LABEL}, {@code .IF}, commands that appear alone
     * between SQL scripts. {@code .LOGON} blocks are also matched because their
     * last line starts with {@code .}.</p>
     *
     * @param sql the SQL block to check
     * @return {@code true} if this is a dot command block
     */
    static boolean isDotCommand(String sql) {
        // Check the last line: if it starts with '.', it's a dot command
        int lastNewline = sql.lastIndexOf('\n');
        // Only text after the last newline is trimmed; a single-line block is tested as given. A
        // trailing newline leaves an empty last line, which never counts as a dot command.
        String lastLine = (lastNewline >= 0) ? sql.substring(lastNewline + 1).trim() : sql;
        return lastLine.startsWith(".");
    }

    /**
     * Detect whether a SQL block defines a stored procedure.
     *
     * <p>Teradata requires:</p>
     * <pre>
     * .SET DELIMITER ON;
     * CREATE PROCEDURE ...
     * BEGIN
     *    statement;
     *    statement;
     * END;
     * .SET DELIMITER OFF;
     * </pre>
     *
     * <p>This method only detects whether the block starts with a CREATE PROCEDURE
     * or REPLACE PROCEDURE statement.</p>
     *
     * @param sql the SQL block to check
     * @return {@code true} if this block defines a stored procedure
     */
    static boolean isStoredProcedure(String sql) {
        return STORED_PROCEDURE_PATTERN.matcher(sql).find();
    }

    /**
     * Strip a custom end-of-statement delimiter from the end of SQL text.
     *
     * <p>The default {@code ;} is left in place, but custom
     * delimiters like {@code /} or {@code GO} are stripped before execution.</p>
     *
     * @param sqlText      the SQL text
     * @param endDelimiter the custom delimiter (e.g., {@code /}) or {@code ;}/{@code null} for default
     * @return SQL text with the trailing delimiter removed, if applicable
     */
    static String stripCustomEndDelimiter(String sqlText, String endDelimiter) {
        // Null or ; returns the text untouched, including its surrounding whitespace.
        if (endDelimiter == null || ";".equals(endDelimiter)) {
            return sqlText;
        }
        String trimmed = sqlText.trim();
        // The match is case-sensitive against the trimmed end, and a stripped result is trimmed
        // again. Example: "SELECT 1\nGO  " with GO gives "SELECT 1"; with go it is returned
        // unchanged.
        if (trimmed.endsWith(endDelimiter)) {
            return trimmed.substring(0, trimmed.length() - endDelimiter.length()).trim();
        }
        return sqlText;
    }

    // ================================================================================
    //  Private Helpers
    // ================================================================================

    private static StringBuilder buildLogonBase(BteqConnectionInfo connInfo, String username) {
        // connInfo must not be null here. The port rule matches buildSanitizedLogonString, so
        // logged and sent logon lines differ only in credentials.
        StringBuilder logon = new StringBuilder(".LOGON ");
        logon.append(connInfo.getHostname());
        String port = connInfo.getPort();
        if (port != null && !BteqConnectionInfo.DEFAULT_PORT.equals(port)) {
            logon.append(":").append(port);
        }
        logon.append("/").append(username);
        return logon;
    }
}
