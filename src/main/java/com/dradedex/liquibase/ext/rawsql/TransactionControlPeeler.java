package com.dradedex.liquibase.ext.rawsql;

import java.util.Locale;
import java.util.Set;

/**
 * Engine-agnostic scanner that, given a SQL statement text beginning with a
 * transaction-control keyword, decides whether the statement consists of a
 * leading transaction-control clause followed by a trailing statement.
 *
 * <p>Recognised leading forms:
 * <ul>
 *   <li>{@code BEGIN [DISTRIBUTED] {TRAN|TRANS|TRANSACTION} [name] [WITH MARK ['description']]}</li>
 *   <li>{@code SAVE {TRAN|TRANSACTION} name}</li>
 *   <li>{@code SAVEPOINT name}</li>
 *   <li>{@code COMMIT [{TRAN|TRANSACTION} [name] | WORK] [COMMENT 'text'] [WRITE ...]
 *       [FORCE 'id' [, n]] [WITH (DELAYED_DURABILITY = {ON|OFF})]}</li>
 *   <li>{@code ROLLBACK [{TRAN|TRANSACTION} | WORK] [TO [SAVEPOINT] name | name] [FORCE 'id' [, n]]}</li>
 *   <li>{@code SET TRANSACTION {NAME 'label' | ISOLATION LEVEL ... | READ ... | USE ROLLBACK SEGMENT name}}</li>
 * </ul>
 *
 * <p>When no transaction-control prefix can be confirmed, {@link #NOT_PEELABLE}
 * is returned.
 */
public final class TransactionControlPeeler {

    /**
     * Returned by {@link #peel(String, Set, boolean)} when the input is not
     * a parseable transaction-control prefix.
     */
    public static final int NOT_PEELABLE = -1;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TransactionControlPeeler() { }

    /**
     * Scan {@code sql} for a leading transaction-control clause.
     *
     * @param sql                      the statement text
     * @param statementStartKeywords   upper-case keywords that are never
     *                                 consumed as an unquoted transaction or
     *                                 savepoint name, since they start the
     *                                 following statement; may be {@code null}
     * @param nestedComments           whether {@code /*} … {@code *}{@code /}
     *                                 block comments nest
     * @return scanner position just past the leading transaction-control
     *         clause (and an optional trailing {@code ;}), or
     *         {@link #NOT_PEELABLE} if no transaction-control prefix can be
     *         confirmed.
     */
    public static int peel(String sql, Set<String> statementStartKeywords, boolean nestedComments) {
        // Null or empty text is rejected before a scanner is built, so no scanner is ever created
        // for it.
        if (sql == null || sql.isEmpty()) {
            return NOT_PEELABLE;
        }
        SqlTokenScanner s = new SqlTokenScanner(sql, nestedComments);
        SqlTokenScanner.Token head = s.next();
        if (head == null || head.kind() != SqlTokenScanner.Kind.WORD) {
            return NOT_PEELABLE;
        }
        // caller may pass null (no dialect-specific keywords)
        Set<String> starts = statementStartKeywords == null ? Set.of() : statementStartKeywords;
        // Locale.ROOT keeps keyword matching independent of the default locale, whose case rules
        // can change letters such as 'i'.
        switch (head.text().toUpperCase(java.util.Locale.ROOT)) {
            case "BEGIN":
                return peelBegin(s, starts);
            case "COMMIT":
                return peelCommit(s, starts);
            case "ROLLBACK":
                return peelRollback(s, starts);
            case "SAVE":
                return peelSave(s, starts);
            case "SET":
                return peelSetTransaction(s, starts);
            case "SAVEPOINT":
                return peelSavepoint(s, starts);
            default:
                return NOT_PEELABLE;
        }
    }

// BEGIN [DISTRIBUTED] {TRAN|TRANS|TRANSACTION} [name] [WITH MARK [description]]
    private static int peelBegin(SqlTokenScanner s, Set<String> starts) {
        consumeOptionalWord(s, "DISTRIBUTED");
        // A bare BEGIN without TRAN/TRANS/TRANSACTION, such as a block opener, is not peelable.
        if (!consumeOptionalWord(s, "TRAN", "TRANS", "TRANSACTION")) return NOT_PEELABLE;
        consumeOptionalName(s, starts);
        // Optional WITH MARK 'description' — allowed even when a name is absent.
        consumeOptionalWithMark(s);
        return finish(s);
    }

    private static int peelCommit(SqlTokenScanner s, Set<String> starts) {
        // A name is tried only after TRAN/TRANSACTION, so in "COMMIT WORK x" or "COMMIT x" the
        // word x is left for the following statement.
        if (consumeOptionalWord(s, "TRAN", "TRANSACTION")) {
            consumeOptionalName(s, starts);
        } else {
            consumeOptionalWord(s, "WORK");
        }
        // Optional COMMENT 'text' — may appear before WRITE/FORCE clauses.
        consumeOptionalKeywordThenString(s, "COMMENT");
        // Generalized WRITE clause
        consumeOptionalWriteClause(s);
        // Optional FORCE 'id' [, n]
        consumeOptionalForceClause(s);
        // WITH (DELAYED_DURABILITY=...)
        consumeOptionalDelayedDurability(s);
        return finish(s);
    }

    private static int peelRollback(SqlTokenScanner s, Set<String> starts) {
        boolean hadTranWord = consumeOptionalWord(s, "TRAN", "TRANSACTION");
        if (!hadTranWord) consumeOptionalWord(s, "WORK");

        // After TO a name is mandatory. "ROLLBACK TO" with nothing usable after it gives
        // NOT_PEELABLE rather than a partial peel.
        if (consumeOptionalWord(s, "TO")) {
            // ROLLBACK [TRAN|TRANSACTION|WORK] TO [SAVEPOINT] name
            consumeOptionalWord(s, "SAVEPOINT");
            if (!consumeOptionalName(s, starts)) return NOT_PEELABLE;
        } else if (hadTranWord) {
            // Optional name after TRAN[SACTION]; absent for bare ROLLBACK ... WORK
            consumeOptionalName(s, starts);
        }
        // Tolerate trailing FORCE 'id' [, n]
        consumeOptionalForceClause(s);
        return finish(s);
    }

    private static int peelSave(SqlTokenScanner s, Set<String> starts) {
        if (!consumeOptionalWord(s, "TRAN", "TRANSACTION")) return NOT_PEELABLE;
        // SAVE TRAN requires a name. A statement-start keyword or a word on the next line does not
        // count as one.
        if (!consumeOptionalName(s, starts)) return NOT_PEELABLE;
        return finish(s);
    }

    private static int peelSavepoint(SqlTokenScanner s, Set<String> starts) {
        if (!consumeOptionalName(s, starts)) return NOT_PEELABLE;
        return finish(s);
    }

    // SET TRANSACTION { ISOLATION LEVEL ... | READ { ONLY | WRITE | COMMITTED | UNCOMMITTED }
// | USE ROLLBACK SEGMENT name | NAME 'label' }
    private static int peelSetTransaction(SqlTokenScanner s, Set<String> starts) {
        // Only SET TRANSACTION is peelable. Any other SET statement returns NOT_PEELABLE.
        if (!consumeOptionalWord(s, "TRANSACTION")) return NOT_PEELABLE;

        // After a leading NAME the string label is mandatory, unlike the optional NAME suffix
        // accepted after a mode clause.
        if (consumeOptionalWord(s, "NAME")) {
            // SET TRANSACTION NAME 'label'
            if (consumeOptionalToken(s, SqlTokenScanner.Kind.STRING)) {
                return finish(s);
            }
            return NOT_PEELABLE;
        }
        // Only one mode clause is consumed. A second one, such as "READ ONLY ISOLATION LEVEL ...",
        // is left in place and starts the follower.
        if (consumeTransactionMode(s, starts)) {
            return finishSetTransaction(s);
        }
        return NOT_PEELABLE;
    }

    /**
     * One transaction-mode clause: ISOLATION LEVEL ..., READ {ONLY|WRITE|COMMITTED|UNCOMMITTED},
     * or USE ROLLBACK SEGMENT name.
     */
    private static boolean consumeTransactionMode(SqlTokenScanner s, Set<String> starts) {
        if (consumeOptionalWord(s, "ISOLATION")) {
            return consumeOptionalWord(s, "LEVEL") && consumeIsolationLevel(s);
        }
        if (consumeOptionalWord(s, "READ")) {
            return consumeOptionalWord(s, "ONLY", "WRITE", "COMMITTED", "UNCOMMITTED");
        }
        if (consumeOptionalWord(s, "USE")) {
            return consumeOptionalWord(s, "ROLLBACK") && consumeOptionalWord(s, "SEGMENT")
                    && consumeOptionalName(s, starts);
        }
        return false;
    }

    /**
     * Tolerates an optional {@code NAME 'label'} suffix after the mode clause.
     */
    private static int finishSetTransaction(SqlTokenScanner s) {
        consumeOptionalKeywordThenString(s, "NAME");
        return finish(s);
    }

    /**
     * Consume the isolation level keyword sequence. Supports single-word
     * forms (SERIALIZABLE, SNAPSHOT) and two-word forms (READ COMMITTED,
     * READ UNCOMMITTED, REPEATABLE READ).
     */
    private static boolean consumeIsolationLevel(SqlTokenScanner s) {
        if (consumeOptionalWord(s, "SNAPSHOT", "SERIALIZABLE")) {
            return true;
        }
        if (consumeOptionalWord(s, "REPEATABLE")) {
            return consumeOptionalWord(s, "READ");
        }
        if (consumeOptionalWord(s, "READ")) {
            return consumeOptionalWord(s, "COMMITTED", "UNCOMMITTED");
        }
        return false;
    }

    // Generalized WRITE: `WRITE [WAIT|NOWAIT] [IMMEDIATE|BATCH]`.
    private static void consumeOptionalWriteClause(SqlTokenScanner s) {
        if (!consumeOptionalWord(s, "WRITE")) return;
        consumeOptionalWord(s, "WAIT", "NOWAIT");
        consumeOptionalWord(s, "IMMEDIATE", "BATCH");
    }

    // FORCE 'trans_id' [, n]
    private static void consumeOptionalForceClause(SqlTokenScanner s) {
        if (!consumeOptionalKeywordThenString(s, "FORCE")) return;
        // optional `, n`
        int m = s.position();
        SqlTokenScanner.Token comma = s.next();
        if (comma != null && comma.isPunctuation(',')) {
            if (consumeOptionalToken(s, SqlTokenScanner.Kind.NUMBER)) return;
        }
        s.reset(m);
    }

    // WITH MARK ['description']
    private static void consumeOptionalWithMark(SqlTokenScanner s) {
        // WITH not followed by MARK is restored. This keeps "BEGIN TRAN WITH cte AS (...)" leaving
        // the WITH for the following statement.
        int m = s.position();
        SqlTokenScanner.Token w = s.next();
        if (w != null && w.isWord("WITH") && consumeOptionalWord(s, "MARK")) {
            consumeOptionalToken(s, SqlTokenScanner.Kind.STRING);
        } else {
            s.reset(m);
        }
    }

    // WITH (DELAYED_DURABILITY = { ON | OFF })
    private static void consumeOptionalDelayedDurability(SqlTokenScanner s) {
        // The WITH (DELAYED_DURABILITY = ON|OFF) clause is all or nothing. Any partial match
        // rewinds to before WITH.
        int m = s.position();
        SqlTokenScanner.Token w = s.next();
        // A WITH not followed by '(' (for example a CTE) is restored here.
        if (w == null || !w.isWord("WITH") || !consumePunctuation(s, '(')) {
            s.reset(m);
            return;
        }
        if (!consumeOptionalWord(s, "DELAYED_DURABILITY")
                || !consumePunctuation(s, '=')
                || !consumeOptionalWord(s, "ON", "OFF")
                || !consumePunctuation(s, ')')) {
            s.reset(m);
        }
    }

    /**
     * Attempt to consume one identifier-like follower token. Accepts:
     * <ul>
     *   <li>An unambiguous identifier (variable, delimited identifier).</li>
     *   <li>An unquoted name on the same line that isn't itself a statement-
     *       start keyword (so {@code BEGIN TRAN SELECT 1;} keeps SELECT).</li>
     * </ul>
     * Returns true if a name was consumed. On false the scanner is left at
     * its entry position.
     */
    private static boolean consumeOptionalName(SqlTokenScanner s, Set<String> starts) {
        // Entry mark. Every failing branch below resets to it, so callers can chain optional steps
        // safely.
        int m = s.position();
        SqlTokenScanner.Token t = s.next();
        if (t == null) {
            s.reset(m);
            return false;
        }
        switch (t.kind()) {
            case VARIABLE:
            case DELIMITED_IDENTIFIER:
                return true; // unambiguous
            case WORD:
                // A word on a new line is treated as the next statement. In "BEGIN TRAN\nfoo" the
                // word foo is not taken as the name.
                if (t.precededByNewline()) {
                    s.reset(m);
                    return false;
                }
                // Lookup uses the upper-cased token, so the starts set must contain upper-case
                // entries for a match.
                if (starts.contains(t.text().toUpperCase(java.util.Locale.ROOT))) {
                    s.reset(m);
                    return false;
                }
                return true;
            default:
                s.reset(m);
                return false;
        }
    }

    /**
     * Succeeds only if the keyword is followed by a string literal. "FORCE" alone is rewound and
     * not consumed.
     */
    private static boolean consumeOptionalKeywordThenString(SqlTokenScanner s, String kw) {
        int m = s.position();
        SqlTokenScanner.Token t = s.next();
        if (t != null && t.isWord(kw) && consumeOptionalToken(s, SqlTokenScanner.Kind.STRING)) {
            return true;
        }
        s.reset(m);
        return false;
    }

    /**
     * Word matching is delegated to isAnyWord. On a miss the scanner returns to its entry
     * position.
     */
    private static boolean consumeOptionalWord(SqlTokenScanner s, String... words) {
        int m = s.position();
        SqlTokenScanner.Token t = s.next();
        if (t != null && t.isAnyWord(words)) {
            return true;
        }
        s.reset(m);
        return false;
    }

    private static boolean consumeOptionalToken(SqlTokenScanner s, SqlTokenScanner.Kind kind) {
        int m = s.position();
        SqlTokenScanner.Token t = s.next();
        if (t != null && t.kind() == kind) {
            return true;
        }
        s.reset(m);
        return false;
    }

    private static boolean consumePunctuation(SqlTokenScanner s, char c) {
        int m = s.position();
        SqlTokenScanner.Token t = s.next();
        if (t != null && t.isPunctuation(c)) {
            return true;
        }
        s.reset(m);
        return false;
    }

// consume an optional trailing `;` ; return current scanner position
// as the index where the follower statement starts.
    private static int finish(SqlTokenScanner s) {
        // The ';' is optional. The returned position is where the following statement begins.
        consumePunctuation(s, ';');
        return s.position();
    }
}
