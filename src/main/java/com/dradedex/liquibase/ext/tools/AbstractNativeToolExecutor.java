/*
 * Base for executors that run a runWith changeset through a native database tool. modifyChangeSet
 * records the changeset, and validate rejects any change other than sql, sqlFile and
 * createProcedure. Statements passed to execute go to the two-argument execute, which a subclass
 * provides. Every query and update goes instead to a private JdbcExecutor, created on first use
 * from the inherited database and resourceAccessor fields, so those must be set before the first
 * query.
 */
package com.dradedex.liquibase.ext.tools;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.changelog.ChangeSet;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.AbstractExecutor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.statement.SqlStatement;

/**
 * Base of the executors that run a {@code runWith} changeset through a native database tool. Queries and updates go
 * to a JDBC executor of its own, because during such a changeset the "jdbc" executor slot holds this executor.
 */
public abstract class AbstractNativeToolExecutor extends AbstractExecutor {

    /** Change types that a native tool can run. */
    private static final List<String> SUPPORTED_CHANGE_TYPES = List.of("sql", "sqlFile", "createProcedure");

    /**
     * This is the runWith name, returned by getName and quoted in validation errors.
     */
    private final String name;

    /** The changeset being run, as handed in by {@link #modifyChangeSet(ChangeSet)}. */
    protected ChangeSet changeSet;

    private JdbcExecutor jdbcExecutor;

    protected AbstractNativeToolExecutor(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void modifyChangeSet(ChangeSet changeSet) {
        // The changeset is kept for subclasses and is replaced on each call.
        this.changeSet = changeSet;
    }

    @Override
    public ValidationErrors validate(ChangeSet changeSet) {
        ValidationErrors errors = new ValidationErrors();
        // Every change is checked, so all unsupported types are reported together; a "tagDatabase"
        // change, for example, yields one error that names the changeset's path, id and author.
        for (Change change : changeSet.getChanges()) {
            String changeName = Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(change).getName();
            if (!SUPPORTED_CHANGE_TYPES.contains(changeName)) {
                errors.addError(String.format("unsupported change type '%s' for runWith:%s in changeset %s::%s::%s",
                        changeName, getName(), changeSet.getFilePath(), changeSet.getId(), changeSet.getAuthor()));
            }
        }
        return errors;
    }

    private JdbcExecutor jdbc() {
        // The database and resource accessor are captured on the first call, and a later
        // setDatabase does not reach the executor already built.
        if (jdbcExecutor == null) {
            jdbcExecutor = new JdbcExecutor();
            jdbcExecutor.setDatabase(database);
            jdbcExecutor.setResourceAccessor(resourceAccessor);
        }
        return jdbcExecutor;
    }

    @Override
    public <T> T queryForObject(SqlStatement sql, Class<T> requiredType) throws DatabaseException {
        // This overload and those below hand the statement unchanged to jdbc(), so reads bypass
        // the native tool.
        return jdbc().queryForObject(sql, requiredType);
    }

    @Override
    public <T> T queryForObject(SqlStatement sql, Class<T> requiredType, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        return jdbc().queryForObject(sql, requiredType, sqlVisitors);
    }

    @Override
    public long queryForLong(SqlStatement sql) throws DatabaseException {
        return jdbc().queryForLong(sql);
    }

    @Override
    public long queryForLong(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        return jdbc().queryForLong(sql, sqlVisitors);
    }

    @Override
    public int queryForInt(SqlStatement sql) throws DatabaseException {
        return jdbc().queryForInt(sql);
    }

    @Override
    public int queryForInt(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        return jdbc().queryForInt(sql, sqlVisitors);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List queryForList(SqlStatement sql, Class elementType) throws DatabaseException {
        return jdbc().queryForList(sql, elementType);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List queryForList(SqlStatement sql, Class elementType, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        return jdbc().queryForList(sql, elementType, sqlVisitors);
    }

    @Override
    public List<Map<String, ?>> queryForList(SqlStatement sql) throws DatabaseException {
        return jdbc().queryForList(sql);
    }

    @Override
    public List<Map<String, ?>> queryForList(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        return jdbc().queryForList(sql, sqlVisitors);
    }

    @Override
    public void execute(SqlStatement sql) throws DatabaseException {
        // An empty visitor list is passed to the subclass's two-argument execute, which is where
        // the native tool runs.
        execute(sql, List.of());
    }

    @Override
    public int update(SqlStatement sql) throws DatabaseException {
        // Updates go to JDBC rather than to the native tool.
        return jdbc().update(sql);
    }

    @Override
    public int update(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        return jdbc().update(sql, sqlVisitors);
    }

    @Override
    public void comment(String message) throws DatabaseException {
        // Comments are only logged at fine level and never sent to the database.
        Scope.getCurrentScope().getLog(getClass()).fine(message);
    }

    @Override
    public boolean updatesDatabase() {
        // True is always returned, because running a changeset through a native tool changes the
        // database.
        return true;
    }
}
