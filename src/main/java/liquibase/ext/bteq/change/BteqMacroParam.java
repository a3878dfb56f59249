package liquibase.ext.bteq.change;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One positional argument of a bteqMacro: an optional name, its type (STRING, NUMERIC, DATE, TIMESTAMP or TIME) and its value.
 */
@Getter
@Setter
public class BteqMacroParam extends AbstractLiquibaseSerializable {

    private String name;
    private String type;
    private String value;

    public BteqMacroParam() {
        super();
    }

    @Override
    public String getSerializedObjectName() {
        return "bteqMacroParam";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro-teradata";
    }
}
