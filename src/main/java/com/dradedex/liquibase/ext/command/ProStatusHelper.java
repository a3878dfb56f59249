/*
 * Static helpers that turn a changeset's attributes into short strings and write them as indented
 * lines beneath a changeset in verbose status output. Resolution maps each attribute name to a raw
 * value, trims it and cuts it to 128 characters, and collects the results in request order.
 * Writing walks the requested names and looks each one up in that map. Both public entry points
 * return without doing any work when no valid Pro license is present, while the package-private
 * variants skip that check.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.ContextExpression;
import liquibase.Labels;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RollbackContainer;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.util.StreamUtil;

import org.apache.commons.lang3.StringUtils;

public class ProStatusHelper {

    /**
     * Prefix for each attribute line, seven spaces then a dash, so attributes sit indented under
     * the changeset line.
     */
    private static final String ATTRIBUTE_INDENT = "       - ";

    private ProStatusHelper() {
        // utility class
    }

    public static void appendChangeSetDetails(OutputStreamWriter out,
                                              List<String> requestedAttributes,
                                              Map<String, String> resolvedAttributeValues,
                                              boolean attributesAreDefaulted) throws IOException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        appendLicensedChangeSetDetails(out, requestedAttributes, resolvedAttributeValues, attributesAreDefaulted);
    }

    static void appendLicensedChangeSetDetails(OutputStreamWriter out,
                                               List<String> requestedAttributes,
                                               Map<String, String> resolvedAttributeValues,
                                               boolean attributesAreDefaulted) throws IOException {
        // A null or empty request writes nothing.
        if (requestedAttributes == null || requestedAttributes.isEmpty()) {
            return;
        }
        for (String attributeName : requestedAttributes) {
            String value = resolvedAttributeValues == null ? null : resolvedAttributeValues.get(attributeName);
            // When the attribute list was defaulted rather than requested, attributes without a
            // value are left out; requested attributes are always printed, with an empty value if
            // missing, so requesting labels and teams where only labels resolved to x prints "
            // - labels:x" and "       - teams:".
            if (value == null && attributesAreDefaulted) {
                continue;
            }
            out.append(ATTRIBUTE_INDENT)
                    .append(attributeName)
                    .append(":")
                    .append(value == null ? "" : value)
                    .append(StreamUtil.getLineSeparator());
        }
    }

    public static Map<String, String> resolveAttributeValues(ChangeSet changeSet, List<String> requestedAttributes) {
        // The LinkedHashMap keeps the requested order for the writer; the early return gives an
        // empty map that can still be modified.
        Map<String, String> resolved = new LinkedHashMap<>();
        if (!LicenseServiceUtils.isProLicenseValid() || requestedAttributes == null) {
            return resolved;
        }
        return resolveLicensedAttributeValues(changeSet, requestedAttributes, resolved);
    }

    static Map<String, String> resolveLicensedAttributeValues(ChangeSet changeSet, List<String> requestedAttributes,
                                                              Map<String, String> resolved) {
        for (String attributeName : requestedAttributes) {
            try {
                String value = resolveAttributeValue(changeSet, attributeName);
                // Blank or whitespace-only values become null and are left out of the map, so the
                // writer treats them like missing ones.
                value = StringUtils.trimToNull(value);
                if (value != null) {
                    // Values longer than 128 characters are cut to their first 128, so a
                    // 200-character comment keeps 128.
                    if (value.length() > 128) {
                        value = value.substring(0, 128);
                    }
                    resolved.put(attributeName, value);
                }
            } catch (Exception e) {
                // A failure on one attribute is logged with the changeset's short description and
                // skipped, and the remaining attributes are still resolved.
                Scope.getCurrentScope().getLog(ProStatusHelper.class)
                        .warning("Unable to resolve status attribute '" + attributeName + "' for changeset "
                                + changeSet.toString(false), e);
            }
        }
        return resolved;
    }

    private static String resolveAttributeValue(ChangeSet changeSet, String attributeName) {
        // Matching is exact and case-sensitive, so only lowercase names resolve; several aliases
        // share a case, and any unknown name yields null and is dropped.
        switch (attributeName) {
            case "labels":
            case "label":
                return describeLabels(changeSet.getLabels());
            case "context":
            case "contexts":
            case "contextfilter":
                ContextExpression contextFilter = changeSet.getContextFilter();
                return (contextFilter == null || contextFilter.isEmpty()) ? null : contextFilter.toString();
            case "teams":
                // Teams, releases, keywords, conditions and end delimiter are read only from
                // ProChangeSet; a plain ChangeSet yields null for them.
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getTeams() : null;
            case "releases":
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getReleases() : null;
            case "keywords":
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getKeywords() : null;
            case "conditions":
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getConditions() : null;
            case "runwith":
                return changeSet.getRunWith();
            case "runonchange":
                // Never null, so a requested runonchange always appears as "true" or "false".
                return String.valueOf(changeSet.isRunOnChange());
            case "enddelimiter":
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getEndDelimiter() : null;
            case "rollback":
                return describeRollback(changeSet.getRollback());
            case "comments":
                return changeSet.getComments();
            default:
                return null;
        }
    }

    private static String describeLabels(Labels labels) {
        if (labels == null || labels.isEmpty()) {
            return null;
        }
        return labels.toString();
    }

    /**
     * Lists the serialized object name of each rollback change in order, joined by ", ", so two
     * changes give "a, b"; a missing rollback or one with no changes gives null.
     */
    private static String describeRollback(RollbackContainer rollback) {
        if (rollback == null || rollback.getChanges() == null || rollback.getChanges().isEmpty()) {
            return null;
        }
        List<String> changeNames = rollback.getChanges().stream()
                .map(LiquibaseSerializable::getSerializedObjectName)
                .collect(Collectors.toList());
        return String.join(", ", changeNames);
    }

}
