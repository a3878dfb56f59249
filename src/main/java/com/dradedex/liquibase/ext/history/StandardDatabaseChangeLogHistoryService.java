/*
 * Writes one history row per changeset event through the "jdbc" executor and reads rows back,
 * pushing filter criteria and row count into the SELECT when a filter has criteria. buildEntry
 * assembles a row from the changeset, the command scope, and values in the current Scope and its
 * MDC. Most changeset-derived fields become null when changeSet is null, so rows can also describe
 * command-level events. historyTableExists snapshots only the configured table under LEGACY
 * quoting and then restores the caller's strategy.
 */
package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.reports.ReportUtils;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.integration.IntegrationDetails;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sqlgenerator.core.MarkChangeSetRanGenerator;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.Cache;
import liquibase.util.NetUtil;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;
import liquibase.util.VersionUtils;

import org.apache.commons.lang3.SystemProperties;

public class StandardDatabaseChangeLogHistoryService implements DatabaseChangeLogHistoryService {

    /**
     * Static cache shared by all instances. Its supplier lists the libraries found from the
     * working directory and the Liquibase home, joined with ", ".
     */
    private static final Cache<String> extensionsCache = new Cache<>(() -> {
        Path startingDir = Paths.get(".").toAbsolutePath();
        return StringUtil.join(VersionUtils.listLibraries(VersionUtils.getLibraryInfoMap(),
                VersionUtils.getLiquibaseHomePath(startingDir), startingDir, null), ", ");
    });

    @Override
    public int getPriority(Database database) {
        return 1;
    }

    @Override
    public void insertHistoryEntry(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope, AtomicBoolean createdTable) throws LiquibaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // The LoggingExecutor check tells the statement whether SQL is being written out rather
        // than run against the database. createdTable is passed through unchanged.
        InsertDatabaseChangeLogHistoryStatement insertStatement = new InsertDatabaseChangeLogHistoryStatement(changeSet, outcome, commandScope, createdTable, executor instanceof LoggingExecutor);

        executor.execute(insertStatement);
    }

    @Override
    public boolean historyTableExists(Database database) throws DatabaseException {
        ObjectQuotingStrategy currentStrategy = database.getObjectQuotingStrategy();
        // The caller's quoting strategy is restored in the finally block, even when the snapshot
        // throws.
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
        try {
            Table liquibaseTable = (Table) new Table()
                    .setName(DatabaseChangelogHistoryConfiguration.getTableName(database))
                    .setSchema(new Schema(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName()));
            // The snapshot covers only Table and Column, and a null result means the table was not
            // found.
            return SnapshotGeneratorFactory.getInstance().createSnapshot(liquibaseTable, database, new SnapshotControl(database, false, Table.class, Column.class)) != null;
        } catch (InvalidExampleException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            database.setObjectQuotingStrategy(currentStrategy);
        }
    }

    @Override
    public DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database) {

        String interfaceName = getInterfaceName();

        // An absent MDC key yields the text "null", not a null reference, because the value goes
        // through String.valueOf.
        String commandName = getFromMdc("liquibaseCommandName");
        String internalCommandName = getFromMdc("liquibaseInternalCommand");

        // A tag on the changeset wins over a "tag" attribute in the current scope.
        String tag = MarkChangeSetRanGenerator.getTagFromChangeset(changeSet);
        if (tag == null) {
            tag = Scope.getCurrentScope().get("tag", String.class);
        }

        String args = getArgs();

        String extensions = getExtensions();

        String deploymentId = ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getDeploymentId);
        if (deploymentId == null) {
            deploymentId = Scope.getCurrentScope().getDeploymentId();
        }

        Object sql = null;
        // With a changeset, its generated SQL is joined with ", ". Without one, the scope's
        // "completeSql" reference is read, which gives null when that attribute is absent.
        if (DatabaseChangelogHistoryConfiguration.CAPTURE_SQL.getCurrentValue()) {
            AtomicReference<String> completeSql = Scope.getCurrentScope()
                    .get("completeSql", AtomicReference.class);

            sql = ObjectUtil.defaultIfNull(changeSet, ObjectUtil.defaultIfNull(completeSql,
                            null, AtomicReference::get),
                    c -> StringUtil.join(c.getGeneratedSql(), ", ")
            );
        }

        DatabaseChangeLogHistoryEntry entry = getNewHistoryObject();

        entry.setId(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getId));
        entry.setAuthor(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getAuthor));
        entry.setFilename(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getFilePath));
        entry.setCommand(commandName);
        entry.setInternalCommand(internalCommandName);
        // Arguments, description and comments are each cut to 255 characters.
        entry.setArguments(StringUtil.limitSize(args, 255));
        entry.setOutcome(outcome);
        // Start time comes from the changeset, else from the command scope's operation start, else
        // null. End time falls back to the current time only when there is no changeset.
        entry.setStart(ObjectUtil.defaultIfNull(changeSet, ObjectUtil.defaultIfNull(commandScope,
                null, CommandScope::getOperationStartTime), ChangeSet::getOperationStartTime));
        entry.setEnd(ObjectUtil.defaultIfNull(changeSet, new Date(), ChangeSet::getOperationStopTime));
        entry.setTag(tag);
        entry.setContexts(getContextsColumn(changeSet));
        entry.setLabels(getLabelsColumn(changeSet));
        // The checksum is generated with the latest checksum version, not with the one stored for
        // the changeset.
        entry.setMd5Sum(ObjectUtil.defaultIfNull(changeSet, null, c -> c.generateCheckSum(ChecksumVersion.latest()).toString()));
        entry.setDescription(ObjectUtil.defaultIfNull(changeSet, null, c -> StringUtil.limitSize(c.getDescription(), 255)));
        entry.setComments(ObjectUtil.defaultIfNull(changeSet, null, c -> StringUtil.limitSize(c.getComments(), 255)));
        entry.setDeploymentId(deploymentId);
        // When capture is off or nothing was found, the stored text is the string "null".
        entry.setExecutedSql(String.valueOf(sql));
        entry.setLiquibaseVersion(MarkChangeSetRanGenerator.getLiquibaseBuildVersion());
        entry.setHostname(NetUtil.getLocalHostName());
        entry.setSystemUser(SystemProperties.getUserName());
        entry.setIinterface(interfaceName);
        entry.setExtensions(extensions);
        return entry;
    }

    @Override
    public DatabaseChangeLogHistoryEntry getNewHistoryObject() {
        return new DatabaseChangeLogHistoryEntry();
    }

    @Override
    public List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean includeRuntimeDetails)
            throws DatabaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        SelectFromDatabaseChangeLogHistoryStatement selectStatement = new SelectFromDatabaseChangeLogHistoryStatement(includeRuntimeDetails);
        return DatabaseChangeLogHistoryColumns.fromResultSet(executor.queryForList(selectStatement), includeRuntimeDetails);
    }

    @Override
    public List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean includeRuntimeDetails, HistoryFilter filter)
            throws DatabaseException {
        // With no criteria this is the same unfiltered query as the two-argument overload.
        if (filter == null || !filter.hasAnyCriteria()) {
            return getHistoryEntries(database, includeRuntimeDetails);
        }
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // Parts the filter lacks go in as null; a count-only filter gives a SELECT with a row
        // limit and no field conditions.
        Map<String, List<String>> sqlFilter = filter.hasFilters() ? filter.getFilters() : null;
        Integer count = filter.hasCount() ? filter.getCount() : null;
        SelectFromDatabaseChangeLogHistoryStatement selectStatement = 
            new SelectFromDatabaseChangeLogHistoryStatement(includeRuntimeDetails, sqlFilter, count);
        return DatabaseChangeLogHistoryColumns.fromResultSet(executor.queryForList(selectStatement), includeRuntimeDetails);
    }

    /**
     * When Maven configuration properties exist, they replace the command-line arguments entirely;
     * {changelogFile=a.xml} becomes ["changelogFile=a.xml"] before display formatting.
     */
    private static String getArgs() {
        String[] commandArguments = Scope.getCurrentScope().get("commandArguments", String[].class);
        Map<String, String> mavenConfigurationProperties = Scope.getCurrentScope().get(Scope.Attr.mavenConfigurationProperties.name(), new HashMap<>());
        if (!mavenConfigurationProperties.isEmpty()) {
            commandArguments = mavenConfigurationProperties.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.toList())
                    .toArray(new String[0]);
        }
        return ReportUtils.getDisplayArgs(commandArguments);
    }

    private static String getInterfaceName() {
        // Null when the scope carries no integration details.
        IntegrationDetails details = Scope.getCurrentScope().get(Scope.Attr.integrationDetails, IntegrationDetails.class);
        String interfaceName = null;

        if (details != null) {
            interfaceName = details.getName();
        }
        return interfaceName;
    }

    private static String getFromMdc(String key) {

        Map<String, Object> mdc = Scope.getCurrentScope().getMdcManager().getAll();

        String value = null;

        if (mdc != null) {
            value = String.valueOf(mdc.get(key));
        }

        return value;
    }

    private String getExtensions() {

        String extensions = null;
        // Extensions are recorded only when CAPTURE_EXTENSIONS is on. A failure stores a fixed
        // message in the column and logs a warning, so the insert still goes ahead.
        if (DatabaseChangelogHistoryConfiguration.CAPTURE_EXTENSIONS.getCurrentValue()) {
            try {
                extensions = extensionsCache.get();
            } catch (Exception e) {
                extensions = "Failed to determine list of extensions.";
                Scope.getCurrentScope().getLog(getClass()).
                        warning("Failed to determine list of extensions for insertion into history table. Continuing.", e);
            }
        }
        return extensions;
    }

    /**
     * Uses the changeset's full context expression, or null when there is no changeset;
     * getLabelsColumn does the same for labels.
     */
    private String getContextsColumn(ChangeSet changeSet) {
        if (changeSet != null) {
            return changeSet.buildFullContext();
        }
        return null;
    }

    private String getLabelsColumn(ChangeSet changeSet) {
        if (changeSet != null) {
            return changeSet.buildFullLabels();
        }
        return null;
    }
}
