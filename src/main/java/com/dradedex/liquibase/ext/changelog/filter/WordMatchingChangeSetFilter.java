package com.dradedex.liquibase.ext.changelog.filter;

import java.util.regex.Pattern;

/**
 * Abstract {@link SimpleAttributeChangeSetFilter} that treats plain words (e.g. labels
 * and contexts) as whitespace/comma-separated <em>equality</em> matches.
 * <p>
 * In addition to the tokens and prefix markers handled by the base
 * {@link SimpleAttributeChangeSetFilter} ({@code ,}, {@code @}), boolean syntax of the
 * form:
 *
 * <pre>
 *     string1 and string2 or (string3 and !string4)
 * </pre>
 *
 * (and any strings separated by whitespace and/or commas) is recognized: the special
 * characters {@code ( ) , !} are stripped and the words {@code and}, {@code or},
 * {@code not} are treated as boolean operators (ignored when building the set of filter
 * values, though not parsed for their boolean meaning).
 * <p>
 * The {@code labels} and {@code contexts} filters extend this class so a label (and
 * context) filter like:
 *
 * <pre>
 *     classroom1 and classroom2
 * </pre>
 *
 * (or with additional normal chars such as parenthesis, snippets from or absence of the
 * boolean operators:)
 *
 * <pre>
 *     (classroom1) or classroom2
 *     (classroom1 and classroom2)
 *     (classroom1)(classroom2)
 *     classroom1 or classroom2
 *     classroom1 classroom2
 * </pre>
 *
 * should have the same affect as :
 *
 * <pre>
 *     classroom1,classroom2
 * </pre>
 *
 * Note that this does not implement a full boolean algebra parser; it is still an
 * <em>equality</em> filter (changeSet labels must equal a filter word), so e.g. a
 * negation sub-expression is not subtracted.
 */
public abstract class WordMatchingChangeSetFilter extends SimpleAttributeChangeSetFilter {

    /** Splits on whitespace, commas, parentheses and exclamation marks as word separators. */
    private static final Pattern WORD_SPLIT = Pattern.compile("[\\s(),!]+");

    /** Strips leading {@code @}, {@code !}, and whitespace from a token. */
    private static final Pattern LEADING_PREFIXES = Pattern.compile("^[@!\\s]+");

    /**
     * The base constructor calls the overrides below. They use only static patterns, which already
     * exist before any instance is built.
     */
    protected WordMatchingChangeSetFilter(String attributeName, String filterExpression) {
        super(attributeName, filterExpression);
    }

    /**
     * Splits the changeSet/filter attribute value into individual words, treating commas,
     * whitespace, parentheses and exclamation marks as separators (so
     * {@code one (two) and three} -> [{@code one}, {@code two}, {@code and}, {@code three}]).
     */
    @Override
    protected String[] splitAttributeValue(String value) {
        // A leading separator yields an empty first element, e.g. "(a)" gives ["", "a"]. The base
        // class drops it as an empty token.
        return WORD_SPLIT.split(value);
    }

    /**
     * Strips a leading {@code @}, {@code !}, and whitespace from a token (see
     * {@link #LEADING_PREFIXES}).
     */
    @Override
    protected String stripTokenPrefixes(String token) {
        // "!" is already a split character, so this mostly removes "@". "@" is not a separator, so
        // "a@b" stays one token.
        return LEADING_PREFIXES.matcher(token).replaceFirst("");
    }

    /**
     * Ignores the boolean operator words so {@code classroom1 and classroom2} is parsed
     * as filter values {@code [classroom1, classroom2]} (treated as equality matches, not
     * a boolean evaluation) rather than {@code [classroom1, and, classroom2]}.
     */
    @Override
    protected boolean isNoiseToken(String lowercasedToken) {
        // Tokens arrive lower-cased, so "AND" is noise too, and a value literally named "and",
        // "or" or "not" can never match.
        return "and".equals(lowercasedToken) || "or".equals(lowercasedToken) || "not".equals(lowercasedToken);
    }

}
