package liquibase.ext.teradata.sqlgenerator;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.ext.teradata.database.TeradataDatabase;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.DropForeignKeyConstraintGenerator;
import liquibase.statement.core.DropForeignKeyConstraintStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * Teradata drop of a foreign key. It tries three ways in order: drop by name, but only if the name
 * is found in DBC.All_RI_ChildrenV; drop an unnamed key by its columns; or fall back to the parent
 * generator's SQL.
 */
public class DropForeignKeyConstraintGeneratorTeradata extends DropForeignKeyConstraintGenerator {

    @Override
    public int getPriority() {
        // PRIORITY_DATABASE ranks this ahead of the core generator whenever supports() returns
        // true.
        return PRIORITY_DATABASE;
    }

    @Override
    public boolean supports(DropForeignKeyConstraintStatement statement, Database database) {
        return database instanceof TeradataDatabase;
    }

    @Override
    public Sql[] generateSql(DropForeignKeyConstraintStatement statement,
                             Database database,
                             SqlGeneratorChain sqlGeneratorChain) {

        String constraintName     = statement.getConstraintName();
        // When no base schema is given, the default schema is used both for the dictionary lookups
        // and for the escaped table names.
        String schema             = statement.getBaseTableSchemaName() != null
                                    ? statement.getBaseTableSchemaName()
                                    : database.getDefaultSchemaName();
        String table              = statement.getBaseTableName();

        // 1) Vérifier que ce constraintName correspond à un vrai nom de FK dans Teradata
        if (constraintName != null && isRealConstraintName(constraintName, schema, table, database)) {
            // Cas normal : on a le vrai nom de contrainte
            String escapedTable = database.escapeTableName(
                    statement.getBaseTableCatalogName(), schema, table);
            String escapedConstraint = database.escapeConstraintName(constraintName);

            String sql = "ALTER TABLE " + escapedTable
                       + " DROP CONSTRAINT " + escapedConstraint;

            return new Sql[]{
                new UnparsedSql(sql, getAffectedForeignKey(statement))
            };
        }

        // 2) Fallback positional : chercher les colonnes FK dans DBC.ALL_RI_CHILDRENV
        String positionalSql = buildPositionalDropSql(schema, table, constraintName, database);
        // Null here means that no unnamed key matched or that the lookup failed.
        if (positionalSql != null) {
            return new Sql[]{
                new UnparsedSql(positionalSql, getAffectedForeignKey(statement))
            };
        }

        // 3) Dernier recours : parent class
        return super.generateSql(statement, database, sqlGeneratorChain);
    }

    /**
     * Vérifie si un constraintName correspond à un vrai nom de FK dans DBC.ALL_RI_CHILDRENV.
     * Si le constraint était synthétique (FK_table_parent), on ne le
     * passera pas en DROP CONSTRAINT, on bascule sur le positional fallback.
     */
    private boolean isRealConstraintName(String constraintName, String schema, String table, Database database) {
        // A query error returns false, so the caller moves on to the column-based drop instead of
        // failing.
        try {
            String sql = "SELECT TRIM(IndexName) AS FK_NAME "
                       + "FROM DBC.All_RI_ChildrenV "
                       + "WHERE ChildDB = ? AND ChildTable = ? AND IndexName = ?";
            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            List<Map<String, ?>> rows = executorService.getExecutor("jdbc", database).queryForList(
                new RawParameterizedSqlStatement(sql, schema, table, constraintName));
            // One or more rows means the name exists on this child table. IndexName must match
            // exactly as stored.
            return !rows.isEmpty();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not verify FK constraint name: " + e.getMessage());
            // En cas d'erreur on considère que ce n'est pas un nom réel
            return false;
        }
    }

    /**
     * Construit un DROP FOREIGN KEY (child_col) REFERENCES parent_table(parent_col)
     * en cherchant les colonnes dans DBC.ALL_RI_CHILDRENV.
     * Utilisé quand le vrai nom de FK est inconnu.
     */
    private String buildPositionalDropSql(String schema, String table, String constraintName, Database database) {
        try {
            String sql = "SELECT TRIM(ChildKeyColumn) AS CHILD_COLUMN, "
                       + "TRIM(ParentTable) AS PARENT_TABLE, "
                       + "TRIM(ParentKeyColumn) AS PARENT_COLUMN, "
                       + "TRIM(IndexName) AS FK_NAME "
                       + "FROM DBC.All_RI_ChildrenV "
                       + "WHERE ChildDB = ? AND ChildTable = ?";

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            List<Map<String, ?>> rows = executorService.getExecutor("jdbc", database).queryForList(
                new RawParameterizedSqlStatement(sql, schema, table));

            StringBuilder childCols  = new StringBuilder();
            StringBuilder parentCols = new StringBuilder();
            String matchedParent = null;
            for (Map<String, ?> row : rows) {
                // A null or blank FK_NAME marks a key created without a name.
                String realFkName = (String) row.get("FK_NAME");
                String parentTable  = ((String) row.get("PARENT_TABLE")).trim();
                String childCol     = ((String) row.get("CHILD_COLUMN")).trim();
                String parentCol    = ((String) row.get("PARENT_COLUMN")).trim();

                // Match si la FK n'a pas de nom et que le constraintName
                // est le nom synthétique (FK_table_parent)
                boolean isMatch = false;
                // Only unnamed keys can match here. A named key that failed the earlier check is
                // left to the parent generator.
                if (realFkName == null || realFkName.trim().isEmpty()) {
                    // FK sans nom : le constraintName est le nom synthétique FK_table_parent
                    String expectedSynthetic = ("FK_" + table + "_" + parentTable).toUpperCase();
                    isMatch = expectedSynthetic.equalsIgnoreCase(constraintName);
                }
                if (isMatch && (matchedParent == null || matchedParent.equals(parentTable))) {
                    matchedParent = parentTable;
                    if (childCols.length() > 0) {
                        childCols.append(", ");
                        parentCols.append(", ");
                    }
                    childCols.append(childCol);
                    parentCols.append(parentCol);
                }
            }
            if (matchedParent != null) {
                String escapedTable  = database.escapeTableName(null, schema, table);
                // The parent table is escaped in the child's schema, with no catalog.
                String escapedParent = database.escapeTableName(null, schema, matchedParent);
                return "ALTER TABLE " + escapedTable
                     + " DROP FOREIGN KEY (" + childCols + ")"
                     + " REFERENCES " + escapedParent + "(" + parentCols + ")";
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not look up FK columns for positional drop: " + e.getMessage());
        }
        // Null, on no match or on a lookup error, sends the caller to the parent generator.
        return null;
    }
}
