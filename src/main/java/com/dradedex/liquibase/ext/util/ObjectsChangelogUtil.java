package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.util.StringUtil;

public class ObjectsChangelogUtil {

    /**
     * Scope key for the inline SQL flag, read back through the current scope.
     */
    private static final String INLINE_SQL_SCOPE_KEY = "liquibase.pro.sql.inline";

    /** Normalize a single token from {@code --object-changelogs} / the property: trim whitespace and
     * map {@code -} to {@code _} so the value matches a selector enum. */
    private static String canonicalizeToken(String token) {
        return token.trim().replace('-', '_');
    }

    /**
     * Only a lone by-table value counts: " by-table " is true, "by-table,x" is false.
     */
    public static boolean isByTable(String objectsChangelogScopeValue) {
        if (objectsChangelogScopeValue == null || objectsChangelogScopeValue.isBlank()) {
            return false;
        }
        return canonicalizeToken(objectsChangelogScopeValue).equalsIgnoreCase(ObjectsChangelogEnum.BY_TABLE.toString());
    }

    /**
     * Puts the inline SQL flag into {@code scopeValues}: true when {@code changelogFile} ends in
     * {@code sql}. Does nothing when the current scope already has the flag.
     */
    public static void putInlineSqlFlagInScope(String changelogFile, Map<String, Object> scopeValues) {
        // A flag already in the current scope wins over the file extension.
        if (Scope.getCurrentScope().has(INLINE_SQL_SCOPE_KEY)) {
            return;
        }
        // Checks only the ending "sql", ignoring case. A null file gives false.
        boolean inlineSql = changelogFile != null && changelogFile.toLowerCase().endsWith("sql");
        scopeValues.put(INLINE_SQL_SCOPE_KEY, inlineSql);
    }

    /**
     * Is this a valid value for the object changelog argument?
     */
    public static boolean validateObjectsChangelogArg(String objectsChangelogArg) {
        // Every comma token must name a selector after trimming and mapping - to _, ignoring case.
        // Split drops trailing empty tokens, so "by-table," passes as one token.
        return Arrays
                .stream(objectsChangelogArg.split(","))
                .allMatch(sp -> {
                    String token = canonicalizeToken(sp);
                    return Arrays.stream(ObjectsChangelogEnum.values())
                    .anyMatch((scopeEnum) -> token.equalsIgnoreCase(scopeEnum.toString()));
                });
    }

    /**
     * Same Pattern instance as the shared constant.
     */
    private static final java.util.regex.Pattern DB_TYPE_SQL_SEGMENT =
        ChangelogFilenamePatterns.DB_TYPE_SQL_SEGMENT;

    /**
     * If the run's top-level changelog is a {@code .sql} file without a {@code <period-free dialect
     * token>.sql} segment, leave {@code databaseShortName} unset so the file resolves to bare
     * {@code foo.sql}; otherwise the active dialect alias is used for
     * environment-specific {@code foo.<dbType>.sql} naming.
     *
     * @throws DatabaseException if the offline connection's product name cannot be read.
     */
    public static void putDatabaseShortNameInScope(
        Database database, String topLevelChangelogFile, Map<String, Object> scopeValues)
        throws DatabaseException
    {
        // Returning here leaves databaseShortName absent rather than null.
        if (isSqlWithoutDbTypeSegment(topLevelChangelogFile)) {
            return;
        }
        String databaseShortName;
        if (!(database.getConnection() instanceof OfflineConnection)) {
            databaseShortName = database.getShortName();
        }
        else {
            // For example, product name "Offline postgresql" becomes "postgresql".
            databaseShortName = ((OfflineConnection)database.getConnection()).getDatabaseProductName().replace("Offline ", "");
        }
        scopeValues.put("databaseShortName", databaseShortName);
    }

    /**
     * True when {@code changelogFile} is a {@code .sql} path whose filename has no
     * {@code <period-free dialect token>.sql} segment.
     */
    private static boolean isSqlWithoutDbTypeSegment(String changelogFile) {
        if (changelogFile == null) {
            return false;
        }
        String lower = changelogFile.toLowerCase();
        if (!lower.endsWith(".sql")) {
            return false;
        }
        // Examples: "a/foo.sql" is true; "a/foo.pg.sql" and "foo.xml" are false.
        return !DB_TYPE_SQL_SEGMENT.matcher(changelogFile).matches();
    }

    /**
     * Define how to handle the object changelog argument command
     * @param input The value for the object changelog argument
     * @return A handled version of the argument to be used by Liquibase.
     * @throws IllegalArgumentException if the argument value is invalid.
     */
    public static String handleObjectsChangelogString(Object input) {
        if (input == null) {
            return null;
        }
        // A non-String input fails here with ClassCastException.
        String objectsChangelogString = (String) input;
        if (!validateObjectsChangelogArg(objectsChangelogString)) {
            // Lists the valid values in lower case.
            String messageString = "\nWARNING:  Object changelogs value '"+objectsChangelogString+"' is not valid.  " +
                    "Valid object changelogs values include: " +
                    StringUtil.join(ObjectsChangelogEnum.values(), ", ", (StringUtil.StringUtilFormatter<ObjectsChangelogEnum>) obj -> obj.toString().toLowerCase());
            throw new IllegalArgumentException(messageString);
        }
        // Runs after validation, so every token is already a known selector.
        rejectByTableCombinedWithOtherValues(objectsChangelogString);
        return objectsChangelogString;
    }

    /** {@code by-table} cannot be combined with other values; such input is rejected at parse time. */
    private static void rejectByTableCombinedWithOtherValues(String objectsChangelogString) {
        String[] tokens = objectsChangelogString.split(",");
        boolean byTablePresent = Arrays.stream(tokens)
                .anyMatch(t -> canonicalizeToken(t).equalsIgnoreCase(ObjectsChangelogEnum.BY_TABLE.toString()));
        // Counts raw tokens, so even "by-table,by-table" is rejected.
        if (byTablePresent && tokens.length > 1) {
            throw new IllegalArgumentException("--object-changelogs=by-table cannot be combined with other values; got: "+objectsChangelogString);
        }
    }

    /** Comma-separated list of selectors for {@code --help} (excludes {@code type}). */
    public static String buildHelpOptionsList() {
        // Yields e.g. 'a', 'b': the outer quotes plus the "', '" separator quote each item.
        return "'"
                + StringUtil.join(
                        Arrays.stream(ObjectsChangelogEnum.values())
                                .filter(value -> value != ObjectsChangelogEnum.TYPE)
                                .toArray(ObjectsChangelogEnum[]::new),
                        "', '",
                        new StringUtil.ToStringFormatter(true))
                + "'";
    }
}
