/*
 * Reports, for one changelog, the changesets whose rollback SQL would come back as different
 * statements if written out and parsed again. The raw SQL rollback changes of each changeset are
 * gathered into a statement list, which FormattedSqlRoundTrip.firstMisreadStatement judges. A
 * non-negative result flags the changeset, and the starting line of its source tag is recorded.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.rawsql.FormattedSqlRoundTrip;
import com.dradedex.liquibase.ext.rawsql.SynthesizedRawSqlChange;
import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the changesets whose rollback a formatted SQL changelog would read back as other statements: the rollback
 * statements are written as one body, each ended with {@code ;}, and split again as the host's formatted SQL parser
 * splits them.
 */
final class FormattedSqlRollbackCheck {

    private FormattedSqlRollbackCheck() {
    }

    static List<Integer> misreadRollbackLines(DatabaseChangeLog changeLog, String dbType) {
        // The dbType match ignores case, so MSSQL and mssql both take the splitting path.
        boolean mssql = "mssql".equalsIgnoreCase(dbType);
        List<Integer> lines = new ArrayList<>();
        for (ChangeSet changeSet : changeLog.getChangeSets()) {
            List<String> statements = new ArrayList<>();
            // Only RawSQLChange rollbacks count; other change types add nothing, and a changeset
            // with no raw SQL rollback is skipped below.
            for (Change change : changeSet.getRollback().getChanges()) {
                if (change instanceof RawSQLChange) {
                    String sql = ((RawSQLChange) change).getSql();
                    if (mssql) {
                        // A SQL Server rollback change may hold several statements; it is read alone first.
                        statements.addAll(Arrays.asList(split(asGenerated(sql) + ";\n")));
                    } else {
                        // A null SQL enters as an empty statement, so the change still takes its
                        // place in the list.
                        statements.add(sql == null ? "" : sql);
                    }
                }
            }
            if (!statements.isEmpty() && FormattedSqlRoundTrip.firstMisreadStatement(statements) >= 0) {
                // Adds null when the first change is not a SynthesizedRawSqlChange, so the list
                // keeps one entry per flagged changeset, in changelog order.
                lines.add(startLine(changeSet));
            }
        }
        return lines;
    }

    private static String[] split(String body) {
        // Keeps comments and splits into statements, with no custom end delimiter and no
        // changeset.
        return StringUtil.processMultiLineSQL(body, false, true, null, null);
    }

    private static Integer startLine(ChangeSet changeSet) {
        if (!changeSet.getChanges().isEmpty() && changeSet.getChanges().get(0) instanceof SynthesizedRawSqlChange) {
            return ((SynthesizedRawSqlChange) changeSet.getChanges().get(0)).getSourceTagLineNumber();
        }
        return null;
    }

    /** Trimmed, with one trailing {@code ;} removed. */
    private static String asGenerated(String statement) {
        // For example "  DELETE FROM t;;  " becomes "DELETE FROM t;", because only one semicolon
        // is taken off; the caller then appends ";\n".
        String trimmed = statement == null ? "" : statement.trim();
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }
}
