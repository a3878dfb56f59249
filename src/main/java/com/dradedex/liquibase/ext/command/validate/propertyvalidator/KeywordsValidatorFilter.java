/*
 * Accepts a change set unless its keywords attribute is set but meaningless, that is blank or the
 * word null; a null keywords value means the attribute is absent and passes.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

public class KeywordsValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet rawChangeSet) {
        String keywords = rawChangeSet.getKeywords();

        if (keywords != null) {
            // For example, "   " trims to length 0 and fails with keywordsEmptyOnStrictMode.
            if (keywords.trim().length() == 0 || StringUtil.equalsWordNull(keywords)) {
                return createResult(false,"keywords value cannot be null or empty in strict mode",
                        "keywordsEmptyOnStrictMode", "keywords", rawChangeSet);
            }
        }

        return createResult(true,"Valid keywords value provided",
                "validKeywords", "keywords", rawChangeSet);
    }
}
