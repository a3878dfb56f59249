package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.tools.AbstractNativeToolExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.CheckSum;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.ValidatingVisitor;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.ExecutorService;

/**
 * Validating visitor that adds Pro strict rollback checks and checksum repairs, and delegates to
 * another validating visitor when one is given.
 */
public class ProValidatingVisitor extends ValidatingVisitor {

    /**
     * Empty-content MD5SUM that Liquibase 4.25.1 through 5.2.0 could write to DATABASECHANGELOG in
     * place of a changeset's real checksum; such a row is rewritten with the correct MD5SUM.
     */
    private static final String EMPTY_CONTENT_MD5SUM = "9:d41d8cd98f00b204e9800998ecf8427e";

    /**
     * May be null; every use checks for that first.
     */
    private final ValidatingVisitor delegate;

    public ProValidatingVisitor(final List<RanChangeSet> ranChangeSetList) {
        this(ranChangeSetList, null);
    }

    public ProValidatingVisitor(final List<RanChangeSet> ranChangeSetList, final ValidatingVisitor delegate) {
        super(ranChangeSetList);
        this.delegate = delegate;
    }

    /**
     * Returns the inner validating visitor wrapped by this visitor, if any.
     *
     * @return the delegate, or {@code null} if none was registered
     */
    ValidatingVisitor getDelegate() {
        return delegate;
    }

    @Override
    public void additionalValidations(final ChangeSet changeSet, final Database database, final boolean checkSumChanged, final boolean alreadyRan) {
        // In strict mode the rollback changes are validated as well.
        if (Boolean.TRUE.equals(ExtendedLiquibaseCommandLineConfiguration.PRO_STRICT.getCurrentValue())) {
            // Rollback changes are validated only when the strict setting is exactly TRUE, so a
            // null setting means not strict. A null change list is skipped.
            final List<Change> rollbackChanges = changeSet.getRollback().getChanges();
            if (rollbackChanges != null) {
                for (final Change rollbackChange : rollbackChanges) {
                    validateChange(changeSet, database, rollbackChange, checkSumChanged);
                }
            }
        }

        if (delegate != null) {
            // The host declares additionalValidations protected, so the delegate's own override is
            // reached through reflection.
            try {
                Method additionalValidations = ValidatingVisitor.class.getDeclaredMethod("additionalValidations",
                        ChangeSet.class, Database.class, boolean.class, boolean.class);
                additionalValidations.setAccessible(true);
                additionalValidations.invoke(delegate, changeSet, database, checkSumChanged, alreadyRan);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException
                        ? (RuntimeException) e.getCause() : new UnexpectedLiquibaseException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new UnexpectedLiquibaseException(e);
            }
            // The delegate's warnings and errors are copied so callers see them through this
            // visitor.
            getWarnings().addAll(delegate.getWarnings());
            getValidationErrors().addAll(delegate.getValidationErrors());
        }
    }

    public boolean shouldReportInvalidChecksum(ChangeSet changeSet, RanChangeSet ranChangeSet, Database database) {
        // The empty-hash repair runs first, and a repaired row is never reported as invalid.
        if (validateNullDatabaseV9EmptyChecksum(changeSet, ranChangeSet, database)) {
            return false;
        }
        CheckSum storedCheckSum = (ranChangeSet != null) ? ranChangeSet.getLastCheckSum() : null;
        // The V8 probe runs next; on a match the stored checksum has been replaced, so the row is
        // not reported.
        if (validateStripCommentsDefaultV8ChecksumVariant(changeSet, storedCheckSum, database)) {
            return false;
        }
        // A mismatch that neither repair explains is reported.
        return true;
    }

    @Override
    public void visit(
            final ChangeSet changeSet,
            final DatabaseChangeLog databaseChangeLog,
            final Database database,
            final Set<ChangeSetFilterResult> filterResults
    ) throws LiquibaseException {
        // Standard validation runs before the heal, so the heal never affects what super.visit
        // reports.
        super.visit(changeSet, databaseChangeLog, database, filterResults);
        healRunOnChangeIfDrifted(changeSet, database);
    }

    /**
     * For {@code runOnChange} / {@code runAlways} changesets whose stored checksum no longer matches,
     * tries the V8 default-attribute repair on the stored checksum.
     */
    void healRunOnChangeIfDrifted(final ChangeSet changeSet, final Database database) {
        // Only runOnChange and runAlways changesets are healed here; all others return unchanged.
        if (!changeSet.shouldRunOnChange() && !changeSet.shouldAlwaysRun()) {
            return;
        }
        CheckSum storedCheckSum = changeSet.getStoredCheckSum();
        if (storedCheckSum == null) {
            return;
        }
        if (changeSet.isCheckSumValid(storedCheckSum)) {
            return;
        }
        validateStripCommentsDefaultV8ChecksumVariant(changeSet, storedCheckSum, database);
    }

    /**
     * Checks whether a stored V8 checksum matches the changeset when its SQL changes are recomputed
     * with {@code stripComments=true} (where the default was used) and/or {@code splitStatements=false}
     * (under a native-tool {@code runWith}). On a match the stored checksum is replaced with the
     * current one. The changes' original attribute values are always restored.
     *
     * @return {@code true} when a probe matched and the stored checksum was replaced
     */
    private boolean validateStripCommentsDefaultV8ChecksumVariant(
            final ChangeSet changeSet,
            final CheckSum storedCheckSum,
            final Database database
    ) {
        // Applies only to a stored V8 checksum, and only when the scope's checksum version is V8
        // or later.
        if (storedCheckSum == null
                || storedCheckSum.getVersion() != ChecksumVersion.V8.getVersion()
                || !ChecksumVersion.V8.lowerOrEqualThan(Scope.getCurrentScope().getChecksumVersion())) {
            return false;
        }
        List<AbstractSQLChange> sqlChanges = changeSet.getChanges().stream()
                .filter(AbstractSQLChange.class::isInstance)
                .map(AbstractSQLChange.class::cast)
                .collect(Collectors.toList());
        // A changeset without SQL changes has no attributes to probe.
        if (sqlChanges.isEmpty()) {
            return false;
        }
        boolean anyDefaultStripComments = sqlChanges.stream()
                .anyMatch(AbstractSQLChange::isStripCommentsUsedDefaultValue);
        boolean nativeToolRoutedSplitDefault = isRunWithNativeTool(changeSet, database);
        if (!anyDefaultStripComments && !nativeToolRoutedSplitDefault) {
            return false;
        }
        // The originals, including whether stripComments came from the default, are saved so the
        // finally block can restore each change exactly.
        Boolean[] originalStrips = new Boolean[sqlChanges.size()];
        Boolean[] originalSplits = new Boolean[sqlChanges.size()];
        Boolean[] originalIgnoreOriginalSplits = new Boolean[sqlChanges.size()];
        boolean[] originalStripsUsedDefault = new boolean[sqlChanges.size()];
        for (int i = 0; i < sqlChanges.size(); i++) {
            AbstractSQLChange c = sqlChanges.get(i);
            originalStrips[i] = c.isStripComments();
            originalSplits[i] = c.isSplitStatements();
            originalIgnoreOriginalSplits[i] = c.isIgnoreOriginalSplitStatements();
            originalStripsUsedDefault[i] = c.isStripCommentsUsedDefaultValue();
        }
        // Each probe is {stripComments, splitStatements}; null leaves the original value in place.
        List<Boolean[]> probes = new ArrayList<>();
        // Probe order is stripComments alone, then splitStatements alone, then both; the first
        // match wins. With both conditions true there are three probes, with only a default
        // stripComments just one.
        if (anyDefaultStripComments) {
            probes.add(new Boolean[]{Boolean.TRUE,  null});
        }
        if (nativeToolRoutedSplitDefault) {
            probes.add(new Boolean[]{null, Boolean.FALSE});
            if (anyDefaultStripComments) {
                probes.add(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
            }
        }
        boolean matched = false;
        try {
            for (Boolean[] probe : probes) {
                Boolean targetStrip  = probe[0];
                Boolean targetSplits = probe[1];
                for (int i = 0; i < sqlChanges.size(); i++) {
                    AbstractSQLChange c = sqlChanges.get(i);
                    // stripComments is overridden only on changes whose value came from the
                    // default; explicit values are kept.
                    Boolean effectiveStrip = (targetStrip != null && originalStripsUsedDefault[i])
                        ? targetStrip
                        : originalStrips[i];
                    c.setStripComments(effectiveStrip, false);
                    if (targetSplits != null) {
                        c.setSplitStatements(targetSplits);
                        // A forced split value is paired with ignoreOriginalSplitStatements TRUE.
                        // A probe without a split target restores both originals, so an earlier
                        // probe's values do not carry over.
                        c.setIgnoreOriginalSplitStatements(Boolean.TRUE);
                    } else {
                        c.setSplitStatements(originalSplits[i]);
                        c.setIgnoreOriginalSplitStatements(originalIgnoreOriginalSplits[i]);
                    }
                }
                // The checksum is cleared before each comparison so it is recomputed from the
                // probed attributes.
                changeSet.clearCheckSum();
                if (changeSet.isCheckSumValid(storedCheckSum)) {
                    matched = true;
                    break;
                }
            }
        } finally {
            for (int i = 0; i < sqlChanges.size(); i++) {
                AbstractSQLChange c = sqlChanges.get(i);
                c.setStripComments(originalStrips[i], originalStripsUsedDefault[i]);
                c.setSplitStatements(originalSplits[i]);
                c.setIgnoreOriginalSplitStatements(originalIgnoreOriginalSplits[i]);
            }
            // Cleared again after restoring, so later checksums reflect the changeset as written.
            changeSet.clearCheckSum();
        }
        if (matched) {
            try {
                ChangeLogHistoryService changeLogService = Scope.getCurrentScope()
                    .getSingleton(ChangeLogHistoryServiceFactory.class)
                    .getChangeLogService(database);
                // This runs after the attributes are restored, so the row receives the checksum of
                // the changeset as written, not the probe's.
                changeLogService.replaceChecksum(changeSet);
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    Locale.ROOT,
                    "SECURE-729: healed V8 default-attribute drift on changeset '%s::%s' by recomputing "
                        + "under a pre-4.22.0 default (stripComments=true and/or splitStatements=false "
                        + "under a native-tool runWith) and migrating the DATABASECHANGELOG row to a V9 hash.",
                    changeSet.getId(),
                    changeSet.getAuthor()
                ));
                return true;
            } catch (LiquibaseException e) {
                // Wrapped unchecked because the calling overrides do not declare
                // LiquibaseException.
                throw new UnexpectedLiquibaseException(e);
            }
        }
        return false;
    }

    /**
     * Returns {@code true} when the changeset's {@code runWith} attribute resolves to an executor
     * extending {@link AbstractNativeToolExecutor}.
     *
     * <p>Returns {@code false} when {@code runWith} is unset, when the executor is not a native-tool
     * executor, or when the lookup throws.</p>
     */
    private boolean isRunWithNativeTool(final ChangeSet changeSet, final Database database) {
        String runWith = changeSet.getRunWith();
        if (runWith == null || runWith.isEmpty()) {
            return false;
        }
        try {
            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            // Any lookup failure disables only the split probe; stripComments probing still
            // proceeds.
            return executorService.getExecutor(runWith, database) instanceof AbstractNativeToolExecutor;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                Locale.ROOT,
                "SECURE-729: skipping native-tool heal for runWith='%s' — executor lookup threw %s",
                runWith,
                e));
            return false;
        }
    }

    /**
     * Repairs a {@code DATABASECHANGELOG} row whose {@code MD5SUM} is the empty-content hash
     * ({@link #EMPTY_CONTENT_MD5SUM}) although the changeset's recomputed checksum differs from it.
     * The stored checksum is replaced with the recomputed one.
     *
     * @return {@code true} when the row was rebaselined by this method, {@code false} otherwise
     */
    private boolean validateNullDatabaseV9EmptyChecksum(final ChangeSet changeSet,
                                                       final RanChangeSet ranChangeSet,
                                                       final Database database) {
        if (ranChangeSet == null || ranChangeSet.getLastCheckSum() == null) {
            return false;
        }
        if (!EMPTY_CONTENT_MD5SUM.equals(ranChangeSet.getLastCheckSum().toString())) {
            return false;
        }

        changeSet.clearCheckSum();
        // The fresh checksum uses the stored row's version, so the comparison below is like for
        // like.
        CheckSum freshChecksum = changeSet.generateCheckSum(ChecksumVersion.enumFromChecksumVersion(
                ranChangeSet.getLastCheckSum().getVersion()));
        if (EMPTY_CONTENT_MD5SUM.equals(freshChecksum.toString())) {
            // The changeset really hashes to the empty value, so there is nothing to repair.
            return false;
        }

        try {
            ChangeLogHistoryService changeLogService = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class)
                    .getChangeLogService(database);

            changeLogService.replaceChecksum(changeSet);

            // The in-memory row is updated too, so later checks in this run see the repaired
            // value.
            ranChangeSet.setLastCheckSum(freshChecksum);

            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                    "The changeset '%s::%s' had a known-invalid empty-hash MD5SUM in DATABASECHANGELOG "
                    + "(written by Liquibase 4.25.1 through 5.2.0). The row has been rebaselined to the correct MD5SUM "
                    + "(%s); no changeset execution was required.",
                    changeSet.getId(),
                    changeSet.getAuthor(),
                    freshChecksum));
            return true;
        } catch (LiquibaseException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
