/*
 * Accepts a change set unless its conditions attribute is present but blank after trimming or the
 * word null; an absent attribute is accepted. Both outcomes go through createResult with a
 * message, a result code and the attribute name.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

public class ConditionsValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet rawChangeSet) {
        String conditions = rawChangeSet.getConditions();

        if (conditions != null) {
            if (conditions.trim().length() == 0 || StringUtil.equalsWordNull(conditions)) {
                return createResult(false,"conditions value cannot be null or empty in strict mode",
                        "conditionsEmptyOnStrictMode", "conditions", rawChangeSet);
            }
        }

        return createResult(true,"Valid conditions value provided",
                "validConditions", "conditions", rawChangeSet);
    }
}
