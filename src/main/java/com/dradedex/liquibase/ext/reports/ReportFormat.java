package com.dradedex.liquibase.ext.reports;

/**
 * Formats of the operation reports.
 */
public enum ReportFormat {
    HTML
}
