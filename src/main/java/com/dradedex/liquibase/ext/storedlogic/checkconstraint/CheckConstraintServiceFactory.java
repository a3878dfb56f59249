/*
 * Registered as a scope singleton, it picks the check-constraint reader for a database; the
 * standard reader is the only one and is returned only when it supports the database.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.SingletonObject;
import liquibase.database.Database;

/**
 * Gives the check-constraint service for a database ({@code Scope.getCurrentScope().getSingleton(...)}).
 */
public class CheckConstraintServiceFactory implements SingletonObject {

    /**
     * One reader instance, created with the factory and shared across every call.
     */
    private final StandardCheckConstraintService standard = new StandardCheckConstraintService();

    public CheckConstraintServiceFactory() {
    }

    /** The standard service where it supports the database, else null. */
    public CheckConstraintService getService(Database database) {
        // Null means no bulk schema read is available; the snapshot generator then leaves the
        // schema unmarked.
        return standard.supports(database) ? standard : null;
    }
}
