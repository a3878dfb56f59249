package com.dradedex.liquibase.ext.executor;

import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.executor.StatementTerminatorTrimmer;

/**
 * Oracle-only trailing-{@code /} cleanup: removes standalone trailing {@code /} lines from a statement.
 */
public class ProStatementTerminatorTrimmer implements StatementTerminatorTrimmer {

    /** Matches a trailing, standalone {@code /} line (preceded by a line start); tolerates whitespace around. */
    private static final Pattern STANDALONE_TRAILING_SLASH = Pattern.compile("(\\A|\\R)[ \\t]*/\\s*\\z");

    /**
     * Null is passed straight back for non-Oracle databases; on Oracle, a null sql would fail in
     * the matcher.
     */
    @Override
    public String trimTrailingTerminator(String sql, Database database) {
        // This cleanup is Oracle-specific: SQLPlus uses "/" as a buffer-execute terminator.
        if (!(database instanceof OracleDatabase)) {
            return sql;
        }
        // Repeat until no trailing standalone slash remains.
        String previous;
        do {
            previous = sql;
            // The match includes the preceding line break, so "END;\n/" becomes "END;".
            sql = STANDALONE_TRAILING_SLASH.matcher(sql).replaceFirst("");
        } while (!sql.equals(previous));
        return sql;
    }

    @Override
    public int getPriority() {
        // Fixed priority against other StatementTerminatorTrimmer implementations.
        return 6;
    }
}
