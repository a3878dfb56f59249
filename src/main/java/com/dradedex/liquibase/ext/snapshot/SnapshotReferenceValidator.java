/*
 * Walks every object of every type the snapshot control includes, and checks each attribute that
 * holds a database object, directly or inside a collection, against the snapshot. A target that
 * the snapshot cannot find and that has no snapshot id yields an UnresolvedReference. The list
 * comes back in walk order and is empty when every target is known.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

/**
 * Finds the objects of a snapshot that refer to objects the snapshot never read from the database.
 */
public final class SnapshotReferenceValidator {

    private SnapshotReferenceValidator() {
    }

    public static List<UnresolvedReference> validateReferences(DatabaseSnapshot snapshot) {
        List<UnresolvedReference> unresolved = new ArrayList<>();
        // Only types listed in the snapshot control are walked; owners of any other type are never
        // checked.
        for (Class<? extends DatabaseObject> type : snapshot.getSnapshotControl().getTypesToInclude()) {
            for (DatabaseObject owner : snapshot.get(type)) {
                for (String attribute : owner.getAttributes()) {
                    Object value = owner.getAttribute(attribute, Object.class);
                    if (value instanceof DatabaseObject) {
                        check(snapshot, owner, attribute, (DatabaseObject) value, unresolved);
                    } else if (value instanceof Collection) {
                        // Elements that are not database objects, such as names held as strings,
                        // are skipped.
                        for (Object item : (Collection<?>) value) {
                            if (item instanceof DatabaseObject) {
                                check(snapshot, owner, attribute, (DatabaseObject) item, unresolved);
                            }
                        }
                    }
                }
            }
        }
        return unresolved;
    }

    /**
     * A target is unresolved when the snapshot holds no such object and it was never read itself (objects of other
     * schemas that the host keeps as referenced objects have a snapshot id).
     */
    private static void check(DatabaseSnapshot snapshot, DatabaseObject owner, String attribute,
                              DatabaseObject target, List<UnresolvedReference> unresolved) {
        // A target the snapshot finds is never reported, whatever its snapshot id; one it cannot
        // find is reported only when its id is also null.
        if (snapshot.get(target) == null && target.getSnapshotId() == null) {
            unresolved.add(new UnresolvedReference(owner, attribute, target));
        }
    }
}
