/*
 * Matches a changeset's releases against the comma-separated filter values by case-insensitive
 * equality.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import liquibase.changelog.ChangeSet;

public class ReleasesChangeSetFilter extends SimpleAttributeChangeSetFilter {

    public ReleasesChangeSetFilter(String releasesRegex) {
        super("releases", releasesRegex);
    }

    @Override
    protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        if (changeSet instanceof ProChangeSet) {
            return ((ProChangeSet) changeSet).getReleases();
        }
        // Changesets that are not ProChangeSet have no releases. They pass unless every filter
        // segment starts with @.
        return null;
    }

}
