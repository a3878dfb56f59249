package com.dradedex.liquibase.ext.flow.file;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands {@code ${name}} references to flow variables in the values of a flow step.
 */
public final class FlowVariableExpander {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    private FlowVariableExpander() {
    }

    /**
     * A copy of the map whose text values have each known {@code ${name}} replaced by the variable's value; unknown
     * references stay as written. Other single values become their text; maps and lists are kept. Null gives null.
     */
    public static Map<String, Object> expandVariables(Map<String, Object> map, Map<String, Object> variables) {
        if (map == null) {
            return null;
        }
        Map<String, Object> expanded = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value != null && !(value instanceof Map) && !(value instanceof Collection)) {
                value = expand(value.toString(), variables);
            }
            expanded.put(entry.getKey(), value);
        }
        return expanded;
    }

    private static String expand(String text, Map<String, Object> variables) {
        if (variables == null || variables.isEmpty()) {
            return text;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = variables.containsKey(name) ? String.valueOf(variables.get(name)) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
