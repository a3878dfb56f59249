package liquibase.ext.bteq.change;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One column of a bteqImport: its name, its type and an optional Teradata FORMAT.
 */
@Getter
@Setter
public class BteqImportColumn extends AbstractLiquibaseSerializable {

    private String name;
    private String type;
    private String format;

    public BteqImportColumn() {
        super();
    }

    @Override
    public String getSerializedObjectName() {
        return "bteqImportColumn";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro-teradata";
    }
}
