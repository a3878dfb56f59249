/*
 * Generates CREATE PROCEDURE SQL for Teradata targets. It outranks the generic generator through
 * its database-level priority and applies only when the database is a TeradataDatabase. It
 * resolves a schema, then rewrites the procedure text through addSchemaToText. It wraps the result
 * as one unparsed statement that keeps the statement's end delimiter, and passes the list to
 * surroundWithSchemaSets.
 */
package liquibase.ext.bteq.sqlgenerator;

import java.util.ArrayList;
import java.util.List;

import liquibase.GlobalConfiguration;
import liquibase.database.Database;
import liquibase.ext.teradata.database.TeradataDatabase;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateProcedureGenerator;
import liquibase.statement.core.CreateProcedureStatement;
import liquibase.structure.DatabaseObject;

public class CreateProcedureGeneratorTeradata extends CreateProcedureGenerator {

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public boolean supports(CreateProcedureStatement statement, Database database) {
        return database instanceof TeradataDatabase;
    }

    @Override
    public Sql[] generateSql(CreateProcedureStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String schemaName = statement.getSchemaName();
        // The database default schema is used only when no schema was given and the global
        // override setting is on.
        if ((schemaName == null) && GlobalConfiguration.ALWAYS_OVERRIDE_STORED_LOGIC_SCHEMA.getCurrentValue()) {
            schemaName = database.getDefaultSchemaName();
        }

        String procedureText = addSchemaToText(statement.getProcedureText(), schemaName, "PROCEDURE", database);

        List<Sql> sql = new ArrayList<>();
        sql.add(new UnparsedSql(procedureText, statement.getEndDelimiter(), new DatabaseObject[0]));

        // This takes the statement's own schema name, not the defaulted one, so a default applied
        // above affects only the procedure text.
        surroundWithSchemaSets(sql, statement.getSchemaName(), database);

        return sql.toArray(EMPTY_SQL);
    }
}
