// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.license;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The canonical identity of a database target.
 */
public final class TargetIdGenerator {

    private TargetIdGenerator() {
    }

    /**
     * Joins the values in the order given, one a line, with null written as empty, then the
     * additional attributes as {@code key=value} in map order.
     */
    public static String canonicalIdentity(String jdbcUrl, String databaseName, String catalog, String schema,
                                           LinkedHashMap<String, String> additionalAttributes) {
        StringBuilder identity = new StringBuilder();
        for (String value : new String[]{jdbcUrl, databaseName, catalog, schema}) {
            identity.append(value == null ? "" : value).append('\n');
        }
        if (additionalAttributes != null) {
            for (Map.Entry<String, String> attribute : additionalAttributes.entrySet()) {
                identity.append(attribute.getKey()).append('=')
                        .append(attribute.getValue() == null ? "" : attribute.getValue()).append('\n');
            }
        }
        return identity.toString();
    }
}
