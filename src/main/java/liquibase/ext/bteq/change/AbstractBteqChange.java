package liquibase.ext.bteq.change;

import java.text.SimpleDateFormat;
import java.util.Date;

import liquibase.change.AbstractChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.ext.teradata.database.TeradataDatabase;

/**
 * Abstract base class for all PRO BTEQ changes.
 * Provides common overrides for database support, rollback behavior,
 * serialized namespace, and SQL generation utilities.
 * <p>
 * <strong>Security note:</strong> Utility methods that build SQL string literals
 * ({@link #quoteStringLiteral}, {@link #formatDateLiteral}, {@link #formatTimestampLiteral},
 * {@link #formatTimeLiteral}, {@link #quoteIdentifier}, {@link #qualifiedTableName})
 * perform only minimal, defense-in-depth escaping (e.g., doubling single quotes).
 * They are responsible only for generating well-formed SQL literals and MUST NOT
 * be treated as a primary defense against SQL injection.
 * </p>
 * <p>
 * <strong>All</strong> dynamic values rendered into SQL (string literals via
 * {@link #quoteStringLiteral}, date/time/timestamp values via
 * {@link #formatDateLiteral}, {@link #formatTimestampLiteral},
 * {@link #formatTimeLiteral}, identifiers via {@link #quoteIdentifier},
 * and the optional schema-qualified table name via {@link #qualifiedTableName})
 * are expected to flow through these helpers for consistent quoting/escaping.
 * </p>
 *
 * @see BteqExportChange
 * @see BteqImportChange
 */
public abstract class AbstractBteqChange extends AbstractChange {

    @Override
    public boolean supports(Database database) {
        // Any TeradataDatabase instance, including subclasses, is supported; every other database
        // is not.
        return database instanceof TeradataDatabase;
    }

    @Override
    public boolean supportsRollback(Database database) {
        // No rollback is ever generated for these changes.
        return false;
    }

    @Override
    public Warnings warn(Database database) {
        // Host 4.33.0 generates the statements for warn() before it calls validate(); input that
        // validate() rejects is left to its messages instead of failing in the generation.
        return validate(database).hasErrors() ? new Warnings() : super.warn(database);
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Serialized changes use the pro-teradata namespace rather than the core one.
        return "http://www.liquibase.org/xml/ns/pro-teradata";
    }

    /**
     * Quote a string for use in BTEQ SQL string literals.
     * Escapes embedded single quotes by doubling them.
     *
     * @param value the string value to quote
     *
     * @return the quoted string with surrounding single quotes
     */
    protected static String quoteStringLiteral(String value) {
        // value must not be null. Example: O'Brien becomes 'O''Brien'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Format a Date object for BTEQ SQL.
     *
     * @param date the date to format
     *
     * @return DATE 'yyyy-MM-dd' literal
     */
    protected static String formatDateLiteral(Date date) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. It
        // formats in the JVM default time zone, so the day written depends on that zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return "DATE '" + sdf.format(date) + "'";
    }

    /**
     * Format a date string for BTEQ SQL.
     * Accepts 'yyyy-MM-dd' or comparable Teradata-parseable formats.
     *
     * @param dateString the date string to format
     *
     * @return DATE '...' literal
     */
    protected static String formatDateLiteral(String dateString) {
        // The string is passed through unparsed and only single quotes are doubled, so a malformed
        // date shows up as a database error, not here.
        return "DATE '" + dateString.replace("'", "''") + "'";
    }

    /**
     * Format a timestamp string for BTEQ SQL.
     *
     * @param timestampString the timestamp string (e.g., '2025-01-01 12:00:00')
     *
     * @return TIMESTAMP '...' literal
     */
    protected static String formatTimestampLiteral(String timestampString) {
        // Same rule as the DATE form; a null string throws NullPointerException.
        return "TIMESTAMP '" + timestampString.replace("'", "''") + "'";
    }

    /**
     * Format a time string for BTEQ SQL.
     *
     * @param timeString the time string (e.g., '12:00:00')
     *
     * @return TIME '...' literal
     */
    protected static String formatTimeLiteral(String timeString) {
        // Example: 12:00:00 yields TIME '12:00:00'.
        return "TIME '" + timeString.replace("'", "''") + "'";
    }

    /**
     * Format a Boolean value for BTEQ SQL as a numeric literal.
     *
     * @param value the boolean value
     *
     * @return {@code 1} for true, {@code 0} for false or {@code null}
     */
    protected static String formatBooleanLiteral(Boolean value) {
        // Null counts as false.
        return Boolean.TRUE.equals(value) ? "1" : "0";
    }

    /**
     * Quote a Teradata identifier using double quotes.
     * Doubles embedded double-quote characters.
     *
     * @param identifier the table or column name
     *
     * @return the quoted identifier
     */
    protected static String quoteIdentifier(String identifier) {
        // Example: a"b becomes "a""b". Case and spaces are kept exactly as given.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Build a schema-qualified table name.
     *
     * @param schemaName the schema name (may be {@code null} or empty)
     * @param tableName  the table name
     *
     * @return {@code schemaName.tableName} or just {@code tableName}
     */
    protected static String qualifiedTableName(String schemaName, String tableName) {
        // Parts are joined as given, without quoting. A null or empty schema gives the bare table
        // name.
        if (schemaName != null && !schemaName.isEmpty()) {
            return schemaName + "." + tableName;
        }
        return tableName;
    }

    /**
     * Escape a value for BTEQ-quoted command arguments (e.g., {@code .SET SEPARATOR}, {@code .EXPORT}).
     * Doubles embedded single-quote characters so the value cannot break out of the BTEQ quoted string.
     *
     * @param value the raw string value
     *
     * @return the escaped value safe for embedding inside BTEQ single quotes
     */
    protected static String escapeBteqQuotedValue(String value) {
        // Only escapes; the caller supplies the surrounding quotes. Example: it's becomes it''s.
        return value.replace("'", "''");
    }

    /**
     * Validate a file path for BTEQ commands (absolute path, no newlines).
     *
     * @param filePath       the file path to validate
     * @param errors         the validation errors collector
     * @param changeTypeName the Liquibase change type name for error messages (e.g., "bteqExport")
     */
    protected static void validateFilePath(String filePath, ValidationErrors errors, String changeTypeName) {
        // The checks are independent, so a relative path containing a newline reports both errors.
        if (filePath == null || filePath.isEmpty()) {
            errors.addError("file is required for " + changeTypeName);
        } else {
            // Only a leading / counts as absolute, so a drive-letter path such as C:\data is
            // rejected.
            if (!filePath.startsWith("/")) {
                errors.addError("file must be an absolute path for " + changeTypeName);
            }
            // The path is written unquoted on a BTEQ command line, where a line break would end
            // that command and start a new script line.
            if (filePath.contains("\n") || filePath.contains("\r")) {
                errors.addError("file path must not contain newline characters for " + changeTypeName);
            }
        }
    }
}
