/*
 * Validates the releases attribute of a raw change set: a missing value is accepted, while one
 * that is empty once trimmed, or that StringUtil.equalsWordNull matches, yields a failing result.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

public class ReleasesValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet rawChangeSet) {
        String releases = rawChangeSet.getReleases();

        // Null skips the check and reaches the accepting result.
        if (releases != null) {
            if (releases.trim().length() == 0 || StringUtil.equalsWordNull(releases)) {
                return createResult(false,"releases value cannot be null or empty in strict mode",
                        "releasesEmptyOnStrictMode", "releases", rawChangeSet);
            }
        }

        return createResult(true,"Valid releases value provided",
                "validReleases", "releases", rawChangeSet);
    }
}
