/*
 * Immutable holder of history query criteria. hasFilters is false for a null or empty map, and
 * hasCount is false for a null count; hasAnyCriteria is true when either is set. A count of zero
 * still counts as a criterion.
 */
package com.dradedex.liquibase.ext.command.filter;

import java.util.List;
import java.util.Map;

/**
 * Criteria for reading the changelog history: accepted values per column, and how many of the newest rows to keep.
 */
public class HistoryFilter {

    private final Map<String, List<String>> filters;
    private final Integer count;

    public HistoryFilter(Map<String, List<String>> filters, Integer count) {
        this.filters = filters;
        this.count = count;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public Integer getCount() {
        return count;
    }

    public boolean hasFilters() {
        return filters != null && !filters.isEmpty();
    }

    public boolean hasCount() {
        return count != null;
    }

    public boolean hasAnyCriteria() {
        return hasFilters() || hasCount();
    }
}
