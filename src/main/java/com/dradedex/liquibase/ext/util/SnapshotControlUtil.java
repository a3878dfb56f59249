package com.dradedex.liquibase.ext.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DatabaseObjectFactory;

/**
 * Builds the snapshot control for {@code --snapshot-filters} and names the object types it accepts.
 */
public final class SnapshotControlUtil {

    private SnapshotControlUtil() {
    }

    /**
     * Every object type the service locator knows, as sorted lower-case names; needs no database.
     */
    public static String getAvailableTypes() {
        Set<String> names = new TreeSet<>();
        for (DatabaseObject object : Scope.getCurrentScope().getServiceLocator().findInstances(DatabaseObject.class)) {
            names.add(object.getClass().getSimpleName().toLowerCase(Locale.US));
        }
        return String.join(", ", names);
    }

    /**
     * The host's standard object types, as sorted lower-case names.
     */
    public static String getStandardTypes() {
        return typeNames(DatabaseObjectFactory.getInstance().getStandardTypes());
    }

    public static SnapshotControl createSnapshotControl(Database database, String types) {
        SnapshotControl snapshotControl = new SnapshotControl(database, types);
        if (getAutoAddedTypes(types).contains(Column.class)) {
            snapshotControl.addType(Column.class, database);
        }
        return snapshotControl;
    }

    /**
     * The types added only because the requested ones need them: Column, when table or view is asked for without
     * column.
     */
    public static Set<Class<? extends DatabaseObject>> getAutoAddedTypes(String types) {
        if (types == null) {
            return Collections.emptySet();
        }
        Set<String> names = new TreeSet<>();
        for (String type : types.split(",")) {
            names.add(type.trim().toLowerCase(Locale.US));
        }
        if ((names.contains("table") || names.contains("view")) && !names.contains("column")) {
            return Collections.singleton(Column.class);
        }
        return Collections.emptySet();
    }

    private static String typeNames(Collection<Class<? extends DatabaseObject>> types) {
        Set<String> names = new TreeSet<>();
        for (Class<? extends DatabaseObject> type : types) {
            names.add(type.getSimpleName().toLowerCase(Locale.US));
        }
        return String.join(", ", names);
    }
}
