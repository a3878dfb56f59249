package com.dradedex.liquibase.ext.parser;

import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;

import java.util.regex.Pattern;

/**
 * The host's formatted SQL changelog parser with the directive patterns of the project's formatted SQL changelogs.
 * Each pattern is matched against a whole line.
 */
public class ProFormattedSqlChangeLogParser extends FormattedSqlChangeLogParser {

    protected final Pattern ROLLBACK_SQL_FILE_PATTERN =
            Pattern.compile("\\s*--\\s*rollbackSqlFile\\s+path:.*", Pattern.CASE_INSENSITIVE);

    protected final Pattern INCLUDE_ALL_PATTERN =
            Pattern.compile("\\s*--\\s*includeAll\\s+path:.*", Pattern.CASE_INSENSITIVE);

    protected final Pattern INCLUDE_PATTERN =
            Pattern.compile("\\s*--\\s*include\\s+file:.*", Pattern.CASE_INSENSITIVE);

    protected final Pattern TAG_DATABASE_PATTERN =
            Pattern.compile("\\s*--\\s*tagDatabase\\b.*", Pattern.CASE_INSENSITIVE);

    protected final Pattern FILE_PATTERN =
            Pattern.compile("\\s*--\\s*file:.*", Pattern.CASE_INSENSITIVE);
}
