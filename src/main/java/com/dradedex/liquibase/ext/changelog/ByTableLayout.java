package com.dradedex.liquibase.ext.changelog;

/**
 * The kinds of destination a {@link ByTableTarget} can describe.
 */
public enum ByTableLayout {
    STANDALONE,
    FOLD_INTO_TABLE_STRUCTURAL,
    FOLD_INTO_TABLE_POST,
    /**
     * Only this layout fills the referenced schema and table of a ByTableTarget.
     */
    FK_PAIR,
    DDL_TRIGGER
}
