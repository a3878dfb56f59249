package com.dradedex.liquibase.ext.rawsql;

import com.dradedex.liquibase.ext.tools.SqlPlusContentAnalyzer;
import com.dradedex.liquibase.ext.util.SqlLeadingComments;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.LiquibaseErrors;

/**
 * Stateful pipeline component that turns a stream of {@link SourceStatement}s and
 * {@link RollbackMarker}s into a populated {@link DatabaseChangeLog}.
 *
 * <p>Rules:</p>
 * <ul>
 *   <li>DML statements accumulate in a pending buffer and are flushed as a single
 *       {@link ChangeSet} when a DDL/UNRECOGNIZED/PLSQL_BLOCK or transaction-control statement is seen
 *       or at end of input.</li>
 *   <li>Each DDL/UNRECOGNIZED/PLSQL_BLOCK statement is emitted as its own ChangeSet.</li>
 *   <li>A transaction-control keyword appearing <em>inside</em> a PLSQL_BLOCK is an error when
 *       {@link #enableInBlockTxnControlCheck()} is set and {@link #allowInBlockTxnControl()} is not.</li>
 *   <li>A rollback marker attaches to the most recent pending DML statement, else to the most recently
 *       emitted ChangeSet; a marker with neither to attach to is an error.</li>
 * </ul>
 */
@SuppressWarnings({"java:S3776", "java:S1192"})
public class ChangeSetSynthesizer {

    private final DatabaseChangeLog changeLog;
    private final String filePath;
    /** Path named in log messages and diagnostics. */
    private final String sourceFilePath;
    /** Path cited in the synthesized changeset comments. */
    private final String commentSourcePath;
    private final DdlDmlClassifier classifier;
    private final String runWith;
    /** The {@code author} stamped onto the changesets emitted from this source file. */
    private final String author;

    private final java.util.List<SourceStatement> pendingDml = new java.util.ArrayList<>();
    /**
     * Rollback marker content chunks destined for the respective pending DML statement.
     * Each accepted marker appends its raw SQL chunk here while {@code pendingDml} is non-empty.
     */
    private final java.util.List<java.util.List<String>> pendingDmlMarkers = new java.util.ArrayList<>();

    /** Monotonic ID for each new ChangeSet in this file. */
    private int positionIndex = 1;

    /**
     * Occurrence counter per repeatable object id. The first object a file creates keeps its bare name;
     * every later object that reuses the name gets a {@code name~N} suffix.
     */
    private final java.util.Map<String, Integer> repeatableOccurrences = new java.util.HashMap<>();

    /** Most recently emitted ChangeSet — receives markers when no DML is pending. */
    private ChangeSet mostRecentChangeSet;

    private boolean checkInBlockTxnControl;
    private boolean allowInBlockTxnControl;
    private boolean allowTxnControlLoss;
    private final java.util.List<String> acceptedTxnControlLosses = new java.util.ArrayList<>();
    private final java.util.List<String> redundantTxnControlRemovals = new java.util.ArrayList<>();
    private boolean batchScopeGrouping;
    private boolean formattedSqlRoundTripCheck;
    private final java.util.List<Integer> formattedSqlMisreadLines = new java.util.ArrayList<>();

    /**
     * Bounds the number of round-trip passes over one DML batch; past it the remaining statements
     * are split by screening instead.
     */
    private static final int MAX_ROUND_TRIP_PASSES = 8;

    @SuppressWarnings("java:S4368")
    private java.util.function.Function<String, java.util.List<String>> rollbackMarkerSplitter;

    /**
     * Matches an inline {@code WITH FUNCTION}/{@code WITH PROCEDURE} declaration, whose body
     * carries statement terminators.
     */
    private static final java.util.regex.Pattern INLINE_PLSQL = java.util.regex.Pattern.compile(
        "\\bWITH\\s+(?:FUNCTION|PROCEDURE)\\b", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Source statements buffered for {@link #batchScopeGrouping}, closed as one group at a batch boundary. */
    private final java.util.List<SourceStatement> batchBuffer = new java.util.ArrayList<>();
    /** Rollback markers accepted while each buffered statement is current, parallel to {@link #batchBuffer}. */
    private final java.util.List<java.util.List<RollbackMarker>> batchBufferMarkers = new java.util.ArrayList<>();
    /** {@link SourceStatement#batchIndex()} of the batch the buffer currently holds. */
    private int currentBatchIndex;

    /**
     * Longest rendered length of a transaction-control statement quoted into a diagnostic. Keeps
     * a statement that carries a large literal in the clause from bloating the log warning or the
     * LB-CHG-0046 message. The {@code ...} suffix signals the rendering is not verbatim.
     */
    private static final int MAX_RENDERED_CLAUSE_LENGTH = 120;

    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath, DdlDmlClassifier classifier, String runWith, String author, String sourceFilePath) {
        // The diagnostics path is also cited in the changeset comments.
        this(changeLog, filePath, classifier, runWith, author, sourceFilePath, sourceFilePath);
    }

    /**
     * @param commentSourcePath path cited in the synthesized changeset comments
     */
    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath, DdlDmlClassifier classifier, String runWith, String author, String sourceFilePath, String commentSourcePath) {
        this.changeLog = changeLog;
        this.filePath = filePath;
        this.classifier = classifier;
        this.runWith = runWith;
        this.author = author;
        this.sourceFilePath = sourceFilePath;
        this.commentSourcePath = commentSourcePath;
    }

    // Uses filePath as the source path as well.
    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath, DdlDmlClassifier classifier, String runWith, String author) {
        this(changeLog, filePath, classifier, runWith, author, filePath);
    }

    // Uses the default author "raw-sql".
    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath, DdlDmlClassifier classifier, String runWith) {
        this(changeLog, filePath, classifier, runWith, "raw-sql");
    }

    // The option flags can only be switched on, and each setter returns this for chaining.
    public ChangeSetSynthesizer enableInBlockTxnControlCheck() {
        this.checkInBlockTxnControl = true;
        return this;
    }

    public ChangeSetSynthesizer allowInBlockTxnControl() {
        this.allowInBlockTxnControl = true;
        return this;
    }

    public ChangeSetSynthesizer enableBatchScopeGrouping() {
        this.batchScopeGrouping = true;
        return this;
    }

    public ChangeSetSynthesizer enableFormattedSqlRoundTripCheck() {
        this.formattedSqlRoundTripCheck = true;
        return this;
    }

    /**
     * Wires the splitter used to divide a rollback marker into its top-level statements, since
     * a marker may carry several. Without it each marker attaches whole, as a single rollback
     * statement.
     */
    public ChangeSetSynthesizer splitRollbackMarkersWith(java.util.function.Function<String, java.util.List<String>> splitter) {
        this.rollbackMarkerSplitter = splitter;
        return this;
    }

    public ChangeSetSynthesizer allowTxnControlLoss() {
        this.allowTxnControlLoss = true;
        return this;
    }

    /** The deletions AUTHORIZED by {@link #allowTxnControlLoss()}, one human-readable entry per
        statement, in source order. Empty unless that flag is set — {@link #redundantTxnControlRemovals()}
        holds the automatic ones. */
    public java.util.List<String> acceptedTxnControlLosses() {
        // The view reflects later additions and cannot be modified by callers.
        return java.util.Collections.unmodifiableList(acceptedTxnControlLosses);
    }

    /** The first line of each single-statement changeset whose SQL the formatted-SQL round trip
        misreads. Empty unless {@link #enableFormattedSqlRoundTripCheck()} is set. */
    public java.util.List<Integer> formattedSqlMisreadLines() {
        return java.util.Collections.unmodifiableList(formattedSqlMisreadLines);
    }

    /** The deletions MADE AUTOMATICALLY because the clause is redundant, one human-readable entry
        per statement, in source order. */
    public java.util.List<String> redundantTxnControlRemovals() {
        return java.util.Collections.unmodifiableList(redundantTxnControlRemovals);
    }

    /** Emits one {@link ChangeSet} per DDL/PLSQL statement, buffering a run of DML into a single
     *  ChangeSet. A transaction-control clause is removed or kept on its own, and any SQL it leaves
     *  behind is dispatched again as a statement of its own. Leading preprocessor markers are
     *  discarded first. */
    public void accept(SourceStatement s) throws ChangeLogParseException {
        SourceStatement cleaned = stripLeadingMarkers(s);
        if (cleaned == null) {
            return; // preprocessor-only fragment: nothing to emit
        }
        // Comment-only fragments are skipped; an unterminated block comment is warned about and
        // emitted as-is.
        SqlLeadingComments.LeadingContent leading =
                SqlLeadingComments.classify(cleaned.sql(), false, classifier.nestsBlockComments());
        if (leading == SqlLeadingComments.LeadingContent.COMMENT_ONLY) {
            logSkippedCommentOnly(cleaned);
            return;
        }
        if (leading == SqlLeadingComments.LeadingContent.UNTERMINATED_BLOCK_COMMENT) {
            warnUnterminatedBlockComment(cleaned);
        }
        if (!batchScopeGrouping) {
            runDispatchLoop(cleaned);
            return;
        }
        // A batch boundary closes the group before the next batch's first statement is buffered.
        bufferForBatch(cleaned);
    }

    /** Buffers {@code s} for batch grouping, first closing the group of any preceding batch. */
    private void bufferForBatch(SourceStatement s) throws ChangeLogParseException {
        // A change in batch index closes the previous group before this statement is buffered.
        // With an empty buffer the close does nothing.
        if (s.batchIndex() != currentBatchIndex) {
            closeBatch();
            currentBatchIndex = s.batchIndex();
        }
        batchBuffer.add(s);
        // Each statement gets its own marker slot, index-aligned with batchBuffer.
        batchBufferMarkers.add(new java.util.ArrayList<>());
    }

    private void runDispatchLoop(SourceStatement current) throws ChangeLogParseException {
        while (current != null) {
            // Each pass handles one leading transaction-control clause. The loop ends when
            // dispatch has nothing left over.
            current = dispatch(current);
        }
    }

    /** Routes one statement and returns the transaction-control remainder to dispatch next, else
     *  {@code null}. */
    private SourceStatement dispatch(SourceStatement s) throws ChangeLogParseException {
        StatementType type = classifier.classify(s.sql());
        switch (type) {
            case DDL, UNRECOGNIZED, PLSQL_BLOCK -> {
                emitBoundaryStatement(s, type);
            }
            case DML -> {
                pendingDml.add(s);
                // Every pending DML statement gets a marker slot, keeping pendingDmlMarkers
                // index-aligned with pendingDml.
                pendingDmlMarkers.add(new java.util.ArrayList<>());
            }
            case TRANSACTION_CONTROL -> {
                return handleTransactionControl(s);
            }
            case ROLLBACK_MARKER -> {
                // Rollback markers arrive through acceptMarker; nothing to emit here.
            }
            default -> throw new IllegalStateException("Unhandled StatementType: " + type);
        }
        return null;
    }

    /**
     * Flushes pending DML, then accounts for the leading transaction-control clause of {@code s}.
     * A clause whose end cannot be determined is emitted unchanged as its own changeset.
     *
     * @return the SQL after the clause, re-entered through the dispatch loop, or {@code null} when
     *         the clause is all there was
     */
    private SourceStatement handleTransactionControl(SourceStatement s) throws ChangeLogParseException {
        // Flushing first makes the clause end the running DML group, so DML before and after it
        // never share a changeset.
        flushPendingDml();
        int clauseEnd = peelClause(s.sql());
        // A non-positive end covers both an unfound end and a clause of zero length. Either way
        // the statement is kept whole.
        if (clauseEnd <= 0) {
            // The clause's end could not be found; emit the statement unchanged rather than lose SQL.
            warnUnboundedTransactionControl(s);
            emitSingleStatementChangeSet(s, StatementType.UNRECOGNIZED);
            return null;
        }
        // Here the clause precedes everything else the statement holds, so it may always be kept
        // as a changeset of its own.
        accountForTransactionControl(s, s.sql().substring(0, clauseEnd), clauseEnd, true);
        return remainderAfterClause(s, clauseEnd);
    }

    /** Finds where the leading transaction-control clause of {@code sql} ends — a non-positive value
     *  when that cannot be determined. */
    private int peelClause(String sql) {
        return TransactionControlPeeler.peel(sql, classifier.statementStartKeywords(), classifier.nestsBlockComments());
    }

    /**
     * Keeps a transaction mode that still governs the following changesets as a changeset of its
     * own; otherwise reports the clause as removed.
     *
     * @param preservable whether the clause may be kept as a changeset of its own
     */
    private void accountForTransactionControl(SourceStatement s, String clause, int clauseEnd, boolean preservable) throws ChangeLogParseException {
        // A clause is kept only when all three hold: keeping is allowed here, it sets a
        // transaction mode, and that mode outlasts the changeset.
        if (preservable && TransactionControlGroup.isTransactionMode(clause, classifier.nestsBlockComments())
                && transactionModeGovernsFollowingChangeSets()) {
            emitPreservedTransactionMode(s, clause, clauseEnd);
            return;
        }
        reportRemovedTransactionControl(s, clause, clauseEnd);
    }

    /**
     * Whether a transaction mode still applies to the changesets that follow it: the dialect keeps
     * the setting across changesets AND no native executor is bound.
     */
    private boolean transactionModeGovernsFollowingChangeSets() {
        return classifier.transactionModeSurvivesChangeSet() && !nativeExecutorBound();
    }

    /** Whether a {@code runWith} executor is set. */
    private boolean nativeExecutorBound() {
        // A blank runWith counts as no executor bound.
        return runWith != null && !runWith.isBlank();
    }

    /** Whether the clause is a transaction mode that would have been kept if no executor were bound. */
    private boolean refusedOnlyBecauseOfExecutor(String clause) {
        return TransactionControlGroup.isTransactionMode(clause, classifier.nestsBlockComments())
                && classifier.transactionModeSurvivesChangeSet()
                && nativeExecutorBound();
    }

    /**
     * Keeps a transaction-mode statement as an always-run changeset of its own, holding the stripped
     * clause and anchored at the statement's normalized start line.
     */
    private void emitPreservedTransactionMode(SourceStatement s, String clause, int clauseEnd) {
        int clauseStart = clauseStart(clause, classifier.nestsBlockComments());
        String range = renderClauseRange(s, clauseStart, clauseEnd);
        int start = normalizedStartLine(s);
        // The kept changeset spans from the normalized start to the line the clause ends on. Any
        // remainder is dispatched on its own lines.
        emitSingleStatementChangeSet(new SourceStatement(clause.strip(), start,
                start + countNewlines(s.sql(), clauseEnd)), StatementType.UNRECOGNIZED, true);
        Scope.getCurrentScope().getLog(getClass()).info(String.format(java.util.Locale.ROOT,
            "Kept transaction-control statement %s at line(s) %s of %s as its own changeset; "
                + "this dialect scopes the transaction mode to the connection, so it still applies "
                + "to the changesets that follow.",
            describeClause(clause.substring(clauseStart)), range, sourceFilePath));
    }

    /** Removes a clause, reporting what was removed and why. A clause that is neither redundant nor
        waived by {@link #allowTxnControlLoss()} is an error. */
    private void reportRemovedTransactionControl(SourceStatement s, String clause, int clauseEnd) throws ChangeLogParseException {
        int clauseStart = clauseStart(clause, classifier.nestsBlockComments());
        String rendered = describeClause(clause.substring(clauseStart));
        String range = renderClauseRange(s, clauseStart, clauseEnd);
        // A redundant clause is never an error, whatever the flags. It lands in
        // redundantTxnControlRemovals, not acceptedTxnControlLosses.
        if (TransactionControlGroup.of(clause, classifier.nestsBlockComments()) == TransactionControlGroup.REDUNDANT) {
            logRedundantRemoval(rendered, range);
            return;
        }
        if (!allowTxnControlLoss) {
            // The executor name is passed so the message can tie the refusal to runWith. The same
            // clause without an executor would have been kept.
            if (refusedOnlyBecauseOfExecutor(clause)) {
                throw LiquibaseErrors.enrich(new ChangeLogParseException((String) null), "LB-CHG-0047", sourceFilePath, rendered, range, runWith);
            }
            throw LiquibaseErrors.enrich(new ChangeLogParseException((String) null), "LB-CHG-0046", sourceFilePath, rendered, range);
        }
        warnAcceptedTxnControlLoss(rendered, range);
    }

    /** The offset the verb starts at within {@code clause}, so diagnostics quote the statement
        the user wrote rather than any whitespace or comment glued onto it. */
    private static int clauseStart(String clause, boolean nestedComments) {
        int start = SqlLeadingComments.leadingSqlOffset(clause, nestedComments);
        // When the clause holds nothing past comments and whitespace, the offset would reach its
        // end. Falling back to 0 keeps the quoted text non-empty.
        return start < clause.length() ? start : 0;
    }

    /** Renders a clause's line range relative to its statement, where {@code clauseEnd} is the
        clause's end offset within it. */
    private static String renderClauseRange(SourceStatement s, int clauseEnd) {
        return renderClauseRange(s, 0, clauseEnd);
    }

    /**
     * Renders a clause's line range relative to its statement, measured from the <em>clause's</em>
     * own first line so the range names the line the verb sits on rather than the first line of any
     * comment folded in ahead of it.
     */
    private static String renderClauseRange(SourceStatement s, int clauseStart, int clauseEnd) {
        int base = normalizedStartLine(s);
        // Example: a statement starting at normalized line 20 with one newline before clauseStart
        // and three before clauseEnd renders as "21-23".
        int first = base + countNewlines(s.sql(), clauseStart);
        int last = base + countNewlines(s.sql(), clauseEnd);
        return first == last ? String.valueOf(first) : first + "-" + last;
    }

    /** Logs a removal Liquibase performed on the author's behalf. */
    private void logRedundantRemoval(String rendered, String range) {
        redundantTxnControlRemovals.add(describeRemoval(rendered, range));
        Scope.getCurrentScope().getLog(getClass()).info(String.format(java.util.Locale.ROOT,
            "Removed transaction-control statement %s at line(s) %s of %s; Liquibase runs each "
                + "changeset in its own transaction, so the deployed result is unchanged.",
            rendered, range, sourceFilePath));
    }

    /** Warns that an explicitly-waived destructive change was applied, since the decorated
        changelog will not reproduce the transaction behavior the source statement defines. */
    private void warnAcceptedTxnControlLoss(String rendered, String range) {
        acceptedTxnControlLosses.add(describeRemoval(rendered, range));
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(java.util.Locale.ROOT,
            "Removed transaction-control statement %s at line(s) %s of %s because "
                + "--allow-txn-control-loss is set. The decorated changelog will NOT reproduce the "
                + "transaction behavior this statement defines, so the data it produces may differ "
                + "from running the original script.",
            rendered, range, sourceFilePath));
    }

    private static String describeRemoval(String rendered, String range) {
        return String.format(java.util.Locale.ROOT, "%s at line(s) %s", rendered, range);
    }

    private static String describeClause(String clause) {
        // Whitespace runs collapse to one space, so a multi-line clause quotes on a single log
        // line.
        String flattened = clause.trim().replaceAll("\\s+", " ");
        // Example: a 150-character flattened clause renders as its first 120 characters plus
        // "...", inside quotes.
        if (flattened.length() > MAX_RENDERED_CLAUSE_LENGTH) {
            flattened = flattened.substring(0, MAX_RENDERED_CLAUSE_LENGTH) + "...";
        }
        return "'" + flattened + "'";
    }

    /**
     * Emits a DDL, PL/SQL-block, or unrecognized statement, preceded by flushing any buffered DML.
     * A PL/SQL block first passes the in-block transaction-control check.
     */
    private void emitBoundaryStatement(SourceStatement s, StatementType type) throws ChangeLogParseException {
        if (type == StatementType.PLSQL_BLOCK) {
            enforceInBlockTxnControlContract(s);
        }
        // The in-block check runs before the flush. A rejected block therefore throws before the
        // pending DML is emitted.
        flushPendingDml();
        emitSingleStatementChangeSet(s, type);
    }

    /** Warns that a transaction-control clause's end could not be determined, so the statement is
        emitted unchanged. */
    private void warnUnboundedTransactionControl(SourceStatement s) {
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(java.util.Locale.ROOT,
            "Could not determine where the transaction-control statement ends at %s; emitting it "
                + "unchanged so no SQL is lost. Terminate the statement with a semicolon to have "
                + "it removed from the changelog.",
            renderRange(s)));
    }

    /**
     * The SQL that follows the transaction-control clause, bound to its own lines and with leading
     * markers stripped again.
     *
     * @return the remainder, or {@code null} when the clause was all there was
     */
    private SourceStatement remainderAfterClause(SourceStatement s, int i) {
        String sql = s.sql();
        // Whitespace after the clause is skipped, so the remainder starts at code and its start
        // line counts the newlines skipped.
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        if (i >= sql.length()) {
            return null;
        }
        String remainder = sql.substring(i);
        // A remainder with no SQL token left is dropped.
        SqlTokenScanner scanner = new SqlTokenScanner(remainder, classifier.nestsBlockComments());
        if (scanner.next() == null) {
            return null;
        }
        // Preprocessor markers may follow the clause; strip them as for a fresh statement.
        return stripLeadingMarkers(new SourceStatement(remainder, s.startLine() + countNewlines(sql, i), s.endLine(), s.batchIndex(), null));
    }

    /** Counts the newlines in {@code sql[0..end)}, so a statement that begins further into its
     *  fragment can still be placed against the lines it really occupies. */
    private static int countNewlines(String sql, int end) {
        int count = 0;
        for (int i = 0; i < end; i++) {
            if (sql.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Strips a leading {@code /} execute line and then a leading {@code GO} separator off a statement.
     *
     * @return the statement, or {@code null} when nothing remains
     */
    private static SourceStatement stripLeadingMarkers(SourceStatement s) {
        String rawStripped = stripLeadingExecuteMarker(s.sql());
        if (rawStripped == null || rawStripped.isEmpty()) {
            return null;
        }
        String stripped = stripLeadingGoMarker(rawStripped);
        if (stripped == null || stripped.isEmpty()) {
            return null;
        }
        // When nothing was stripped, the original instance is returned unchanged.
        if (stripped.equals(s.sql())) {
            return s;
        }
        return s.withSql(stripped);
    }

    /** Logs a comment-only fragment skipped during synthesis. */
    private void logSkippedCommentOnly(SourceStatement s) {
        Scope.getCurrentScope().getLog(getClass()).info(String.format(java.util.Locale.ROOT,
            "Skipped comment-only fragment at line(s) %s of %s; comments are not deployable statements.",
            renderNormalizedRange(s), sourceFilePath));
    }

    /** Warns that a fragment opens a block comment it never closes; the fragment is still emitted as-is. */
    private void warnUnterminatedBlockComment(SourceStatement s) {
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(java.util.Locale.ROOT,
            "Fragment at line(s) %s of %s opens a block comment that is never closed. Emitting it "
                + "as-is; check for a missing '*/' \u2014 any SQL after the opener is inside "
                + "the comment and will not be deployed.",
            renderNormalizedRange(s), sourceFilePath));
    }

    /** {@link #renderRange} over the normalized line range that {@link #emitBatch} actually writes. */
    private static String renderNormalizedRange(SourceStatement s) {
        // Spans the whole SQL from offset 0. The range starts at the normalized first line and
        // ends after the newlines the SQL holds.
        return renderClauseRange(s, s.sql().length());
    }

    /** Rejects a PL/SQL block holding a transaction-control keyword when the check is enabled and not waived. */
    private void enforceInBlockTxnControlContract(SourceStatement s) throws ChangeLogParseException {
        if (!checkInBlockTxnControl || allowInBlockTxnControl) {
            return;
        }
        TransactionControlDetector.Keyword hit = TransactionControlDetector.firstMatch(s.sql(), classifier.supportsAlternativeQuoting());
        if (hit == null) {
            return;
        }
        throw LiquibaseErrors.enrich(new ChangeLogParseException((String) null), "LB-CHG-0043", sourceFilePath, hit.name(), renderRange(s));
    }

    /**
     * Called when a rollback marker is seen in the stream. If pending DML exists, the marker content
     * attaches to the most recent pending DML statement; otherwise it attaches to the most recently
     * emitted ChangeSet. A marker with neither to attach to is an error.
     */
    public void acceptMarker(RollbackMarker m) throws ChangeLogParseException {
        // Under batch scope the marker belongs to the last buffered statement.
        if (batchScopeGrouping && !batchBuffer.isEmpty()) {
            // The marker joins the slot of the last buffered statement and is attached once the
            // batch closes.
            batchBufferMarkers.get(batchBufferMarkers.size() - 1).add(m);
            return;
        }
        attachMarker(m);
    }

    private void attachMarker(RollbackMarker m) throws ChangeLogParseException {
        if (!pendingDml.isEmpty()) {
            // Chunks are collected here and emitted only when the pending run is flushed into a
            // changeset.
            pendingDmlMarkers.get(pendingDmlMarkers.size() - 1).add(m.sql());
            return;
        }
        if (mostRecentChangeSet != null) {
            addRollbackChange(mostRecentChangeSet, m.sql());
            return;
        }
        // Reached only when no DML is pending and no changeset has been emitted yet.
        throw LiquibaseErrors.enrich(new ChangeLogParseException((String) null), "LB-CHG-0040", String.valueOf(m.line()));
    }

    /** End-of-input flush: closes any open batch, then emits the pending DML. */
    public void flush() throws ChangeLogParseException {
        // The batch is closed first because replaying an ungrouped batch can leave DML pending.
        // The flush that follows then emits it.
        closeBatch();
        flushPendingDml();
    }

    /**
     * Closes the open batch. A batch that requires grouping is emitted as one grouped changeset once
     * its transaction-control clauses are accounted for; any other batch is replayed statement by
     * statement. The buffer is detached first so a re-entrant boundary cannot re-close the same
     * statements.
     */
    private void closeBatch() throws ChangeLogParseException {
        if (batchBuffer.isEmpty()) {
            return;
        }
        // The copies are taken and the live buffers cleared before any emission. Nothing appended
        // while this batch is processed can mix into it.
        java.util.List<SourceStatement> batch = new java.util.ArrayList<>(batchBuffer);
        java.util.List<java.util.List<RollbackMarker>> batchMarkers = new java.util.ArrayList<>(batchBufferMarkers);
        batchBuffer.clear();
        batchBufferMarkers.clear();
        // Statements that do not need grouping go through the ordinary per-statement path.
        if (!requiresGrouping(batch)) {
            replayUngrouped(batch, batchMarkers);
            return;
        }
        // Settle any pre-batch DML before the grouped ChangeSet takes mostRecentChangeSet status, so
        // it does not swallow upstream rollback markers.
        flushPendingDml();
        java.util.List<SourceStatement> grouped = withoutTransactionControl(batch);
        // A batch holding only transaction-control clauses leaves nothing to group.
        if (grouped.isEmpty()) {
            return;
        }
        // This check runs on the stripped statements, so a leading clause is not mistaken for the
        // statement it precedes.
        enforceGroupableBatch(grouped);
        emitGroupedBatch(grouped, batchMarkers);
    }

    /**
     * Replays a closed batch through {@link #runDispatchLoop} so every statement is classified and
     * routed individually, attaching each statement's rollback markers immediately after it so they
     * bind in stream order.
     */
    private void replayUngrouped(java.util.List<SourceStatement> batch, java.util.List<java.util.List<RollbackMarker>> batchMarkers) throws ChangeLogParseException {
        for (int i = 0; i < batch.size(); i++) {
            runDispatchLoop(batch.get(i));
            for (RollbackMarker m : batchMarkers.get(i)) {
                attachMarker(m);
            }
        }
    }

    /**
     * True when the batch holds at least two statements and one of them is a T-SQL
     * {@code DECLARE @var}, whose variables the rest of the batch may use.
     */
    private boolean requiresGrouping(java.util.List<SourceStatement> batch) {
        // A single statement has no neighbours to share variables with, so it is never grouped.
        if (batch.size() < 2) {
            return false;
        }
        boolean nestedComments = classifier.nestsBlockComments();
        return batch.stream().anyMatch(s -> isTsqlVariableDeclare(declarationBody(s.sql()), nestedComments));
    }

    /** Strips a statement's leading transaction-control clauses, returning the remainder so the
     *  grouping check sees a {@code DECLARE} behind them. */
    private String declarationBody(String sql) {
        String body = sql;
        // Each pass peels one leading clause. An end that cannot be found returns what is left, so
        // the loop cannot spin on an unchanged body.
        while (classifier.classify(body) == StatementType.TRANSACTION_CONTROL) {
            int clauseEnd = peelClause(body);
            if (clauseEnd <= 0) {
                return body;
            }
            body = body.substring(clauseEnd);
        }
        return body;
    }

    /**
     * True when {@code sql} starts with a T-SQL variable declaration: a {@code DECLARE} keyword
     * followed, after whitespace or comments, by a {@code @name} token, as in
     * {@code DECLARE @id INT = 1;}.
     */
    private static boolean isTsqlVariableDeclare(String sql, boolean nestedComments) {
        if (sql == null) {
            return false;
        }
        int i = SqlLeadingComments.leadingSqlOffset(sql, nestedComments);
        if (!sql.regionMatches(true, i, "DECLARE", 0, "DECLARE".length())) {
            return false;
        }
        i += "DECLARE".length();
        int afterKeyword = SqlLeadingComments.leadingSqlOffset(sql, i, nestedComments);
        // afterKeyword > i requires whitespace or a comment after DECLARE. "DECLARE@x" and
        // "DECLARED @x" are therefore not treated as variable declarations.
        return afterKeyword > i && afterKeyword < sql.length() && sql.charAt(afterKeyword) == '@';
    }

    private void flushPendingDml() {
        if (pendingDml.isEmpty()) {
            return;
        }
        java.util.List<SourceStatement> pending = new java.util.ArrayList<>(pendingDml);
        java.util.List<java.util.List<String>> markers = new java.util.ArrayList<>(pendingDmlMarkers);
        pendingDml.clear();
        pendingDmlMarkers.clear();
        // A lone statement is checked after emission by recordIfMisreadAlone, so only runs of two
        // or more are split here.
        if (formattedSqlRoundTripCheck && pending.size() > 1) {
            // Split at every statement the formatted-SQL round trip misreads.
            emitRoundTripSafeBatches(pending, markers);
            return;
        }
        emitBatch(pending, markers, StatementType.DML);
    }

    /**
     * Splits a DML batch into the contiguous runs that read back as themselves and emits each run
     * as one ChangeSet. A statement that is misread in its run is emitted as a ChangeSet of its own.
     */
    private void emitRoundTripSafeBatches(java.util.List<SourceStatement> pending,
                                          java.util.List<java.util.List<String>> markers) {
        int from = 0;
        int passes = 0;
        while (from < pending.size()) {
            // Every pass emits at least one statement or ends the loop, so the loop always
            // finishes. The cap only bounds how often the shrinking tail is re-serialized and
            // re-checked. After 8 passes the cheaper per-statement screen takes over.
            if (passes == MAX_ROUND_TRIP_PASSES) {
                // Past the pass limit, every statement the screen flags gets a ChangeSet of its own.
                emitAfterPassLimit(pending.subList(from, pending.size()), markers.subList(from, pending.size()));
                return;
            }
            java.util.List<String> rest = pending.subList(from, pending.size()).stream()
                    .map(s -> sqlFor(s, StatementType.DML))
                    .collect(java.util.stream.Collectors.toList());
            int misread = FormattedSqlRoundTrip.firstMisreadStatement(rest);
            from = emitPrefixAndMisread(pending, markers, from, misread);
            passes++;
        }
    }

    /** Emits the run before the misread statement (when non-empty), then — when {@code misread}
        is not negative — the misread statement as a ChangeSet of its own. Returns the index the
        caller resumes from. */
    private int emitPrefixAndMisread(java.util.List<SourceStatement> pending,
                                     java.util.List<java.util.List<String>> markers,
                                     int from, int misread) {
        // misread is an index into rest, which starts at from, so it is shifted back into pending.
        // Example: from 3 and misread 2 isolate pending[5] after emitting pending[3..5).
        int end = misread < 0 ? pending.size() : from + misread;
        if (end > from) {
            emitBatch(pending.subList(from, end), markers.subList(from, end), StatementType.DML);
        }
        if (misread < 0) {
            return end;
        }
        emitIsolated(pending, markers, end);
        return end + 1;
    }

    /** Emits one statement as its own ChangeSet and logs it when that ChangeSet is not itself
        misread. */
    private void emitIsolated(java.util.List<SourceStatement> pending,
                              java.util.List<java.util.List<String>> markers, int index) {
        // emitBatch records the line through recordIfMisreadAlone when even the lone statement is
        // misread. A changed list size means isolation did not help, so the "written on its own"
        // message is skipped.
        int misreadsBefore = formattedSqlMisreadLines.size();
        emitBatch(pending.subList(index, index + 1), markers.subList(index, index + 1), StatementType.DML);
        if (formattedSqlMisreadLines.size() == misreadsBefore) {
            logSeparatedStatement(pending, index);
        }
    }

    /**
     * Fail-safe for batches that overrun {@link #MAX_ROUND_TRIP_PASSES}: every statement the screen
     * flags is emitted as a ChangeSet of its own, and the runs between them as one ChangeSet each.
     */
    private void emitAfterPassLimit(java.util.List<SourceStatement> pending,
                                    java.util.List<java.util.List<String>> markers) {
        int runStart = 0;
        for (int i = 0; i < pending.size(); i++) {
            String sql = sqlFor(pending.get(i), StatementType.DML);
            // Statements the screen passes stay in the current run.
            if (!FormattedSqlRoundTrip.mayBeMisread(sql)) {
                continue;
            }
            if (i > runStart) {
                emitBatch(pending.subList(runStart, i), markers.subList(runStart, i), StatementType.DML);
            }
            emitIsolated(pending, markers, i);
            runStart = i + 1;
        }
        if (runStart < pending.size()) {
            emitBatch(pending.subList(runStart, pending.size()), markers.subList(runStart, pending.size()), StatementType.DML);
        }
    }

    /** Reports a statement isolated into its own ChangeSet because the formatted-SQL round trip
     *  would otherwise split it differently. */
    private void logSeparatedStatement(java.util.List<SourceStatement> pending, int index) {
        Scope.getCurrentScope().getLog(ChangeSetSynthesizer.class).info(
                "The DML statement at line " + normalizedStartLine(pending.get(index)) + " of " + sourceFilePath
                        + " is written as a changeset of its own: in one formatted SQL changeset with the statements around it, update would split it differently from the source.");
    }

    /** Rejects a batch to be grouped when one of its statements requires a batch of its own. */
    private void enforceGroupableBatch(java.util.List<SourceStatement> batch) throws ChangeLogParseException {
        for (int i = 0; i < batch.size(); i++) {
            SourceStatement s = batch.get(i);
            // The error names both the whole batch's lines and the offending statement's lines.
            if (classifier.requiresOwnBatch(s.sql())) {
                throw LiquibaseErrors.enrich(new ChangeLogParseException((String) null), "LB-CHG-0045",
                        sourceFilePath, renderLineLabel(normalizedStartLine(batch.get(0)), batch.get(batch.size() - 1).endLine()),
                        renderLineLabel(normalizedStartLine(s), s.endLine()));
            }
        }
    }

    /**
     * Returns the closed batch with every leading transaction-control clause accounted for and
     * removed. Only a clause ahead of the first surviving statement may be kept as a changeset of
     * its own.
     *
     * @return the group's remaining statements, or empty when nothing remains
     */
    private java.util.List<SourceStatement> withoutTransactionControl(java.util.List<SourceStatement> batch) throws ChangeLogParseException {
        java.util.List<SourceStatement> kept = new java.util.ArrayList<>(batch.size());
        for (SourceStatement s : batch) {
            // Only while nothing has survived may a clause be kept as its own changeset. A mode
            // found after the first surviving statement is reported as removed instead.
            SourceStatement survivor = accountedRemainder(s, kept.isEmpty());
            if (survivor != null) {
                kept.add(survivor);
            }
        }
        return kept;
    }

    /**
     * Accounts for a statement's leading transaction-control clauses one at a time and returns what
     * survives, or the statement unchanged when a clause's end cannot be determined.
     */
    private SourceStatement accountedRemainder(SourceStatement s, boolean preservable) throws ChangeLogParseException {
        SourceStatement current = s;
        while (current != null && classifier.classify(current.sql()) == StatementType.TRANSACTION_CONTROL) {
            int clauseEnd = peelClause(current.sql());
            if (clauseEnd <= 0) {
                warnUnboundedTransactionControl(current);
                return current;
            }
            accountForTransactionControl(current, current.sql().substring(0, clauseEnd), clauseEnd, preservable);
            current = remainderAfterClause(current, clauseEnd);
        }
        return current;
    }

    /**
     * Emits one DDL ChangeSet for the whole batch, then attaches the accumulated markers flattened
     * in REVERSE source order, so the first rollback work to run undoes the last statement applied.
     */
    private void emitGroupedBatch(java.util.List<SourceStatement> batch, java.util.List<java.util.List<RollbackMarker>> batchMarkers) {
        SourceStatement first = batch.get(0);
        SourceStatement last = batch.get(batch.size() - 1);
        SourceStatement grouped = new SourceStatement(groupedSql(batch), first.startLine(), last.endLine(), first.batchIndex(), null);
        java.util.List<String> flattened = flattenMarkersInReverse(batchMarkers);
        java.util.List<SourceStatement> wrapped = java.util.List.of(grouped);
        java.util.List<java.util.List<String>> wrappedMarkers = java.util.List.of(new java.util.ArrayList<>());
        // The single wrapped slot carries no markers, so emitBatch attaches no rollback and issues
        // no partial-coverage warning. The batch's markers are added just below instead.
        emitBatch(wrapped, wrappedMarkers, StatementType.DDL, normalizedStartLine(first), false);
        for (String chunk : flattened) {
            // mostRecentChangeSet is the grouped changeset that emitBatch has just registered.
            addRollbackChange(mostRecentChangeSet, chunk);
        }
    }

    /** Every raw chunk marker flattened in reverse source order, so rollback undoes the final
     *  statement first. */
    private static java.util.List<String> flattenMarkersInReverse(java.util.List<java.util.List<RollbackMarker>> batchMarkers) {
        java.util.List<String> flattened = new java.util.ArrayList<>();
        // Example: markers [[a], [b, c]] flatten to b, c, a. Statements are reversed, but markers
        // within one statement keep source order.
        for (int i = batchMarkers.size() - 1; i >= 0; i--) {
            for (RollbackMarker m : batchMarkers.get(i)) {
                flattened.add(m.sql());
            }
        }
        return flattened;
    }

    /** The batch's statements concatenated in source order: each statement's raw text, or its SQL
     *  terminated with {@code ;} when no raw text is kept. */
    private static String groupedSql(java.util.List<SourceStatement> batch) {
        StringBuilder body = new StringBuilder();
        for (SourceStatement s : batch) {
            // A statement without raw text has its terminator restored so the joined batch still
            // separates statements.
            String region = s.rawText() != null ? s.rawText() : s.sql() + ';';
            // Separate adjacent regions with a newline when neither side has whitespace there.
            if (body.length() > 0 && !endsWithWhitespace(body) && !startsWithWhitespace(region)) {
                body.append('\n');
            }
            body.append(region);
        }
        return body.toString().trim();
    }

    private static boolean endsWithWhitespace(CharSequence text) {
        return text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1));
    }

    private static boolean startsWithWhitespace(String text) {
        return !text.isEmpty() && Character.isWhitespace(text.charAt(0));
    }

    /** Builds and emits one ChangeSet wrapping the single {@code statement}. */
    private void emitSingleStatementChangeSet(SourceStatement s, StatementType type) {
        emitSingleStatementChangeSet(s, type, false);
    }

    /** As {@link #emitSingleStatementChangeSet(SourceStatement, StatementType)} but carrying an
     *  explicit {@code alwaysRun}. */
    private void emitSingleStatementChangeSet(SourceStatement s, StatementType type, boolean alwaysRun) {
        emitBatch(java.util.List.of(s), java.util.List.of(new java.util.ArrayList<>()), type, normalizedStartLine(s), alwaysRun);
    }

    /**
     * Builds and emits one ChangeSet wrapping the batch of statements (all of the same StatementType),
     * starting at the first statement's normalized start line.
     */
    private void emitBatch(java.util.List<SourceStatement> statements, java.util.List<java.util.List<String>> perStatementMarkers, StatementType type) {
        emitBatch(statements, perStatementMarkers, type, normalizedStartLine(statements.get(0)), false);
    }

    /** Builds and emits one ChangeSet. {@code firstLine} is the changeset-level source line, supplied
     *  explicitly rather than read from {@code statements.get(0)}. A single repeatable statement takes
     *  an object-name id and runs on change; any other ChangeSet takes the next positional id. */
    private void emitBatch(java.util.List<SourceStatement> statements, java.util.List<java.util.List<String>> perStatementMarkers, StatementType type, int firstLine, boolean alwaysRun) {
        // Only a single-statement ChangeSet takes a name-derived id.
        String repeatableId = statements.size() == 1
                ? repeatableChangeSetId(statements.get(0), firstLine) : null;
        boolean repeatable = repeatableId != null;
        // positionIndex advances only for positional ids, so repeatable changesets leave no gaps
        // in the 1, 2, 3 sequence.
        ChangeSet cs = new SynthesizedRawSqlChangeSet(repeatable ? repeatableId : String.valueOf(positionIndex++),
                author,
                filePath,
                runWith, alwaysRun, repeatable, changeLog);
        // Synthesized ChangeSets always fail on error.
        cs.setFailOnError(Boolean.TRUE);
        cs.setAttribute("RAW_SQL_SYNTHESIZED", Boolean.TRUE);

        for (int i = 0; i < statements.size(); i++) {
            SourceStatement s = statements.get(i);
            // Only the first change uses the caller's line. Later statements in a batch each use
            // their own normalized start.
            cs.addChange(buildRawSqlChange(s, type, i == 0 ? firstLine : normalizedStartLine(s)));
        }
        // The comment names the full line range covered by all statements in this ChangeSet.
        attachLineRangeComment(cs, statements, firstLine);
        attachRollbackContent(cs, statements, perStatementMarkers);
        changeLog.addChangeSet(cs);
        // From here on, markers arriving with no DML pending attach to this changeset.
        mostRecentChangeSet = cs;
        recordIfMisreadAlone(statements, type, firstLine);
    }

    /**
     * Verifies a lone non-PL/SQL statement reads back as itself through the formatted-SQL round
     * trip. Grouped statements are checked and split at batch close instead, where their
     * neighbours are known.
     */
    private void recordIfMisreadAlone(java.util.List<SourceStatement> statements, StatementType type, int firstLine) {
        // PL/SQL blocks are left out of the round-trip check.
        if (formattedSqlRoundTripCheck && statements.size() == 1 && type != StatementType.PLSQL_BLOCK
                && FormattedSqlRoundTrip.firstMisreadStatement(java.util.List.of(sqlFor(statements.get(0), type))) >= 0) {
            formattedSqlMisreadLines.add(firstLine);
        }
    }

    /** The ChangeSet id for a repeatable statement, or {@code null} to emit positionally. A repeatable
     *  statement whose object name cannot be read is logged with a warning. */
    private String repeatableChangeSetId(SourceStatement statement, int firstLine) {
        String objectId = classifier.repeatableObjectId(statement.sql());
        // A null id means positional emission. The warning fires only when the statement is
        // repeatable but its name cannot be read.
        if (objectId == null) {
            if (classifier.isRepeatable(statement.sql())) {
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(java.util.Locale.ROOT,
                        "Could not read the object name of the repeatable statement at line %d of %s; "
                                + "emitting it as an ordinary changeset that does not re-run when edited.",
                        firstLine, sourceFilePath));
            }
            return null;
        }
        // merge returns the count after this occurrence: the first object named "x" gets 1 and
        // keeps the bare id "x"; the second gets 2 and becomes "x~2".
        int occurrence = repeatableOccurrences.merge(objectId, 1, Integer::sum);
        if (occurrence == 1) {
            return objectId;
        }
        // The suffixed id goes through capChangeSetId, which may shorten it.
        return AbstractDdlDmlClassifier.capChangeSetId(objectId + "~" + occurrence);
    }

    private void attachLineRangeComment(ChangeSet cs, java.util.List<SourceStatement> statements, int firstLine) {
        // The range ends at the last statement's raw end line but starts at the caller's
        // normalized first line.
        int lastLine = statements.get(statements.size() - 1).endLine();
        cs.setComments(renderLineLabel(firstLine, lastLine) + " of " + commentSourcePath);
    }

    /**
     * The statement's first line, shifted down by the lines its recorded range spans beyond the
     * lines its SQL text holds.
     */
    private static int normalizedStartLine(SourceStatement s) {
        // Example: startLine 10 and endLine 14 span 5 lines, but SQL holding 2 newlines fills only
        // 3, so 2 lines were swallowed (leading blank or marker lines stripped earlier) and the
        // start becomes 12. When the SQL holds as many newlines as the range or more, the result
        // stays at startLine.
        int swallowed = (s.endLine() - s.startLine() + 1) - (1 + countNewlines(s.sql()));
        return swallowed > 0 ? s.startLine() + swallowed : s.startLine();
    }

    /** Counts the newlines in {@code s}. */
    private static int countNewlines(String s) {
        return countNewlines(s, s.length());
    }

    /**
     * Flattens the accumulated marker chunks into the ChangeSet's rollback block and, when the
     * chunks cover only a subset of the source statements, emits a
     * {@code partial-coverage} warning so the runtime caveat is visible rather than a silent skip.
     * Total coverage (all statements carry markers) produces no warning.
     */
    private void attachRollbackContent(ChangeSet cs, java.util.List<SourceStatement> statements, java.util.List<java.util.List<String>> perStatementMarkers) {
        // When no statement carries a marker, no rollback is written and no coverage warning is
        // issued.
        if (perStatementMarkers.stream().noneMatch(m -> !m.isEmpty())) {
            return;
        }
        // perStatementMarkers is index-aligned with statements, so emit rollback SQL in REVERSE source
        // order: the last statement applied is undone first.
        for (int i = perStatementMarkers.size() - 1; i >= 0; i--) {
            for (String rbSql : perStatementMarkers.get(i)) {
                addRollbackChange(cs, rbSql);
            }
        }
        warnIfPartialCoverage(cs, statements, perStatementMarkers);
    }

    /**
     * Emits a {@code partial-coverage} warning naming every source statement in the emitted
     * ChangeSet that lacks a paired rollback marker. Silent when every statement carries markers.
     */
    private void warnIfPartialCoverage(ChangeSet cs, java.util.List<SourceStatement> statements, java.util.List<java.util.List<String>> perStatementMarkers) {
        java.util.List<String> unmarkedRanges = new java.util.ArrayList<>();
        for (int i = 0; i < statements.size(); i++) {
            if (perStatementMarkers.get(i).isEmpty()) {
                // Unmarked statements are named by their recorded line range, not the normalized
                // one.
                unmarkedRanges.add(renderRange(statements.get(i)));
            }
        }
        if (unmarkedRanges.isEmpty()) {
            return;
        }
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(java.util.Locale.ROOT,
            "Changeset %s::%s::%s has partial rollback coverage. "
                + "Lines without rollback markers: %s. "
                + "`liquibase rollback` against this changeset may leave the schema in an inconsistent state.",
            cs.getFilePath(),
            cs.getId(),
            cs.getAuthor(),
            String.join(", ", unmarkedRanges)));
    }

    /**
     * Renders a source line-range label: {@code line N} for a singleton span, {@code lines N-M} for
     * a multi-line span. Shared by {@link #attachLineRangeComment} and {@link #enforceGroupableBatch}.
     */
    private static String renderLineLabel(int startLine, int endLine) {
        if (startLine == endLine) {
            return "line " + startLine;
        }
        return "lines " + startLine + "-" + endLine;
    }

    /**
     * Renders a {@link SourceStatement}'s line-range span as {@code N} for a singleton span
     * ({@code startLine == endLine}) or {@code N-M} for a multi-line span.
     */
    private static String renderRange(SourceStatement s) {
        if (s.startLine() == s.endLine()) {
            return String.valueOf(s.startLine());
        }
        return s.startLine() + "-" + s.endLine();
    }

    /** Adds rollback SQL to the given ChangeSet, one change per statement from {@link #rollbackStatements}. */
    private void addRollbackChange(ChangeSet cs, String rbSql) {
        for (String statement : rollbackStatements(rbSql)) {
            addRollbackStatement(cs, statement);
        }
    }

    /**
     * The statements to file as rollback. Without a splitter the marker stays whole. With one, the
     * marker also stays whole when splitting leaves nothing, leaves it unchanged, or may have cut
     * through PL/SQL.
     */
    private java.util.List<String> rollbackStatements(String sql) {
        // Without a splitter the marker is filed as one rollback statement, exactly as written.
        if (rollbackMarkerSplitter == null) {
            return java.util.List.of(sql);
        }
        // Blank pieces are discarded before the pieces are counted.
        java.util.List<String> statements = rollbackMarkerSplitter.apply(sql).stream()
                .filter(s -> !s.isBlank())
                .collect(java.util.stream.Collectors.toList());
        // Among several pieces, those without any code token (comments only) are dropped.
        if (statements.size() > 1) {
            // lastSignificantEnd returns 0 for a piece with no code token, so comment-only pieces
            // are dropped. With one piece this is skipped, so a lone comment-only marker is still
            // kept.
            statements.removeIf(s -> lastSignificantEnd(s, classifier) == 0);
        }
        // A single piece equal to the marker minus one trailing ";" counts as unsplit, and the
        // marker's own text, terminator included, is filed instead.
        boolean unsplit = statements.size() == 1
                && statements.get(0).trim().equals(withoutFinalSemicolon(sql));
        // A PL/SQL cut is checked only for a real split into pieces. An empty or unsplit result
        // already falls back to the whole marker.
        boolean mayCutPlsql = !statements.isEmpty() && !unsplit && mayHaveCutPlsql(sql, statements);
        if (statements.isEmpty() || unsplit || mayCutPlsql) {
            return java.util.List.of(sql);
        }
        return statements;
    }

    /**
     * Whether splitting into several pieces may have cut through PL/SQL: the marker holds an inline
     * {@code WITH FUNCTION}/{@code PROCEDURE}, or a piece is a PL/SQL construct.
     */
    private static boolean mayHaveCutPlsql(String marker, java.util.List<String> statements) {
        // One piece or none cannot have cut anything apart.
        if (statements.size() <= 1) {
            return false;
        }
        return INLINE_PLSQL.matcher(marker).find()
                || statements.stream().anyMatch(SqlPlusContentAnalyzer::isPlsqlConstruct);
    }

    /** The trimmed SQL without one final {@code ;}. */
    private static String withoutFinalSemicolon(String sql) {
        String trimmed = sql.trim();
        // Example: "  DROP TABLE t ;  " becomes "DROP TABLE t".
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }

    private void addRollbackStatement(ChangeSet cs, String rbSql) {
        StatementType type = classifier.classify(rbSql);
        SynthesizedRawSqlChange rc = new SynthesizedRawSqlChange();
        rc.setSql(sqlFor(rbSql, type));
        // Each rollback change holds one statement, so it is run whole, comments included.
        rc.setSplitStatements(Boolean.FALSE);
        rc.setStripComments(Boolean.FALSE);
        rc.setEndDelimiter(endDelimiterFor(type));
        cs.getRollback().getChanges().add(rc);
    }

    private SynthesizedRawSqlChange buildRawSqlChange(SourceStatement s, StatementType type, int startLine) {
        SynthesizedRawSqlChange rc = new SynthesizedRawSqlChange();
        rc.setSql(sqlFor(s, type));
        // Each change holds exactly one statement, so it is run as written.
        rc.setSplitStatements(Boolean.FALSE);
        rc.setStripComments(Boolean.FALSE);
        rc.setEndDelimiter(endDelimiterFor(type));
        rc.setSourceLine(startLine);
        return rc;
    }

    private String sqlFor(SourceStatement s, StatementType type) {
        return sqlFor(s.sql(), type);
    }

    /** A PL/SQL block whose last code token is not {@code ;} gets one appended right after that token. */
    private String sqlFor(String sql, StatementType type) {
        if (type != StatementType.PLSQL_BLOCK) {
            return sql;
        }
        int end = lastSignificantEnd(sql, classifier);
        // end 0 means a block holding only comments or whitespace, which is left untouched; this
        // also keeps charAt(end - 1) in range. Example: "BEGIN NULL; END -- done" becomes "BEGIN
        // NULL; END; -- done".
        if (end != 0 && sql.charAt(end - 1) != ';') {
            return sql.substring(0, end) + ";" + sql.substring(end);
        }
        return sql;
    }

    private static int lastSignificantEnd(String sql, DdlDmlClassifier dialect) {
        return lastSignificantEnd(sql, dialect.supportsAlternativeQuoting(), dialect.nestsBlockComments());
    }

    /** The end offset of the last code token in {@code sql}, skipping comments and whitespace; 0 when there is none. */
    static int lastSignificantEnd(String sql, boolean alternativeQuoting, boolean nestedComments) {
        int len = sql.length();
        int end = 0;
        int i = 0;
        while (i < len) {
            int afterComment = skipCommentAt(sql, i, len, nestedComments);
            if (afterComment > i) {
                i = afterComment;
                continue;
            }
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
                continue;
            }
            i = skipCodeToken(sql, i, len, alternativeQuoting);
            // end moves only past code tokens. Trailing comments and whitespace do not count: "x;
            // -- c" gives 2.
            end = i;
        }
        return end;
    }

    /** The offset after a comment starting at {@code i}, or {@code i} when none starts there. */
    private static int skipCommentAt(String sql, int i, int len, boolean nestedComments) {
        // A final single character cannot open a two-character comment.
        if (i + 1 >= len) {
            return i;
        }
        char c = sql.charAt(i);
        char next = sql.charAt(i + 1);
        if (c == '-' && next == '-') {
            return SqlScanSupport.skipLineComment(sql, i + 2, len);
        }
        if (c == '/' && next == '*') {
            return SqlScanSupport.skipBlockComment(sql, i + 2, len, nestedComments);
        }
        return i;
    }

    /** The offset after the quoted literal or identifier, or single character, starting at {@code i}. */
    private static int skipCodeToken(String sql, int i, int len, boolean alternativeQuoting) {
        // Scanning resumes past the q and its opening quote character.
        if (alternativeQuoting && SqlScanSupport.isQQuoteStart(sql, i)) {
            return SqlScanSupport.skipQQuoted(sql, i + 2, len);
        }
        switch (sql.charAt(i)) {
            case '"':
                return SqlScanSupport.skipDoubleQuoted(sql, i + 1, len);
            case '\'':
                return SqlScanSupport.skipSingleQuoted(sql, i + 1, len);
            case '[':
                return SqlScanSupport.skipBracketed(sql, i + 1, len);
            default:
                // Any other character is a one-character token.
                return i + 1;
        }
    }

    private String endDelimiterFor(StatementType type) {
        if (type == StatementType.PLSQL_BLOCK) {
            // Only PL/SQL blocks take the dialect's block delimiter. Every other type ends with
            // ";".
            return classifier.plsqlBlockEndDelimiter();
        }
        return ";";
    }

    /** Drops a leading {@code GO} separator (not part of a longer word) and the whitespace after it. */
    private static String stripLeadingGoMarker(String sql) {
        if (sql == null || sql.length() < 2) {
            return sql;
        }
        // regionMatches with ignoreCase true accepts "go", "Go" and "GO".
        if (!sql.regionMatches(true, 0, "GO", 0, 2)) {
            return sql;
        }
        // GO followed by a letter, digit or underscore is part of a longer word such as GOTO and
        // is kept.
        if (sql.length() > 2 && (Character.isLetterOrDigit(sql.charAt(2)) || sql.charAt(2) == '_')) {
            return sql;
        }
        // A bare "GO" leaves nothing, so the fragment is dropped.
        if (sql.length() == 2) {
            return "";
        }
        int i = 2;
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        if (i >= sql.length()) {
            return "";
        }
        return sql.substring(i);
    }

    /** Drops a leading line holding only a {@code /} execute marker. */
    private static String stripLeadingExecuteMarker(String sql) {
        if (sql == null) {
            return null;
        }
        int i = 0;
        int len = sql.length();
        while (i < len && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        // Text with no leading "/" after whitespace is returned unchanged.
        if (i >= len || sql.charAt(i) != '/') {
            return sql;
        }
        int j = i + 1;
        while (j < len && (sql.charAt(j) == ' ' || sql.charAt(j) == '\t')) {
            j++;
        }
        // A "/" with only blanks after it leaves nothing, and the caller then drops the fragment.
        if (j >= len) {
            return "";
        }
        char c = sql.charAt(j);
        if (c != '\n' && c != '\r') {
            return sql;
        }
        // CRLF is consumed as one line break, so no lone "\n" is left at the start.
        if (c == '\r' && j + 1 < len && sql.charAt(j + 1) == '\n') {
            j += 2;
        } else {
            j++;
        }
        return sql.substring(j);
    }
}
