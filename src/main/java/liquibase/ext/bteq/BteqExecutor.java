package liquibase.ext.bteq;

import com.dradedex.liquibase.ext.tools.AbstractNativeToolExecutor;

import java.util.List;
import java.util.Set;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.logging.Logger;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;

/**
 * Executor that runs generated SQL against Teradata databases
 * through the BTEQ command-line tool.
 */
public class BteqExecutor extends AbstractNativeToolExecutor {

    public static final String EXECUTOR_NAME = "bteq";

    /**
     * BTEQ change type names whose "unsupported change type" validation
     * errors are filtered out.
     */
    private static final Set<String> BTEQ_CHANGE_TYPE_NAMES = Set.of(
            "bteqInsert",
            "bteqExport",
            "bteqImport",
            "bteqMacro"
    );

    public BteqExecutor() {
        super(EXECUTOR_NAME);
    }

    public String getName() {
        return EXECUTOR_NAME;
    }

    /**
     * Priority for executor selection. Higher numbers = higher priority.
     */
    public int getPriority() {
        return 101;
    }

    /**
     * Validates the change set, filtering out "unsupported change type"
     * errors reported for BTEQ change types.
     */
    @Override
    @SuppressWarnings("deprecation")
    public ValidationErrors validate(ChangeSet changeSet) {
        // A null change set is not passed to the parent and yields an empty result.
        if (changeSet == null) {
            return new ValidationErrors();
        }

        // Get errors from parent
        ValidationErrors parentErrors = super.validate(changeSet);

        // Early exit if no errors
        if (!parentErrors.hasErrors()) {
            return parentErrors;
        }

        // Filter out false errors for BTEQ change types
        ValidationErrors filtered = new ValidationErrors();
        for (String message : parentErrors.getErrorMessages()) {
            if (!isBteqChangeTypeError(message)) {
                filtered.addError(message);
            }
        }
        return filtered;
    }

    /**
     * Checks if an error message is a false "unsupported change type" error for a BTEQ change type.
     *
     * @param message the error message to check
     * @return true if this is a false error that should be filtered
     */
    private boolean isBteqChangeTypeError(String message) {
        String lowerMessage = message.toLowerCase();
        // Only the phrase check ignores case. The type-name check below uses the unchanged
        // message, so "BTEQINSERT" would not match.
        if (!lowerMessage.contains("unsupported change type")) {
            return false;
        }
        for (String typeName : BTEQ_CHANGE_TYPE_NAMES) {
            if (message.contains(typeName)) {
                return true;
            }
        }
        return false;
    }

    public void execute(SqlStatement sql, List<SqlVisitor> sqlVisitors)
            throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        log.fine("Executing with the 'bteq' executor");

        Database database = Scope.getCurrentScope().getDatabase();

        // Validate Teradata connection using proper JDBC URL check
        DatabaseConnection conn = database.getConnection();
        String jdbcUrl = conn.getURL();
        // This check runs before SQL generation, so a non-Teradata connection fails before
        // anything is generated or launched.
        if (!BteqUrlParser.isTeradataUrl(jdbcUrl)) {
            throw new DatabaseException(
                    "BTEQ executor requires a Teradata JDBC URL, got: " + jdbcUrl);
        }
        // Generate SQL, then apply visitors below
        Sql[] sqlStatements = SqlGeneratorFactory.getInstance()
                .generateSql(sql, database);

        // Null or empty generation output is a no-op, and BTEQ is never started.
        if (sqlStatements == null || sqlStatements.length == 0) {
            log.fine("No SQL statements to execute");
            return;
        }

        if (sqlVisitors != null && !sqlVisitors.isEmpty()) {
            for (int i = 0; i < sqlStatements.length; i++) {
                Sql original = sqlStatements[i];
                String finalSql = original.toSql();
                for (SqlVisitor visitor : sqlVisitors) {
                    finalSql = visitor.modifySql(finalSql, database);
                }
                sqlStatements[i] = new UnparsedSql(finalSql, original.getEndDelimiter(),
                        original.getAffectedDatabaseObjects().toArray(new DatabaseObject[0]));
            }
        }

        log.fine("Executing " + sqlStatements.length + " SQL statement(s) via BTEQ");

        try {
            // Execute using BteqRunner
            BteqRunner runner = new BteqRunner(changeSet, sqlStatements);
            runner.execute(database);

            log.fine("BTEQ execution completed successfully");

        } catch (Exception e) {
            String errorMessage = String.format("Failed to deploy with 'bteq': %s", e.getMessage());
            log.warning(errorMessage);
            throw new DatabaseException(errorMessage, e);
        }
    }
}
