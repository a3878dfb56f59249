package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;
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
        boolean mssql = "mssql".equalsIgnoreCase(dbType);
        List<Integer> lines = new ArrayList<>();
        for (ChangeSet changeSet : changeLog.getChangeSets()) {
            List<String> statements = new ArrayList<>();
            for (Change change : changeSet.getRollback().getChanges()) {
                if (change instanceof RawSQLChange) {
                    String sql = ((RawSQLChange) change).getSql();
                    if (mssql) {
                        // A SQL Server rollback change may hold several statements; it is read alone first.
                        statements.addAll(Arrays.asList(split(asGenerated(sql) + ";\n")));
                    } else {
                        statements.add(sql);
                    }
                }
            }
            if (!statements.isEmpty() && isMisread(statements)) {
                lines.add(startLine(changeSet));
            }
        }
        return lines;
    }

    private static boolean isMisread(List<String> statements) {
        StringBuilder body = new StringBuilder();
        for (String statement : statements) {
            body.append(asGenerated(statement)).append(";\n");
        }
        String[] reread = split(body.toString());
        if (reread.length != statements.size()) {
            return true;
        }
        for (int i = 0; i < reread.length; i++) {
            if (!readsBackAsWritten(reread[i], statements.get(i))) {
                return true;
            }
        }
        return false;
    }

    private static String[] split(String body) {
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
        String trimmed = statement == null ? "" : statement.trim();
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }

    /** The statement itself, or the statement with the {@code ;} that its trailing line comment swallowed. */
    private static boolean readsBackAsWritten(String reread, String statement) {
        String generated = asGenerated(statement);
        return reread.equals(generated) || (reread.equals(generated + ";") && endsInsideLineComment(generated));
    }

    private static boolean endsInsideLineComment(String statement) {
        int len = statement.length();
        int i = 0;
        boolean inLineComment = false;
        while (i < len) {
            char c = statement.charAt(i);
            if (statement.startsWith("--", i)) {
                i = SqlScanSupport.skipLineComment(statement, i + 2, len);
                inLineComment = i == len;
            } else if (statement.startsWith("/*", i)) {
                i = SqlScanSupport.skipBlockComment(statement, i + 2, len, false);
                inLineComment = false;
            } else if (c == '\'') {
                i = SqlScanSupport.skipSingleQuoted(statement, i + 1, len);
                inLineComment = false;
            } else {
                i++;
                inLineComment = false;
            }
        }
        return inLineComment;
    }
}
