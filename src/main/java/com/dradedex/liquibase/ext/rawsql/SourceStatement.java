package com.dradedex.liquibase.ext.rawsql;

/**
 * One source statement with its line span, batch index and raw text.
 */
public record SourceStatement(String sql, int startLine, int endLine, int batchIndex, String rawText) {
    /**
     * Batch index defaults to 0 and raw text to null, the same raw text value withSql leaves.
     */
    public SourceStatement(String sql, int startLine, int endLine) {
        this(sql, startLine, endLine, 0, null);
    }

    /** Copy with replaced SQL; the raw text is dropped. */
    public final SourceStatement withSql(String newSql) {
        return new SourceStatement(newSql, startLine, endLine, batchIndex, null);
    }
}
