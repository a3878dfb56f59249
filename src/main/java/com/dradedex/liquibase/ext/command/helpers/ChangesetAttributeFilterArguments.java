/*
 * Command step that declares six optional changeset attribute arguments and provides itself as a
 * dependency. A command that requires ChangesetAttributeFilterArguments therefore gets this step,
 * and with it these arguments, in its pipeline. A step of that command then calls buildFilters
 * with its own scope to turn the given values into ChangeSetFilter objects. This step does no
 * other work and is internal.
 */
package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.changelog.filter.ConditionsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.ContextsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.KeywordsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.LabelsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.ReleasesChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.TeamsChangeSetFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * Provides the changeset attribute filter arguments to the commands that depend on it.
 */
public class ChangesetAttributeFilterArguments extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"changesetAttributeFilterArguments"};

    /**
     * Each of the six arguments is an optional string with no default, so an argument that is not
     * given reads as null.
     */
    public static final CommandArgumentDefinition<String> CHANGESET_LABELS_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_CONTEXTS_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_TEAMS_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_RELEASES_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_KEYWORDS_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_CONDITIONS_ARG;

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHANGESET_LABELS_ARG = builder.argument("changesetLabels", String.class)
                .description("Only changesets with one of these labels (comma-separated; @label requires the label)").build();
        CHANGESET_CONTEXTS_ARG = builder.argument("changesetContexts", String.class)
                .description("Only changesets with one of these contexts (comma-separated; @context requires the context)").build();
        CHANGESET_TEAMS_ARG = builder.argument("changesetTeams", String.class)
                .description("Only changesets of one of these teams (comma-separated; @team requires the attribute)").build();
        CHANGESET_RELEASES_ARG = builder.argument("changesetReleases", String.class)
                .description("Only changesets of one of these releases (comma-separated; @release requires the attribute)").build();
        CHANGESET_KEYWORDS_ARG = builder.argument("changesetKeywords", String.class)
                .description("Only changesets with one of these keywords (comma-separated; @keyword requires the attribute)").build();
        CHANGESET_CONDITIONS_ARG = builder.argument("changesetConditions", String.class)
                .description("Only changesets with one of these conditions (comma-separated; @condition requires the attribute)").build();
    }

    /**
     * One filter for each argument that is given, in a fixed order; empty when none is given.
     */
    public static List<ChangeSetFilter> buildFilters(CommandScope commandScope) {
        // The order is labels, contexts, teams, releases, keywords, conditions, whatever order the
        // user gave them in. Example: giving only changesetTeams and changesetLabels yields a
        // labels filter followed by a teams filter.
        List<ChangeSetFilter> filters = new ArrayList<>();
        add(filters, commandScope, CHANGESET_LABELS_ARG, LabelsChangeSetFilter::new);
        add(filters, commandScope, CHANGESET_CONTEXTS_ARG, ContextsChangeSetFilter::new);
        add(filters, commandScope, CHANGESET_TEAMS_ARG, TeamsChangeSetFilter::new);
        add(filters, commandScope, CHANGESET_RELEASES_ARG, ReleasesChangeSetFilter::new);
        add(filters, commandScope, CHANGESET_KEYWORDS_ARG, KeywordsChangeSetFilter::new);
        add(filters, commandScope, CHANGESET_CONDITIONS_ARG, ConditionsChangeSetFilter::new);
        return filters;
    }

    private static void add(List<ChangeSetFilter> filters, CommandScope commandScope,
                            CommandArgumentDefinition<String> argument, Function<String, ChangeSetFilter> filter) {
        String value = commandScope.getArgumentValue(argument);
        // A value that is only whitespace is treated like an absent one; a kept value goes to the
        // filter constructor untrimmed.
        if (value != null && !value.trim().isEmpty()) {
            // The constructor reference decides the filter type; how the comma-separated text and
            // the @ prefixes are read is up to that filter class.
            filters.add(filter.apply(value));
        }
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        // Listing this class as provided lets the command framework pick this step for any command
        // that requires it.
        return Collections.singletonList(ChangesetAttributeFilterArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The dependency value is this step itself; buildFilters is static and reads from whatever
        // scope it is given, so it needs no instance.
        resultsBuilder.getCommandScope().provideDependency(ChangesetAttributeFilterArguments.class, this);
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
