package com.dradedex.liquibase.ext.changelog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateIndexChange;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.output.changelog.DatabaseDependencyParser;
import liquibase.diff.output.changelog.DatabaseDependencyParserFactory;

/**
 * Decides whether a {@link CreateIndexChange} is structural-safe.
 * <p>
 * An index is structural-unsafe when any of the following hold:
 * <ol>
 *   <li>its upper-cased name is in the {@code byTable.deferredIndexNames} scope set;</li>
 *   <li>a computed column references a function named in the {@code byTable.udfNames} scope set
 *       (or, without a dependency parser for the database, any column is computed);</li>
 *   <li>its {@code USING} method is outside the allowlist of the current database. Databases
 *       without an allowlist are treated as unsafe.</li>
 * </ol>
 */
public final class IndexClassifier {

    public static final String UDF_NAMES_SCOPE_KEY = "byTable.udfNames";
    public static final String DEFERRED_INDEX_NAMES_SCOPE_KEY = "byTable.deferredIndexNames";

    private static final Map<Class<? extends Database>, Set<String>> USING_ALLOWLIST;

    static {
        // Insertion order matters: the first entry whose class is an instance of the database
        // wins, so a subclass uses its parent's set.
        USING_ALLOWLIST = new LinkedHashMap<>();
        USING_ALLOWLIST.put(OracleDatabase.class, Set.of("NORMAL", "BITMAP"));
        USING_ALLOWLIST.put(PostgresDatabase.class, Set.of("BTREE", "HASH"));
        USING_ALLOWLIST.put(MySQLDatabase.class, Set.of("BTREE", "HASH", "FULLTEXT", "SPATIAL"));
    }

    private IndexClassifier() {
        // static utility; no instances
    }

    /**
     * Returns true when none of the unsafe conditions apply to {@code change}; false for a null change.
     */
    public static boolean isStructuralSafe(final CreateIndexChange change) {
        if (change == null) {
            return false;
        }
        // Checked before the scope database is read, so a deferred index is rejected even when no
        // database is in scope.
        if (isPairedWithDeferredConstraint(change)) {
            return false;
        }
        final Database database = Scope.getCurrentScope().getDatabase();
        if (!isUsingAllowlisted(change.getUsing(), database)) {
            return false;
        }
        return !referencesUserDefinedFunction(change, database);
    }

    private static boolean isPairedWithDeferredConstraint(final CreateIndexChange change) {
        final String name = change.getIndexName();
        if (name == null || name.isBlank()) {
            return false;
        }
        // Entries must already be upper-cased with Locale.ROOT; only the index name is normalized
        // here.
        final Set<String> deferred = Scope.getCurrentScope().get(DEFERRED_INDEX_NAMES_SCOPE_KEY, Set.class);
        if (deferred == null || deferred.isEmpty()) {
            return false;
        }
        return deferred.contains(name.toUpperCase(Locale.ROOT));
    }

    private static boolean referencesUserDefinedFunction(final CreateIndexChange change, final Database database) {
        if (change.getColumns() == null || change.getColumns().isEmpty()) {
            return false;
        }
        final Set<String> udfNames = Scope.getCurrentScope().get(UDF_NAMES_SCOPE_KEY, Set.class);
        // Without UDF names, computed columns never make an index unsafe, even when no parser
        // exists.
        if (udfNames == null || udfNames.isEmpty()) {
            return false;
        }
        final DatabaseDependencyParser parser = DatabaseDependencyParserFactory.getParser(database);
        if (parser == null) {
            // No parser for this database: treat any computed column as a possible function reference.
            return anyColumnLooksLikeFunctionCall(change);
        }
        for (ColumnConfig col : change.getColumns()) {
            if (!Boolean.TRUE.equals(col.getComputed())) {
                continue;
            }
            // A computed column's name holds its expression, which is what the parser scans.
            for (String referenced : parser.extractFunctionReferences(col.getName())) {
                // Exact, case-sensitive comparison, unlike the upper-cased deferred-name check.
                if (udfNames.contains(referenced)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean anyColumnLooksLikeFunctionCall(final CreateIndexChange change) {
        for (ColumnConfig col : change.getColumns()) {
            if (Boolean.TRUE.equals(col.getComputed())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUsingAllowlisted(final String using, final Database database) {
        // An index without a USING method is always allowlisted.
        if (using == null || using.isBlank()) {
            return true;
        }
        // A USING method with no database in scope cannot be checked, so it is rejected.
        if (database == null) {
            return false;
        }
        // For example, "btree" becomes "BTREE", which Postgres allows.
        final String normalized = using.toUpperCase(Locale.ROOT);
        for (Map.Entry<Class<? extends Database>, Set<String>> entry : USING_ALLOWLIST
                .entrySet()) {
            if (entry.getKey().isInstance(database)) {
                return entry.getValue().contains(normalized);
            }
        }
        // Database without an allowlist: not allowlisted.
        return false;
    }
}
