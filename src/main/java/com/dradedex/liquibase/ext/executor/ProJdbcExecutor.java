/*
 * Extends Liquibase's JDBC executor with two Oracle-specific behaviours: a size-capped path for
 * raw parameterized queries, and a check of ALL_ERRORS for compiler messages on the stored-logic
 * object that a statement created or altered. The target object is found by matching a
 * CREATE/ALTER header in the comment-stripped SQL, which gives an ObjectInfo holding the type, the
 * name and an optional owner. That target drives a filtered ALL_ERRORS query. Depending on the
 * caller, the result either raises a DatabaseException under the configured fail options or is
 * printed through the UI when SQL warnings are shown. Static helpers expose the same checks, and a
 * drop routine maps an invalid object's type to a Liquibase drop statement.
 */
package com.dradedex.liquibase.ext.executor;

import com.dradedex.liquibase.ext.config.OracleConfiguration;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageStatement;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerStatement;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.PreparedStatementFactory;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.executor.jvm.RowMapper;
import liquibase.executor.jvm.StatementCallback;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.SqlConfiguration;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DropProcedureStatement;
import liquibase.statement.core.DropViewStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class ProJdbcExecutor extends JdbcExecutor {
    @Override
    public int getPriority() {
        // With a valid Pro license the priority is one above the inherited JdbcExecutor value, so
        // this executor outranks the base one. Without a license it returns -1, which ranks it
        // below the base executor.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return super.getPriority() + 1;
        } else {
            return -1;
        }
    }

    @Override
    public List<Map<String, ?>> queryForList(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // Non-Oracle databases, and every statement that is not a RawParameterizedSqlStatement,
        // use the inherited implementation unchanged.
        if (!(this.database instanceof OracleDatabase)) {
            return super.queryForList(sql, sqlVisitors);
        }

        if (! (sql instanceof RawParameterizedSqlStatement)) {
            return super.queryForList(sql, sqlVisitors);
        }

        final RawParameterizedSqlStatement raw = (RawParameterizedSqlStatement) sql;
        // The cast requires the database connection to be a JdbcConnection; any other connection
        // type fails here with a ClassCastException.
        PreparedStatementFactory factory = new PreparedStatementFactory((JdbcConnection) this.database.getConnection());
        // Visitors are applied to the SQL text before it is prepared, so their changes are what
        // gets executed.
        String finalSql = applyVisitorsLocal(raw, sqlVisitors);

        try {
            // Both the statement and the result set are closed by try-with-resources; any
            // SQLException thrown inside is wrapped as a DatabaseException below.
            try (PreparedStatement pstmt = factory.create(finalSql)) {
                setParametersLocal(pstmt, raw);

                if (Boolean.TRUE.equals(SqlConfiguration.ALWAYS_SET_FETCH_SIZE.getCurrentValue())) {
                    pstmt.setFetchSize(this.database.getFetchSize());
                }

                // The cap is read once per query. A value of zero or less disables it, because the
                // check below only applies when maxRows > 0.
                int maxRows = getOracleMaxResultSetSize();
                try (ResultSet rs = pstmt.executeQuery()) {
                    RowMapper mapper = getColumnMapRowMapper();
                    List<Map<String, ?>> rows = new java.util.ArrayList<>();
                    int rowNum = 0;
                    while (rs.next()) {
                        // The check runs before each row is mapped, so a result with exactly
                        // maxRows rows still succeeds. For example, with a cap of 100000, only the
                        // 100001st row raises the exception.
                        if ((maxRows > 0) && (rowNum >= maxRows)) {
                            throw new SQLException("Query exceeded maximum result set size of "
                                + maxRows
                                + " rows. This limit prevents OutOfMemoryError on large result sets. "
                                + "Use snapshot filters to reduce scope, or increase liquibase.sql.maxResultSetSize property.");
                        }
                        // The post-increment passes the 0-based row index to the mapper and then
                        // advances the count that the cap compares against.
                        Map<String, ?> row = (Map<String, ?>) mapper.mapRow(rs, rowNum++);
                        rows.add(row);
                    }
                    return rows;
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    private int getOracleMaxResultSetSize() {
        // The property value is trimmed and parsed with Integer.valueOf, so a non-numeric setting
        // fails with NumberFormatException instead of falling back to the default.
        Integer configuredMax = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).<Integer>getCurrentConfiguredValue(
                value -> value == null ? null : Integer.valueOf(value.toString().trim()), null,
                "liquibase.sql.maxResultSetSize").getValue();
        if (configuredMax != null) {
            return configuredMax;
        }
        // The fallback of 100000 rows applies only when the property is unset.
        return 100000;
    }

    /**
     * Visitors run in list order, and each one receives the previous visitor's output. A null
     * list, or a null entry in it, is skipped.
     */
    private String applyVisitorsLocal(RawParameterizedSqlStatement sql, List<SqlVisitor> sqlVisitors) {
        String finalSql = sql.getSql();
        if (sqlVisitors != null) {
            for (SqlVisitor visitor : sqlVisitors) {
                if (visitor != null) {
                    finalSql = visitor.modifySql(finalSql, this.database);
                }
            }
        }
        return finalSql;
    }

    private void setParametersLocal(PreparedStatement pstmt, RawParameterizedSqlStatement sql) throws SQLException {
        List<Object> parameters = sql.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
            Object parameter = parameters.get(i);
            // Only ArrayList instances are unpacked. Any other collection type is bound as a
            // single object through setObject.
            if (parameter instanceof ArrayList) {
                for (Object param : (ArrayList) parameter) {
                    setParameterLocal(pstmt, i, param);
                }
            } else {
                setParameterLocal(pstmt, i, parameter);
            }
        }
    }

    /**
     * JDBC parameter indices are 1-based, hence the +1. Strings are bound with setString; every
     * other value, null included, goes to setObject.
     */
    private static void setParameterLocal(PreparedStatement pstmt, int parameterIndex, Object parameter) throws SQLException {
        if (parameter instanceof String) {
            pstmt.setString(parameterIndex + 1, (String) parameter);
        } else {
            pstmt.setObject(parameterIndex + 1, parameter);
        }
    }

    @Override
    public Object execute(StatementCallback action, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // The statement runs first and the compiler check follows, so a failing check raises its
        // exception after the DDL has already executed. The result is returned only when the check
        // passes.
        Object result = super.execute(action, sqlVisitors);
        checkOracleCompilerFailure(action, sqlVisitors);
        return result;
    }

    private void checkOracleCompilerFailure(StatementCallback action, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        if (!(this.database instanceof OracleDatabase)) {
            return;
        }

        SqlplusConfiguration.SqlplusFailOptions failOptions = OracleConfiguration.FAIL_OPTIONS.getCurrentValue();
        // A null fail option or NONE turns the check off completely, and no query is issued.
        if (failOptions == null || failOptions == SqlplusConfiguration.SqlplusFailOptions.NONE) {
            return;
        }

        // The statement is rebuilt with visitors applied, and its lines are joined with the
        // platform separator. This lets the header search see the same text that the visitors
        // produced.
        String rawSql = String.join(System.lineSeparator(), applyVisitors(action.getStatement(), sqlVisitors));

        ObjectInfo objectInfo = resolveStoredLogicTarget(rawSql);
        // Statements without a stored-logic header, such as plain DML, skip the ALL_ERRORS query.
        if (objectInfo == null) {
            return;
        }
        // This call passes false for the rollback flag, unlike the public static overload, which
        // always rolls back after querying.
        List<String> failureErrors = checkOracleSqlErrorsForFailure(rawSql, this.database, failOptions, objectInfo, false);
        if (failureErrors.isEmpty()) {
            return;
        }

        // All matching compiler messages are joined into a single enriched error. Its message
        // arguments are the CLI flag, the active option in lower case, and the allowed values.
        throw LiquibaseErrors.enrich(new DatabaseException(), "LB-EXE-0006",
                String.join(System.lineSeparator(), failureErrors),
                OracleConfiguration.getFailOptionsCliFlag(),
                failOptions.name().toLowerCase(Locale.ROOT),
                SqlplusConfiguration.getFailOptionsAllowedValues());
    }

    // Matches the object header of a stored-logic block: "CREATE [OR REPLACE] [modifiers]" (or bare
    // "ALTER") followed by the OBJECT TYPE and an optionally quoted, optionally schema-qualified name
    // -- e.g. CREATE OR REPLACE PACKAGE "MYSCHEMA"."PKG_NAME" -> PACKAGE / MYSCHEMA / PKG_NAME.
    // The modifiers ([NON]EDITIONABLE, [NO]FORCE, EDITIONING) are skipped and are not part of group 1,
    // which holds only the bare object type.
    private static final Pattern STORED_LOGIC_HEADER = Pattern.compile(
        "(?i)(?:^|;)\\s*(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?" +
            "(?:(?:NON)?EDITIONABLE\\s+|NO\\s*FORCE\\s+|FORCE\\s+|EDITIONING\\s+)*|ALTER\\s+)" +
            // PACKAGE BODY / TYPE BODY come before PACKAGE / TYPE: alternation is leftmost-preference, so
            // otherwise "PACKAGE" alone would match and "BODY" would be taken as the object name.
            "(PACKAGE\\s+BODY|TYPE\\s+BODY|PACKAGE|TYPE|PROCEDURE|FUNCTION|TRIGGER|VIEW|JAVA\\s+SOURCE|JAVA\\s+CLASS)" +
            "\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?" +
            "(?:\"?([A-Za-z0-9_$#]+)\"?\\s*\\.\\s*)?\"?([A-Za-z0-9_$#]+)\"?",
        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
    );

    /**
     * An owner written in the SQL header is kept. Otherwise the database's default schema is used;
     * if that is null, the owner stays null and the ALL_ERRORS query is not filtered by owner.
     * Example: "CREATE PROCEDURE P1" with default schema APP resolves to PROCEDURE / P1 / APP.
     */
    private ObjectInfo resolveStoredLogicTarget(String rawSql) {
        ObjectInfo objectInfo = extractObjectInfo(rawSql);
        if (objectInfo == null || objectInfo.owner != null) {
            return objectInfo;
        }
        String defaultOwner = database.getDefaultSchemaName();
        if (defaultOwner == null) {
            return objectInfo;
        }
        return new ObjectInfo(objectInfo.type, objectInfo.name, defaultOwner);
    }

    @Override
    protected void showSqlWarnings(Statement stmtToUse, StatementCallback action) throws SQLException, DatabaseException {
        // The inherited warnings are shown first, and the Oracle compiler listing is appended only
        // when SHOW_SQL_WARNING_MESSAGES is enabled.
        super.showSqlWarnings(stmtToUse, action);

        if (!SqlConfiguration.SHOW_SQL_WARNING_MESSAGES.getCurrentValue()) {
            return;
        }

        // The database is taken from the current Scope attribute, not from this executor's field,
        // so it may be a different instance.
        Database database = Scope.getCurrentScope().get(Scope.Attr.database.name(), Database.class);
        if (database instanceof OracleDatabase) {
            showOracleSqlErrors(action.getStatement().getFormattedStatement(database), database);
        }
    }

    /**
     * This convenience overload has no preset target, so the target is extracted from rawSql. It
     * also rolls the database back after the query.
     */
    public static List<String> checkOracleSqlErrorsForFailure(String rawSql, Database database, SqlplusConfiguration.SqlplusFailOptions failOptions) throws DatabaseException {
        return checkOracleSqlErrorsForFailure(rawSql, database, failOptions, null, true);
    }

    /**
     * Checks ALL_ERRORS for compilation errors on the target object.
     *
     * @param rawSql          the executed SQL
     * @param database        the database connection
     * @param failOptions     which kinds of compiler messages count as a failure
     * @param targetObject    resolved stored-logic target, or null to fall back to extractObjectInfo
     * @param rollbackAfterQuery call database.rollback() before returning
     */
    public static List<String> checkOracleSqlErrorsForFailure(
        String rawSql,
        Database database,
        SqlplusConfiguration.SqlplusFailOptions failOptions,
        ObjectInfo targetObject,
        boolean rollbackAfterQuery) throws DatabaseException {

        List<String> matchingErrors = new ArrayList<>();

        if ((failOptions == null) || (failOptions == SqlplusConfiguration.SqlplusFailOptions.NONE)) {
            return matchingErrors;
        }

        // A caller-supplied target wins over parsing. When no target is supplied, the owner is
        // whatever schema the header names, and may be null.
        ObjectInfo objectInfo = (targetObject != null) ? targetObject : extractObjectInfo(rawSql);
        if (objectInfo == null) {
            return matchingErrors;
        }

        Set<String> processedErrors = new HashSet<>();

        // A plain JdbcExecutor is used, so this query goes through the base queryForList and not
        // the size-capped override above.
        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);
        List<Map<String, ?>> errors = queryErrorsForObject(jdbcExecutor, objectInfo, true);

        // ALL selects both kinds of message, WARNINGS selects only warnings, and ERRORS selects
        // only errors. Rows whose ATTRIBUTE is neither WARNING nor ERROR, including null, never
        // match.
        boolean checkWarnings = (failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL) ||
            (failOptions == SqlplusConfiguration.SqlplusFailOptions.WARNINGS);
        boolean checkErrors = (failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL) ||
            (failOptions == SqlplusConfiguration.SqlplusFailOptions.ERRORS);

        for (Map<String, ?> error : errors) {
            String key = createKey(error);
            // Rows that repeat the same type, name, sequence, line and position are counted once.
            if (!processedErrors.contains(key)) {
                String attribute = (String) error.get("ATTRIBUTE");
                boolean isWarning = "WARNING".equalsIgnoreCase(attribute);
                boolean isError = "ERROR".equalsIgnoreCase(attribute);

                if ((checkWarnings && isWarning) || (checkErrors && isError)) {
                    // Each entry spans two lines: the location fields first, then the compiler
                    // text after a platform line break.
                    String message = String.format("SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s ATTRIBUTE: %s NAME: %s%nTEXT: %s",
                        error.get("SEQUENCE"), error.get("LINE"), error.get("POSITION"), error.get("TYPE"), attribute,
                        determineName(rawSql, error), error.get("TEXT"));
                    matchingErrors.add(message);
                }
                // The key is recorded even for rows that did not match, so a later duplicate of
                // that row is skipped as well.
                processedErrors.add(key);
            }
        }

        if (rollbackAfterQuery) {
            database.rollback();
        }

        return matchingErrors;
    }

    /**
     * Queries ALL_ERRORS for a specific object, filtered to one object name and type.
     */
    private static List<Map<String, ?>> queryErrorsForObject(JdbcExecutor jdbcExecutor, ObjectInfo objectInfo, boolean includeAttribute) throws DatabaseException {
        // The owner, name and type filters apply UPPER to both sides, so matching ignores case.
        // The parameter order below (name, type, owner) follows the placeholders.
        String baseQuery = "SELECT SEQUENCE, LINE, POSITION, TYPE, OWNER, NAME, TEXT" +
            (includeAttribute ? ", ATTRIBUTE" : "") +
            " FROM ALL_ERRORS WHERE UPPER(NAME) = UPPER(?) AND UPPER(TYPE) = UPPER(?)";

        if (objectInfo.owner != null) {
            return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
                baseQuery + " AND UPPER(OWNER) = UPPER(?) ORDER BY SEQUENCE",
                objectInfo.name, objectInfo.type, objectInfo.owner));
        }
        return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(
            baseQuery + " ORDER BY SEQUENCE",
            objectInfo.name, objectInfo.type));
    }

    public static void showOracleSqlErrors(String rawSql, Database database) throws DatabaseException {
        // Unlike the failure check, no default-schema fallback happens here. Without a schema in
        // the header, rows for every owner with that name and type are listed.
        ObjectInfo objectInfo = extractObjectInfo(rawSql);
        if (objectInfo == null) {
            return;
        }

        AtomicBoolean firstLine = new AtomicBoolean(true);
        Set<String> processedErrors = new HashSet<>();

        JdbcExecutor jdbcExecutor = new JdbcExecutor();
        jdbcExecutor.setDatabase(database);
        List<Map<String, ?>> errors;
        errors = queryErrorsForObject(jdbcExecutor, objectInfo, true);
        // Severity is computed over all rows before anything is printed, so the heading reflects
        // the worst message even when errors come after warnings.
        String severity = highestSeverity(errors);

        errors.forEach(error -> {
            String key = createKey(error);
            if (processedErrors.contains(key)) {
                return;
            }

            // The heading and the leading blank line are printed once, just before the first
            // non-duplicate row. An empty result prints nothing.
            if (firstLine.get()) {
                Scope.getCurrentScope().getUI().sendMessage("");
                Scope.getCurrentScope().getUI().sendMessage(
                    String.format(
                        severity + ": Oracle reported compilation %s for %s %s:",
                        "ERROR".equals(severity) ? "errors" : "warnings",
                        objectInfo.type,
                        determineName(rawSql, error)));
                firstLine.set(false);
            }

            String message = String.format("SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s NAME: %s%nTEXT: %s",
                error.get("SEQUENCE"), error.get("LINE"), error.get("POSITION"), error.get("TYPE"),
                determineName(rawSql, error), error.get("TEXT"));

            Scope.getCurrentScope().getUI().sendMessage(message);
            processedErrors.add(key);
        });

        // A trailing blank line is printed only when at least one row was printed.
        if (!firstLine.get()) {
            Scope.getCurrentScope().getUI().sendMessage("");
        }
        // The rollback runs on every path that reaches the query, whether or not anything was
        // printed.
        database.rollback();
    }

    // ERROR if any reported row is an error, otherwise WARNING.
    private static String highestSeverity(List<Map<String, ?>> errors) {
        return errors.stream().anyMatch(error -> "ERROR".equalsIgnoreCase((String) error.get("ATTRIBUTE")))
            ? "ERROR" : "WARNING";
    }

    /**
     * The schema is looked up in the SQL text for the row's type and prefixed when found. For
     * example, schema HR and NAME PKG give "HR.PKG"; a null or empty schema gives just "PKG".
     */
    private static Object determineName(String rawSql, Map<String, ?> error) {
        String schema = ObjectSqlFileUtil.findSchemaName(rawSql, (String) error.get("TYPE"));
        String name = (String) error.get("NAME");
        if (StringUtils.isEmpty(schema)) {
            return name;
        }
        return schema + "." + name;
    }

    private static String createKey(Map<String, ?> error) {
        String type = (String) error.get("TYPE");
        String name = (String) error.get("NAME");
        // The casts assume the numeric ALL_ERRORS columns arrive as BigDecimal. A key looks like
        // "PACKAGE BODY_PKG_1_12_5" for type, name, sequence, line and position.
        BigDecimal sequence = (BigDecimal) error.get("SEQUENCE");
        BigDecimal line = (BigDecimal) error.get("LINE");
        BigDecimal position = (BigDecimal) error.get("POSITION");
        return String.format("%s_%s_%s_%s_%s", type, name, sequence, line, position);
    }

    /**
     * An immutable identification of a stored-logic object. A null owner means that no owner
     * filter is applied when querying ALL_ERRORS.
     */
    public static class ObjectInfo {

        public final String type;
        public final String name;
        public final String owner;

        ObjectInfo(String type, String name, String owner) {
            this.type = type;
            this.name = name;
            this.owner = owner;
        }
    }

    /**
     * Formats as type, then owner and name joined by a dot; for example, VIEW / HR / V1 gives
     * "VIEW HR.V1".
     */
    public record InvalidObjectInfo(String objectType, String owner, String objectName) {
        public final String toFormattedString() {
            return String.format("%s %s.%s", objectType, owner, objectName);
        }
    }

    /**
     * Strips SQL comments (single-line and multi-line) from the input SQL. A failure
     * falls back to the raw SQL with a fine-level diagnostic.
     */
    private static String stripComments(String rawSql) {
        try {
            return StringUtil.stripComments(rawSql, null);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(ProJdbcExecutor.class)
                .fine("Could not strip comments before resolving the stored-logic header", e);
            return rawSql;
        }
    }

    /**
     * Extracts the first stored-logic header (object type, schema and name) from {@code rawSql},
     * or returns null if there is none.
     */
    public static ObjectInfo extractObjectInfo(String rawSql) {
        if (rawSql == null) {
            return null;
        }
        // Strip comments so that commented-out text cannot be taken for the header.
        Matcher header = STORED_LOGIC_HEADER.matcher(stripComments(rawSql));
        if (!header.find()) {
            return null;
        }
        // Collapse internal whitespace (e.g. "PACKAGE   BODY") to a single space for stable matching.
        String type = header.group(1).replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        // Only the type is upper-cased. The name and owner keep the case written in the SQL, and
        // owner is null when the header has no schema prefix. For example, "create or replace
        // package body hr.pkg" gives PACKAGE BODY / pkg / hr.
        return new ObjectInfo(type, header.group(3), header.group(2));
    }

    /**
     * A plain JdbcExecutor runs the drop. Types with no drop mapping are logged as a warning and
     * skipped without raising an error.
     */
    public static void dropInvalidObject(Database database, InvalidObjectInfo obj) throws LiquibaseException {
        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);

        SqlStatement dropStatement = createDropStatement(obj);

        if (dropStatement == null) {
            Scope.getCurrentScope().getLog(ProJdbcExecutor.class).warning(
                "No drop statement available for object type: " + obj.objectType() +
                    " - object " + obj.toFormattedString() + " may need manual cleanup");
            return;
        }

        Scope.getCurrentScope().getLog(ProJdbcExecutor.class).info(
            "Dropping object: " + obj.toFormattedString());
        executor.execute(dropStatement);
        // The commit follows the drop directly, so each dropped object is committed on its own.
        database.commit();
    }

    private static SqlStatement createDropStatement(InvalidObjectInfo obj) {
        // Matching is exact and case-sensitive, so the type must be upper case with single spaces,
        // such as "PACKAGE BODY". Any other spelling falls to the default case and returns null.
        return switch (obj.objectType()) {
            case "PROCEDURE" -> new DropProcedureStatement(null, obj.owner(), obj.objectName());
            case "FUNCTION" -> new DropFunctionStatement(null, obj.owner(), obj.objectName());
            case "PACKAGE" -> new DropPackageStatement(null, obj.owner(), obj.objectName());
            case "PACKAGE BODY" -> new DropPackageBodyStatement(null, obj.owner(), obj.objectName());
            case "TRIGGER" -> new DropTriggerStatement(null, obj.owner(), obj.objectName());
            case "VIEW" -> new DropViewStatement(null, obj.owner(), obj.objectName());
            case "TYPE" -> new DropCompositeTypeStatement(null, obj.owner(), obj.objectName(), null, null);
            // Each null result sends dropInvalidObject down its warning path, leaving the object
            // in place.
            case "TYPE BODY" -> null;
            case "JAVA SOURCE", "JAVA CLASS" -> null;
            default -> null; // Unknown type - needs manual intervention
        };
    }

}
