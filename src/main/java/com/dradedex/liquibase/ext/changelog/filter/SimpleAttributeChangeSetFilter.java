package com.dradedex.liquibase.ext.changelog.filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;

/**
 * Base filter that compares one changeSet attribute (e.g. labels, teams) to a set of
 * expected values obtained from splitting a comma-separated filter string.
 * <p>
 * By default the changeSet attribute value is split on commas only, and every token is
 * trimmed, optionally normalized (e.g. stripping a leading {@code @}), lower-cased, and
 * blank/noise tokens are dropped before comparing against the filter tokens.
 * <p>
 * Subclasses can override {@link #splitAttributeValue(String)} and
 * {@link #stripTokenPrefixes(String)} to change how tokens are extracted. In particular,
 * {@link WordMatchingChangeSetFilter} overrides both so that plain words in a boolean
 * expression (e.g. {@code andec and doltwo}) are treated as implicit equality matches,
 * while special characters ({@code ( ) , ! and not or}) are stripped and {@code and},
 * {@code or}, {@code not} are treated as boolean operators, ignored when extracting
 * filter values.
 * <p>
 * Rules:
 *
 * <ul>
 *     <li>If no filter string is given, the filter matches everything.</li>
 *     <li>If the changeSet has no value for the attribute (or it collapses to nothing
 *         after normalization), the filter matches unless every comma segment in the
 *         filter string is prefixed with {@code @}.</li>
 *     <li>Otherwise, the filter matches when any attribute token equals any filter token
 *         (case-insensitive, trimmed, stripped of leading {@code @}).</li>
 * </ul>
 */
public abstract class SimpleAttributeChangeSetFilter implements ChangeSetFilter {
    private final String attributeName;
    private final String originalExpression;
    private final Set<String> filterValues;
    private final boolean requireExplicitAttribute;
    private final boolean hasAnyFilterSegment;

    protected SimpleAttributeChangeSetFilter(String attributeName, String expression) {
        this.attributeName = attributeName;
        // A null or blank expression leaves filterValues null, and accepts() then lets every
        // changeSet through.
        if (expression == null || expression.trim().isEmpty()) {
            this.originalExpression = null;
            this.filterValues = null;
            this.requireExplicitAttribute = false;
            this.hasAnyFilterSegment = false;
        } else {
            this.originalExpression = expression.trim();

            // Split the filter on commas, then split each segment into words
            // if the subclass requests that behavior.
            List<String> commaSegments = Arrays.stream(expression.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
            // A filter such as " , , " has no segments. It is then treated as no filter, even
            // though filterValues is an empty set.
            this.hasAnyFilterSegment = !commaSegments.isEmpty();
            // True only when each non-blank comma segment starts with @. For example, "@a, @b"
            // gives true and "@a, b" gives false.
            this.requireExplicitAttribute = this.hasAnyFilterSegment
                    && commaSegments.stream().allMatch(s -> s.startsWith("@"));
            // This pipeline must stay identical to the one in accepts(), or equal values will stop
            // matching. For example, "@Team-A, b" gives {team-a, b}.
            this.filterValues = commaSegments.stream()
                    .flatMap(s -> Arrays.stream(splitAttributeValue(s)))
                    .map(String::trim)
                    .map(this::stripTokenPrefixes)
                    .map(String::toLowerCase)
                    .filter(s -> !s.isEmpty())
                    .filter(s -> !isNoiseToken(s))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Return null or blank when the changeSet has no value; that selects the no-attribute rule.
     */
    protected abstract String getChangeSetAttributeValue(ChangeSet changeSet);

    /**
     * Splits the changeSet attribute value into candidate tokens. Default: commas only.
     */
    protected String[] splitAttributeValue(String value) {
        // The constructor calls this, so overrides must not read subclass instance fields, which
        // are not yet set there.
        return value.split(",");
    }

    /**
     * Removes per-token marker prefixes (e.g. a leading {@code @} or {@code !}) from the
     * trimmed token. Default: only a leading {@code @} is stripped.
     */
    protected String stripTokenPrefixes(String token) {
        if (token.startsWith("@")) {
            return token.substring(1).trim();
        }
        return token;
    }

    /**
     * Returns true for tokens that should never be treated as filter values nor as
     * matchable attribute tokens (e.g. boolean operator words). Default: no noise tokens.
     */
    protected boolean isNoiseToken(String lowercasedToken) {
        return false;
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        // If every filter token was noise (e.g. "and"), filterValues is empty. A changeSet that
        // has values then never matches.
        if ((this.filterValues == null) || !(hasAnyFilterSegment || requireExplicitAttribute)) {
            return new ChangeSetFilterResult(true, "No " + attributeName + " filter specified", this.getClass());
        }

        String attributeValue = getChangeSetAttributeValue(changeSet);
        // The attribute is normalized the same way as the filter, so a comparison is
        // case-insensitive and ignores a leading @.
        Set<String> attributeValues = (attributeValue == null || attributeValue.trim().isEmpty())
                ? Collections.emptySet()
                : Arrays.stream(splitAttributeValue(attributeValue))
                        .map(String::trim)
                        .map(this::stripTokenPrefixes)
                        .map(String::toLowerCase)
                        .filter(s -> !s.isEmpty())
                        .filter(s -> !isNoiseToken(s))
                        .collect(Collectors.toSet());

        // This also covers values that reduce to nothing, such as "@" or only operator words.
        if (attributeValues.isEmpty()) {
            if (requireExplicitAttribute) {
                return new ChangeSetFilterResult(false, "ChangeSet has no " + attributeName
                        + " attribute, but filter '" + originalExpression + "' requires an explicit '@' match", this.getClass());
            }
            return new ChangeSetFilterResult(true, "ChangeSet has no " + attributeName + " attribute", this.getClass());
        }

        // Any overlap accepts. Set iteration order decides which token the message names.
        for (String attrValue : attributeValues) {
            if (filterValues.contains(attrValue)) {
                return new ChangeSetFilterResult(true, "ChangeSet " + attributeName + " '" + attrValue + "' matches filter", this.getClass());
            }
        }

        // The message shows the raw attribute value, not the normalized tokens.
        return new ChangeSetFilterResult(false, "ChangeSet " + attributeName + " '" + attributeValue + "' does not match filter '" + originalExpression + "'", this.getClass());
    }
}
