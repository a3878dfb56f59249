/*
 * Contract for a per-database reader that returns every check constraint of one schema in a single
 * call; supports tells whether it applies to a database.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;

import java.util.List;

/**
 * Reads all check constraints of a schema at once.
 */
public interface CheckConstraintService {

    /**
     * Each returned constraint has its table set, since callers group constraints by that table's
     * name.
     */
    CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot)
            throws DatabaseException;

    boolean supports(Database database);

    /** The check constraints of one schema, each with its table. */
    record CheckConstraintSchemaResult(List<CheckConstraint> constraints) {
    }
}
