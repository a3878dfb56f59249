package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.database.Database;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;

/**
 * Pro extensions for {@link DatabaseObjectCollection}: caches the full result set per object
 * type, and keys buckets by name on case-sensitive databases with a base-hash index for lookups.
 */
public class ProDatabaseObjectCollection extends DatabaseObjectCollection {

    /**
     * Cache of unmodifiable full-type result sets. Invalidated on {@link #add}.
     */
    private final Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> typeSetCache = new ConcurrentHashMap<>();

    /**
     * Secondary index for the {@code name == null} lookup on case-sensitive databases.
     * There the {@link #cache} key is {@code hash + "\0" + name}, so objects whose names
     * differ in case land in different buckets and a {@code null}-name lookup of
     * {@link #get(DatabaseObject, CompareControl.SchemaComparison[])} would miss them.
     * <p>
     * {@code baseHashIndex[type][baseHash]} records the set of composite primary
     * keys that share that base hash; the comparator decides the actual match.
     * <p>
     * Stays empty on case-insensitive databases.
     */
    private final Map<Class<? extends DatabaseObject>, Map<String, Set<String>>> baseHashIndex =
            new ConcurrentHashMap<>();

    public ProDatabaseObjectCollection(Database database) {
        super(database);
    }

    @Override
    public void add(DatabaseObject databaseObject) {
        if (databaseObject == null) {
            return;
        }
        typeSetCache.remove(databaseObject.getClass());
        Map<String, Set<DatabaseObject>> collectionMap = cache.computeIfAbsent(databaseObject.getClass(), k -> new ConcurrentHashMap<>());
        for (String hash : DatabaseObjectComparatorFactory.getInstance().hash(databaseObject, null, database)) {
            String key = bucketKey(hash, databaseObject.getName());
            collectionMap.computeIfAbsent(key, k -> new HashSet<>()).add(databaseObject);
            // Record composite keys under their base hash so null-name lookups can find them.
            if (!key.equals(hash)) {
                baseHashIndex
                        .computeIfAbsent(databaseObject.getClass(), k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(hash, k -> ConcurrentHashMap.newKeySet())
                        .add(key);
            }
        }
    }

    /**
     * Builds the primary cache key for {@code hash} and {@code hashObjectName}.
     * <p>
     * On case-sensitive databases (per {@link
     * liquibase.database.Database#isCaseSensitiveForObjectComparisons}) the name is appended to the
     * hash, except for a {@code null} name or a {@code "null"} hash. Otherwise the bare {@code hash}
     * is returned.
     *
     * @param hash              the base hash returned by
     *                          {@link liquibase.diff.compare.DatabaseObjectComparatorFactory#hash}
     * @param hashObjectName    the object's name (may be {@code null})
     */
    private String bucketKey(String hash, String hashObjectName) {
        if (database == null
                || !database.isCaseSensitiveForObjectComparisons()
                || hashObjectName == null
                || "null".equals(hash)) {
            return hash;
        }
        return hash + '\u0000' + hashObjectName;
    }

    @Override
    public <DatabaseObjectType extends DatabaseObject> Set<DatabaseObjectType> get(Class<DatabaseObjectType> type) {
        Set<? extends DatabaseObject> cached = typeSetCache.get(type);
        if (cached != null) {
            return (Set<DatabaseObjectType>) cached;
        }
        Map<String, Set<DatabaseObject>> allFound = cache.get(type);
        if (allFound == null) {
            Set<DatabaseObjectType> empty = Collections.emptySet();
            typeSetCache.put(type, empty);
            return empty;
        }
        Set<DatabaseObject> returnSet = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Set<DatabaseObject> objects : allFound.values()) {
            returnSet.addAll(objects);
        }
        Set<DatabaseObjectType> result = (Set<DatabaseObjectType>) (Set<?>) Collections.unmodifiableSet(returnSet);
        typeSetCache.put(type,result);
        return result;
    }

    @Override
    public <DatabaseObjectType extends DatabaseObject> DatabaseObjectType get(DatabaseObjectType example, CompareControl.SchemaComparison[] schemaComparisons) {
        Map<String, Set<DatabaseObject>> databaseObjectsByHash = cache.get(example.getClass());
        if (databaseObjectsByHash == null) {
            return null;
        }
        String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, database);
        String exampleName = example.getName();
        if (hashes.length == 1) {
            return getSingleHash(hashes[0], exampleName, databaseObjectsByHash, example, schemaComparisons);
        }
        return getMultiHash(hashes, exampleName, databaseObjectsByHash, example, schemaComparisons);
    }

    private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getSingleHash(
            String hash, String exampleName, Map<String, Set<DatabaseObject>> databaseObjectsByHash,
            DatabaseObjectType example, CompareControl.SchemaComparison[] schemaComparisons) {
        Set<DatabaseObject> bucket = databaseObjectsByHash.get(bucketKey(hash, exampleName));
        if (bucket != null) {
            for (DatabaseObject obj : bucket) {
                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, database)) {
                    return (DatabaseObjectType) obj;
                }
            }
        }
        // Case-sensitive databases only: a null-name example must also search the composite
        // (base-hash, name) buckets under the same base hash, since objects whose names differ
        // in case have different bucket keys. The baseHashIndex lists those keys; the matching
        // itself is left to the comparator.
        if (exampleName == null && database != null && database.isCaseSensitiveForObjectComparisons()) {
            Map<String, Set<String>> typeIndex = baseHashIndex.get(example.getClass());
            Set<String> compositeKeys = typeIndex == null ? null : typeIndex.get(hash);
            if (compositeKeys != null) {
                for (String compositeKey : compositeKeys) {
                    Set<DatabaseObject> compositeBucket = databaseObjectsByHash.get(compositeKey);
                    if (compositeBucket == null) {
                        continue;
                    }
                    for (DatabaseObject obj : compositeBucket) {
                        if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, database)) {
                            return (DatabaseObjectType) obj;
                        }
                    }
                }
            }
        }
        return null;
    }

    private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getMultiHash(
            String[] hashes, String exampleName, Map<String, Set<DatabaseObject>> databaseObjectsByHash,
            DatabaseObjectType example, CompareControl.SchemaComparison[] schemaComparisons) {

        List<Set<DatabaseObject>> objectSets = new ArrayList<>(hashes.length);
        for (String hash : hashes) {
            Set<DatabaseObject> bucket = databaseObjectsByHash.get(bucketKey(hash, exampleName));
            if (bucket != null) {
                objectSets.add(bucket);
            }
        }

        if (objectSets.size() > 1) {
            objectSets.sort(Comparator.comparingInt(Set::size));
        }

        for (Set<DatabaseObject> set : objectSets) {
            for (DatabaseObject obj : set) {
                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, database)) {
                    return (DatabaseObjectType) obj;
                }
            }
        }

        // Same case-sensitive-only fallback as getSingleHash: when exampleName is null,
        // also search the composite buckets sharing any of the base hashes; the comparator
        // decides whether any of those objects matches example.
        if (exampleName == null && database != null && database.isCaseSensitiveForObjectComparisons()) {
            Map<String, Set<String>> typeIndex = baseHashIndex.get(example.getClass());
            if (typeIndex != null) {
                for (String hash : hashes) {
                    Set<String> compositeKeys = typeIndex.get(hash);
                    if (compositeKeys == null) {
                        continue;
                    }
                    for (String compositeKey : compositeKeys) {
                        Set<DatabaseObject> compositeBucket = databaseObjectsByHash.get(compositeKey);
                        if (compositeBucket == null) {
                            continue;
                        }
                        for (DatabaseObject obj : compositeBucket) {
                            if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, database)) {
                                return (DatabaseObjectType) obj;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }
}
