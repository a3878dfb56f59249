package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.changelog.ExecutionBoundaries;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCommandStep;
import liquibase.command.core.helpers.ChangeExecListenerCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CommandExecutionException;
import liquibase.integration.commandline.Main;
import liquibase.exception.LiquibaseException;
import liquibase.exception.MigrationFailedException;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;
import liquibase.logging.core.BufferedLogService;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.ui.ConsoleUIService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RollbackOnErrorTest {

    private static final String CHANGELOG = "com/dradedex/liquibase/ext/command/rollback-on-error.yaml";
    private static final String[] TABLES = {"roe_a", "roe_b", "roe_c", "roe_dbcl", "roe_dbcl_lock"};

    private final ByteArrayOutputStream ui = new ByteArrayOutputStream();
    private final BufferedLogService log = new BufferedLogService();
    private final Map<String, Object> mdc = new HashMap<>();
    private final List<Database> opened = new ArrayList<>();

    private Database open(String which) throws Exception {
        Database db = which.equals("pg") ? TestDatabases.postgres() : which.equals("maria") ? TestDatabases.mariadb()
                : DatabaseFactory.getInstance().openDatabase("jdbc:h2:mem:roe", "sa", "", null, null);
        opened.add(db);
        return db;
    }

    @AfterEach
    void dropTables() throws Exception {
        for (Database db : opened) {
            Connection c = ((JdbcConnection) db.getConnection()).getUnderlyingConnection();
            c.rollback();
            try (Statement st = c.createStatement()) {
                for (String table : TABLES) {
                    st.execute("drop table if exists " + table);
                }
            }
            c.commit();
            db.close();
        }
        LockServiceFactory.getInstance().resetAll();
        ChangeLogHistoryServiceFactory.getInstance().resetAll();
    }

    /** Runs in a scope with this test's history tables, UI, log and recorded MDC. */
    private void inScope(Map<String, Object> extra, Scope.ScopedRunner runner) throws Exception {
        ConsoleUIService uiService = new ConsoleUIService();
        PrintStream stream = new PrintStream(ui, true, StandardCharsets.UTF_8);
        uiService.setOutputStream(stream);
        uiService.setErrorStream(stream);
        Map<String, Object> values = new HashMap<>(extra);
        values.put("liquibase.databaseChangeLogTableName", "roe_dbcl");
        values.put("liquibase.databaseChangeLogLockTableName", "roe_dbcl_lock");
        values.put(Scope.Attr.ui.name(), uiService);
        values.put(Scope.Attr.logService.name(), log);
        values.put(RecordingMdcManager.KEY, mdc);
        Scope.child(values, runner);
    }

    /** The failed update of the given contexts, with the listener that recorded it. */
    private record Failure(CommandExecutionException exception, DefaultChangeExecListener listener) {
        /** The update's LiquibaseException whose cause is the MigrationFailedException, as the update step holds it. */
        Exception migration() {
            return (Exception) exception.getCause();
        }
    }

    private static Failure update(Database db, String contexts) {
        DefaultChangeExecListener listener = new DefaultChangeExecListener();
        CommandExecutionException e = assertThrows(CommandExecutionException.class, () -> new CommandScope("update")
                .addArgumentValue(UpdateCommandStep.CHANGELOG_FILE_ARG, CHANGELOG)
                .addArgumentValue(UpdateCommandStep.CONTEXTS_ARG, contexts)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, db)
                .addArgumentValue(ChangeExecListenerCommandStep.CHANGE_EXEC_LISTENER_ARG, listener)
                .execute());
        return new Failure(e, listener);
    }

    /** Tables of this test that exist, changesets in the history table, and the lock flag, as committed. */
    private static String state(Database db) throws Exception {
        Connection c = ((JdbcConnection) db.getConnection()).getUnderlyingConnection();
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "roe%", null)) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }
        StringBuilder s = new StringBuilder(tables.stream().filter(t -> !t.startsWith("roe_dbcl")).sorted()
                .collect(Collectors.joining(",", "tables=[", "]")));
        try (Statement st = c.createStatement()) {
            if (tables.contains("roe_dbcl")) {
                s.append(" ran=").append(column(st, "select id from roe_dbcl order by orderexecuted"));
            }
            if (tables.contains("roe_dbcl_lock")) {
                s.append(" locked=").append(column(st, "select locked from roe_dbcl_lock"));
            }
        }
        c.commit();
        return s.toString();
    }

    private static List<String> column(Statement st, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    private static String messages(Throwable e) {
        StringBuilder s = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            s.append(t.getMessage()).append('\n');
        }
        return s.toString();
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void theLicenceGateRefusesAFailedUpdateAndLeavesItAsItWas() throws Exception {
        Database db = open("pg");
        inScope(Map.of(), () -> {
            Failure failure = update(db, "full");
            Exception refusal = assertThrows(Exception.class, () -> InternalRollbackOnErrorCommandStep
                    .executeCommandOrRethrow(db, failure.listener(), failure.migration(), true, null));
            String text = messages(refusal);
            assertTrue(text.contains("--rollback-on-error needs a valid license"), text);
            assertTrue(text.contains("Migration failed for changeset " + CHANGELOG + "::3::roe"), text);
            // Carried once, and not reported by the nested command itself: the caller reports it.
            assertEquals(1, count(text, "needs a valid license"), text);
            assertEquals(0, count(ui.toString(StandardCharsets.UTF_8), "needs a valid license"), ui.toString());
            String after = state(db);
            assertTrue(after.startsWith("tables=[roe_a,roe_b] ran=[1, 2] locked=["), after);
            assertFalse(after.matches(".*locked=\\[(t|true|1)].*"), after);

            // The nested command hands the original failure on as the cause of execute()'s exception.
            Exception unchanged = assertThrows(Exception.class, () -> InternalRollbackOnErrorCommandStep
                    .executeCommandOrRethrow(db, failure.listener(), failure.migration(), false, null));
            assertSame(failure.migration(), unchanged.getCause());
        });
    }

    @Test
    void theOlderCommandLineHandsAFailedUpdateCountToTheLicenceGate() throws Exception {
        Database db = open("pg");
        Exception refusal = assertThrows(Exception.class, () -> Main.run(new String[]{"--changeLogFile=" + CHANGELOG,
                "--url=" + TestDatabases.PG_URL, "--username=" + TestDatabases.PG_USER,
                "--password=" + TestDatabases.PG_PASSWORD, "--contexts=full",
                "--databaseChangeLogTableName=roe_dbcl", "--databaseChangeLogLockTableName=roe_dbcl_lock",
                "--rollbackOnError=true", "updateCount", "3"}));
        String text = messages(refusal);
        assertTrue(text.contains("--rollback-on-error needs a valid license"), text);
        assertTrue(text.contains("Migration failed for changeset " + CHANGELOG + "::3::roe"), text);
        String after = state(db);
        assertTrue(after.startsWith("tables=[roe_a,roe_b] ran=[1, 2] locked=["), after);
        assertFalse(after.matches(".*locked=\\[(t|true|1)].*"), after);
    }

    @Test
    void hostHelpListsTheForceOption() {
        TestDatabases.CliRun run = TestDatabases.cli("--help");
        assertTrue(run.out().contains("--force-rollback-on-error-partial-changes"), run.out() + run.err());
    }

    @Test
    void theEntryPointRethrowsWhatItCannotRollBack() throws Exception {
        Database db = open("h2");
        ChangeSet changeSet = new ChangeSet("3", "roe", false, false, "x.yaml", null, null, null);
        Exception migration = new LiquibaseException(new MigrationFailedException(changeSet, "boom"));
        inScope(Map.of(), () -> {
            Object other = new AbstractChangeExecListener() { };
            assertSame(migration, assertThrows(Exception.class, () -> InternalRollbackOnErrorCommandStep
                    .executeCommandOrRethrow(db, other, migration, true, null)));
            assertTrue(ui.toString().contains("WARNING: Rollback-on-error was skipped"), ui.toString());
            ui.reset();
            assertSame(migration, assertThrows(Exception.class, () -> InternalRollbackOnErrorCommandStep
                    .executeCommandOrRethrow(db, null, migration, true, null)));
            Exception direct = new MigrationFailedException(changeSet, "direct");
            assertSame(direct, assertThrows(Exception.class, () -> InternalRollbackOnErrorCommandStep
                    .executeCommandOrRethrow(db, new DefaultChangeExecListener(), direct, true, null)).getCause());
            assertEquals("", ui.toString());
            Exception refusal = assertThrows(Exception.class, () -> InternalRollbackOnErrorCommandStep
                    .executeCommand(db, new DefaultChangeExecListener(), migration, true, null));
            assertTrue(messages(refusal).contains("--rollback-on-error needs a valid license"), messages(refusal));
            assertEquals("tables=[]", state(db));
        });
        assertThrows(IllegalArgumentException.class, () -> LiquibaseProConfiguration.checkLicense("auth-type"));
    }

    @Test
    void rollbackOneChangesetRollsBackOneDeployedChangesetUnderTheCallersLock() throws Exception {
        Database db = open("pg");
        inScope(Map.of(), () -> {
            update(db, "full");
            LockService lock = LockServiceFactory.getInstance().getLockService(db);
            lock.waitForLock();
            Liquibase liquibase = new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), db);
            CommandScope unforced = rollbackOne(db, liquibase);
            assertThrows(CommandExecutionException.class, unforced::execute);
            assertEquals("tables=[roe_a,roe_b] ran=[1, 2] locked=[t]", state(db));

            CommandResults results = rollbackOne(db, liquibase).addArgumentValue("force", true).execute();
            List<?> processed = (List<?>) results.getResult("processedChangesets");
            assertEquals(List.of("2"), processed.stream().map(c -> ((ChangeSet) c).getId()).toList());
            assertEquals("tables=[roe_a] ran=[1] locked=[t]", state(db));
            assertTrue(lock.hasChangeLogLock());
            lock.releaseLock();
        });
    }

    private static CommandScope rollbackOne(Database db, Liquibase liquibase) throws Exception {
        return new CommandScope("rollbackOneChangeset")
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, db)
                .addArgumentValue("liquibase", liquibase)
                .addArgumentValue("changeLogParameters", new ChangeLogParameters(db))
                .addArgumentValue("changeLogFile", CHANGELOG)
                .addArgumentValue("changeSetId", "2")
                .addArgumentValue("changeSetAuthor", "roe")
                .addArgumentValue("changeSetPath", CHANGELOG);
    }

    /** A database in auto-commit mode (host 4.33.0 derives the mode from the database type, none of its own is in it). */
    private static Database autoCommitting() {
        return new PostgresDatabase() {
            @Override
            public boolean getAutoCommitMode() {
                return true;
            }
        };
    }

    @Test
    void partialRollbackRules() throws Exception {
        Database pg = DatabaseFactory.getInstance().openDatabase("offline:postgresql", null, null, null, null);
        ChangeSet inTx = new ChangeSet("t", "roe", false, false, "x", null, null, null);
        ChangeSet outTx = new ChangeSet("o", "roe", false, false, "x", null, null, false, null);
        CreateTableChange create = new CreateTableChange();
        create.setTableName("roe_t");
        Change raw = new RawSQLChange("select 1");
        // vendor skip off: always; on: only when committed outside the transaction
        assertTrue(InternalRollbackOnErrorCommandStep.partialRollbackRuns(false, inTx, pg));
        assertFalse(InternalRollbackOnErrorCommandStep.partialRollbackRuns(true, inTx, pg));
        assertTrue(InternalRollbackOnErrorCommandStep.partialRollbackRuns(true, outTx, pg));
        Database autoCommit = autoCommitting();
        assertTrue(InternalRollbackOnErrorCommandStep.partialRollbackRuns(true, inTx, autoCommit));
        // only a change without rollback support, that would be rolled back, blocks
        assertTrue(InternalRollbackOnErrorCommandStep.partialChangesBlockRollback(List.of(create, raw), pg, false, true));
        assertFalse(InternalRollbackOnErrorCommandStep.partialChangesBlockRollback(List.of(create), pg, false, true));
        assertFalse(InternalRollbackOnErrorCommandStep.partialChangesBlockRollback(List.of(), pg, false, true));
        assertFalse(InternalRollbackOnErrorCommandStep.partialChangesBlockRollback(List.of(raw), pg, true, true));
        assertFalse(InternalRollbackOnErrorCommandStep.partialChangesBlockRollback(List.of(raw), pg, false, false));
    }

    @Test
    void executionBoundaries() throws Exception {
        Database pg = DatabaseFactory.getInstance().openDatabase("offline:postgresql", null, null, null, null);
        ChangeSet inTx = new ChangeSet("t", "roe", false, false, "x", null, null, null);
        ChangeSet outTx = new ChangeSet("o", "roe", false, false, "x", null, null, false, null);
        assertFalse(ExecutionBoundaries.committedOutsideTheTransaction(inTx, pg));
        assertFalse(ExecutionBoundaries.committedOutsideTheTransaction(null, pg));
        assertTrue(ExecutionBoundaries.committedOutsideTheTransaction(outTx, pg));
        inTx.setRunWith("JDBC");
        assertFalse(ExecutionBoundaries.committedOutsideTheTransaction(inTx, pg));
        inTx.setRunWith("sqlplus");
        assertTrue(ExecutionBoundaries.committedOutsideTheTransaction(inTx, pg));
        Database autoCommit = autoCommitting();
        assertTrue(ExecutionBoundaries.committedOutsideTheTransaction(null, autoCommit));
        for (String db : new String[]{"mysql", "mariadb", "snowflake", "postgresql"}) {
            assertEquals(!db.equals("postgresql"), ExecutionBoundaries.dataDefinitionAutoCommitted(
                    DatabaseFactory.getInstance().openDatabase("offline:" + db, null, null, null, null)), db);
        }
    }

    // Behind the licence check: a test-only command runs rollBackDeployment with the failed update's listener.

    private CommandExecutionException rollBackDeployment(Database db, Failure failure) {
        return assertThrows(CommandExecutionException.class, () -> new CommandScope(RollBackDeploymentTestStep.COMMAND_NAME)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, db)
                .addArgumentValue(RollBackDeploymentTestStep.LISTENER, failure.listener())
                .execute());
    }

    private List<String> rolledBackMdc() {
        return ((ChangesetsRolledback) mdc.get("changesetsRolledback")).getChangesets().stream()
                .map(ChangesetsRolledback.ChangeSet::getChangesetId).toList();
    }

    @Test
    void fullRollbackOfAFailedDeployment() throws Exception {
        Database db = open("pg");
        inScope(Map.of(), () -> {
            // The failed changeset 3 has no contexts.
            CommandExecutionException e = rollBackDeployment(db, update(db, "full"));
            CommandFailedException failed = (CommandFailedException) e.getCause();
            assertEquals(1, failed.getExitCode());
            assertTrue(failed.getMessage().contains("Changes have been rolled back successfully!"), failed.getMessage());
            assertTrue(ui.toString().contains("all changes from this deployment will be rolled back"), ui.toString());
            assertEquals(List.of("2", "1"), rolledBackMdc());
            assertEquals(CHANGELOG, mdc.get("changelogFile"));
            assertEquals("internalRollbackOnError", mdc.get("liquibaseInternalCommand"));
            assertEquals("tables=[] ran=[] locked=[f]", state(db));
        });
    }

    @Test
    void nothingIsRolledBackWhenADeployedChangesetHasNoRollbackOrNothingWasDeployed() throws Exception {
        Database db = open("pg");
        inScope(Map.of(), () -> {
            String text = messages(rollBackDeployment(db, update(db, "norb")));
            assertTrue(text.contains("does not contain a rollback so no changeset in this deployment will be auto-rolled back"), text);
            assertEquals("tables=[roe_a] ran=[norb] locked=[f]", state(db));
        });
        Database other = open("maria");
        inScope(Map.of(), () -> {
            Failure failure = update(other, "none");
            try (Statement st = ((JdbcConnection) other.getConnection()).getUnderlyingConnection().createStatement()) {
                st.execute("drop table roe_dbcl_lock");
            }
            String text = messages(rollBackDeployment(other, failure));
            assertTrue(text.contains("but no deployed changesets to rollback were found"), text);
            assertEquals("tables=[] ran=[]", state(other));
        });
    }

    @Test
    void theFailedChangesetsOwnRollbackRunsWhenItRanOutsideTheTransaction() throws Exception {
        Database db = open("pg");
        inScope(Map.of(), () -> {
            String text = messages(rollBackDeployment(db, update(db, "own")));
            assertTrue(text.contains("Changes have been rolled back successfully!"), text);
            assertTrue(ui.toString().contains("Executing user-defined rollback for failed changeset 'own'")
                    && ui.toString().contains("Successfully executed user-defined rollback"), ui.toString());
            assertEquals(List.of("own"), rolledBackMdc());

            text = messages(rollBackDeployment(db, update(db, "ownfail")));
            assertTrue(ui.toString().contains("for failed changeset 'ownfail' by author 'roe' in file '" + CHANGELOG
                    + "' also failed"), ui.toString());
            assertFalse(text.contains("rolled back successfully"), text);
            assertEquals("tables=[] ran=[] locked=[f]", state(db));
        });
    }

    @Test
    void partialChangesOfTheFailedChangeset() throws Exception {
        Database maria = open("maria");
        inScope(Map.of(), () -> {
            Failure failure = update(maria, "partial");
            assertEquals("tables=[roe_c] ran=[] locked=[0]", state(maria));
            assertTrue(messages(rollBackDeployment(maria, failure)).contains("rolled back successfully"));
            assertTrue(ui.toString().contains("Incomplete deployment detected from changeset 'partial'"), ui.toString());
            assertEquals("tables=[] ran=[] locked=[0]", state(maria));
        });
        Database pg = open("pg");
        inScope(Map.of(), () -> {
            assertTrue(messages(rollBackDeployment(pg, update(pg, "partial"))).contains("rolled back successfully"));
            assertTrue(log.getLogAsString(java.util.logging.Level.INFO)
                    .contains("Skipping partial rollback changeset due to detected DBMS (postgresql)"));
        });
        ui.reset();
        inScope(Map.of("liquibase.forceRollbackOnErrorPartialChanges", true), () -> {
            String text = messages(rollBackDeployment(pg, update(pg, "partial")));
            assertTrue(ui.toString().contains("Incomplete deployment detected from changeset 'partial'"), ui.toString());
            assertTrue(text.contains("roe_c") && !text.contains("rolled back successfully"), text);
            assertEquals("tables=[] ran=[] locked=[f]", state(pg));
        });
    }
}
