/*
 * Holds the options for reading history rows: a verbose flag, an optional map from column name to
 * accepted values, and an optional row limit. The one-argument constructor leaves filters and
 * limit null.
 */
package com.dradedex.liquibase.ext.statement;

import java.util.List;
import java.util.Map;

import liquibase.statement.AbstractSqlStatement;

/**
 * Reads rows of the changelog history table: every column, long texts cut short unless verbose, optionally
 * filtered (column to accepted values) and limited to the newest rows.
 */
public class SelectFromDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    /**
     * Boxed, but always set from a primitive boolean, so never null.
     */
    private final Boolean verbose;
    private final Map<String, List<String>> filters;
    private final Integer limit;

    public SelectFromDatabaseChangeLogHistoryStatement(boolean verbose) {
        // No filters and no limit.
        this(verbose, null, null);
    }

    public SelectFromDatabaseChangeLogHistoryStatement(boolean verbose, Map<String, List<String>> filters, Integer limit) {
        this.verbose = verbose;
        this.filters = filters;
        this.limit = limit;
    }

    public Boolean getVerbose() {
        return verbose;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public Integer getLimit() {
        return limit;
    }
}
