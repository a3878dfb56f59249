/*
 * Enumerates object kinds together with ALL, BY_TABLE and NONE; it has no fields or behaviour.
 */
package com.dradedex.liquibase.ext.changelog;

public enum ObjectsChangelogEnum {

    ALL,
    TABLE,
    VIEW,
    DML,
    SEQUENCE,
    INDEX,
    STOREDPROCEDURE,
    FUNCTION,
    TRIGGER,
    PACKAGE,
    SYNONYM,
    TYPE,
    FOREIGNKEY,
    PRIMARYKEY,
    UNIQUECONSTRAINT,
    CHECKCONSTRAINT,
    COLUMN,
    BY_TABLE,
    NONE
}
