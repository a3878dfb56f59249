package com.dradedex.liquibase.ext.database.core;

import java.util.Locale;
import java.util.Set;

import liquibase.database.core.DB2Database;

/**
 * Extends DB2Database so that long data types (e.g. LONG VARGRAPHIC, LONG VARCHAR FOR BIT DATA)
 * take no length parameter.
 */
public class ProDB2Database extends DB2Database {

    /**
     * Names are lowercased with Locale.ROOT before lookup, so any casing of these types reports
     * zero parameters.
     */
    private static final Set<String> UNSIZED_TYPES = Set.of("long vargraphic", "long varchar for bit data");
    @Override
    public int getPriority() {
        // One above the DB2Database priority, so this class is picked over it.
        return super.getPriority() + 1;
    }

    @Override
    public int getDataTypeMaxParameters(String dataTypeName) {
        if (dataTypeName != null && UNSIZED_TYPES.contains(dataTypeName.toLowerCase(Locale.ROOT))) {
            return 0;
        }
        return super.getDataTypeMaxParameters(dataTypeName);
    }
}
