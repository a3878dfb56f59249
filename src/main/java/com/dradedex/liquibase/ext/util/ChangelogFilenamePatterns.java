package com.dradedex.liquibase.ext.util;

import java.util.regex.Pattern;

/** Shared filename patterns for {@code <name>.<dbType>.sql}-style files,
 *  used by {@link ObjectsChangelogUtil}'s classifier.
 */
public final class ChangelogFilenamePatterns {

    /**
     * Holds constants only. Needs a whole-name match: "a/foo.pg.sql" matches, "foo.sql" does not.
     */
    private ChangelogFilenamePatterns() {
    }

    /**
     * Matches the tail {@code .<period-free dialect token>.sql} on a SQL filename (any directory).
     */
    public static final Pattern DB_TYPE_SQL_SEGMENT = Pattern.compile(".*\\.\\w+\\.sql");
}
