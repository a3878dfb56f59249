/*
 * Wraps Liquibase's standard SQL parser so that a runtime exception from any of the three parse
 * overloads is caught and the raw SQL comes back as one clause. handleException sends a
 * user-facing message only while a shared static flag is unset, then sets it. It also logs a
 * warning with the exception once per change set, tracked in a static set; failures without a
 * change set are logged every time.
 */
package com.dradedex.liquibase.ext.parser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.util.StandardSqlParser;
import liquibase.util.StringClauses;

import lombok.Getter;
import lombok.Setter;

/**
 * Extension of StandardSqlParser that swallows runtime exceptions thrown while parsing, warns once,
 * and returns the unparsed SQL as a single clause.
 */
public class ExceptionSwallowingSqlParser extends StandardSqlParser {

    /**
     * Change sets whose failure has already been logged; static, so it is shared by all instances
     * and depends on ChangeSet equality.
     */
    private static final Set<ChangeSet> changeSetsWithLoggedWarning = new HashSet<>();
    /**
     * Gates the UI message, which is separate from the per-change-set log warnings.
     */
    private static final AtomicBoolean printedCommentRemovalWarning = new AtomicBoolean(false);

    /**
     * Lombok generates the accessors; the value stays -1 until set.
     */
    @Setter
    @Getter
    private int priority = -1;

    @Override
    public StringClauses parse(String sql) {
        try {
            return super.parse(sql);
        } catch (RuntimeException e) {
            return this.handleException(e, sql, null);
        }
    }

    @Override
    public StringClauses parse(String sql, boolean preserveWhitespace, boolean preserveComments) {
        try {
            return super.parse(sql, preserveWhitespace, preserveComments);
        } catch (RuntimeException e) {
            return this.handleException(e, sql, null);
        }
    }

    @Override
    public StringClauses parse(String sql, boolean preserveWhitespace, boolean preserveComments, ChangeSet changeSet) {
        try {
            return super.parse(sql, preserveWhitespace, preserveComments, changeSet);
        } catch (RuntimeException e) {
            return this.handleException(e, sql, changeSet);
        }
    }

    private StringClauses handleException(Throwable e, String sql, ChangeSet changeSet) {
        String logMessage;
        if (changeSet != null) {
            if (changeSetsWithLoggedWarning.contains(changeSet)) {
                // A null message skips logging for a change set that was already reported.
                logMessage = null;
            } else {
                logMessage = "WARNING: Liquibase was unable to remove comments from " + changeSet + "; policy checks will be run without removing comments.";
                changeSetsWithLoggedWarning.add(changeSet);
            }
        } else {
            // With no change set there is nothing to deduplicate on, so each such failure is
            // logged.
            logMessage = "WARNING: Liquibase was unable to remove comments from a changeset; policy checks will be run without removing comments.";
        }


        if (!printedCommentRemovalWarning.get()) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: Liquibase was unable to remove comments from a changeset; policy checks will be run without removing comments.");
            printedCommentRemovalWarning.set(true);
        }

        if (logMessage != null) {
            Scope.getCurrentScope().getLog(getClass()).warning(logMessage, e);
        }

        // The fallback result is the whole SQL as one clause, with comments left in place.
        StringClauses clauses = new StringClauses();
        clauses.append(sql);

        return clauses;
    }
}
