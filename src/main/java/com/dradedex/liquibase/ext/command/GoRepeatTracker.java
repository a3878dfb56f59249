/*
 * Tracks SQL Server GO lines that carry a repeat count and tells which of them a changelog would
 * lose. listenTo hooks a callback into the splitter that records each counted GO with its batch
 * and the reader's line at that moment. onStatement marks every batch holding real SQL, and
 * unreproducible joins the two. listenTo must be called before the splitter reads, and
 * unreproducible after the last statement.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.util.SqlLeadingComments;
import com.dradedex.liquibase.ext.util.StreamingSqlStatementSplitter;

import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Records the SQL Server {@code GO <count>} lines of a script, which a changelog cannot repeat. A count other than 1
 * is unreproducible when its batch holds SQL.
 */
final class GoRepeatTracker {

    /** One {@code GO <count>} line: the count as written, the batch it repeats and its 1-based line. */
    record GoRepeat(String count, int batchIndex, int line) {

        String describe() {
            return "GO " + count + " at line " + line;
        }
    }

    /**
     * Passed through to SqlLeadingComments.classify when deciding whether a statement is only
     * comments.
     */
    private final boolean nestsBlockComments;
    private final List<GoRepeat> repeats = new ArrayList<>();
    private final Set<Integer> batchesWithSql = new HashSet<>();

    GoRepeatTracker(boolean nestsBlockComments) {
        this.nestsBlockComments = nestsBlockComments;
    }

    /** Records each counted GO line the splitter reads, with its line from the reader the splitter reads. */
    void listenTo(StreamingSqlStatementSplitter splitter, LineNumberReader reader) {
        splitter.reportGoRepeatCounts((count, batchIndex) ->
                repeats.add(new GoRepeat(count, batchIndex, reader.getLineNumber())));
    }

    void onStatement(String sql, int batchIndex) {
        // Statements whose leading content is not SQL leave their batch unmarked.
        if (SqlLeadingComments.classify(sql, false, nestsBlockComments) == SqlLeadingComments.LeadingContent.SQL) {
            batchesWithSql.add(batchIndex);
        }
    }

    List<GoRepeat> unreproducible() {
        List<GoRepeat> result = new ArrayList<>();
        for (GoRepeat repeat : repeats) {
            if (!isOne(repeat.count()) && batchesWithSql.contains(repeat.batchIndex())) {
                result.add(repeat);
            }
        }
        return result;
    }

    private static boolean isOne(String count) {
        // Leading zeros are dropped, so "001" counts as one. "0" becomes empty and "10" stays
        // "10", so both of those are kept as repeats.
        String digits = count.replaceFirst("^0+", "");
        return digits.equals("1");
    }
}
