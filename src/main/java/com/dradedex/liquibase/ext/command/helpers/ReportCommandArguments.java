/*
 * Holds only the report name constant; the private constructor keeps the class from being
 * instantiated.
 */
package com.dradedex.liquibase.ext.command.helpers;

/**
 * Arguments shared by the commands that write operation reports.
 */
public final class ReportCommandArguments {

    /**
     * How report names look by default.
     */
    public static final String REPORT_NAME_EXAMPLE = "report-<DD-Mon-YYYY-HHmmss>.html";

    private ReportCommandArguments() {
    }
}
