package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.changelog.ExecutionBoundaries;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeExecListenerInvoker;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.database.Database;
import liquibase.logging.Logger;
import liquibase.statement.SqlStatement;

/**
 * Notifies ChangeExecListeners so that a failure of the listener's own reporting does not take down
 * a changeset whose work has already committed and cannot be rolled back.
 *
 * <p>A listener failure is rethrown when the reported work has not committed. When it has committed,
 * either outside the changeset's transaction or because the statement itself commits, the failure is
 * reported as a warning instead of failing the changeset.
 */
public class ProChangeExecListenerInvoker implements ChangeExecListenerInvoker {

		/**
		 * The most recently completed statement's weak-referenced change and its commit status,
		 * held so that any notification arriving while the same change is still executing can
		 * reuse that decision.
		 */
		private static final ThreadLocal<Map.Entry<WeakReference<Change>, Boolean>> LATEST_STATEMENT = new ThreadLocal<>();

		/**
		 * Whether a notification is currently being delivered to a {@link DefaultChangeExecListener}.
		 * A notification arriving then reuses the decision already taken for the latest statement.
		 */
		private static final ThreadLocal<Boolean> INSIDE_WRAPPER = new ThreadLocal<>();

		/**
		 * Notifies one listener of a completed statement; a listener failure fails the changeset
		 * only when the statement's work has not committed.
		 */
		@Override
		public void ranStatement(final ChangeExecListener listener, final SqlStatement statement,
						final ChangeSet changeSet, final DatabaseChangeLog databaseChangeLog, final Database database) {
				// Inside a wrapper notification the cached decision is reused and left unchanged.
				// Outside one, the decision is recomputed and cached for the ran notification that
				// follows.
				final boolean committed = insideWrapper() ? latestStatementCommitted()
								: recordStatement(statement, changeSet, database);
				// Only a DefaultChangeExecListener gets the wrapper scope; any other listener is
				// called directly under the same rethrow-or-report rule.
				if (!(listener instanceof DefaultChangeExecListener)) {
						try {
								listener.ranStatement(statement, changeSet, databaseChangeLog, database);
						} catch (RuntimeException e) {
								reportOrRethrow(committed, "ranStatement", changeSet, listener, e);
						}
						return;
				}
				notifyWrapper(() -> listener.ranStatement(statement, changeSet, databaseChangeLog, database), committed,
								"ranStatement", changeSet, listener);
		}

		@Override
		public void ran(final ChangeExecListener listener, final Change change, final ChangeSet changeSet,
						final DatabaseChangeLog changeLog, final Database database) {
				// The guard applies only when the change passed is the same instance the scope
				// holds as executing. A null change is always delegated unguarded.
				if (!notifyingAnExecutedChange(change)) {
						// Not the change just run, so nothing to guard; delegate untouched.
						listener.ran(change, changeSet, changeLog, database);
						return;
				}
				// The commit decision is taken before the listener runs, from the cache as it
				// stands now.
				boolean committed = changeCommitted(change, changeSet, database);
				boolean wasNested = insideWrapper();
				// The outermost notification clears the cached statement decision, even when the
				// listener throws, so it cannot leak onto a later change.
				try {
						notifyExecutedChange(listener, change, changeSet, changeLog, database, committed);
				} finally {
						if (!wasNested) {
								LATEST_STATEMENT.remove();
						}
				}
		}

		/**
		 * Delivers the per-change notification under the recovery guard, with the wrapper scope set when
		 * the listener is a {@link DefaultChangeExecListener}.
		 */
		private static void notifyExecutedChange(final ChangeExecListener listener, final Change change, final ChangeSet changeSet,
						final DatabaseChangeLog changeLog, final Database database, final boolean committed) {
				if (!(listener instanceof DefaultChangeExecListener)) {
						try {
								listener.ran(change, changeSet, changeLog, database);
						} catch (RuntimeException e) {
								reportOrRethrow(committed, "ran", changeSet, listener, e);
						}
						return;
				}
				notifyWrapper(() -> listener.ran(change, changeSet, changeLog, database), committed, "ran",
								changeSet, listener);
		}

		@Override
		public int getPriority() {
				return 6;
		}

		/**
		 * Decides and caches whether {@code statement} was committed, so that the notifications for the
		 * same {@code change} that follow reuse it instead of re-asking the database backend.
		 */
		static boolean recordStatement(final SqlStatement statement, final ChangeSet changeSet, final Database database) {
				final boolean committed = statementCommitted(statement, changeSet, database);
				// The cache key is the change the scope holds as executing, which may be null. The
				// weak reference stops the thread-local from keeping that change reachable.
				final Change change = Scope.getCurrentScope().get("liquibase.executing.change", Change.class);
				LATEST_STATEMENT.set(Map.entry(new WeakReference<>(change), committed));
				return committed;
		}

		static boolean statementCommitted(final SqlStatement statement, final ChangeSet changeSet, final Database database) {
				// Without a database nothing counts as committed, so listener failures are
				// rethrown.
				if (database == null) {
						return false;
				}
				return ExecutionBoundaries.committedOutsideTheTransaction(changeSet, database)
								|| committedOutOfBand(statement, database);
		}

		/**
		 * Decides whether the work behind {@code change} has committed, for a notification issued while the
		 * change is executing. A cached statement decision only counts when it belongs to this change.
		 */
		static boolean changeCommitted(final Change change, final ChangeSet changeSet, final Database database) {
				// When the database only records SQL, the work counts as not committed, so
				// listener failures always propagate.
				if (database == null || ExecutionBoundaries.onlyRecordsSql(database)) {
						return false;
				}
				if (ExecutionBoundaries.committedOutsideTheTransaction(changeSet, database)) {
						return true;
				}
				final Map.Entry<WeakReference<Change>, Boolean> latest;
				// The cached decision counts only when it is true and belongs to this exact
				// instance. A cleared weak reference yields null and never matches a non-null
				// change.
				return (latest = LATEST_STATEMENT.get()) != null && latest.getValue() && latest.getKey().get() == change;
		}

		private static boolean notifyingAnExecutedChange(final Change change) {
				return null != change && Scope.getCurrentScope().get("liquibase.executing.change", Change.class) == change;
		}

		private static boolean insideWrapper() {
				return Boolean.TRUE.equals(INSIDE_WRAPPER.get());
		}

		/**
		 * The change identity is not checked here, because this is only consulted while a wrapper
		 * notification is in progress.
		 */
		private static boolean latestStatementCommitted() {
				final Map.Entry<WeakReference<Change>, Boolean> latest;
				return (latest = LATEST_STATEMENT.get()) != null && latest.getValue();
		}

		/**
		 * Runs one listener notification under the recovery guard with the wrapper scoped, saving and
		 * restoring any enclosing scope so a notification triggered from inside the protected region
		 * nests correctly instead of clearing the outer scope.
		 */
		private static void notifyWrapper(final Runnable notification, final boolean committed, final String callback,
						final ChangeSet changeSet, final ChangeExecListener wrapper) {
				// Saving the outer value lets a nested call restore TRUE on exit instead of
				// removing it. Removing only at the outermost level keeps a stale flag off the
				// thread.
				final Boolean outerScope = INSIDE_WRAPPER.get();
				INSIDE_WRAPPER.set(Boolean.TRUE);
				try {
						notification.run();
				} catch (RuntimeException e) {
						reportOrRethrow(committed, callback, changeSet, wrapper, e);
				} finally {
						if (outerScope == null) {
								INSIDE_WRAPPER.remove();
						} else {
								INSIDE_WRAPPER.set(outerScope);
						}
				}
		}

		/**
		 * Only RuntimeException is caught; errors still propagate.
		 */
		private static boolean committedOutOfBand(final SqlStatement statement, final Database database) {
				try {
						return database.doesStatementCommit(statement);
				} catch (RuntimeException e) {
						// doesStatementCommit should never throw, but if a database's implementation
						// does, report the statement as uncommitted: that keeps the failure a genuine
						// changeset failure rather than hiding it as a non-fatal notification.
						Scope.getCurrentScope().getLog(ProChangeExecListenerInvoker.class).fine(String.format(Locale.ROOT,
										"%s.doesStatementCommit threw; treating the statement as not committed out-of-band",
										database.getClass().getName()), e);
						return false;
				}
		}

		private static void reportOrRethrow(final boolean committed, final String callback, final ChangeSet changeSet,
						final ChangeExecListener listener, final RuntimeException failure) {
				// Uncommitted work rethrows the original exception unchanged, so the changeset
				// fails and can still roll back.
				if (committed) {
						report(callback, changeSet, listener, failure);
				} else {
						throw failure;
				}
		}

		/**
		 * Tells the operator that the failure did not fail the changeset and why, on both the UI and the
		 * log at warning level, with the failure detail logged at fine level.
		 */
		private static void report(final String callback, final ChangeSet changeSet, final ChangeExecListener listener,
						final RuntimeException failure) {
				// A null changeset is reported with a placeholder name rather than failing inside
				// the report.
				final String changeSetName = changeSet == null ? "<unknown changeset>"
								: changeSet.toString(false);
				final String message = String.format(Locale.ROOT,
								"ChangeExecListener %s threw from %s in changeset %s after the work it reports on had already committed, which a rollback cannot undo, so the failure does not fail the changeset. The listener may be missing this event. Cause: %s",
								listener.getClass().getName(), callback, changeSetName, failure);
				Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
				final Logger log = Scope.getCurrentScope().getLog(ProChangeExecListenerInvoker.class);
				log.warning(message);
				log.fine("ChangeExecListener." + callback + " failure detail", failure);
		}
}
