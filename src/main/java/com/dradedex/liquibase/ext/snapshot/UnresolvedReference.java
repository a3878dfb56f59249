/*
 * Holds one dangling reference found in a snapshot as owner, attribute name and target, and
 * renders it as a one-line message; toString gives the same text.
 */
package com.dradedex.liquibase.ext.snapshot;

import liquibase.structure.DatabaseObject;

/**
 * An object of a snapshot that names, under one of its attributes, an object the snapshot never read.
 */
public class UnresolvedReference {

    private final DatabaseObject owner;
    private final String attributeName;
    private final DatabaseObject target;

    public UnresolvedReference(DatabaseObject owner, String attributeName, DatabaseObject target) {
        this.owner = owner;
        this.attributeName = attributeName;
        this.target = target;
    }

    /**
     * For example {@code ForeignKey FK_CHILD_PARENT (primaryKeyTable) -> Table OTHER.PARENT}.
     */
    public String toDisplayString() {
        return owner.getClass().getSimpleName() + " " + owner.getName() + " (" + attributeName + ") -> "
                + target.getClass().getSimpleName() + " " + qualifiedName(target);
    }

    private static String qualifiedName(DatabaseObject object) {
        // The schema prefix is added only for an object with a named schema that is not itself
        // that schema, so a Schema target prints as NAME rather than NAME.NAME, and an object with
        // no schema prints its bare name.
        if (object.getSchema() != null && object.getSchema().getName() != null && object != object.getSchema()) {
            return object.getSchema().getName() + "." + object.getName();
        }
        return object.getName();
    }

    @Override
    public String toString() {
        return toDisplayString();
    }
}
