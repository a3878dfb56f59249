/*
 * Generates MySQL CREATE INDEX SQL that adds per-column prefix lengths taken from a
 * ProCreateIndexStatement. generateSql lets the parent CreateIndexGenerator build the SQL, then
 * rewrites only the first returned entry by inserting a length after each named column in its
 * column list; further entries are copied unchanged. It applies only to MySQL with a valid Pro
 * license and ranks one above the parent's priority.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.index.ProCreateIndexStatement;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateIndexGenerator;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.structure.core.Index;

public class ProMysqlCreateIndexGenerator extends CreateIndexGenerator {

    @Override
    public int getPriority() {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return super.getPriority() + 1;
    }

    @Override
    public boolean supports(CreateIndexStatement statement, Database database) {
        return database instanceof MySQLDatabase
            && statement instanceof ProCreateIndexStatement
            && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public Sql[] generateSql(CreateIndexStatement statement, Database database,
        SqlGeneratorChain sqlGeneratorChain) {
        // The cast relies on supports having accepted only ProCreateIndexStatement instances.
        ProCreateIndexStatement proStatement = (ProCreateIndexStatement) statement;
        Map<String, Integer> prefixes = proStatement.getColumnPrefixes();

        // Without prefixes the parent output is returned as is.
        if (prefixes == null || prefixes.isEmpty()) {
            return super.generateSql(statement, database, sqlGeneratorChain);
        }

        Sql[] baseSql = super.generateSql(statement, database, sqlGeneratorChain);
        if (baseSql.length == 0) {
            return baseSql;
        }

        String modifiedSql = injectPrefixLengths(baseSql[0].toSql(), statement, prefixes, database);
        Sql[] result = new Sql[baseSql.length];
        // The rewritten text needs a new Sql object, so it is built as UnparsedSql tagged with an
        // Index named after the statement's index.
        result[0] = new UnparsedSql(modifiedSql, new Index().setName(proStatement.getIndexName()));
        if (baseSql.length > 1) {
            System.arraycopy(baseSql, 1, result, 1, baseSql.length - 1);
        }
        return result;
    }

    /**
     * Injects MySQL prefix lengths into the column list of the generated CREATE INDEX SQL.
     */
    private String injectPrefixLengths(String sql, CreateIndexStatement statement,
        Map<String, Integer> prefixes, Database database) {
        // Everything between the first '(' and the last ')' is treated as the column list and text
        // outside is kept verbatim; SQL without such a pair is returned unchanged.
        int openParen = sql.indexOf('(');
        if (openParen < 0) {
            return sql;
        }
        int closeParen = sql.lastIndexOf(')');
        if (closeParen <= openParen) {
            return sql;
        }

        String before = sql.substring(0, openParen + 1);
        String columnList = sql.substring(openParen + 1, closeParen);
        String after = sql.substring(closeParen);

        for (Map.Entry<String, Integer> entry : prefixes.entrySet()) {
            String colName = entry.getKey();
            Integer length = entry.getValue();
            // Entries with a null column name or null length are skipped.
            if (colName == null || length == null) {
                continue;
            }
            final String escapedCol = database.escapeColumnName(
                statement.getTableCatalogName(),
                statement.getTableSchemaName(),
                statement.getTableName(),
                colName);
            String quotedCol = Pattern.quote(escapedCol);
            String quotedReplacement = Matcher.quoteReplacement(escapedCol);

            // The column is matched as the database escapes it, with no word character before it
            // and no word character or '(' after it, and only its first match is replaced;
            // Pattern.quote and Matcher.quoteReplacement keep special characters literal. Example:
            // if the column escapes to name with prefix 10, (name, other) becomes (name(10),
            // other).
            columnList = columnList.replaceFirst(
                "(?<!\\w)" + quotedCol + "(?![\\w(])",
                quotedReplacement + "(" + length + ")");
        }

        return before + columnList + after;
    }
}
