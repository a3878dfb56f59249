/*
 * Matches the words of a changeset's context filter against the filter's words. Operator words and
 * brackets are dropped, not evaluated.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;

public class ContextsChangeSetFilter extends WordMatchingChangeSetFilter {

	public ContextsChangeSetFilter(String contextsToMatch) {
		super("contexts", contextsToMatch);
	}

	@Override
	protected String getChangeSetAttributeValue(ChangeSet changeSet) {
		// An empty context filter yields null, so the base class treats the attribute as absent.
		if ((changeSet.getContextFilter() != null) && !changeSet.getContextFilter().isEmpty()) {
			return changeSet.getContextFilter().toString();
		}
		return null;
	}
}
