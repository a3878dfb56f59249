package com.dradedex.liquibase.ext.serializer;

import com.dradedex.liquibase.ext.config.LiquibaseChangelogConfiguration;
import com.dradedex.liquibase.ext.tools.SlashTerminator;
import com.dradedex.liquibase.ext.tools.SqlPlusContentAnalyzer;
import com.dradedex.liquibase.ext.util.SqlPrettyPrinter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RollbackContainer;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.AbstractDb2Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Supports additional attributes in changesets for runWith, runAlways, runOnChange, runWithSpoolFile.
 *
 * Overrides getSplitStatementsValue so that the 'replaceIfExists' value of the last
 * CreateProcedureChange in the change list decides the splitStatements value.
 */
public class ProFormattedSqlChangeLogSerializer extends FormattedSqlChangeLogSerializer {

    private static final int PRIORITY_NONE = -1;

    private static final String SPLIT_STATEMENTS_FALSE = " splitStatements:false";
    private static final String SPLIT_STATEMENTS_TRUE = " splitStatements:true";

    // Prefix of each emitted rollback comment line.
    private static final String ROLLBACK_LINE_PREFIX = "-- rollback ";

    /**
     * The last CreateProcedureChange wins: with two procedure changes, the second one's
     * replaceIfExists decides. A null result counts as false.
     */
    @Override
    public boolean getSplitStatementsValue(ChangeSet changeSet) {
        Boolean value = super.getSplitStatementsValue(changeSet);
        for (Change change : changeSet.getChanges()) {
            if (change instanceof CreateProcedureChange) {
                value = ((CreateProcedureChange) change).getReplaceIfExists();
            }
        }
        return BooleanUtils.isTrue(value);
    }

    /**
     * Priority 101 only with a valid Pro license, otherwise -1.
     */
    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 101;
        } else {
            return PRIORITY_NONE;
        }
    }

    protected StringBuilder handleSplitStatementsSetting(StringBuilder builder, Database database) {
        if (database instanceof AbstractDb2Database) {
            //
            // For DB2 the splitStatements:false token is simply dropped from the header.
            //
            return new StringBuilder(builder.toString()
                .replace(SPLIT_STATEMENTS_FALSE, ""));
        } else {
            //
            // We'll just honor the default for all other databases.
            //
            return builder;
        }
    }

    /**
     * Sentinel line that is replaced by a standalone {@code /} terminator line
     * in the serialized output.
     */
    private static final String PLSQL_FILE_SENTINEL = "/$";

    @Override
    public String serialize(LiquibaseSerializable object, boolean pretty) {
        if (object instanceof ChangeLogInclude) {
            ChangeLogInclude changeLogInclude = (ChangeLogInclude) object;

            return "-- include " +
                    "file:" + changeLogInclude.getFile() + " " +
                    "relativeToChangelogFile:" + changeLogInclude.getRelativeToChangelogFile() + " " +
                    "errorIfMissing:" + changeLogInclude.getErrorIfMissing() +
                    System.lineSeparator();
        } else {
            String serialized = (object instanceof ChangeSet)
                    // Temporarily apply the changeset's objectQuotingStrategy to the
                    // target database while serializing this changeset.
                    ? serializeWithQuotingStrategy((ChangeSet) object, pretty)
                    : super.serialize(object, pretty);
            // Replace the sentinel line with a standalone `/` line.
            return stripPlsqlRunnerSentinel(serialized);
        }
    }

    private String serializeWithQuotingStrategy(ChangeSet changeSet, boolean pretty) {
        ObjectQuotingStrategy strategy = changeSet.getObjectQuotingStrategy();
        // A null or LEGACY strategy, or no resolvable database, serializes without touching the
        // database's quoting strategy.
        if (strategy == null || strategy == ObjectQuotingStrategy.LEGACY) {
            return serializeForwardAndRollback(changeSet, pretty);
        }
        Database database = serializationDatabase(changeSet);
        if (database == null) {
            return serializeForwardAndRollback(changeSet, pretty);
        }
        // try-with-resources restores the database's previous strategy whether serialization
        // returns or throws.
        try (TempObjectQuotingStrategy ignored = database.temporarilySetObjectQuotingStrategy(strategy)) {
            return serializeForwardAndRollback(changeSet, pretty);
        }
    }

    /**
     * Serializes the changeset body (pretty-printed when enabled, otherwise the
     * upstream form) and appends the per-changeset rollback block.
     */
    private String serializeForwardAndRollback(ChangeSet changeSet, boolean pretty) {
        String forward = isPrettyPrintEnabled()
                ? serializeWithPrettyPrint(changeSet)
                : super.serialize(changeSet, pretty);
        return appendRollback(forward, changeSet);
    }

    /**
     * The target database for serialization: the {@code snapshotDatabase} from the
     * current scope when present, otherwise {@link #getTargetDatabase(ChangeSet)}.
     */
    private Database serializationDatabase(ChangeSet changeSet) {
        Database snapshotDatabase = Scope.getCurrentScope().get("snapshotDatabase", Database.class);
        if (snapshotDatabase != null) {
            return snapshotDatabase;
        }
        return getTargetDatabase(changeSet);
    }

    private static boolean isPrettyPrintEnabled() {
        // Only an explicit TRUE enables pretty printing; null or unset gives the upstream form.
        return Boolean.TRUE.equals(LiquibaseChangelogConfiguration.PRETTY_PRINT_SQL.getCurrentValue());
    }

    /**
     * Writes the changeset header followed by the generated SQL of each change,
     * pretty-printed and terminated with its end delimiter.
     */
    private String serializeWithPrettyPrint(ChangeSet changeSet) {
        Database database = serializationDatabase(changeSet);
        StringBuilder builder = new StringBuilder();

        // The header is written first, so applySplitStatements can find its splitStatements:false
        // token in the same builder.
        createChangeSetInfo(changeSet, builder);

        for (Change change : changeSet.getChanges()) {
            Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(change.generateStatements(database), database);
            // A change that yields no SQL adds nothing and leaves the header token as it stands.
            if (sqls == null) {
                continue;
            }

            // This runs once per change, so a later change sees the header as earlier changes left
            // it.
            builder = applySplitStatements(builder, database, sqls.length);

            for (Sql sql : sqls) {
                String prettySql = SqlPrettyPrinter.prettyPrint(sql.toSql());
                // The end delimiter is added only when the pretty-printed text lacks it, so a
                // statement already ending in ';' is not given a second ';'.
                builder.append(prettySql.endsWith(sql.getEndDelimiter()) ? prettySql : prettySql + sql.getEndDelimiter()).append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * With zero or one statement the normal header handling applies. With several, the last '
     * splitStatements:false' becomes ' splitStatements:true', or is removed for DB2.
     */
    private StringBuilder applySplitStatements(final StringBuilder builder, final Database database, final int statementCount) {
        if (statementCount <= 1) {
            return handleSplitStatementsSetting(builder, database);
        }
        int idx = builder.lastIndexOf(SPLIT_STATEMENTS_FALSE);
        // Without the token there is nothing to change.
        if (idx == -1) {
            return builder;
        }
        if (database instanceof AbstractDb2Database) {
            return builder.delete(idx, idx + SPLIT_STATEMENTS_FALSE.length());
        }
        return builder.replace(idx, idx + SPLIT_STATEMENTS_FALSE.length(), SPLIT_STATEMENTS_TRUE);
    }

    /**
     * Translate the {@code PLSQL_FILE_SENTINEL} line in a serialized changeset
     * into a standalone {@code /} terminator line.
     */
    private static String stripPlsqlRunnerSentinel(String serialized) {
        if ((serialized == null) || (serialized.indexOf(PLSQL_FILE_SENTINEL) < 0)) {
            return serialized;
        }
        // Only a sentinel on a line of its own, between two newlines, is replaced. One at the very
        // start or end of the text, or inside a line, stays.
        return serialized.replace("\n" + PLSQL_FILE_SENTINEL + "\n", "\n/\n");
    }

    /**
     * Appends the per-changeset rollback block. If the changeset carries a rollback
     * file path attribute, emits a {@code -- rollbackSqlFile} line. Otherwise the
     * rollback changes are rendered to SQL and each statement is emitted as
     * {@code -- rollback} comment lines. Returns the forward body unchanged when no
     * rollback is present or no target database can be resolved.
     */
    private String appendRollback(String forwardBody, ChangeSet changeSet) {
        RollbackContainer rollback = changeSet.getRollback();
        // A null or empty rollback list adds no rollback block.
        if ((rollback == null) || (rollback.getChanges() == null) || rollback.getChanges().isEmpty()) {
            return forwardBody;
        }

        Object rollbackFilePathAttribute = changeSet.getAttribute("atomicRollbackFilePath");
        // A non-String attribute value counts as absent.
        String rollbackFilePath = (rollbackFilePathAttribute instanceof String) ? (String) rollbackFilePathAttribute : null;
        // A rollback file path takes precedence: the rollback changes are then not rendered to SQL
        // at all.
        if (rollbackFilePath != null) {
            // Quote a path containing whitespace so it stays whole; relativeToChangelog:true
            // is written only when the attribute says so.
            String emittedPath = rollbackFilePath.chars().anyMatch(Character::isWhitespace)
                    ? "\"" + rollbackFilePath + "\"" : rollbackFilePath;
            Object relativeToChangelog = changeSet.getAttribute("atomicRollbackRelativeToChangelog");
            // Only Boolean.TRUE adds the modifier; a String "true" does not.
            String modifier = Boolean.TRUE.equals(relativeToChangelog) ? " relativeToChangelog:true" : "";
            // Example: path 'r 1.sql' with the flag TRUE gives '-- rollbackSqlFile path:"r 1.sql"
            // relativeToChangelog:true'.
            return forwardBody + "-- rollbackSqlFile path:" + emittedPath + modifier + "\n";
        }

        Database database = serializationDatabase(changeSet);
        if (database == null) {
            Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogSerializer.class).fine(
                    "Skipping rollback emission for changeset " + changeSet.toString(false)
                            + ": no target database resolvable from changeset file path '"
                            + changeSet.getFilePath()
                            + "' and no DIFF_SNAPSHOT_DATABASE in scope.");
            return forwardBody;
        }
        // Statements keep the order of the rollback changes, then the order the generator returns
        // for each change.
        List<Sql> rollbackSqls = collectRollbackSqls(rollback, database);

        // If any rollback statement is slash-delimited, every statement is
        // normalized to the `/`-on-its-own-line form.
        boolean slashTerminated = rollbackSqls.stream()
                .anyMatch(sql -> SlashTerminator.isSlash(sql.getEndDelimiter()));

        StringBuilder builder = new StringBuilder(forwardBody);
        for (Sql sql : rollbackSqls) {
            appendRollbackLines(builder, terminated(sql, slashTerminated));
        }
        return builder.toString();
    }

    /**
     * Renders the rollback changes to SQL for the given database.
     */
    private static List<Sql> collectRollbackSqls(RollbackContainer rollback, Database database) {
        // A change whose generator returns null adds no statements.
        List<Sql> rollbackSqls = new ArrayList<>();
        for (Change rollbackChange : rollback.getChanges()) {
            Sql[] sqls = SqlGeneratorFactory.getInstance()
                    .generateSql(rollbackChange.generateStatements(database), database);
            if (sqls != null) {
                rollbackSqls.addAll(Arrays.asList(sqls));
            }
        }
        return rollbackSqls;
    }

    /**
     * Returns the statement text terminated according to {@code slashTerminated}.
     * In slash mode the statement closes with a bare `/` on its own line; a trailing
     * `;` is dropped unless the statement is a PL/SQL construct (which keeps its `;`
     * before the `/`). Otherwise the statement is terminated with its own end
     * delimiter, unless it already ends with it.
     */
    private static String terminated(Sql sql, boolean slashTerminated) {
        String statement = sql.toSql();
        String delimiter = sql.getEndDelimiter();
        if (slashTerminated) {
            // A slash-delimited statement is used as is, so its slash comes only from the appended
            // line. Any other delimiter is added first, then trimmed below when it is ';'.
            String body = (SlashTerminator.isSlash(delimiter)
                    ? statement : withDelimiter(statement, delimiter)).stripTrailing();
            if (body.endsWith(";") && !SqlPlusContentAnalyzer.isPlsqlConstruct(body)) {
                body = body.substring(0, body.length() - 1);
            }
            // Example: 'DROP TABLE t' with delimiter ';' becomes 'DROP TABLE t;', then 'DROP TABLE
            // t', then 'DROP TABLE t' followed by a '/' line.
            return body + "\n/";
        }
        return withDelimiter(statement, delimiter);
    }

    private static String withDelimiter(String statement, String delimiter) {
        // A null delimiter leaves the statement unterminated.
        if (delimiter == null) {
            return statement;
        }
        return statement.endsWith(delimiter) ? statement : statement + delimiter;
    }

    /**
     * Emits a multi-line rollback SQL statement as one {@code -- rollback } comment
     * line per source line.
     */
    private static void appendRollbackLines(StringBuilder builder, String fullSql) {
        // Normalize line separators so CRLF / CR input splits correctly and no
        // stray `\r` ends up in an emitted comment line.
        String normalized = fullSql.replace("\r\n", "\n").replace("\r", "\n");
        // Drop trailing newlines; interior blank lines are kept.
        while (normalized.endsWith("\n")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // Limit -1 keeps empty interior lines. Example: 'a\n\nb\n' gives '-- rollback a', '--
        // rollback ' and '-- rollback b'.
        for (String line : normalized.split("\n", -1)) {
            builder.append(ROLLBACK_LINE_PREFIX).append(line).append("\n");
        }
    }

    /**
     * Extends the header emitter with Pro-only `-- changeset` attributes
     * ({@code runWith}, {@code runWithSpoolFile}, {@code runOnChange},
     * {@code runAlways}).
     * <p>
     * When none are set the output is identical to the superclass output.
     */
    @Override
    public void createChangeSetInfo(ChangeSet changeSet, StringBuilder builder) {
        // Records where this header starts, so only text appended by the superclass can be
        // reopened.
        int startLen = builder.length();
        super.createChangeSetInfo(changeSet, builder);
        if (!hasProTokens(changeSet)) {
            return;
        }
        // The Pro tokens go on the same header line, and a newline then ends it again.
        reopenHeaderLine(builder, startLen);
        appendProTokens(builder, changeSet);
        builder.append("\n");
    }

    private static boolean hasProTokens(ChangeSet changeSet) {
        return StringUtils.isNotBlank(changeSet.getRunWith())
                || StringUtils.isNotBlank(changeSet.getRunWithSpoolFile())
                || changeSet.shouldRunOnChange()
                || changeSet.isAlwaysRun();
    }

    private static void reopenHeaderLine(StringBuilder builder, int startLen) {
        // Reopen the just-emitted `--changeset ...` line by removing its
        // terminating '\n', if the superclass appended anything.
        if ((builder.length() > startLen) && (builder.charAt(builder.length() - 1) == '\n')) {
            builder.setLength(builder.length() - 1);
        }
    }

    /**
     * Token order is fixed: runWith, runOnChange, runAlways, runWithSpoolFile. Example: runWith
     * 'x' plus runAlways gives ' runWith:x runAlways:true'.
     */
    private static void appendProTokens(StringBuilder builder, ChangeSet changeSet) {
        appendToken(builder, "runWith", changeSet.getRunWith());
        if (changeSet.shouldRunOnChange()) {
            appendToken(builder, "runOnChange", "true");
        }
        if (changeSet.isAlwaysRun()) {
            appendToken(builder, "runAlways", "true");
        }
        appendToken(builder, "runWithSpoolFile", changeSet.getRunWithSpoolFile());
    }

    private static void appendToken(StringBuilder builder, String name, String value) {
        // Null, empty or whitespace-only values add no token.
        if (StringUtils.isNotBlank(value)) {
            builder.append(" ").append(name).append(":").append(value);
        }
    }

    @Override
    public <T extends ChangeLogChild> void write(List<T> changeLogChildren, OutputStream out) throws IOException {
        // This one encoding is used for the header, each child and each separator newline.
        String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();

        // BufferedOutputStream with 64KB buffer
        BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 65536);
        // Each serialized child is followed by this one extra newline.
        byte[] newlineBytes = "\n".getBytes(encoding);

        int totalChildren = changeLogChildren.size();

        final int progressInterval = getProgressInterval(totalChildren);

        // Emit a progress banner only for a multi-changeset file.
        if (totalChildren > 1) {
            String startMsg = String.format("Writing %,d formatted SQL changeset(s)", totalChildren);
            Scope.getCurrentScope().getUI().sendMessage(startMsg);
        }

        // The header is written unless addFormattedSqlHeader=false is set in the scope.
        if (Scope.getCurrentScope().get("addFormattedSqlHeader", Boolean.TRUE)) {
            bufferedOut.write("-- liquibase formatted sql\n\n".getBytes(encoding));
        }

        int changeSetCount = 0;

        for (T child : changeLogChildren) {
            String formattedSql = serialize(child, true);
            bufferedOut.write(formattedSql.getBytes(encoding));
            bufferedOut.write(newlineBytes);

            changeSetCount++;

            // Periodic progress logging, plus the last record
            if ((totalChildren > 1) && ((changeSetCount % progressInterval == 0) || (changeSetCount == totalChildren))) {
                Scope.getCurrentScope().getLog(getClass()).info(
                        String.format("Written %,d of %,d changeset(s)", changeSetCount, totalChildren));
            }
        }

        // Flushes the buffered wrapper without closing it, so the caller's stream stays open.
        bufferedOut.flush();

        if (totalChildren > 1) {
            String completeMsg = String.format("%,d formatted SQL changeset(s) written", totalChildren);
            Scope.getCurrentScope().getUI().sendMessage(completeMsg);
        }
    }

    /**
     * Progress is logged about every tenth of the changesets, never at an interval of 0.
     */
    private static int getProgressInterval(int total) {
        return Math.max(1, total / 10);
    }
}
