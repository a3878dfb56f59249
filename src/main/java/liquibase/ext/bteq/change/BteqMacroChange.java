/*
 * Produces an EXEC statement that runs a named Teradata macro, optionally schema-qualified, with a
 * positional argument list. Parameters are appended through addParam and keep that order in the
 * call. validate checks the macro and schema names against an identifier pattern, and checks each
 * parameter for a value and a known type. generateStatements then renders each parameter through
 * formatParamValue by its type. It writes the name and schema into the SQL text unchanged, so only
 * validate limits them to identifier characters.
 */
package liquibase.ext.bteq.change;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@DatabaseChange(name = "bteqMacro", description = "Executes a Teradata macro via BTEQ", priority = Integer.MAX_VALUE)
public class BteqMacroChange extends AbstractBteqChange {

    /**
     * Used with matches(), so the whole string must fit. For example, SALES_2 passes, while 2SALES
     * and MY-MACRO fail.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private String name;
    private String schemaName;
    private List<BteqMacroParam> params = new ArrayList<>();

    public void addParam(BteqMacroParam param) {
        params.add(param);
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = new ValidationErrors();
        if (name == null || name.isEmpty()) {
            errors.addError("name is required for bteqMacro");
        } else if (!IDENTIFIER_PATTERN.matcher(name).matches()) {
            errors.addError("name must be a valid identifier for bteqMacro");
        }
        // A null or empty schema is allowed and leaves the EXEC unqualified.
        if (schemaName != null && !schemaName.isEmpty() && !IDENTIFIER_PATTERN.matcher(schemaName).matches()) {
            errors.addError("schemaName must be a valid identifier for bteqMacro");
        }
        if (params != null && !params.isEmpty()) {
            for (BteqMacroParam param : params) {
                validateParam(param, errors);
            }
        }
        return errors;
    }

    /**
     * Types are compared after upper-casing, so date and Date are accepted. A null or empty type
     * passes and is later treated as STRING.
     */
    private static final Set<String> VALID_PARAM_TYPES = Set.of("STRING", "NUMERIC", "DATE", "TIMESTAMP", "TIME");

    private void validateParam(BteqMacroParam param, ValidationErrors errors) {
        // Adding the parameter name, when present, lets several failing parameters be told apart
        // in the error list.
        String suffix = param.getName() != null ? " (param: " + param.getName() + ")" : "";
        if (param.getValue() == null) {
            errors.addError("param value must not be null for bteqMacro" + suffix);
        }
        if (param.getType() != null && !param.getType().isEmpty()
                && !VALID_PARAM_TYPES.contains(param.getType().toUpperCase())) {
            errors.addError("param type must be STRING, NUMERIC, DATE, TIMESTAMP, or TIME for bteqMacro" + suffix);
        }
    }

    @Override
    public String getConfirmationMessage() {
        String qualifiedName = qualifiedTableName(schemaName, name);
        return "Macro " + qualifiedName + " executed";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        StringBuilder sql = new StringBuilder("EXEC ");
        // With schema SALES, name M1, a NUMERIC 5 and a STRING param, the text becomes EXEC
        // SALES.M1(5, quoted string).
        if (schemaName != null && !schemaName.isEmpty()) {
            sql.append(schemaName).append(".");
        }
        sql.append(name);

        // With no parameters, no parentheses are written at all, giving just EXEC M1.
        if (params != null && !params.isEmpty()) {
            sql.append("(");
            StringJoiner paramJoiner = new StringJoiner(", ");
            for (BteqMacroParam param : params) {
                paramJoiner.add(formatParamValue(param));
            }
            sql.append(paramJoiner);
            sql.append(")");
        }

        return new SqlStatement[]{new RawSqlStatement(sql.toString())};
    }

    private String formatParamValue(BteqMacroParam param) {
        String type = param.getType();
        if (type == null || type.isEmpty()) {
            type = "STRING";
        }

        switch (type.toUpperCase()) {
            case "NUMERIC":
                // Numeric values go into the SQL exactly as supplied, without quotes.
                return param.getValue();
            case "DATE":
                return formatDateLiteral(param.getValue());
            case "TIMESTAMP":
                return formatTimestampLiteral(param.getValue());
            case "TIME":
                return formatTimeLiteral(param.getValue());
            case "STRING":
            // An unrecognised type falls through to string quoting here, although validate reports
            // it as an error.
            default:
                return quoteStringLiteral(param.getValue());
        }
    }
}
