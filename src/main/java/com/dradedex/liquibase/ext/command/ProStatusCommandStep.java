/*
 * Extends the status command so that changeset attribute filters narrow which changesets it
 * reports, and adds license-gated hooks for verbose output. run stores the CommandScope in a field
 * before delegating to the superclass. The overridden iterator factory reads that field to build
 * the extra filters, so it depends on run having set it. The verbose hooks pass their work to
 * ProStatusHelper and, without a valid Pro license, write nothing or return an empty map.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.StatusChangeLogIterator;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.StatusCommandStep;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.StreamUtil;

/**
 * Registered to run in place of the standard status step.
 */
@CommandOverride(
    override = StatusCommandStep.class
)
public class ProStatusCommandStep extends StatusCommandStep {

    /**
     * The command scope of the running status, for {@link #getStandardChangelogIterator}.
     */
    private CommandScope commandScope;

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // Must be set before super.run, because getStandardChangelogIterator reads this field
        // instead of receiving the scope as a parameter; the field holds the scope of the most
        // recent run.
        commandScope = resultsBuilder.getCommandScope();
        super.run(resultsBuilder);
    }

    /**
     * Host 4.33.0 has no filter hook, so the attribute filters join the host's iterator here.
     */
    @Override
    protected ChangeLogIterator getStandardChangelogIterator(Contexts contexts, LabelExpression labelExpression,
                                                             DatabaseChangeLog changeLog, Database database)
            throws DatabaseException {
        ChangeLogIterator iterator = super.getStandardChangelogIterator(contexts, labelExpression, changeLog, database);
        List<ChangeSetFilter> additionalFilters = getAdditionalChangeSetFilters(commandScope);
        // With no attribute filters, the host's iterator is returned unchanged.
        if (additionalFilters.isEmpty()) {
            return iterator;
        }
        // The host's filter list cannot be changed, so an iterator of the same class is built from both lists.
        List<ChangeSetFilter> filters = new ArrayList<>(iterator.getChangeSetFilters());
        // The extra filters go after the host's filters in the combined list.
        filters.addAll(additionalFilters);
        // A StatusChangeLogIterator is rebuilt as the same class, keeping the host's choice; any
        // other iterator becomes a plain ChangeLogIterator.
        if (iterator instanceof StatusChangeLogIterator) {
            return new StatusChangeLogIterator(changeLog, filters.toArray(new ChangeSetFilter[0]));
        }
        return new ChangeLogIterator(changeLog, filters);
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Copied so the superclass's list is not modified, then ChangesetAttributeFilterArguments
        // is declared as an extra dependency of this step.
        List<Class<?>> dependencies = new ArrayList<>(super.requiredDependencies());
        dependencies.add(ChangesetAttributeFilterArguments.class);
        return dependencies;
    }

    /**
     * Overridable source of the extra filters; an empty list turns attribute filtering off.
     */
    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    protected Map<String, String> resolveVerboseAttributeValues(ChangeSet changeSet, List<String> requestedAttributes) {
        // Without a valid Pro license, no attributes are resolved and an immutable empty map is
        // returned.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return Collections.emptyMap();
        }
        return ProStatusHelper.resolveAttributeValues(changeSet, requestedAttributes);
    }

    protected void appendVerboseChangeSetDetails(OutputStreamWriter out,
                                                 List<String> requestedAttributes,
                                                 Map<String, String> resolvedAttributeValues,
                                                 boolean attributesAreDefaulted) throws IOException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        ProStatusHelper.appendChangeSetDetails(out, requestedAttributes, resolvedAttributeValues, attributesAreDefaulted);
    }

    protected void appendVerboseStatusFooter(OutputStreamWriter out) throws IOException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }

        out.append("INFO: For more concise 'status' output, drop the '--verbose' flag").append(StreamUtil.getLineSeparator());
    }

}
