/*
 * Handles a failed update when rollback-on-error is requested: it checks that the failure is a
 * migration failure and that rollback was asked for, and otherwise rethrows the failure unchanged.
 * The static entry points build a nested internal command from the update's database, exception,
 * change listener and flag, and run() passes control to rollBackDeployment. That method reads what
 * the listener recorded and holds the database lock while it undoes, in order, the failed
 * changeset's own rollback, the changes that changeset completed, and then every earlier deployed
 * changeset, newest first, through nested rollback-one-changeset commands. Every path ends by
 * throwing, so the update is always reported as failed.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.ExecutionBoundaries;
import com.dradedex.liquibase.ext.command.helpers.RollbackOnErrorArgument;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DbmsTargetedChange;
import liquibase.change.custom.CustomChangeWrapper;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResults;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseList;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.exception.LockException;
import liquibase.exception.MigrationFailedException;
import liquibase.exception.RollbackFailedException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;
import liquibase.logging.Logger;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;
import liquibase.report.UpdateReportParameters;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;

@SuppressWarnings("java:S1192")
public class InternalRollbackOnErrorCommandStep extends AbstractCommandStep {

    /**
     * Loaded once when the class initialises; if the bundle or its key is missing, class
     * initialisation fails rather than the first rollback.
     */
    private static final ResourceBundle coreBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-core");

    /**
     * Logged by both finally blocks when releasing the lock throws, so a lock problem never hides
     * the outcome of the rollback.
     */
    protected static final String MSG_COULD_NOT_RELEASE_LOCK = coreBundle.getString("could.not.release.lock");

    //ERROR: There was an error with changeset \'%s\' by author \'%s\' in file \'%s\'. The --rollback-on-error flag was set, but at least one changeset in this deployment does not contain a rollback so no changeset in this deployment will be auto-rolled back.
    private static final String CHANGE_SET_DOES_NOT_SUPPORT_ROLLBACK_ERROR_MESSAGE = "ERROR: There was an error with changeset \'%s\' by author \'%s\' in file \'%s\'. The --rollback-on-error flag was set, but at least one changeset in this deployment does not contain a rollback so no changeset in this deployment will be auto-rolled back.";

    //ERROR: There was an error with changeset \'%s\' by author \'%s\' in file \'%s\'. The --rollback-on-error flag was set, so all changes from this deployment will be rolled back.
    private static final String ROLLBACK_ON_ERROR_WILL_BE_EXECUTED = "ERROR: There was an error with changeset \'%s\' by author \'%s\' in file \'%s\'. The --rollback-on-error flag was set, so all changes from this deployment will be rolled back.";

    //ERROR: There was an error with changeset \'%s\' by author \'%s\' in file \'%s\'. The --rollback-on-error flag was set, but no deployed changesets to rollback were found.
    private static final String NO_CHANGE_SETS_TO_ROLLBACK = "ERROR: There was an error with changeset \'%s\' by author \'%s\' in file \'%s\'. The --rollback-on-error flag was set, but no deployed changesets to rollback were found.";

    //INFO: Incomplete deployment detected from changeset \'%s\' by author \'%s\' in file \'%s\'. Rolling back deployed changes from this changeset.
    private static final String PARTIAL_CHANGE_SETS_TO_ROLLBACK = "INFO: Incomplete deployment detected from changeset \'%s\' by author \'%s\' in file \'%s\'. Rolling back deployed changes from this changeset.";

    //INFO: Successfully rolled back changes from the incomplete deployment.
    private static final String PARTIAL_CHANGE_SETS_TO_ROLLBACK_COMPLETE = "INFO: Successfully rolled back changes from the incomplete deployment.";

    //INFO: Executing user-defined rollback for failed changeset \'%s\' by author \'%s\' in file \'%s\'.
    private static final String FAILED_CHANGE_SET_OWN_ROLLBACK_EXECUTING = "INFO: Executing user-defined rollback for failed changeset \'%s\' by author \'%s\' in file \'%s\'.";

    //INFO: Successfully executed user-defined rollback for the failed changeset.
    private static final String FAILED_CHANGE_SET_OWN_ROLLBACK_COMPLETE = "INFO: Successfully executed user-defined rollback for the failed changeset.";

    //ERROR: User-defined rollback for failed changeset \'%s\' by author \'%s\' in file \'%s\' also failed. Manual intervention is required to restore database state.
    private static final String FAILED_CHANGE_SET_OWN_ROLLBACK_FAILED = "ERROR: User-defined rollback for failed changeset \'%s\' by author \'%s\' in file \'%s\' also failed. Manual intervention is required to restore database state.";

    //ERROR: Liquibase operation encountered an error during deployment from changelog %s, and rollback-on-error is set
    //to true. Changes have been rolled back successfully!
    private static final String ROLLBACK_ON_ERROR_COMPLETE = "ERROR: Liquibase operation encountered an error during deployment from changelog %s, and rollback-on-error is set " +
            "to true. Changes have been rolled back successfully!";

    /**
     * Single-element array; element 0 names the nested scope built in executeCommand and is
     * written to the MDC as the internal command name.
     */
    public static final String[] COMMAND_NAME = {"internalRollbackOnError"};

    /**
     * Built in the static block; the value that is set is only one of three sources that
     * rollbackOnErrorRequested checks.
     */
    public static final CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR_ARG;
    /**
     * The update failure handed to this step; run() rethrows it as is when no rollback takes
     * place.
     */
    public static final CommandArgumentDefinition<Exception> EXCEPTION_ARG;
    /**
     * The listener that recorded the deployed and failed changesets; nothing can be rolled back
     * without it.
     */
    public static final CommandArgumentDefinition<DefaultChangeExecListener> LISTENER;
    /**
     * Optional; when present, it gets the rollback message as the operation's error message.
     */
    public static final CommandArgumentDefinition<UpdateReportParameters> UPDATE_REPORT_PARAMETERS_ARG;


    static {
        // Ties every argument built below to the internalRollbackOnError command name.
        final var builder = new CommandBuilder(COMMAND_NAME);
        // Defaults to false, so an unset argument never requests rollback by itself.
        ROLLBACK_ON_ERROR_ARG = builder.argument("rollbackOnError", Boolean.class)
                                    .defaultValue(false).build();
        // Marked required, so the command fails validation before run() when no exception is
        // supplied.
        EXCEPTION_ARG = builder.argument("exception", Exception.class)
                            .required().build();
        // Also required; rollBackDeployment dereferences it with no null check.
        LISTENER = builder.argument("listener", DefaultChangeExecListener.class)
                            .required().build();
        // Replace the update report parameters with a redacted placeholder in the recorded command input.
        UPDATE_REPORT_PARAMETERS_ARG = builder.argument("updateReportParameters", UpdateReportParameters.class)
                .setValueObfuscator(v -> (v == null) ? null : new RedactedUpdateReportParameters()).build();
    }

    /** Placeholder shown in place of the real update report parameters. */
    static final class RedactedUpdateReportParameters extends UpdateReportParameters {
        /**
         * Fixed text that appears wherever the recorded input prints this argument.
         */
        static final String REDACTED = "UpdateReportParameters[redacted]";
        /**
         * Final, so no subclass can bring the real parameter contents back into the printed form.
         */
        @Override
        public final String toString() {
            return REDACTED;
        }
    }

    /**
     * Registers the command under its single name.
     */
    @Override
    public String[][] defineCommandNames() {
      return new String[][] { COMMAND_NAME };
    }

    @Override
    public void adjustCommandDefinition(final CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        // Marks the command internal at definition level, to match isInternal().
        commandDefinition.setInternal(true);
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Asks the framework to resolve a Database before run(), which reads it with
        // getDependency(Database.class).
        return Collections.singletonList(Database.class);
    }

    /**
     * Either rolls back and then throws a command failure, or rethrows the handed-on exception; it
     * never returns normally.
     */
    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final Logger log = Scope.getCurrentScope().getLog(getClass());
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        // The raw value is kept so that the non-rollback path rethrows exactly what the caller
        // passed, wrapper included.
        final Exception handedOn = commandScope.getConfiguredValue(EXCEPTION_ARG).getValue();
        // 4.33.0 hands an update's failure on wrapped in a CommandExecutionException; its LiquibaseException is judged.
        final Exception failure = handedOn instanceof CommandExecutionException
                && handedOn.getCause() instanceof LiquibaseException ? (Exception) handedOn.getCause() : handedOn;
        // True if the argument, the RollbackOnErrorArgument dependency, or a scope value named
        // rollbackOnError is TRUE.
        boolean rollbackOnError = findRollbackOnErrorArg(commandScope);
        final var updateReport = commandScope.getConfiguredValue(UPDATE_REPORT_PARAMETERS_ARG).getValue();

        // Both conditions must hold; a migration failure with rollback off, or any other exception
        // with rollback on, falls through to the rethrow.
        if (isMigrationFailure(failure) && rollbackOnError) {
            // The cast cannot fail, because isMigrationFailure accepts only a LiquibaseException.
            final var maybeMigrationException = (LiquibaseException) failure;
            if (!LicenseServiceUtils.isProLicenseValid()) {
                // Without a valid pro licence, nothing is rolled back and the migration failure is
                // rethrown wrapped in an enriched validation exception.
                throw LiquibaseErrors.enrich(new CommandValidationException(maybeMigrationException), "LB-LIC-0001", "https://liquibase.com/trial");
            }

            // The database is resolved as a dependency; the listener argument is required, so it
            // is set by this point.
            rollBackDeployment(resultsBuilder, (Database) commandScope.getDependency(Database.class),
                    commandScope.getConfiguredValue(LISTENER).getValue(), updateReport, log);
        } else {
            // Rethrows the original exception, not the unwrapped cause, so callers see the same
            // exception type they passed in.
            throw handedOn;
        }
    }

    /**
     * Rolls back the deployment that the listener recorded; reached only past the licence check.
     */
    void rollBackDeployment(final CommandResultsBuilder resultsBuilder, final Database database,
                            final DefaultChangeExecListener listener, final UpdateReportParameters updateReport,
                            final Logger log) throws Exception {
        // Only the first failed changeset recorded by the listener is used; an empty list ends the
        // rollback with a plain LiquibaseException.
        final var failedChangeSet = listener.getFailedChangeSets().stream().findFirst()
                .orElseThrow(() -> new LiquibaseException("Failed changeset not found."));
        // The changes of the failed changeset that completed before it failed; these form the
        // partial rollback.
        final var deployedChangesFromFailedChangeSet = listener.getDeployedChanges(failedChangeSet);
        // Earlier changesets that the listener recorded as deployed; this list is reversed in
        // place further down.
        final var changeSetsToRollback = listener.getDeployedChangeSets();

        // Shared by every nested rollback-one-changeset command built in the loop.
        final var changeLogParameters = new ChangeLogParameters(database);
        // The failed changeset's changelog path drives the Liquibase instance and appears in the
        // completion message.
        final var changeLogFile = failedChangeSet.getChangeLog().getFilePath();
        final Liquibase liquibase =
                new Liquibase(changeLogFile, Scope.getCurrentScope().getResourceAccessor(), database);
        // The same lock service is held across every rollback step and released in the finally
        // block.
        final LockService lockService = LockServiceFactory.getInstance().getLockService(database);
        // Empty holder changeset with the failed changeset's id, author, path and context filter;
        // it gets the completed changes only when a partial rollback runs.
        final var partialChangeSet = new ChangeSet(failedChangeSet.getId(),
                failedChangeSet.getAuthor(), false, false,
                failedChangeSet.getFilePath(),
                failedChangeSet.getContextFilter().toString(), null, liquibase.getDatabaseChangeLog());

        // True when the failed changeset got part of the way, for example two of its three changes
        // completed.
        final boolean hasPartialChangeSetToRollback = !deployedChangesFromFailedChangeSet.isEmpty();
        // True only when the failed changeset has its own rollback block and its work may have
        // persisted; see shouldRunFailedChangeSetOwnRollback.
        final boolean runsFailedChangeSetOwnRollback =
                shouldRunFailedChangeSetOwnRollback(failedChangeSet, database, listener);
        // False when the failure hit the first changeset of the deployment.
        final boolean hasChangeSetsToRollback = !changeSetsToRollback.isEmpty();
        // Checked for every deployed changeset before anything is rolled back, so a single
        // changeset that cannot be rolled back blocks the whole rollback.
        final boolean allChangeSetsSupportRollback = changeSetsToRollback.stream()
                .allMatch(changeSet -> changeSet.supportsRollback(database));

        // nothing else was deployed: run only the failed changeset's own rollback
        if (runsFailedChangeSetOwnRollback && !hasChangeSetsToRollback && !hasPartialChangeSetToRollback) {
            // Short path: the helper returns the completion failure on success and throws on its
            // own when the rollback fails, so this line always throws.
            throw runFailedChangeSetOwnRollback(resultsBuilder, failedChangeSet, database, lockService,
                    changeLogFile, updateReport, log);
        }

        // Nothing deployed, nothing partial and no own rollback to run; for example, a failure on
        // the very first change of the first changeset ends here with exit code 1.
        if (!hasChangeSetsToRollback && !hasPartialChangeSetToRollback && !runsFailedChangeSetOwnRollback) {
            throw resultsBuilder.commandFailed(
                    String.format(NO_CHANGE_SETS_TO_ROLLBACK, failedChangeSet.getId(), failedChangeSet.getAuthor(),
                            failedChangeSet.getFilePath()), 1);
        }

        // On Postgres, MSSQL and DB2 the partial changes are rolled back only when forced or when the
        // failed changeset committed outside the transaction.
        final boolean shouldRollbackPartialChanges = partialRollbackRuns(
                (database instanceof PostgresDatabase || database instanceof MSSQLDatabase
                        || database instanceof DB2Database)
                && !LiquibaseProConfiguration.FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES.getCurrentValue(),
                failedChangeSet, database);

        // every deployed changeset and partial change to be rolled back must support rollback
        if ((hasChangeSetsToRollback && !allChangeSetsSupportRollback)
                || partialChangesBlockRollback(deployedChangesFromFailedChangeSet, database,
                        runsFailedChangeSetOwnRollback, shouldRollbackPartialChanges)) {
            // Refuses the whole rollback up front rather than undoing only some changesets; for
            // example, three deployed changesets where one has no rollback all stay deployed.
            throw resultsBuilder.commandFailed(String.format(CHANGE_SET_DOES_NOT_SUPPORT_ROLLBACK_ERROR_MESSAGE,
                    failedChangeSet.getId(), failedChangeSet.getAuthor(),
                    failedChangeSet.getFilePath()), 1);
        }

        // The same announcement is sent to the UI and, when a report exists, stored as the
        // operation's error message.
        final var rollbackErrorMsg = String.format(ROLLBACK_ON_ERROR_WILL_BE_EXECUTED, failedChangeSet.getId(),
                failedChangeSet.getAuthor(),
                failedChangeSet.getFilePath());
        Scope.getCurrentScope().getUI().sendMessage(rollbackErrorMsg);
        if (updateReport != null) {
            // The report may be null because its argument is optional.
            updateReport.getOperationInfo().setOperationOutcomeErrorMsg(rollbackErrorMsg);
        }

        // Reversed so that the newest deployed changeset is undone first; for example, A, B, C is
        // rolled back as C, B, A.
        Collections.reverse(changeSetsToRollback);
        // Blocks until the changelog lock is acquired; every path below releases it in finally.
        lockService.waitForLock();
        // Collects every changeset that was actually rolled back, so the finally block can record
        // progress even when a later step throws.
        final List<ChangeSet> processedChangesets = new ArrayList<>();
        try {
            // Set only after the own rollback succeeds; it then suppresses the partial rollback,
            // since the user's rollback block already covers those changes.
            boolean usedFailedOwnRollback = false;
            // the failed changeset's own user-defined rollback
            if (runsFailedChangeSetOwnRollback) {
                Scope.getCurrentScope().getUI().sendMessage(
                        String.format(FAILED_CHANGE_SET_OWN_ROLLBACK_EXECUTING, failedChangeSet.getId(),
                                failedChangeSet.getAuthor(), failedChangeSet.getFilePath()));
                try {
                    // Runs the changeset's own rollback block, not the inverse of its changes,
                    // because shouldRunFailedChangeSetOwnRollback only holds when that block
                    // exists.
                    rollback(failedChangeSet, database);
                    Scope.getCurrentScope().getUI().sendMessage(FAILED_CHANGE_SET_OWN_ROLLBACK_COMPLETE);
                    usedFailedOwnRollback = true;
                    // Counted as rolled back so the MDC record includes the failed changeset.
                    processedChangesets.add(failedChangeSet);
                } catch (Exception e) {
                    Scope.getCurrentScope().getUI().sendMessage(
                            String.format(FAILED_CHANGE_SET_OWN_ROLLBACK_FAILED, failedChangeSet.getId(),
                                    failedChangeSet.getAuthor(), failedChangeSet.getFilePath()));
                    // The failure message is sent first, then the error propagates and the
                    // deployed changesets are left in place.
                    throw e;
                }
            }

            // partial changes were deployed, roll them back
            if (hasPartialChangeSetToRollback && !usedFailedOwnRollback) {
                // False on Postgres, MSSQL or DB2 unless forced or the failed changeset committed
                // outside the transaction, where the database is assumed to have undone the
                // partial work itself.
                if (shouldRollbackPartialChanges) {
                    // Reverses the listener's list in place before the changes are copied into the
                    // holder changeset.
                    Collections.reverse(deployedChangesFromFailedChangeSet);
                    // The holder has no rollback block, so rollback() will generate inverse
                    // statements from these changes.
                    deployedChangesFromFailedChangeSet.forEach(partialChangeSet::addChange);
                    Scope.getCurrentScope().getUI()
                            .sendMessage(String.format(PARTIAL_CHANGE_SETS_TO_ROLLBACK, failedChangeSet.getId(),
                                    failedChangeSet.getAuthor(), failedChangeSet.getFilePath()));
                    // Any failure surfaces as a RollbackFailedException and skips the remaining
                    // changesets.
                    rollback(partialChangeSet, database);
                    Scope.getCurrentScope().getUI().sendMessage(PARTIAL_CHANGE_SETS_TO_ROLLBACK_COMPLETE);
                } else {
                    // Logs only at info level; the deployed changesets below are still rolled
                    // back.
                    log.info(String.format("Skipping partial rollback changeset due to detected DBMS (%s)",
                            (database.getShortName())));
                }
            }

            // Each changeset is rolled back through its own changelog path, which can differ from
            // the failed changeset's file when changelogs include one another.
            for (final ChangeSet set : changeSetsToRollback) {
                final String changeLogForChangeSet = set.getChangeLog().getFilePath();
                final CommandScope liquibaseCommand =
                        createRollbackOneChangeSetCommand(changeLogForChangeSet,
                                set,
                                database,
                                liquibase,
                                changeLogParameters);
                // Runs as a nested command, so a failure in any one changeset ends the loop and
                // propagates after the finally block.
                CommandResults commandResults = InternalCommandScopeValidationFilter
                                                        .executeAsNested(liquibaseCommand);
                // The nested command reports what it rolled back under the result key
                // processedChangesets; the unchecked cast relies on that result being a list of
                // changesets.
                processedChangesets.addAll((List<ChangeSet>) commandResults.getResult("processedChangesets"));
            }
            final String errorMessageFormatted =
                    String.format(ROLLBACK_ON_ERROR_COMPLETE, changeLogFile);
            // Records the changesets rolled back, the changelog and this command's name for
            // structured logging before the final failure is thrown.
            Scope.getCurrentScope().addMdcValue("changesetsRolledback",
                    ChangesetsRolledback.fromChangesetList(processedChangesets));
            Scope.getCurrentScope().addMdcValue("changelogFile", changeLogFile);
            Scope.getCurrentScope().addMdcValue("liquibaseInternalCommand", COMMAND_NAME[0]);
            // Throws even after a full successful rollback, so the caller still sees the
            // deployment as failed with exit code 1.
            throw resultsBuilder.commandFailed(errorMessageFormatted, 1, true);
        } finally {
            // Written again in finally so that a partial rollback which threw still leaves a
            // record of what was undone.
            Scope.getCurrentScope().addMdcValue("changesetsRolledback",
                    ChangesetsRolledback.fromChangesetList(processedChangesets));
            try {
                // A failed release is only logged, so the exception already in flight is not
                // replaced.
                lockService.releaseLock();
            } catch (LockException e) {
                log.severe(MSG_COULD_NOT_RELEASE_LOCK, e);
            }
        }
    }

    /**
     * Builds, without running it, a nested rollback-one-changeset command that targets a single
     * changeset by id, author and path.
     */
    private CommandScope createRollbackOneChangeSetCommand(String changeLog,
                                                   ChangeSet changeSet,
                                                   Database database,
                                                   Liquibase liquibase,
                                                   ChangeLogParameters changeLogParameters)
                                                    throws LiquibaseException {

        // Arguments are added by name, which must match the names the rollback-one-changeset step
        // defines.
        Map<String, Object> argsMap = new HashMap<>();
        argsMap.put("changeLogFile", changeLog);
        argsMap.put(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG.getName(), database);
        argsMap.put("liquibase", liquibase);
        argsMap.put("changeLogParameters", changeLogParameters);
        argsMap.put("changeSetId", changeSet.getId());
        argsMap.put("changeSetAuthor", changeSet.getAuthor());
        argsMap.put("changeSetPath", changeSet.getFilePath());
        // Forced so that the nested command runs without asking for confirmation.
        argsMap.put("force", Boolean.TRUE);
        // Turned off because this step records the combined list of rolled-back changesets itself.
        argsMap.put(RollbackOneChangesetCommandStep.SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK.getName(), Boolean.FALSE);

        CommandScope liquibaseCommand = new CommandScope(RollbackOneChangesetCommandStep.COMMAND_NAME[0]);

        // Order does not matter, since every value is set by name.
        for (Map.Entry<String, Object> entry : argsMap.entrySet()) {
            liquibaseCommand.addArgumentValue(entry.getKey(), entry.getValue());
        }

        return liquibaseCommand;
    }

    /**
     * Records the same three MDC values as the main rollback path, for the short path that rolls
     * back only the failed changeset.
     */
    private void addRollbackCompleteMdc(List<ChangeSet> rolledBack, String changeLogFile) {
        Scope.getCurrentScope().addMdcValue("changesetsRolledback",
                                            ChangesetsRolledback.fromChangesetList(rolledBack));
        Scope.getCurrentScope().addMdcValue("changelogFile", changeLogFile);
        Scope.getCurrentScope().addMdcValue("liquibaseInternalCommand", COMMAND_NAME[0]);
    }

    // run the failed changeset's own rollback when it has a custom rollback block and either runs outside
    // the JDBC transaction or left committed work behind under autocommit
    private boolean shouldRunFailedChangeSetOwnRollback(ChangeSet failedChangeSet, Database database,
                                                        DefaultChangeExecListener listener) {
        // Without a rollback block of its own, the failed changeset is never rolled back on this
        // path.
        if (!failedChangeSet.hasCustomRollbackChanges()) {
            return false;
        }
        // Work done outside the JDBC transaction is not undone by the transaction's rollback, so
        // the user's rollback must run.
        if (ExecutionBoundaries.runsOutsideTheJdbcTransaction(failedChangeSet)) {
            return true;
        }
        // otherwise only when statements or custom changes were committed despite the failure
        if (!database.getAutoCommitMode() && !ExecutionBoundaries.dataDefinitionAutoCommitted(database)) {
            // With autocommit off and DDL not auto-committed, the failed transaction is taken to
            // have undone everything.
            return false;
        }
        // Otherwise the own rollback runs only if some change of the failed changeset completed;
        // for example, one completed change out of three gives true, and none gives false.
        final List<Change> deployedChanges = listener.getDeployedChanges(failedChangeSet);
        return !deployedChanges.isEmpty()
                || deployedChanges.stream().anyMatch(CustomChangeWrapper.class::isInstance);
    }

    /**
     * Whether the deployed changes of the failed changeset get rolled back. When the vendor skips partial
     * rollback, this happens only if the failed changeset committed outside the transaction.
     */
    static boolean partialRollbackRuns(
            boolean vendorSkipsPartialRollback,
            ChangeSet failedChangeSet,
            Database database) {
        // Vendors other than Postgres, MSSQL and DB2, and any vendor when forced, always roll back
        // partial changes.
        if (!vendorSkipsPartialRollback) {
            return true;
        }
        // For those three vendors, the partial rollback runs only when the failed changeset
        // committed outside the transaction.
        return ExecutionBoundaries.committedOutsideTheTransaction(failedChangeSet, database);
    }

    /**
     * Whether the partial changes that would be rolled back include one that doesn't support rollback.
     */
    static boolean partialChangesBlockRollback(
            final List<Change> completedChanges,
            final Database database,
            final boolean runsFailedChangeSetOwnRollback,
            final boolean shouldRollbackPartialChanges) {
        // Blocks only if a partial rollback would really run: something completed, the own
        // rollback is not used, the partial rollback is enabled, and one of the changes cannot be
        // rolled back; for example, [createTable, sql without rollback] with the other conditions
        // met gives true.
        return !completedChanges.isEmpty()
                && !runsFailedChangeSetOwnRollback
                && shouldRollbackPartialChanges
                && !completedChanges.stream().allMatch(change -> change.supportsRollback(database));
    }

    /**
     * Handles the case where only the failed changeset needs undoing; it returns the completion
     * failure for the caller to throw, and rethrows any rollback error.
     */
    private CommandFailedException runFailedChangeSetOwnRollback(CommandResultsBuilder resultsBuilder,
                                                                 ChangeSet failedChangeSet, Database database,
                                                                 LockService lockService,
                                                                 String changeLogFile,
                                                                 UpdateReportParameters updateReport,
                                                                 Logger log) throws Exception {
        // Same announcement and report update as in rollBackDeployment, since this path skips that
        // code.
        final var rollbackErrorMsg = String.format(ROLLBACK_ON_ERROR_WILL_BE_EXECUTED, failedChangeSet.getId(),
                failedChangeSet.getAuthor(),
                failedChangeSet.getFilePath());
        Scope.getCurrentScope().getUI().sendMessage(rollbackErrorMsg);
        if (updateReport != null) {
            updateReport.getOperationInfo().setOperationOutcomeErrorMsg(rollbackErrorMsg);
        }

        // Held only for this single rollback and released in finally.
        lockService.waitForLock();
        // Read in finally to decide whether the MDC lists the failed changeset or nothing.
        boolean rollbackSucceeded = false;
        try {
            Scope.getCurrentScope().getUI().sendMessage(
                    String.format(FAILED_CHANGE_SET_OWN_ROLLBACK_EXECUTING, failedChangeSet.getId(),
                            failedChangeSet.getAuthor(), failedChangeSet.getFilePath()));
            // Runs the changeset's rollback block, because this path is chosen only when that
            // block exists.
            rollback(failedChangeSet, database);
            rollbackSucceeded = true;
            Scope.getCurrentScope().getUI().sendMessage(FAILED_CHANGE_SET_OWN_ROLLBACK_COMPLETE);
            // Returned instead of thrown so the caller throws it; the finally block still runs
            // first.
            return resultsBuilder.commandFailed(
                    String.format(ROLLBACK_ON_ERROR_COMPLETE, changeLogFile), 1, true);
        } catch (Exception e) {
            Scope.getCurrentScope().getUI().sendMessage(
                    String.format(FAILED_CHANGE_SET_OWN_ROLLBACK_FAILED, failedChangeSet.getId(),
                            failedChangeSet.getAuthor(), failedChangeSet.getFilePath()));
            // Rethrown after the failure message; the MDC then records an empty rollback list.
            throw e;
        } finally {
            // Logged on both success and failure, so the structured log always shows the outcome.
            addRollbackCompleteMdc(rollbackSucceeded ? Collections.singletonList(failedChangeSet)
                    : Collections.emptyList(), changeLogFile);
            try {
                // As in rollBackDeployment, a release failure is logged so that it cannot mask the
                // real result.
                lockService.releaseLock();
            } catch (LockException e) {
                log.severe(MSG_COULD_NOT_RELEASE_LOCK, e);
            }
        }
    }

    /**
     * Undoes one changeset directly on the database connection: it runs the rollback block if
     * there is one, and otherwise the inverse of each change from last to first.
     */
    private void rollback(ChangeSet changeSet, Database database) throws
        RollbackFailedException {
        // May switch the jdbc executor for changesets with runWith; the finally block always
        // restores the original.
        final Executor originalExecutor = setupCustomExecutorIfNecessary(changeSet, database);
        try {
            try {
                // Autocommit is only touched where DDL can run in a transaction; for example, a
                // runInTransaction=false changeset gets autocommit on.
                if (database.supportsDDLInTransaction()) {
                    database.setAutoCommit(!changeSet.isRunInTransaction());
                }

                if (changeSet.hasCustomRollbackChanges()) {
                    final List<SqlStatement> statements = new LinkedList<>();
                    for (final Change change : changeSet.getRollback().getChanges()) {
                        // Rollback changes aimed at another DBMS are skipped, not failed.
                        if ((change instanceof DbmsTargetedChange) && !DatabaseList.definitionMatches(((DbmsTargetedChange) change).getDbms(), database, true)) {
                            continue;
                        }
                        // A single invalid rollback change aborts the whole changeset before any
                        // statement runs.
                        final ValidationErrors errors = change.validate(database);
                        if (errors.hasErrors()) {
                            throw new RollbackFailedException("Rollback statement failed validation: " + errors);
                        }

                        // All statements are gathered first and then executed in one call, so
                        // validation covers every change before anything runs.
                        final SqlStatement[] changeStatements = change.generateStatements(database);
                        if (changeStatements != null) {
                            statements.addAll(Arrays.asList(changeStatements));
                        }
                    }
                    // A rollback block made only of changes for other DBMSs runs nothing.
                    if (!statements.isEmpty()) {
                        database.executeRollbackStatements(statements.toArray(new SqlStatement[0]),
                            changeSet.getSqlVisitors());
                    }
                } else {
                    final List<Change> changes = changeSet.getChanges();
                    // Walks backwards so that later changes are undone first; for example,
                    // createTable then addColumn is undone as dropColumn then dropTable.
                    for (int i = changes.size() - 1; i >= 0; i--) {
                        final Change change = changes.get(i);
                        database.executeRollbackStatements(change, changeSet.getSqlVisitors());
                    }
                }
                if (changeSet.isRunInTransaction()) {
                    // Commits only transactional changesets; non-transactional ones are already
                    // committed through autocommit.
                    database.commit();
                }

                Scope.getCurrentScope().getLog(getClass()).fine("ChangeSet " + changeSet + " has been successfully " +
                    "rolled back.");
            } catch (final Exception e) {
                // Best-effort rollback of the open transaction; its own error is ignored so the
                // original cause is the one reported.
                try {
                    database.rollback();
                } catch (final DatabaseException ignored) {
                }
                // Every failure, including a validation failure, reaches callers as a
                // RollbackFailedException wrapping the cause.
                throw new RollbackFailedException(e);
            }
        } finally {
            // Restores the original jdbc executor even when the rollback threw.
            Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", database,
                originalExecutor);

            // Turns autocommit back off after a non-transactional changeset, matching the change
            // made at the start.
            if (!changeSet.isRunInTransaction() && database.supportsDDLInTransaction()) {
                try {
                    database.setAutoCommit(false);
                } catch (final DatabaseException e) {
                    Scope.getCurrentScope().getLog(getClass()).warning("Could not resetInternalState autocommit", e);
                }
            }
        }
    }

    /**
     * Returns the executor that was active before any swap, so rollback() can put it back
     * afterwards.
     */
    private Executor setupCustomExecutorIfNecessary(ChangeSet changeSet, Database database) {
        final Executor originalExecutor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // No swap in logging mode, so SQL output is captured instead of being run on another
        // executor.
        if ((changeSet.getRunWith() != null) && !(originalExecutor instanceof LoggingExecutor)) {
            // Maps the changeset's runWith value to an executor name.
            final String executorName = ChangeSet.lookupExecutor(changeSet.getRunWith());
            final Executor customExecutor = Scope.getCurrentScope().getSingleton
                    (ExecutorService.class).getExecutor(executorName, database);
            Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", database, customExecutor);

            // Gives the custom executor the resource accessor of the first AbstractChange that has
            // one, then stops looking.
            for (final Change change : changeSet.getChanges()) {
                final ResourceAccessor resourceAccessor;
                if (change instanceof AbstractChange) {
                    resourceAccessor = ((AbstractChange) change).getResourceAccessor();
                    if (resourceAccessor != null) {
                        customExecutor.setResourceAccessor(resourceAccessor);
                        break;
                    }
                }
            }

            // Both branches return the same original executor; the swap is a side effect on the
            // executor service.
            return originalExecutor;
        }

        return originalExecutor;
    }

    private boolean findRollbackOnErrorArg(final CommandScope commandScope) {
        // Both values may be null; null counts as not requested.
        Boolean argument = commandScope.getConfiguredValue(ROLLBACK_ON_ERROR_ARG).getValue();
        Boolean dependency = (Boolean) commandScope.getDependency(RollbackOnErrorArgument.class);

        return rollbackOnErrorRequested(argument, dependency);
    }

    /**
     * A TRUE scope value wins before the arguments are looked at; otherwise any argument that is
     * exactly TRUE is enough.
     */
    private static boolean rollbackOnErrorRequested(Boolean... values) {
        if (Boolean.TRUE.equals(Scope.getCurrentScope().get("rollbackOnError", Boolean.class))) {
            return true;
        }

        return Arrays.stream(values).anyMatch(v -> Boolean.TRUE.equals(v));
    }

    /**
     * Entry for update code: with a DefaultChangeExecListener it starts the rollback command; with
     * any other listener it warns if rollback would otherwise have run, and then rethrows.
     */
    public static void executeCommandOrRethrow(Database database, Object changeExecListener, Exception exception,
                                               Boolean shouldRollback, UpdateReportParameters updateReportParameters) throws Exception {
        if (changeExecListener instanceof DefaultChangeExecListener) {
            executeCommand(database, (DefaultChangeExecListener) changeExecListener, exception, shouldRollback, updateReportParameters);
        } else {
            // Warns only when rollback was requested, a listener exists and the failure qualifies;
            // a null listener rethrows silently.
            if (rollbackOnErrorRequested(shouldRollback)
                    && changeExecListener != null
                    && isMigrationFailure(exception)) {
                final String message = "Rollback-on-error was skipped: the update ran with a caller-supplied "
                        + "ChangeExecListener (" + changeExecListener.getClass().getName()
                        + ") that is not a DefaultChangeExecListener, so it recorded no changesets to roll back. "
                        + "Wrap the listener in a DefaultChangeExecListener to enable rollback-on-error.";
                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                Scope.getCurrentScope().getLog(InternalRollbackOnErrorCommandStep.class).warning(message);
            }
            // Always rethrows the original exception on this branch.
            throw exception;
        }
    }

    /**
     * True only for a LiquibaseException whose direct cause is a MigrationFailedException; any
     * wrapper must be removed first, as run() does.
     */
    private static boolean isMigrationFailure(final Exception failure) {
        if (failure instanceof LiquibaseException && failure.getCause() instanceof MigrationFailedException) {
            return true;
        }
        return false;
    }

    /**
     * Builds the internal command from the update's state and runs it nested; since run() always
     * throws, this method ends in an exception.
     */
    public static void executeCommand(Database database, DefaultChangeExecListener changeExecListener, Exception exception,
                                      Boolean shouldRollback, UpdateReportParameters updateReportParameters)
            throws CommandExecutionException {
        final var rollbackOnErrorCommand = new CommandScope(COMMAND_NAME[0]);
        rollbackOnErrorCommand.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
        rollbackOnErrorCommand.addArgumentValue(EXCEPTION_ARG, exception);
        rollbackOnErrorCommand.addArgumentValue(LISTENER, changeExecListener);
        // Set through the shared RollbackOnErrorArgument definition, which run() reads back as a
        // dependency.
        rollbackOnErrorCommand.addArgumentValue(RollbackOnErrorArgument.ROLLBACK_ON_ERROR_ARG, shouldRollback);
        rollbackOnErrorCommand.addArgumentValue(UPDATE_REPORT_PARAMETERS_ARG, updateReportParameters);
        // Nested execution lets this internal command run from inside the update's own command.
        InternalCommandScopeValidationFilter.executeAsNested(rollbackOnErrorCommand);
    }

    /**
     * Keeps the step internal alongside the flag set in adjustCommandDefinition.
     */
    @Override
    public boolean isInternal() {
        return true;
    }
}
