// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.datatype;

/**
 * A parsed data type description: name, extra info, parameters and {@code {key:value}} properties.
 */
public record ParsedDataType(boolean propertyPlaceholder, String name, String additionalInfo, boolean autoIncrement,
                             String[] parameters, String[][] properties) {
}
