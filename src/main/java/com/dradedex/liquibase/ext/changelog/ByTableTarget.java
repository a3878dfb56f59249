package com.dradedex.liquibase.ext.changelog;

/**
 * An object's destination under a by-table layout.
 * <p>
 * {@code schema} and {@code tableName} name the table an object folds into; {@code referencedSchema} /
 * {@code referencedTable} are populated only for {@link ByTableLayout#FK_PAIR} and name the referenced
 * table of the FK pair.
 */
public record ByTableTarget(ByTableLayout layout, String schema, String tableName, String referencedSchema,
                            String referencedTable) {

    /**
     * Standalone and DDL-trigger targets name no table; all four name fields are null.
     */
    public static ByTableTarget standalone() {
        return new ByTableTarget(ByTableLayout.STANDALONE, null, null, null, null);
    }

    public static ByTableTarget ddlTrigger() {
        return new ByTableTarget(ByTableLayout.DDL_TRIGGER, null, null, null, null);
    }

    public static ByTableTarget foldIntoTableStructural(final String schema, final String tableName) {
        return new ByTableTarget(ByTableLayout.FOLD_INTO_TABLE_STRUCTURAL, schema, tableName, null, null);
    }

    public static ByTableTarget foldIntoTablePost(final String schema, final String tableName) {
        return new ByTableTarget(ByTableLayout.FOLD_INTO_TABLE_POST, schema, tableName, null, null);
    }

    /**
     * The base table goes into schema and tableName, the same fields the fold layouts use.
     */
    public static ByTableTarget fkPair(final String baseSchema, final String baseTable,
                                       final String referencedSchema, final String referencedTable) {
        return new ByTableTarget(ByTableLayout.FK_PAIR, baseSchema, baseTable, referencedSchema, referencedTable);
    }
}
