/*
 * Builds one SELECT over the changelog history table for every column in
 * DatabaseChangeLogHistoryColumns, under a temporary LEGACY quoting strategy. Column text with
 * optional truncation of verbose columns, WHERE filters, descending START ordering and the row
 * limit are appended in SQL clause order. Limit syntax varies by database: TOP for SQL Server,
 * FETCH FIRST for Oracle and DB2, LIMIT elsewhere. Filter values are embedded as quoted literals
 * through escapeSqlValue.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.util.StringUtil;

/**
 * Generates SQL to select entries from the DATABASECHANGELOGHISTORY table, optionally filtered and limited.
 */
public class SelectFromDatabaseChangeLogHistoryGenerator extends AbstractSqlGenerator<SelectFromDatabaseChangeLogHistoryStatement> {

    /** Maximum length for non-verbose text columns (substring truncation). */
    public static final int MAX_NON_VERBOSE_COLUMN_LENGTH = 500;

    /** Characters per {@code TO_CLOB('...')} piece when splitting long Oracle CLOB literals. */
    private static final int ORACLE_LITERAL_CHUNK_LENGTH = 1000;

    @Override
    public ValidationErrors validate(SelectFromDatabaseChangeLogHistoryStatement statement,
                                     Database database,
                                     SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // No checks are made, so every statement passes validation.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(SelectFromDatabaseChangeLogHistoryStatement statement, Database database,
                             SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // Names are escaped under LEGACY quoting for the whole build; closing the try resource
        // restores the previous strategy.
        try (TempObjectQuotingStrategy ignored = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {
            StringBuilder sql;
            (sql = new StringBuilder()).append("SELECT ");
            // With a limit, SQL Server gets TOP n right after SELECT, and appendLimitClause then
            // adds nothing.
            if (database instanceof MSSQLDatabase && statement.getLimit() != null) {
                sql.append("TOP ").append(statement.getLimit()).append(" ");
            }
            sql.append(StringUtil.join(DatabaseChangeLogHistoryColumns.values(), ", ", (StringUtil.StringUtilFormatter<DatabaseChangeLogHistoryColumns>) obj -> {
                Boolean verbose = statement.getVerbose();
                final String escapedColumnName = database.escapeColumnName(null, null, null, obj.toString());
                // Only an explicit Boolean.FALSE truncates; a null verbose flag selects full
                // columns.
                if (Boolean.FALSE.equals(verbose) && obj.isVerboseColumn()) {
                    // The cut length is 501, one past MAX_NON_VERBOSE_COLUMN_LENGTH, so a value
                    // over the limit still comes back longer than the limit. The result is aliased
                    // back to the column name.
                    return getSubstringFunction(database) + "(" + escapedColumnName + ", 1, " + (MAX_NON_VERBOSE_COLUMN_LENGTH + 1) + ") AS " + escapedColumnName;
                } else {
                    return escapedColumnName;
                }
            }));
            // The table name comes from DatabaseChangelogHistoryConfiguration and is qualified
            // with the Liquibase catalog and schema.
            sql.append(" FROM ").append(database.escapeTableName(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName(), getTableName(database)));
            appendWhereClause(sql, statement, database);
            appendOrderByClause(sql, statement, database);
            appendLimitClause(sql, statement, database);
            return new Sql[]{ new UnparsedSql(sql.toString()) };
        }
    }

    private void appendWhereClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        final Map<String, List<String>> filters = statement.getFilters();
        // Each map entry yields one condition, and the conditions are joined with AND; a null or
        // empty map adds no WHERE. Example: a text column with values a and b becomes UPPER(col)
        // IN (UPPER('a'), UPPER('b')).
        if (filters != null && !filters.isEmpty()) {
            sql.append(" WHERE ");
            final StringJoiner andJoiner = new StringJoiner(" AND ");
            for (final Map.Entry<String, List<String>> entry : filters.entrySet()) {
                final String columnName = entry.getKey();
                final List<String> values = entry.getValue();
                final String escapedColumn = database.escapeColumnName(null, null, null, columnName);
                final DatabaseChangeLogHistoryColumns column = DatabaseChangeLogHistoryColumns.findByColumnName(columnName);
                // A column name the enum does not know is treated as non-date text.
                final boolean isDateColumn = column != null && column.isDate();

                // Oracle CLOB columns take the DBMS_LOB.COMPARE path instead of IN.
                if (column != null && column.isClob() && database instanceof OracleDatabase) {
                    andJoiner.add(oracleClobCondition(escapedColumn, values));
                    continue;
                }

                final StringJoiner valueJoiner = new StringJoiner(", ");
                for (final String val : values) {
                    // Date values are compared exactly; all other values are compared
                    // case-insensitively by upper-casing both sides.
                    if (isDateColumn) {
                        valueJoiner.add("'" + escapeSqlValue(val) + "'");
                    } else {
                        valueJoiner.add("UPPER('" + escapeSqlValue(val) + "')");
                    }
                }
                if (isDateColumn) {
                    andJoiner.add(escapedColumn + " IN (" + valueJoiner + ")");
                } else {
                    andJoiner.add("UPPER(" + escapedColumn + ") IN (" + valueJoiner + ")");
                }
            }
            sql.append(andJoiner);
        }
    }

    /**
     * Builds a case-insensitive Oracle CLOB match using DBMS_LOB.COMPARE, one condition per value
     * joined with OR. Long values are split into UPPER(TO_CLOB('chunk')) pieces joined with ||.
     */
    private static String oracleClobCondition(String escapedColumn, List<String> values) {
        final StringJoiner orJoiner = new StringJoiner(" OR ", "(", ")");
        for (final String value : values) {
            orJoiner.add("DBMS_LOB.COMPARE(UPPER(" + escapedColumn + "), " + oracleUpperClobLiteral(value) + ") = 0");
        }
        return orJoiner.toString();
    }

    private static String oracleUpperClobLiteral(String value) {
        // A null value becomes UPPER('') because escapeSqlValue maps null to an empty string.
        if (value == null || value.length() <= ORACLE_LITERAL_CHUNK_LENGTH) {
            return "UPPER('" + escapeSqlValue(value) + "')";
        }
        final StringJoiner pieces = new StringJoiner(" || ", "UPPER(", ")");
        int start = 0;
        // Example: 2500 characters give three TO_CLOB pieces of 1000, 1000 and 500 characters.
        // Escaping happens after splitting, so a doubled quote never spans two literals, and
        // because the chunk length counts raw characters, an escaped piece can be longer.
        while (start < value.length()) {
            int end = Math.min(start + ORACLE_LITERAL_CHUNK_LENGTH, value.length());
            // Ending a piece on a high surrogate would split a surrogate pair, so that piece is
            // shortened by one and the pair starts the next piece.
            if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))) {
                end--;
            }
            pieces.add("TO_CLOB('" + escapeSqlValue(value.substring(start, end)) + "')");
            start = end;
        }
        return pieces.toString();
    }

    private void appendOrderByClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        // Descending order on the START column is added only with a limit, so the limit keeps the
        // rows with the highest START values.
        if (statement.getLimit() != null) {
            final String startColumn = database.escapeColumnName(null, null, null, DatabaseChangeLogHistoryColumns.START.getColumnName());
            sql.append(" ORDER BY ").append(startColumn).append(" DESC");
        }
    }

    private void appendLimitClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        if (statement.getLimit() != null) {
            // Example with limit 5: Oracle and DB2 end with FETCH FIRST 5 ROWS ONLY, SQL Server
            // relies on the earlier TOP 5, and other databases end with LIMIT 5.
            if (database instanceof MSSQLDatabase) {
                // limit already applied with TOP
            } else if (database instanceof OracleDatabase || database instanceof AbstractDb2Database) {
                sql.append(" FETCH FIRST ").append(statement.getLimit()).append(" ROWS ONLY");
            } else {
                sql.append(" LIMIT ").append(statement.getLimit());
            }
        }
    }

    /**
     * Escapes single quotes for use in SQL string literals.
     */
    static String escapeSqlValue(String value) {
        // Null becomes an empty string, and each single quote is doubled, so it's becomes it''s.
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }

    /**
     * Returns the appropriate substring function for the database.
     */
    private String getSubstringFunction(Database database) {
        // Oracle uses SUBSTR; every other database gets SUBSTRING.
        if (database instanceof OracleDatabase) {
            return "SUBSTR";
        } else {
            return "SUBSTRING";
        }
    }

    private String getTableName(Database database) {
        return DatabaseChangelogHistoryConfiguration.getTableName(database);
    }

}
