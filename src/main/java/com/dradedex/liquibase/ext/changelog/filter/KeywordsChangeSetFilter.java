/*
 * Matches a changeset's keywords against the comma-separated filter values by case-insensitive
 * equality.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import liquibase.changelog.ChangeSet;

public class KeywordsChangeSetFilter extends SimpleAttributeChangeSetFilter {

    public KeywordsChangeSetFilter(String keywordsRegex) {
        super("keywords", keywordsRegex);
    }

    @Override
    protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        if (changeSet instanceof ProChangeSet) {
            return ((ProChangeSet) changeSet).getKeywords();
        }
        // Other changeset types report no keywords. They pass unless every filter segment starts
        // with @.
        return null;
    }
}
