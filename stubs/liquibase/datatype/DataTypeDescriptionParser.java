// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.datatype;

/**
 * Splits a data type description into its parts.
 */
public interface DataTypeDescriptionParser {

    int getPriority();

    ParsedDataType parse(String dataTypeDefinition);
}
