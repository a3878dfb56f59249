package liquibase.ext.bteq.change;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Liquibase extension change that generates a BTEQ import script.
 * Uses .IMPORT to open the data file, .REPEAT to set the record count,
 * and a USING clause with an INSERT INTO ... VALUES statement to load the data.
 *
 * <pre>{@code
 * <bteqImport
 *     file="/data/employees.csv"
 *     tableName="EMPLOYEES"
 *     format="VARTEXT"
 *     delimiter=","
 *     repeatCount="*">
 *     <bteqImportColumn name="EMP_ID" type="INTEGER"/>
 *     <bteqImportColumn name="EMP_NAME" type="VARCHAR(100)"/>
 * </bteqImport>
 * }</pre>
 */
@Getter
@Setter
@DatabaseChange(name = "bteqImport", description = "Imports data from a file into a table via BTEQ .IMPORT command",
        priority = Integer.MAX_VALUE)
public class BteqImportChange extends AbstractBteqChange {

    /**
     * Path to the input file.
     */
    private String file;

    /**
     * Target database table name.
     */
    private String tableName;

    /**
     * Schema containing the target table.
     */
    private String schemaName;

    /**
     * Input file format: VARTEXT or DATA.
     */
    private String format;

    /**
     * Field delimiter for VARTEXT format.
     */
    private String delimiter;

    /**
     * Number of records to import, or "*" for all.
     */
    private String repeatCount;

    /**
     * Number of header rows to skip (values above zero are rejected by validation).
     */
    private Integer skipRows;

    /**
     * Columns to import via .IMPORT USING.
     */
    private List<BteqImportColumn> columns = new ArrayList<>();

    /**
     * Formats are compared after uppercasing, so vartext is accepted.
     */
    private static final Set<String> VALID_FORMATS = Set.of("VARTEXT", "DATA");

    /**
     * Column type names that have fixed buffer sizes.
     * Variable-length types (VARCHAR, CHAR, DECIMAL) need dynamic calculation.
     */
    private static final Map<String, Integer> FIXED_BUFFER_SIZES = Map.ofEntries(
            Map.entry("INTEGER", 12),
            Map.entry("INT", 12),
            Map.entry("SMALLINT", 8),
            Map.entry("BYTEINT", 6),
            Map.entry("BIGINT", 22),
            Map.entry("FLOAT", 30),
            Map.entry("REAL", 30),
            Map.entry("DOUBLE", 30),
            Map.entry("DATE", 12),
            Map.entry("TIMESTAMP", 32),
            Map.entry("TIME", 18)
    );

    /**
     * Add a column definition to the import column list.
     *
     * @param column the column to add
     */
    public void addColumn(BteqImportColumn column) {
        // Columns keep insertion order, which fixes the order of the USING fields and of the
        // INSERT column list.
        columns.add(column);
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = new ValidationErrors();

        validateFilePath(file, errors, "bteqImport");

        // tableName validation
        if (tableName == null || tableName.isEmpty()) {
            errors.addError("tableName is required for bteqImport");
        }

        // columns validation
        if (columns == null || columns.isEmpty()) {
            errors.addError("At least one column is required for bteqImport");
        }

        // format validation
        if (format != null && !format.isEmpty()) {
            if (!VALID_FORMATS.contains(format.toUpperCase())) {
                errors.addError("format must be VARTEXT or DATA for bteqImport");
            }
        }

        // skipRows validation (not yet supported)
        if (skipRows != null && skipRows > 0) {
            // Zero and negative values pass and have no effect on the generated script.
            errors.addError("skipRows is not yet supported for bteqImport");
        }

        return errors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Data imported from " + file + " into " + qualifiedTableName(schemaName, tableName);
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {

        // The class example produces these lines: .IMPORT VARTEXT ',' FILE=/data/employees.csv,
        // .REPEAT *, a USING block with EMP_ID VARCHAR(12) and EMP_NAME VARCHAR(100), then INSERT
        // INTO EMPLOYEES (EMP_ID, EMP_NAME) VALUES (CAST(:EMP_ID AS INTEGER), :EMP_NAME);
        StringBuilder script = new StringBuilder();

        // A null format means VARTEXT. DATA uses the declared types and writes no delimiter.
        String effectiveFormat = format != null ? format.toUpperCase() : "VARTEXT";
        boolean isVartext = "VARTEXT".equals(effectiveFormat);

        // .IMPORT format FILE=path
        script.append(".IMPORT ").append(effectiveFormat);
        if (isVartext) {
            // The delimiter defaults to a comma and is written only for VARTEXT.
            String effectiveDelimiter = delimiter != null ? delimiter : ",";
            script.append(" '").append(escapeBteqQuotedValue(effectiveDelimiter)).append("'");
        }
        script.append(" FILE=").append(file).append("\n");

        // .REPEAT count
        String effectiveRepeat = repeatCount != null ? repeatCount : "*";
        // repeatCount is written unchecked. The USING/INSERT request follows directly, so .REPEAT
        // applies to it.
        script.append(".REPEAT ").append(effectiveRepeat).append("\n");

        // USING block — list all columns as declared
        appendUsingClause(script, isVartext);

        // INSERT INTO ... VALUES — match format (VARCHAR buffers need CAST)
        String qualifiedName = qualifiedTableName(schemaName, tableName);

        StringJoiner columnNames = new StringJoiner(", ");
        StringJoiner paramNames = new StringJoiner(", ");
        for (BteqImportColumn col : columns) {
            columnNames.add(col.getName());
            // Under VARTEXT every field arrives as VARCHAR text, so non-character columns are
            // cast. DATA binds the parameters directly.
            if (isVartext && needsCast(col)) {
                paramNames.add(buildCastExpression(col));
            } else {
                paramNames.add(":" + col.getName());
            }
        }

        script.append("INSERT INTO ").append(qualifiedName);
        script.append(" (").append(columnNames).append(")\n");
        script.append("VALUES (").append(paramNames).append(");");

        return new SqlStatement[]{new RawSqlStatement(script.toString())};
    }

    /**
     * Append the USING (...) clause listing all columns.
     * VARTEXT uses VARCHAR(n) buffers; DATA uses the declared types.
     *
     * @param script     the script builder
     * @param isVartext  whether the format is VARTEXT
     */
    private void appendUsingClause(StringBuilder script, boolean isVartext) {
        script.append("USING (\n");
        StringJoiner usingColumns = new StringJoiner(",\n");
        for (BteqImportColumn col : columns) {
            StringBuilder colDef = new StringBuilder();
            colDef.append("    ").append(col.getName());
            if (isVartext) {
                // VARTEXT USING always requires VARCHAR(n) buffer per BTEQ docs
                colDef.append(" VARCHAR(").append(vartextBufferSize(col)).append(")");
            } else {
                // DATA format — use declared type
                colDef.append(" ").append(col.getType());
                // FORMAT appears here only for DATA; under VARTEXT it goes into the CAST instead.
                if (col.getFormat() != null && !col.getFormat().isEmpty()) {
                    colDef.append(" FORMAT '").append(escapeBteqQuotedValue(col.getFormat())).append("'");
                }
            }
            usingColumns.add(colDef.toString());
        }
        script.append(usingColumns).append("\n");
        script.append(")\n");
    }

    /**
     * Check if a column needs a CAST expression in the INSERT.
     * Non-character columns loaded through VARCHAR buffers in VARTEXT USING need CAST to the target type.
     *
     * @param col the column to check
     *
     * @return true if the column needs a CAST expression
     */
    private static boolean needsCast(BteqImportColumn col) {
        String upper = col.getType().toUpperCase().trim();
        // These are prefix tests, so CHARACTER(10) skips the cast while VARBYTE gets one. LONG
        // VARCHAR must match exactly.
        return !upper.startsWith("VARCHAR") && !upper.startsWith("CHAR")
                && !upper.startsWith("CLOB") && !upper.equals("LONG VARCHAR");
    }

    /**
     * Build a CAST expression for a column in the VALUES clause.
     *
     * @param col the column definition
     *
     * @return e.g. "CAST(:COL AS INTEGER)" or "CAST(:COL AS DECIMAL(10,2) FORMAT '...')"
     */
    private String buildCastExpression(BteqImportColumn col) {
        StringBuilder cast = new StringBuilder();
        // Example: DECIMAL(10,2) with format 9(8).99 gives CAST(:AMT AS DECIMAL(10,2) FORMAT
        // '9(8).99').
        cast.append("CAST(:").append(col.getName()).append(" AS ").append(col.getType());
        if (col.getFormat() != null && !col.getFormat().isEmpty()) {
            cast.append(" FORMAT '").append(escapeBteqQuotedValue(col.getFormat())).append("'");
        }
        cast.append(")");
        return cast.toString();
    }

    /**
     * Calculate the VARCHAR buffer size for a column in VARTEXT USING.
     * Per BTEQ docs all values must be loaded into VARCHAR(n) buffers.
     * <p>
     * For fixed-length types, uses a standard size that accommodates all
     * representable values.  For variable-length types (VARCHAR, CHAR,
     * DECIMAL/NUMERIC/NUMBER), derives the size from the declared type
     * in the changelog. Unknown types default to 64.
     *
     * @param col the column definition
     *
     * @return the VARCHAR buffer size
     */
    private static int vartextBufferSize(BteqImportColumn col) {
        // Examples: VARCHAR(100) gives 100, CHAR gives 64, DECIMAL(10,2) gives 13, DECIMAL gives
        // 24, TIMESTAMP(6) gives 32 through its base name, and LONG VARCHAR or CLOB gives 64 as
        // unknown.
        String upper = col.getType().toUpperCase().trim();

        // Normalize: strip parenthesised qualifiers for base-type lookup
        String baseType = upper.contains("(") ? upper.substring(0, upper.indexOf('(')).trim() : upper;

        // VARCHAR / CHAR — size equals declared length
        if (baseType.equals("VARCHAR") || baseType.equals("CHAR") || baseType.equals("CHARACTER")) {
            int size = extractPrecision(upper);
            // A missing, zero or unparseable length falls back to 64.
            return size > 0 ? size : 64;
        }

        // DECIMAL / NUMERIC / NUMBER — size = precision + 3
        if (baseType.equals("DECIMAL") || baseType.equals("NUMERIC") || baseType.equals("NUMBER")) {
            int precision = extractPrecision(upper);
            // Example: DECIMAL(10,2) has precision 10 and gives 13. A missing precision falls back
            // to 24.
            return precision > 0 ? precision + 3 : 24;
        }

        // Fixed-length types — use known buffer size
        Integer fixed = FIXED_BUFFER_SIZES.get(baseType);
        return fixed != null ? fixed : 64;
    }

    /**
     * Extract the first numeric argument from a type string like {@code DECIMAL(10,2)}
     * or {@code VARCHAR(255)}.
     *
     * @param typeUpper the uppercase, trimmed type string
     *
     * @return the extracted number, or -1 if not present
     */
    private static int extractPrecision(String typeUpper) {
        int open = typeUpper.indexOf('(');
        if (open < 0) {
            return -1;
        }
        // The argument ends at the first comma after the opening parenthesis, or else at the
        // closing one. DECIMAL(10,2) yields 10 and VARCHAR(255) yields 255.
        int end = typeUpper.indexOf(',', open);
        if (end < 0) {
            end = typeUpper.indexOf(')', open);
        }
        // An unclosed type such as VARCHAR(10 yields -1.
        if (end < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(typeUpper.substring(open + 1, end).trim());
        } catch (NumberFormatException e) {
            // A non-numeric argument such as VARCHAR(MAX) gives -1.
            return -1;
        }
    }
}
