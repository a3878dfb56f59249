/*
 * Binds each column value of a Teradata batch load to its prepared-statement parameter, picking
 * the setter from the parameter's SQL type as the driver's parameter metadata reports it. DECIMAL
 * and NUMERIC parameters get a BigDecimal, FLOAT, DOUBLE and REAL get a double, and other types or
 * non-numeric values go to the base binding.
 */
package liquibase.ext.teradata.statement;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.change.core.LoadDataColumnConfig;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.BatchDmlExecutablePreparedStatement;
import liquibase.statement.ExecutablePreparedStatementBase;

public class TeradataBatchDmlExecutablePreparedStatement extends BatchDmlExecutablePreparedStatement {

    public TeradataBatchDmlExecutablePreparedStatement(Database database, String catalogName, String schemaName,
                                                       String stagingTableName, List<LoadDataColumnConfig> columnConfigs,
                                                       ChangeSet changeSet, ResourceAccessor resourceAccessor,
                                                       List<ExecutablePreparedStatementBase> preparedStatements) {
        super(database, catalogName, schemaName, stagingTableName, columnConfigs, changeSet, resourceAccessor, preparedStatements);
    }

    @Override
    protected void applyColumnParameter(final PreparedStatement stmt, final int parameterIndex, final ColumnConfig column)
            throws SQLException, DatabaseException {
        try {
            final int sqlType = stmt.getParameterMetaData().getParameterType(parameterIndex);
            // Null for strings, dates and computed values, which then take the base path unless
            // the column also has no value object at all.
            final Number valueNumeric = column.getValueNumeric();
            // Values held as strings, computed values and the like use the base binding.
            final boolean bindNumeric = valueNumeric != null || column.getValueObject() == null;
            if (bindNumeric && (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)) {
                // Going through toString keeps the digits as printed, so a Double 0.1 becomes
                // BigDecimal 0.1 rather than its binary expansion; a column with no value is bound
                // as SQL NULL here.
                stmt.setBigDecimal(parameterIndex, valueNumeric != null ? new BigDecimal(valueNumeric.toString()) : null);
                return;
            }
            // Utiliser setDouble() pour réellement expédier le type numérique Teradata (FLOAT/DOUBLE PRECISION).
            if (bindNumeric && (sqlType == Types.FLOAT || sqlType == Types.DOUBLE || sqlType == Types.REAL)) {
                if (valueNumeric != null) {
                    stmt.setDouble(parameterIndex, valueNumeric.doubleValue());
                } else {
                    // Only reached when the column holds no value object, so the parameter becomes
                    // a typed SQL NULL.
                    stmt.setNull(parameterIndex, Types.DOUBLE);
                }
                return;
            }
        } catch (SQLException e) {
            // If the metadata lookup or a setter throws, a numeric value is still bound as
            // BigDecimal whatever the parameter type.
            if (column.getValueNumeric() != null) {
                stmt.setBigDecimal(parameterIndex, new BigDecimal(column.getValueNumeric().toString()));
                return;
            }
        }
        super.applyColumnParameter(stmt, parameterIndex, column);
    }
}
