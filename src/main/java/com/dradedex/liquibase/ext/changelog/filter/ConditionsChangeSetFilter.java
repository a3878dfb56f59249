/*
 * Matches a changeset's conditions against the comma-separated filter values, case-insensitively.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import liquibase.changelog.ChangeSet;

public class ConditionsChangeSetFilter extends SimpleAttributeChangeSetFilter {

    public ConditionsChangeSetFilter(String conditionsToMatch) {
        super("conditions", conditionsToMatch);
    }

    @Override
    protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        if (changeSet instanceof ProChangeSet) {
            return ((ProChangeSet) changeSet).getConditions();
        }
        // Changesets that are not ProChangeSet count as having no conditions. They pass unless
        // every filter segment starts with @.
        return null;
    }
}
