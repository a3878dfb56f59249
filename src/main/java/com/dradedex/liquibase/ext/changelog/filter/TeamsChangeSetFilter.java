/*
 * Matches a changeset's teams against the comma-separated filter values, case-insensitively.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import liquibase.changelog.ChangeSet;

public class TeamsChangeSetFilter extends SimpleAttributeChangeSetFilter {

    public TeamsChangeSetFilter(String teams) {
        super("teams", teams);
    }

    @Override
    protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        if (changeSet instanceof ProChangeSet) {
            return ((ProChangeSet) changeSet).getTeams();
        }
        // Other changeset types report no teams. They pass unless every filter segment starts with
        // @.
        return null;
    }

}
