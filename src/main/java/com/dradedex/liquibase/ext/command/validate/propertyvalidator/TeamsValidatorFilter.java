/*
 * Rejects a change set whose teams attribute is present but empty, whitespace-only or the word
 * null, and accepts all others, including one with no teams value.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

public class TeamsValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet rawChangeSet) {
        String teams = rawChangeSet.getTeams();

        if (teams != null) {
            // Trimming first means a value such as a lone tab still counts as empty.
            if (teams.trim().length() == 0 || StringUtil.equalsWordNull(teams)) {
                return createResult(false,"teams value cannot be null or empty in strict mode",
                        "teamsEmptyOnStrictMode", "teams", rawChangeSet);
            }
        }

        return createResult(true,"Valid teams value provided",
                "validTeams", "teams", rawChangeSet);
    }
}
