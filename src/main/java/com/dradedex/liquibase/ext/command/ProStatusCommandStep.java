package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandOverride;
import liquibase.command.CommandScope;
import liquibase.command.core.StatusCommandStep;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.StreamUtil;

/**
 * Replaces the core status step to add changeset attribute filters and licensed verbose attribute
 * output.
 */
@CommandOverride(
    override = StatusCommandStep.class
)
public class ProStatusCommandStep extends StatusCommandStep {

    @Override
    public List<Class<?>> requiredDependencies() {
        // The parent's list is copied so it can be extended without modifying the list returned by
        // super.
        List<Class<?>> dependencies = new ArrayList<>(super.requiredDependencies());
        dependencies.add(ChangesetAttributeFilterArguments.class);
        return dependencies;
    }

    @Override
    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    @Override
    protected Map<String, String> resolveVerboseAttributeValues(ChangeSet changeSet, List<String> requestedAttributes) {
        // Without a valid Pro license, verbose status reports no extra attributes, but the status
        // itself still runs.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return Collections.emptyMap();
        }
        return ProStatusHelper.resolveAttributeValues(changeSet, requestedAttributes);
    }

    @Override
    protected void appendVerboseChangeSetDetails(OutputStreamWriter out,
                                                 List<String> requestedAttributes,
                                                 Map<String, String> resolvedAttributeValues,
                                                 boolean attributesAreDefaulted) throws IOException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        // The helper re-checks the license, so skipping this guard would still print nothing when
        // unlicensed.
        ProStatusHelper.appendChangeSetDetails(out, requestedAttributes, resolvedAttributeValues, attributesAreDefaulted);
    }

    @Override
    protected void appendVerboseStatusFooter(OutputStreamWriter out) throws IOException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }

        // Printed only in verbose mode with a valid license.
        out.append("INFO: For more concise 'status' output, drop the '--verbose' flag").append(StreamUtil.getLineSeparator());
    }

}
