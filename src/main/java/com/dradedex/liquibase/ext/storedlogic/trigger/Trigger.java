package com.dradedex.liquibase.ext.storedlogic.trigger;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A database trigger, kept as stored logic with a body.
 */
public class Trigger extends StoredDatabaseLogic<Trigger> {
}
