/*
 * Matches a changeset's labels word by word against the filter's words, ignoring and/or/not and
 * brackets.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;

public class LabelsChangeSetFilter extends WordMatchingChangeSetFilter {

	public LabelsChangeSetFilter(String labelsToMatch) {
		super("labels", labelsToMatch);
	}

	@Override
	protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        // An empty label set yields null, which the base class treats as having no labels.
        if ((changeSet.getLabels() != null) && !changeSet.getLabels().isEmpty()) {
            return changeSet.getLabels().toString();
        }
		return null;
	}

}
