/*
 * Builds one single-row INSERT statement for a BTEQ-based change from a table name, an optional
 * schema and a list of columns. Columns arrive one at a time through addColumn. validate rejects a
 * missing table name or an empty column list. generateStatements then joins the quoted column
 * names and the formatted values in the same order into one raw SQL statement, and
 * formatColumnValue renders each value from the first kind of value that is set on the column.
 */
package liquibase.ext.bteq.change;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import liquibase.change.ChangeWithColumns;
import liquibase.change.ColumnConfig;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@DatabaseChange(name = "bteqInsert", description = "Inserts a row into a table via BTEQ", priority = Integer.MAX_VALUE)
public class BteqInsertChange extends AbstractBteqChange implements ChangeWithColumns<ColumnConfig> {

    private String tableName;
    private String schemaName;
    /**
     * Kept in the order added, and that order sets both the column list and the value list, so
     * names and values line up position by position.
     */
    private List<ColumnConfig> columns = new ArrayList<>();

    @Override
    public void addColumn(ColumnConfig column) {
        columns.add(column);
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = new ValidationErrors();
        // Both checks always run, so a change with no table and no columns reports two errors, not
        // one.
        if (tableName == null || tableName.isEmpty()) {
            errors.addError("tableName is required for bteqInsert");
        }
        if (columns == null || columns.isEmpty()) {
            errors.addError("At least one column is required for bteqInsert");
        }
        return errors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Row inserted into " + qualifiedTableName(schemaName, tableName);
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        String qualifiedName = qualifiedTableName(schemaName, tableName);

        StringJoiner columnNames = new StringJoiner(", ");
        StringJoiner columnValues = new StringJoiner(", ");

        // With columns a holding numeric 1 and b holding string x, this yields (quoted a, quoted
        // b) and (1, quoted x).
        for (ColumnConfig col : columns) {
            columnNames.add(quoteIdentifier(col.getName()));
            columnValues.add(formatColumnValue(col));
        }

        String sql = "INSERT INTO " + qualifiedName + " (" + columnNames + ") VALUES (" + columnValues + ")";
        return new SqlStatement[]{new RawSqlStatement(sql)};
    }

    /**
     * The order of checks sets precedence: computed, then boolean, date, numeric, then plain
     * string. A column with both a numeric value and a string value is therefore written as the
     * unquoted number.
     */
    private String formatColumnValue(ColumnConfig col) {
        // Check for computed values first
        if (col.getValueComputed() != null) {
            return col.getValueComputed().toString();
        }

        if (col.getValueBoolean() != null) {
            return formatBooleanLiteral(col.getValueBoolean());
        }

        if (col.getValueDate() != null) {
            return formatDateLiteral(col.getValueDate());
        }

        if (col.getValueNumeric() != null) {
            return col.getValueNumeric().toString();
        }

        if (col.getValue() != null) {
            return quoteStringLiteral(col.getValue());
        }

        // A column with no value of any kind still appears in the column list and gets an explicit
        // NULL.
        return "NULL";
    }
}
