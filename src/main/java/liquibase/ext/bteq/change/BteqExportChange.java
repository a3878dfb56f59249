package liquibase.ext.bteq.change;

import java.util.Set;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Liquibase extension change that generates a BTEQ export script.
 * Sets export width and options, opens export file, runs a SELECT query, resets export.
 *
 * <pre>{@code
 * <bteqExport
 *     file="/tmp/output.txt"
 *     query="SELECT * FROM employees"
 *     format="REPORT"
 *     separator=","
 *     width="80"
 *     titleDashes="true"
 *     nullValue="NULL"/>
 * }</pre>
 */
@Getter
@Setter
@DatabaseChange(name = "bteqExport", description = "Exports query results to a file via BTEQ .EXPORT command",
        priority = Integer.MAX_VALUE)
public class BteqExportChange extends AbstractBteqChange {

    /**
     * Default export width in characters.
     */
    private static final int DEFAULT_WIDTH = 80;

    /**
     * Maximum allowed export width in characters.
     */
    private static final int MAX_WIDTH = 1048575;

    /**
     * Absolute path to the output file.
     */
    private String file;

    /**
     * Export format: REPORT or DATA. Defaults to REPORT.
     */
    private String format;

    /**
     * The SELECT query whose results will be exported.
     */
    private String query;

    /**
     * Column separator character.
     */
    private String separator;

    /**
     * Report width in characters. Defaults to 80.
     */
    private Integer width;

    /**
     * Whether to print dashes under column titles.
     */
    private Boolean titleDashes;

    /**
     * String to display for null values.
     */
    private String nullValue;

    /**
     * Formats are compared after uppercasing, so report and Data are accepted.
     */
    private static final Set<String> VALID_FORMATS = Set.of("REPORT", "DATA");

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = new ValidationErrors();

        // Every check runs and errors accumulate; nothing stops at the first failure.
        validateFilePath(file, errors, "bteqExport");
        validateQuery(errors);
        validateFormat(errors);

        // width validation
        if (width != null && (width < 1 || width > MAX_WIDTH)) {
            errors.addError("width must be between 1 and " + MAX_WIDTH + " for bteqExport");
        }

        return errors;
    }

    private void validateQuery(ValidationErrors errors) {
        if (query == null || query.trim().isEmpty()) {
            errors.addError("query is required for bteqExport");
        } else {
            String trimmedQuery = query.trim().toUpperCase();
            // This is a prefix test on the trimmed, uppercased text, so a query opening with WITH
            // or a comment is rejected.
            if (!trimmedQuery.startsWith("SELECT")) {
                errors.addError("query must start with SELECT for bteqExport");
            }
            // Matches anywhere in the query, including inside string literals.
            if (trimmedQuery.contains(".EXPORT")) {
                errors.addError("query must not contain .EXPORT commands for bteqExport");
            }
        }
    }

    private void validateFormat(ValidationErrors errors) {
        if (format != null && !format.isEmpty()) {
            if (!VALID_FORMATS.contains(format.toUpperCase())) {
                errors.addError("format must be REPORT or DATA for bteqExport");
            }
        }
    }

    @Override
    public String getConfirmationMessage() {
        return "Query results exported to " + file;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The order matters: .SET lines precede .EXPORT so they shape the exported output, and
        // .EXPORT RESET closes the file after the single query. query is assumed non-null, as
        // validate requires. With defaults and file /tmp/o.txt the lines are .SET WIDTH 80,
        // .EXPORT REPORT FILE=/tmp/o.txt, SELECT 1; and .EXPORT RESET.
        StringBuilder script = new StringBuilder();

        // Set report settings
        int effectiveWidth = width != null ? width : DEFAULT_WIDTH;
        script.append(".SET WIDTH ").append(effectiveWidth).append("\n");

        // Optional settings are written only when set; otherwise no .SET line appears for them.
        if (separator != null) {
            script.append(".SET SEPARATOR '").append(escapeBteqQuotedValue(separator)).append("'\n");
        }
        if (titleDashes != null) {
            script.append(".SET TITLEDASHES ").append(titleDashes ? "ON" : "OFF").append("\n");
        }
        if (nullValue != null) {
            script.append(".SET NULL AS '").append(escapeBteqQuotedValue(nullValue)).append("'\n");
        }

        String effectiveFormat = format != null ? format.toUpperCase() : "REPORT";

        // Export block
        script.append(".EXPORT ").append(effectiveFormat)
                .append(" FILE=").append(file).append("\n");
        String trimmedQuery = query.trim();
        script.append(trimmedQuery);
        // A terminating ; is added only when missing, so the query always ends as one request.
        if (!trimmedQuery.endsWith(";")) {
            script.append(";");
        }
        script.append("\n");
        script.append(".EXPORT RESET");

        return new SqlStatement[]{new RawSqlStatement(script.toString())};
    }
}
