/*
 * Parses a data type definition such as "decimal(10,2)" into a ParsedDataType holding the bare
 * name, trailing additional info, an identity flag, the parenthesized parameters and the
 * curly-brace key:value properties. Results are memoized per exact input string in a concurrent
 * map. The name goes through these steps in order: strip parentheses and braces, drop an "
 * identity" suffix, unquote, collapse a doubled "for bit data", and split off additional info.
 * Parameters and properties are always read from the original definition.
 */
package com.dradedex.liquibase.ext.datatype;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import liquibase.datatype.DataTypeDescriptionParser;
import liquibase.datatype.ParsedDataType;
import liquibase.util.StringUtil;

/**
 * Parses data type descriptions into name, additional info, parameters and properties,
 * caching results to avoid repeated parsing of identical type strings.
 */
public class ProDataTypeDescriptionParser implements DataTypeDescriptionParser {

    private static final String[] EMPTY_STRINGS = new String[0];
    private static final String[][] EMPTY_PROPERTIES = new String[0][];
    private static final Pattern PROPERTY_PLACEHOLDER = Pattern.compile("^\\$\\{.*}$");
    private static final Pattern HAS_PARENS = Pattern.compile(".+\\(.*\\).*");
    private static final Pattern STRIP_PARENS = Pattern.compile("\\s*\\(.*\\)");
    private static final Pattern HAS_CURLIES = Pattern.compile(".+\\{.*");
    private static final Pattern STRIP_CURLIES = Pattern.compile("\\s*\\{.*");
    private static final Pattern IDENTITY_SUFFIX = Pattern.compile(" identity$", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHITESPACE_SPLIT = Pattern.compile("\\s+");
    private static final Pattern HAS_PARAMS = Pattern.compile(".+\\s*\\(.*\\).*");
    private static final Pattern PARAMS_OPEN = Pattern.compile(".*?\\(");
    private static final Pattern PARAMS_CLOSE = Pattern.compile("\\).*");
    private static final Pattern HAS_CURLY_PROPS = Pattern.compile(".*\\{.*");
    private static final Pattern CURLIES_OPEN = Pattern.compile(".*?\\{");
    private static final Pattern CURLIES_CLOSE = Pattern.compile("\\}.*");

    private static final String[][] QUOTE_PAIRS = {
            {"\"", "\""}, {"[", "]"}, {"`", "`"}, {"'", "'"}
    };

    /**
     * Keys are exact, case-sensitive definition strings, and nothing removes entries, so the cache
     * grows with each distinct input.
     */
    private final ConcurrentHashMap<String, ParsedDataType> cache = new ConcurrentHashMap<>();

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public ParsedDataType parse(String dataTypeDefinition) {
        // ConcurrentHashMap rejects null keys, so null is answered here with an empty result that
        // is not cached.
        if (dataTypeDefinition == null) {
            return new ParsedDataType(false, null, null, false, EMPTY_STRINGS, EMPTY_PROPERTIES);
        }

        return cache.computeIfAbsent(dataTypeDefinition, this::doParse);
    }

    private ParsedDataType doParse(String definition) {
        // A whole-string "${...}" placeholder is returned unparsed as the name, skipping every
        // later step.
        if (PROPERTY_PLACEHOLDER.matcher(definition).matches()) {
            return new ParsedDataType(true, definition, null, false, EMPTY_STRINGS, EMPTY_PROPERTIES);
        }

        String name = definition;

        // Strip trailing "(...)" and "{...}" blocks
        name = stripParenthesizedContent(name);
        name = stripCurlyBraceContent(name);

        // Detect and remove "identity" suffix
        boolean autoIncrement = false;
        // For example, "INT IDENTITY" yields "int" with autoIncrement true, because only this
        // branch lowercases the remaining name.
        if (name.toLowerCase(Locale.US).endsWith(" identity")) {
            autoIncrement = true;
            name = IDENTITY_SUFFIX.matcher(name.toLowerCase(Locale.US)).replaceFirst("");
        }

        name = unquoteIdentifier(name);

        String additionalInfo = null;
        // For example, "varchar for bit data for bit data" collapses to "varchar for bit data" and
        // then splits into name "varchar" and info "for bit data".
        String[] typeAndInfo = splitAdditionalInfo(collapseRepeatedForBitData(name));
        name = typeAndInfo[0];
        if (typeAndInfo.length > 1) {
            additionalInfo = typeAndInfo[1];
        }

        String[] params = extractParams(definition);
        String[][] properties = extractProperties(definition);

        return new ParsedDataType(false, name, additionalInfo, autoIncrement, params, properties);
    }

    private String stripParenthesizedContent(String name) {
        if (HAS_PARENS.matcher(name).matches()) {
            // The greedy pattern cuts from the whitespace before the first "(" to the last ")", so
            // "decimal (10, 2) unsigned" becomes "decimal unsigned".
            return STRIP_PARENS.matcher(name).replaceFirst("");
        }
        return name;
    }

    private String stripCurlyBraceContent(String name) {
        if (HAS_CURLIES.matcher(name).matches()) {
            return STRIP_CURLIES.matcher(name).replaceFirst("");
        }
        return name;
    }

    private String unquoteIdentifier(String name) {
        for (String[] quotePair : QUOTE_PAIRS) {
            String open = quotePair[0];
            String close = quotePair[1];
            // A name is unquoted only when it starts with the opening quote and has exactly one
            // closing quote after it. Text after the quote is kept, so "[my type] x" becomes "my
            // type x".
            if (name.startsWith(open)) {
                int closeIdx = name.indexOf(close, open.length());
                if (closeIdx != -1 && name.indexOf(close, closeIdx + close.length()) == -1) {
                    return name.substring(open.length(), closeIdx) + name.substring(closeIdx + close.length());
                }
            }
        }
        return name;
    }

    /**
     * Collapses two consecutive "for bit data" suffixes into one, trimming the name in that case.
     */
    private static String collapseRepeatedForBitData(String name) {
        String forBitData = " for bit data";
        String trimmedLower = name.toLowerCase(Locale.ROOT).trim();
        if (trimmedLower.endsWith(forBitData + forBitData)) {
            return name.trim().substring(0, trimmedLower.length() - forBitData.length());
        }
        return name;
    }

    private String[] splitAdditionalInfo(String name) {
        String lower = name.toLowerCase(Locale.US);
        // These multi-word types keep their whole name, so "long varchar" is not split into "long"
        // plus info "varchar". Other names split once at the first whitespace run.
        if (lower.startsWith("bit varying")
                || lower.startsWith("character varying")
                || lower.startsWith("long varchar")
                || lower.startsWith("long vargraphic")
                || lower.startsWith("long nvarchar")
                || lower.startsWith("long binary")
                || lower.startsWith("long varbinary")) {
            return new String[]{name};
        }
        return WHITESPACE_SPLIT.split(name.trim(), 2);
    }

    private String[] extractParams(String definition) {
        if (!HAS_PARAMS.matcher(definition).matches()) {
            return EMPTY_STRINGS;
        }
        // For example, "decimal(10, 2)" loses everything up to the first "(" and from the first
        // ")" onward, leaving "10, 2", which becomes ["10", "2"]. Blank pieces are dropped, so
        // "int()" gives no parameters.
        String paramStr = PARAMS_OPEN.matcher(definition).replaceFirst("");
        paramStr = PARAMS_CLOSE.matcher(paramStr).replaceFirst("");
        String[] raw = paramStr.split(",");
        List<String> result = new ArrayList<>(raw.length);
        for (String s : raw) {
            String trimmed = StringUtil.trimToNull(s);
            if (trimmed != null) {
                result.add(trimmed);
            }
        }
        if (result.isEmpty()) {
            return EMPTY_STRINGS;
        }
        return result.toArray(EMPTY_STRINGS);
    }

    private String[][] extractProperties(String definition) {
        if (!HAS_CURLY_PROPS.matcher(definition).matches()) {
            return EMPTY_PROPERTIES;
        }
        String propStr = CURLIES_OPEN.matcher(definition).replaceFirst("");
        propStr = CURLIES_CLOSE.matcher(propStr).replaceFirst("");
        String[] raw = propStr.split(",");
        List<String[]> result = new ArrayList<>(raw.length);
        for (String s : raw) {
            String trimmed = StringUtil.trimToNull(s);
            if (trimmed != null) {
                // Each piece splits at its first colon, and pieces without a colon are dropped, so
                // "{a:1, b}" yields only ["a", "1"] and "a:b:c" yields key "a" with value "b:c".
                String[] kv = trimmed.split(":", 2);
                if (kv.length == 2) {
                    result.add(kv);
                }
            }
        }
        if (result.isEmpty()) {
            return EMPTY_PROPERTIES;
        }
        return result.toArray(EMPTY_PROPERTIES);
    }
}
