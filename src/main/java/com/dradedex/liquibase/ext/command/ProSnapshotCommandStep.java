/*
 * Replaces the standard snapshot command step. It builds a database snapshot with all object names
 * quoted, checks that the captured objects do not point at schema objects missing from it,
 * optionally clears columns that a snapshot filter pulled in only as dependencies, and writes the
 * serialized result to the command's output stream. When the snapshotFilters argument is set, its
 * value handler checks for a license and for known type names. createSnapshotControl turns that
 * argument into the snapshot control unless an explicit control was passed. run picks one of two
 * paths by output format; each generates, validates, strips, publishes results and serializes in
 * that order, restores the database's quoting strategy, and then reports the elapsed time.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.SnapshotValidationException;
import com.dradedex.liquibase.ext.snapshot.SnapshotReferenceValidator;
import com.dradedex.liquibase.ext.snapshot.UnresolvedReference;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.CatalogAndSchema;
import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.InternalSnapshotCommandStep;
import liquibase.command.core.SnapshotCommandStep;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.SnapshotSerializerFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * Registered as an override of the standard snapshot step, so the command framework runs this
 * class in its place.
 */
@CommandOverride(override = SnapshotCommandStep.class)
public class ProSnapshotCommandStep extends SnapshotCommandStep {

    /**
     * Key under which the running CommandScope is put into the child Scope while the snapshot is
     * generated, so code called during generation can look it up.
     */
    public static final String COMMAND_SCOPE_KEY = "proSnapshotCommandScope";

    public static final CommandArgumentDefinition<String> SNAPSHOT_FILTERS_ARG;
    public static final CommandArgumentDefinition<Boolean> IGNORE_MISSING_REFERENCES_ARG;

    static {
        // Built on the inherited COMMAND_NAME, so both arguments belong to the same snapshot
        // command as the inherited ones.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        // Defaults to false, so unresolved references fail the command unless the caller opts in.
        IGNORE_MISSING_REFERENCES_ARG = builder.argument("ignoreMissingReferences", Boolean.class)
                .description("If true, snapshot operations will ignore objects with unresolved references and log a warning instead of failing.")
                .defaultValue(false)
                .build();

        SNAPSHOT_FILTERS_ARG = builder.argument("snapshotFilters", String.class)
                .description(ProStringUtil.markWithPro("Types of objects to snapshot: " + SnapshotControlUtil.getAvailableTypes()))
                .setValueHandler((input) -> {
                    // An unset argument returns before the license check, so only callers who pass
                    // filters need a license.
                    if (input == null) return null;
                    try {
                        LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{"Snapshot with filters"});
                    } catch (CommandExecutionException cve) {
                        // The license failure is rethrown as IllegalArgumentException, the same
                        // exception type this handler uses to reject a bad value.
                        throw new IllegalArgumentException(cve.getMessage());
                    }
                    String typesString = (String) input;
                    try {
                        // Parsed only to reject unknown type names; the raw string is what gets
                        // stored, and SnapshotControlUtil parses it again in
                        // createSnapshotControl.
                        DiffCommandStep.parseSnapshotTypes(typesString);
                        return typesString;
                    } catch (UnexpectedLiquibaseException e) {
                        String message = e.getMessage();
                        if (message != null) {
                            // Rewords the message for filters: with a message such as "Unknown
                            // snapshot type(s) foo", the replace gives "Unknown snapshot filter(s)
                            // 'foo" and the format below closes the quote, giving "Unknown
                            // snapshot filter(s) 'foo'.".
                            message = message.replace("Unknown snapshot type(s) ", "Unknown snapshot filter(s) '");
                        }
                        String messageString = String.format("%nWARNING: %s'. %nValid snapshot filter types are %s", message, SnapshotControlUtil.getStandardTypes());
                        throw new IllegalArgumentException(messageString);
                    }
                })
                .build();
    }

    @Override
    protected SnapshotControl createSnapshotControl(CommandScope commandScope, Database database) {
        String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
        // Filters apply only when no explicit snapshot control was supplied; an explicit control
        // wins, and with neither set the superclass builds the default control.
        if (commandScope.getArgumentValue(SNAPSHOT_CONTROL_ARG) == null && typesString != null) {
            return SnapshotControlUtil.createSnapshotControl(database, typesString);
        } else {
            return super.createSnapshotControl(commandScope, database);
        }
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The elapsed time covers generation, validation and output, but it is only reported when
        // the chosen path returns normally; a thrown exception skips the message.
        long startTime = System.nanoTime();
        // JSON output is streamed; other formats are serialized to a string first
        String format = resultsBuilder.getCommandScope().getArgumentValue(SNAPSHOT_FORMAT_ARG);
        // The match ignores case, so "JSON" also takes this path; a null or any other format goes
        // to runWithValidation.
        if ("json".equalsIgnoreCase(format)) {
            runWithStreamingSupport(resultsBuilder);
        } else {
            runWithValidation(resultsBuilder);
        }
        Duration elapsed = Duration.ofNanos(System.nanoTime() - startTime);
        long minutes = elapsed.toMinutes();
        // toSecondsPart gives the seconds left after whole minutes, so 125 s prints "2m 5s", 45 s
        // prints "45s", and anything under one second prints "0s".
        long seconds = elapsed.toSecondsPart();
        String durationMessage = minutes > 0
                ? String.format("Snapshot duration: %dm %ds", minutes, seconds)
                : String.format("Snapshot duration: %ds", seconds);
        Scope.getCurrentScope().getUI().sendMessage(durationMessage);
    }

    /**
     * Generates, checks, trims and publishes the snapshot, then serializes it in full with
     * printSnapshot when an output stream is present.
     */
    private void runWithValidation(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);
        CatalogAndSchema[] schemas = InternalSnapshotCommandStep.parseSchemas(database, commandScope.getArgumentValue(SCHEMAS_ARG));
        InternalSnapshotCommandStep.logUnsupportedDatabase(database, this.getClass());
        final SnapshotControl snapshotControl = createSnapshotControl(commandScope, database);
        // With no schemas argument, the snapshot covers only the database's default schema.
        final CatalogAndSchema[] finalSchemas = (schemas != null) ? schemas : new CatalogAndSchema[] { database.getDefaultSchema() };

        final ObjectQuotingStrategy originalQuotingStrategy = database.getObjectQuotingStrategy();
        // Every object name is quoted while the snapshot is taken; the finally block restores the
        // caller's strategy even when generation, validation or output throws.
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
        try {
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put(COMMAND_SCOPE_KEY, commandScope);

            final AtomicReference<DatabaseSnapshot> snapshotRef = new AtomicReference<>();
            // The child scope exposes the CommandScope under COMMAND_SCOPE_KEY while generation
            // runs; the AtomicReference carries the result out of the lambda, which cannot assign
            // a local variable.
            Scope.child(scopeValues, () -> {
                snapshotRef.set(SnapshotGeneratorFactory.getInstance()
                        .createSnapshot(finalSchemas, database, snapshotControl));
            });
            DatabaseSnapshot snapshot = snapshotRef.get();
            // Metadata is attached before the results are published, so both the result object and
            // the serialized output carry it.
            snapshot.setMetadata(getSnapshotMetadata());

            // Validate snapshot before serialization/output
            validateSnapshotReferences(snapshot, "snapshot", snapshotControl, commandScope);

            // Strip columns that were only included as auto dependencies of Tables/Views
            String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
            // Runs after validation, so validation sees the columns as generated; a null filter
            // string is passed on unchanged.
            stripAutoAddedTypes(snapshot, typesString);

            // Results are added before any output is written.
            resultsBuilder.addResult("snapshot", snapshot);
            resultsBuilder.addResult("statusCode", 0);
            OutputStream outputStream = resultsBuilder.getOutputStream();
            // With no output stream, the snapshot is available only as the "snapshot" result.
            if (outputStream != null) {
                Scope.getCurrentScope().getLog(getClass()).info("Serializing snapshot to output format...");
                // The writer wraps the builder's stream and is flushed but never closed, which
                // leaves the stream open for its owner.
                Writer outputWriter = getOutputWriter(outputStream);
                outputWriter.write(printSnapshot(commandScope, snapshot));
                outputWriter.flush();
                Scope.getCurrentScope().getLog(getClass()).info("Snapshot serialization complete.");
            }
        } finally {
            database.setObjectQuotingStrategy(originalQuotingStrategy);
        }
    }
    
    /**
     * Serializes the whole snapshot into one string with the serializer registered for the format
     * name, defaulting to "txt" when no format is given.
     */
    private String printSnapshot(CommandScope commandScope, DatabaseSnapshot snapshot) {
        String format = commandScope.getArgumentValue(SNAPSHOT_FORMAT_ARG);
        if (format == null) {
            format = "txt";
        }
        final AtomicReference<String> serializedSnapshotString = new AtomicReference<>();
        try {
            final String formatName = format;
            // The snapshot is bound in the child scope under "DatabaseSnapshot.snapshotScope"
            // while the serializer runs; the format is lowercased with Locale.US, so "YAML"
            // becomes "yaml" whatever the default locale.
            Scope.child("DatabaseSnapshot.snapshotScope", snapshot, () -> serializedSnapshotString.set(SnapshotSerializerFactory.getInstance()
                    .getSerializer(formatName.toLowerCase(Locale.US))
                    .serialize(snapshot, true)));
        } catch (Exception e) {
            // Any serialization failure, checked or unchecked, surfaces as an unchecked
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }
        return serializedSnapshotString.get();
    }
    
    private Writer getOutputWriter(OutputStream outputStream) throws IOException {
        // The output encoding comes from global configuration; an unknown charset name makes the
        // OutputStreamWriter constructor throw UnsupportedEncodingException, which is an
        // IOException.
        String charsetName = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
        return new OutputStreamWriter(outputStream, charsetName);
    }
    
    /**
     * Follows the same steps in the same order as runWithValidation: default schema, forced
     * quoting, generation in a child scope, validation, column stripping, results, then the full
     * printSnapshot string written and flushed to the output stream.
     */
    private void runWithStreamingSupport(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();

        // Parse parameters and set up
        Database database = (Database) commandScope.getDependency(Database.class);
        CatalogAndSchema[] schemas = InternalSnapshotCommandStep.parseSchemas(database, commandScope.getArgumentValue(SCHEMAS_ARG));
        InternalSnapshotCommandStep.logUnsupportedDatabase(database, this.getClass());

        final SnapshotControl snapshotControl = createSnapshotControl(commandScope, database);

        final CatalogAndSchema[] finalSchemas = (schemas != null) ? schemas : new CatalogAndSchema[] { database.getDefaultSchema() };

        final ObjectQuotingStrategy originalQuotingStrategy = database.getObjectQuotingStrategy();
        // The caller's strategy is saved first so the finally block below can restore it whatever
        // happens in between.
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
        try {
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put(COMMAND_SCOPE_KEY, commandScope);

            final AtomicReference<DatabaseSnapshot> snapshotRef = new AtomicReference<>();
            Scope.child(scopeValues, () -> {
                snapshotRef.set(SnapshotGeneratorFactory.getInstance()
                        .createSnapshot(finalSchemas, database, snapshotControl));
            });
            DatabaseSnapshot snapshot = snapshotRef.get();
            snapshot.setMetadata(getSnapshotMetadata());

            // Validate snapshot before any serialization/output
            validateSnapshotReferences(snapshot, "snapshot", snapshotControl, commandScope);

            // Strip columns that were only included as auto dependencies of Tables/Views
            String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
            stripAutoAddedTypes(snapshot, typesString);

            // Add snapshot as a result for programmatic access
            resultsBuilder.addResult("snapshot", snapshot);
            resultsBuilder.addResult("statusCode", 0);

            // Stream snapshot directly to the output stream
            OutputStream outputStream = resultsBuilder.getOutputStream();
            if (outputStream != null) {
                Scope.getCurrentScope().getLog(getClass()).info("Serializing snapshot to JSON (streaming)...");
                // The stream is flushed but not closed, because it belongs to the results builder.
                // Host 4.33.0's SnapshotSerializer.write(snapshot, out) leaves its last buffer unwritten, so the
                // JSON text goes through a writer that is flushed here.
                Writer outputWriter = getOutputWriter(outputStream);
                outputWriter.write(printSnapshot(commandScope, snapshot));
                outputWriter.flush();
                Scope.getCurrentScope().getLog(getClass()).info("Snapshot serialization complete.");
            }
        } finally {
            database.setObjectQuotingStrategy(originalQuotingStrategy);
        }
    }

    /**
     * Validates snapshot references and throws exception or logs warning based on configuration.
     */
    void validateSnapshotReferences(DatabaseSnapshot snapshot, String commandName,
                                           SnapshotControl snapshotControl, CommandScope commandScope)
            throws SnapshotValidationException {
        // Skip validation if Index type is not included in filtered snapshots.
        if (!snapshotControl.shouldInclude(Index.class)) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Skipping reference validation for filtered snapshot (Index excluded)");
            return;
        }

        // References whose display text repeats are listed only once in the resulting message.
        List<UnresolvedReference> unresolvedRefs = SnapshotReferenceValidator.validateReferences(snapshot);

        if (unresolvedRefs.isEmpty()) {
            return; // No issues found
        }

        // A null argument value counts as false through Boolean.TRUE.equals, so the command throws
        // unless the flag is explicitly true.
        Boolean ignoreMissingReferences = commandScope.getArgumentValue(IGNORE_MISSING_REFERENCES_ARG);
        // The message is built before branching because its wording also depends on the flag: a
        // WARNING header when continuing, an ERROR header when failing.
        String message = buildUnresolvedReferencesMessage(unresolvedRefs, commandName, ignoreMissingReferences);
        if (Boolean.TRUE.equals(ignoreMissingReferences)) {
            // User wants to continue with warning
            Scope.getCurrentScope().getLog(getClass()).warning(message);
        } else {
            // Default behavior: fail
            throw new SnapshotValidationException(message);
        }
    }

    /**
     * Clears the columns of Table and View objects when Column was only added to the
     * snapshot as an automatic dependency, i.e. --snapshot-filters was specified but
     * didn't include columns.
     */
    void stripAutoAddedTypes(DatabaseSnapshot snapshot, String typesString) {
        // getAutoAddedTypes reports which types the filter string pulled in only as dependencies;
        // an empty set leaves the snapshot untouched.
        Set<Class<? extends DatabaseObject>> autoAdded =
                SnapshotControlUtil.getAutoAddedTypes(typesString);
        if (autoAdded.isEmpty()) {
            return;
        }

        // Clear columns attached to Table/View objects when columns were only auto-added
        if (autoAdded.contains(Column.class)) {
            // Only Column is acted on: the column lists of every Table and View in the snapshot
            // are emptied in place, and any other auto-added type stays as generated.
            for (Table table : snapshot.get(Table.class)) {
                table.getColumns().clear();
            }
            for (View view : snapshot.get(View.class)) {
                view.getColumns().clear();
            }
            Scope.getCurrentScope().getLog(getClass()).info(
                "Cleared column references from Tables/Views per --snapshot-filters exclusion");
        }
    }

    /**
     * Builds the text in three parts: a header chosen by the flag, one line per distinct
     * unresolved reference, and numbered suggestions whose first entry points at the opposite flag
     * setting.
     */
    private String buildUnresolvedReferencesMessage(List<UnresolvedReference> unresolvedRefs, String commandName, Boolean ignoreMissingReferences) {
        StringBuilder sb = new StringBuilder();
        if (Boolean.TRUE.equals(ignoreMissingReferences)) {
            sb.append("WARNING: The '")
                    .append(commandName)
                    .append("' command created a snapshot with object(s) that reference schema object(s) which cannot be resolved:\n");
        } else {
            sb.append("ERROR: The '")
                    .append(commandName)
                    .append("' command created a snapshot with object(s) that reference schema object(s) which cannot be resolved,\n")
                    .append("but '--ignore-missing-references' is set to 'false'.\n");
        }

        // Deduplicates on display text while keeping first-seen order; for three references where
        // two display the same, two lines are written.
        Set<String> seen = new HashSet<>();
        for (UnresolvedReference ref : unresolvedRefs) {
            String displayString = ref.toDisplayString();
            if (seen.add(displayString)) { // Only add if not already seen
                sb.append("  - ").append(displayString).append("\n");
            }
        }

        sb.append("Suggested Actions:\n");
        if (Boolean.TRUE.equals(ignoreMissingReferences)) {
            sb.append("  1. Abort operations with unresolved object references by setting the command argument '--ignore-missing-references=false' or\n")
                    .append("     'LIQUIBASE_COMMAND_IGNORE_MISSING_REFERENCES=FALSE' and re-run the operation.\n");

        } else {
            sb.append("  1. Ignore unresolved object references by setting the command argument '--ignore-missing-references=true' (defaults to 'false') or\n")
                    .append("     'LIQUIBASE_COMMAND_IGNORE_MISSING_REFERENCES=TRUE' and re-run the operation.\n");
        }
        // The second suggestion is the same in both cases.
        sb.append("  2. Re-run the snapshot command including the schemas and objects which are noted above as inaccessible.\n");
        return sb.toString();
    }
    
}
