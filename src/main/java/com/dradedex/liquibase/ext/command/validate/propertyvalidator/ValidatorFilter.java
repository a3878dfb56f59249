/*
 * Contract for checking one changeset attribute against the raw changeset read from the changelog.
 * accepts returns a ChangeSetFilterResult, and createResult is the shared way to build one from
 * the verdict, the message, and the MDC and display names.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

/**
 * Checks one attribute of a changeset as written in the changelog.
 */
public interface ValidatorFilter {

    ChangeSetFilterResult accepts(RawChangeSet rawChangeSet);

    /**
     * Host 4.33.0's result does not carry the changeset, so {@code rawChangeSet} is not kept.
     */
    default ChangeSetFilterResult createResult(boolean accepted, String message, String mdcName, String displayName,
                                               RawChangeSet rawChangeSet) {
        return new ChangeSetFilterResult(accepted, message, null, mdcName, displayName);
    }
}
