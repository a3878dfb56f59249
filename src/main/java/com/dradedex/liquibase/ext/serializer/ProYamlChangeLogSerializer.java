/*
 * Builds YAML changelog maps with the base serializer, then passes each one through
 * MultiChangeRollbackRewriter, so a changeset whose rollback has two or more changes gets a list
 * of per-change maps.
 */
package com.dradedex.liquibase.ext.serializer;

import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.yaml.YamlChangeLogSerializer;

public class ProYamlChangeLogSerializer extends YamlChangeLogSerializer {

    private static final int PRIORITY_NONE = -1;

    @Override
    protected Object toMap(LiquibaseSerializable object) {
        // The base map is built before the rewrite. The lambda hands the rewriter the inherited
        // convertToMap, which it calls once per rollback change index.
        return MultiChangeRollbackRewriter.rewrite(object, super.toMap(object),
                (changes, index) -> convertToMap(changes, index));
    }

    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 101;
        } else {
            return PRIORITY_NONE;
        }
    }
}
