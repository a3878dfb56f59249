/*
 * Holds the objects a streaming JSON parser loaded from a snapshot file and answers lookups the
 * way a snapshot read from a database would. The parser should call setSnapshotIdToNameMap before
 * resolveReferencesAndPopulate, so that failure messages can carry readable names.
 * resolveReferencesAndPopulate takes the loaded objects split into found and referenced maps, plus
 * one map of all objects by key. Every key-shaped string attribute is swapped for the object it
 * names. Only when every reference resolved are the objects indexed into the two collections.
 * Lookups by example try the found objects before the referenced ones, and serialization exposes
 * the same two collections under their field names.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.RestoredDatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.ObjectUtil;

/**
 * Snapshot restored from a file by the streaming JSON parser: the parser hands it the loaded
 * objects, and it resolves their references and serves them to the diff.
 */
public class ProRestoredDatabaseSnapshot extends RestoredDatabaseSnapshot {

    /**
     * Objects the snapshot holds as its own; get(Class) serves only these.
     */
    private final DatabaseObjectCollection foundObjects;
    /**
     * Objects that found objects point to but that lie outside the snapshot's own set;
     * get(example) consults them only after foundObjects misses.
     */
    private final DatabaseObjectCollection referencedObjects;
    /**
     * Filled by resolve as lookups fail and never cleared, so any failure from an earlier call
     * still blocks indexing on a later call.
     */
    private final List<String> unresolvedReferences = new ArrayList<>();
    /**
     * Maps a snapshot id to a readable name, used only to enrich unresolved-reference messages; an
     * id missing here just leaves the name off.
     */
    private Map<String, String> snapshotIdToNameMap = new HashMap<>();

    public ProRestoredDatabaseSnapshot(Database database) throws DatabaseException, InvalidExampleException {
        super(database);
        this.foundObjects = new DatabaseObjectCollection(database);
        this.referencedObjects = new DatabaseObjectCollection(database);
        // Starts with an empty insertion-ordered metadata map, so metadata keys keep the order
        // they are added in.
        setMetadata(new LinkedHashMap<>());
    }

    public void setSnapshotIdToNameMap(Map<String, String> snapshotIdToNameMap) {
        // Null becomes an empty map so resolve can call get without a null check.
        this.snapshotIdToNameMap = (snapshotIdToNameMap == null) ? new HashMap<>() : snapshotIdToNameMap;
    }

    /**
     * One line per reference that named no loaded object: owner, attribute and missing key.
     */
    public List<String> getUnresolvedReferences() {
        // Returns the live list, not a copy, so callers see later additions and can change it.
        return unresolvedReferences;
    }

    /**
     * Replaces each {@code <class name>#<snapshotId>} string in the objects' attributes with the
     * object of that key, and adds the objects to this snapshot.
     */
    public void resolveReferencesAndPopulate(Map<String, DatabaseObject> objects,
                                             Map<String, DatabaseObject> referencedObjects,
                                             Map<String, DatabaseObject> allObjects) {
        // Both maps resolve against allObjects, so a found object can point to a referenced one
        // and back; every object is resolved before any is indexed.
        for (DatabaseObject object : objects.values()) {
            resolveReferences(object, allObjects);
        }
        for (DatabaseObject object : referencedObjects.values()) {
            resolveReferences(object, allObjects);
        }
        // An object with an unresolved reference can't be indexed (its lookup hash reads the
        // reference as an object); the parser then rejects the file anyway.
        if (!unresolvedReferences.isEmpty()) {
            return;
        }
        for (DatabaseObject object : objects.values()) {
            this.foundObjects.add(object);
        }
        for (DatabaseObject object : referencedObjects.values()) {
            this.referencedObjects.add(object);
        }
    }

    /**
     * Sets each attribute again, with its references resolved, through the object's property where
     * it has one (so fields behind getters such as getName() are filled), else as an attribute.
     */
    private void resolveReferences(DatabaseObject object, Map<String, DatabaseObject> allObjects) {
        // Iterates over a copy of the attribute names because setting a property or attribute
        // below can change the object's attribute set while looping.
        for (String attribute : new ArrayList<>(object.getAttributes())) {
            Object value = object.getAttribute(attribute, Object.class);
            Object resolved = value;
            // Comparing against this count tells whether this attribute, rather than an earlier
            // one, produced a failure.
            int unresolvedBefore = unresolvedReferences.size();
            if (value instanceof String) {
                resolved = resolve(object, attribute, value, allObjects);
            } else if (value instanceof Collection) {
                // A set stays a set (insertion-ordered) and any other collection becomes a list;
                // e.g. a list of two keys that allObjects both holds becomes a list of those two
                // objects in the same order, and non-string elements pass through as they are.
                Collection<Object> values = (value instanceof Set) ? new LinkedHashSet<>() : new ArrayList<>();
                for (Object element : (Collection<?>) value) {
                    values.add(resolve(object, attribute, element, allObjects));
                }
                resolved = values;
            }
            // A dangling reference stays the string it was; the parser rejects the file.
            if (unresolvedReferences.size() > unresolvedBefore) {
                continue;
            }
            // An attribute backed by a bean property goes through its setter, so the object's own
            // field is updated; any other stays a plain attribute.
            if (ObjectUtil.hasProperty(object, attribute)) {
                ObjectUtil.setProperty(object, attribute, resolved);
            } else {
                object.setAttribute(attribute, resolved);
            }
        }
    }

    /**
     * The object that a key-shaped string names, or the value itself. A key with no match is
     * recorded as unresolved.
     */
    private Object resolve(DatabaseObject owner, String attribute, Object value, Map<String, DatabaseObject> allObjects) {
        if (!(value instanceof String)) {
            return value;
        }
        String key = (String) value;
        // Any string that is a key of allObjects resolves, whatever its shape; key shape is
        // checked only after a miss.
        DatabaseObject target = allObjects.get(key);
        if (target != null) {
            return target;
        }
        int hash = key.indexOf('#');
        // A miss counts as unresolved only when it looks like a key: a '#' neither first nor last,
        // with a dotted class name before it. E.g. "liquibase.structure.core.Table#12" with no
        // match is recorded, while "a#b", "#12" or "x.y#" are kept as ordinary text.
        if (hash > 0 && hash < key.length() - 1 && isClassName(key.substring(0, hash))) {
            String id = key.substring(hash + 1);
            // The id after '#' is looked up only to add a readable name to the message.
            String targetName = snapshotIdToNameMap.get(id);
            unresolvedReferences.add(owner.getClass().getSimpleName() + " '" + owner.getName() + "' attribute '"
                    + attribute + "' -> " + key + ((targetName == null) ? "" : " (" + targetName + ")"));
        }
        // The unchanged string comes back either way, so plain text attributes pass through
        // untouched.
        return value;
    }

    private static boolean isClassName(String text) {
        // Needs at least two dot-separated Java identifiers, so a bare word such as Table is not
        // taken as a class name.
        return text.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)+");
    }

    @Override
    public <T extends DatabaseObject> T get(T example) {
        // When both collections match the example under the snapshot's schema comparisons, the
        // found object wins.
        T found = foundObjects.get(example, getSchemaComparisons());
        return (found != null) ? found : referencedObjects.get(example, getSchemaComparisons());
    }

    @Override
    public <T extends DatabaseObject> Set<T> get(Class<T> type) {
        // Referenced objects are left out, so iterating by type sees only the snapshot's own
        // objects.
        return foundObjects.get(type);
    }

    @Override
    public Object getSerializableFieldValue(String field) {
        // Serialization is given the two collections of this class for these field names instead
        // of the parent's.
        if ("objects".equals(field)) {
            return foundObjects;
        }
        if ("referencedObjects".equals(field)) {
            return referencedObjects;
        }
        return super.getSerializableFieldValue(field);
    }
}
