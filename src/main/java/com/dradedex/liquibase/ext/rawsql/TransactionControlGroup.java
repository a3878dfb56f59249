package com.dradedex.liquibase.ext.rawsql;

import java.util.Locale;

/**
 * Categorizes transaction-control clauses: plain {@code BEGIN} and {@code COMMIT}
 * clauses are {@link #REDUNDANT}; distributed openers, forced commits and everything
 * else are {@link #SEMANTIC}.
 */
public enum TransactionControlGroup {
    REDUNDANT,
    SEMANTIC;

    public static TransactionControlGroup of(String clause, boolean nestedBlockComments) {
        final SqlTokenScanner scanner = new SqlTokenScanner(clause, nestedBlockComments);
        final SqlTokenScanner.Token head = scanner.next();
        // Empty input, or a first token that is not a word (e.g. "("), falls back to SEMANTIC.
        if (head == null || head.kind() != SqlTokenScanner.Kind.WORD) {
            return SEMANTIC;
        }
        return switch (head.text().toUpperCase(Locale.ROOT)) {
            // "BEGIN DISTRIBUTED TRANSACTION" is SEMANTIC, while any other BEGIN, including a bare
            // BEGIN, is REDUNDANT.
            case "BEGIN" -> distributedOpener(scanner) ? SEMANTIC : REDUNDANT;
            // A fresh scan from the start checks every token. FORCE inside a string literal is a
            // STRING token and does not count.
            case "COMMIT" -> forcesInDoubtTransaction(clause, nestedBlockComments) ? SEMANTIC : REDUNDANT;
            default -> SEMANTIC;
        };
    }

    /**
     * Whether the clause starts with {@code SET}, as a {@code SET TRANSACTION ...}
     * statement does.
     */
    public static boolean isTransactionMode(String clause, boolean nestedBlockComments) {
        final SqlTokenScanner.Token head = new SqlTokenScanner(clause, nestedBlockComments).next();
        // Only the first word is checked, so any SET statement, not just SET TRANSACTION, returns
        // true.
        return head != null && head.isWord("SET");
    }

    /** Whether the word after {@code BEGIN} is {@code DISTRIBUTED}. */
    private static boolean distributedOpener(SqlTokenScanner scanner) {
        final SqlTokenScanner.Token next = scanner.next();
        return next != null && next.isWord("DISTRIBUTED");
    }

    /** Whether any word of the clause is {@code FORCE}, as in a commit forcing an in-doubt transaction. */
    private static boolean forcesInDoubtTransaction(String clause, boolean nestedBlockComments) {
        final SqlTokenScanner scanner = new SqlTokenScanner(clause, nestedBlockComments);
        for (SqlTokenScanner.Token token = scanner.next(); token != null; token = scanner.next()) {
            if (token.isWord("FORCE")) {
                return true;
            }
        }
        return false;
    }
}
