/*
 * Matches configuration keys loosely, so that different spellings of the same setting find each
 * other in a map.
 */
package com.dradedex.liquibase.ext.flow.provider;

import java.util.Map;

public class FlowKeyUtil {

    private FlowKeyUtil() {}

    public static String normalizeKey(String key) {
        if (key == null) return null;
        // Removes only a leading "liquibase." or "liquibase_" in any case, then every dash and
        // underscore: "liquibase.log-file" becomes "log-file" and then "logfile".
        return key.replaceFirst("(?i)^liquibase[._]", "")
                  .replace("-", "")
                  .replace("_", "");
    }

    public static Object getValueWithFuzzyMatching(String keyToMatch, Map<String, Object> map) {
        if (map == null || keyToMatch == null) return null;
        String normalizedTarget = normalizeKey(keyToMatch);
        // Returns the first match in the map's iteration order, so with both "logLevel" and
        // "log_level" present, which value wins depends on the map.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (normalizedTarget.equalsIgnoreCase(normalizeKey(entry.getKey()))) {
                return map.get(entry.getKey());
            }
        }
        return null;
    }
}
