package com.dradedex.liquibase.ext.util;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.snapshot.SnapshotControl;

/**
 * Snapshot helpers of the extension.
 */
public final class DatabaseSnapshotHelper {

    private DatabaseSnapshotHelper() {
    }

    /**
     * A snapshot control of every object type that leaves out the tables of exactly these names.
     */
    public static SnapshotControl createSnapshotControlExcludingTables(Database database, List<String> tableNames) {
        String filter = tableNames.stream()
                .map(name -> "table:^" + Pattern.quote(name) + "$")
                .collect(Collectors.joining(","));
        return new SnapshotControl(database, new StandardObjectChangeFilter(StandardObjectChangeFilter.FilterType.EXCLUDE, filter));
    }
}
