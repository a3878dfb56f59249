package com.dradedex.liquibase.ext.serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.serializer.LiquibaseSerializable;

/**
 * Shared rewrite used by {@link ProJsonChangeLogSerializer} and {@link ProYamlChangeLogSerializer}:
 * when a {@code ChangeSet} rollback holds two or more changes, the mapped rollback field is
 * replaced by a list with one converted map per rollback change. With zero or one change,
 * the mapped object is left untouched.
 */
final class MultiChangeRollbackRewriter {

    private static final String ROLLBACK_FIELD = "rollback";

    private MultiChangeRollbackRewriter() {}

    /**
     * Returns the same mapped object it was given. When it rewrites, it changes that object's
     * inner changeset map in place.
     */
    static Object rewrite(LiquibaseSerializable object,
                          Object mapped,
                          BiFunction<List<Change>, Integer, Object> convertToMap) {
        if (!(object instanceof ChangeSet changeSet)) {
            return mapped;
        }
        if (!(mapped instanceof Map<?, ?> container)) {
            return mapped;
        }
        List<Change> rollbackChanges = changeSet.getRollback().getChanges();
        if ((rollbackChanges == null) || (rollbackChanges.size() < 2)) {
            return mapped;
        }

        String changeSetName = changeSet.getSerializedObjectName();
        Object entry = container.get(changeSetName);
        // The changeset map sits under its serialized object name. It is rewritten only if it
        // already has a rollback key, so this never adds a rollback field.
        if (!(entry instanceof Map<?, ?> fields) || !fields.containsKey(ROLLBACK_FIELD)) {
            return mapped;
        }

        // The caller's converter gets the full change list and an index. For example, three
        // rollback changes give three maps, in the same order.
        List<Object> rollbackList = new ArrayList<>(rollbackChanges.size());
        for (int i = 0; i < rollbackChanges.size(); i++) {
            rollbackList.add(convertToMap.apply(rollbackChanges, i));
        }
        putRollback(fields, rollbackList);
        return mapped;
    }

    private static void putRollback(Map<?, ?> fields, List<Object> rollbackList) {
        @SuppressWarnings("unchecked")
        Map<Object, Object> mutable = (Map<Object, Object>) fields;
        mutable.put(ROLLBACK_FIELD, rollbackList);
    }
}
