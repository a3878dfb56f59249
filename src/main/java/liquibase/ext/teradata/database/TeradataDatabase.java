package liquibase.ext.teradata.database;

import liquibase.CatalogAndSchema;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;

/**
 * Teradata. Its one level of namespace, the database or user, is modelled as the host's catalog with schemas off; the
 * driver lists the databases as schemas, and JDBC metadata calls pass the database as the schema. It keeps the case of
 * names and compares them without regard to case.
 */
public class TeradataDatabase extends AbstractJdbcDatabase {

    public static final String PRODUCT_NAME = "Teradata";

    public TeradataDatabase() {
        super();
    }

    @Override
    public String getShortName() {
        return "teradata";
    }

    @Override
    protected String getDefaultDatabaseProductName() {
        return PRODUCT_NAME;
    }

    @Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        return PRODUCT_NAME.equalsIgnoreCase(conn.getDatabaseProductName());
    }

    @Override
    public String getDefaultDriver(String url) {
        return url != null && url.startsWith("jdbc:teradata:") ? "com.teradata.jdbc.TeraDriver" : null;
    }

    @Override
    public Integer getDefaultPort() {
        return 1025;
    }

    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    @Override
    public boolean supportsInitiallyDeferrableColumns() {
        return false;
    }

    @Override
    public boolean supportsTablespaces() {
        return false;
    }

    @Override
    public boolean supportsSequences() {
        return false;
    }

    @Override
    public String getCurrentDateTimeFunction() {
        return "CURRENT_TIMESTAMP(0)";
    }

    @Override
    public boolean supportsCatalogs() {
        return true;
    }

    @Override
    public boolean supportsSchemas() {
        return false;
    }

    @Override
    public boolean jdbcCallsCatalogsSchemas() {
        return true;
    }

    @Override
    protected String getConnectionCatalogName() {
        return getConnectionSchemaName();
    }

    @Override
    public String getJdbcSchemaName(CatalogAndSchema schema) {
        if (schema != null && schema.getSchemaName() != null) {
            return schema.getSchemaName();
        }
        if (schema != null && schema.getCatalogName() != null) {
            return schema.getCatalogName();
        }
        return getDefaultSchemaName();
    }

    @Override
    public String getJdbcCatalogName(CatalogAndSchema schema) {
        return null;
    }

    @Override
    protected SqlStatement getConnectionSchemaNameCallStatement() {
        return new RawParameterizedSqlStatement("SELECT DATABASE");
    }

    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    public String correctObjectName(String name, Class<? extends DatabaseObject> objectType) {
        return name;
    }
}
