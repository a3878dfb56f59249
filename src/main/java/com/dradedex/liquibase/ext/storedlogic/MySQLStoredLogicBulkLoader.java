/*
 * Loads all stored procedures and functions of a MySQL schema as maps keyed by routine name. Each
 * body comes from SHOW CREATE, with the definer clause removed and line endings normalized.
 * startAsyncPrefetch captures connection settings, opens a leader connection and runs the load on
 * a background thread. That thread lists routine names once, then fetches bodies serially or
 * round-robin across up to eight connections. The bulkLoad methods wait for and reuse that
 * prefetch when it was started for the same schema, and otherwise query synchronously through the
 * database's own connection; the prefetch state lives in volatile fields of one shared instance.
 */
package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

import org.apache.commons.lang3.StringUtils;

/**
 * Bulk-loads MySQL stored procedures and functions for a schema, either synchronously
 * or from a prefetch run asynchronously over parallel connections.
 */
public class MySQLStoredLogicBulkLoader {

    /**
     * Single shared instance, so the prefetch fields below are shared by every caller of
     * getInstance.
     */
    private static final MySQLStoredLogicBulkLoader INSTANCE = new MySQLStoredLogicBulkLoader();
    
    // Parallel fan-out: maximum worker connections and minimum routine count to use them.
    static final int PARALLELISM = 8;
    /**
     * Example: 120 procedures and 10 functions give a maximum of 120, which is at least 50, so
     * eight connections are opened; the 10 functions are still fetched serially on the leader
     * because fetchAll checks the threshold per routine type.
     */
    static final int PARALLELISM_THRESHOLD = 50;

    /**
     * Returns names only, in whatever order the server gives; both load paths keep that order in
     * their LinkedHashMap results.
     */
    private static final String ROUTINES_QUERY =
            "SELECT ROUTINE_NAME FROM information_schema.routines WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = ?";
    /**
     * The lazy match stops at the first " PROCEDURE " or " FUNCTION " after DEFINER=, and the
     * captured keyword is put back by stripDefinerClause.
     */
    private static final Pattern CREATE_DEFINER_CLAUSE =
            Pattern.compile("^CREATE DEFINER=.+? (PROCEDURE|FUNCTION) ");
    /**
     * Used as a body when SHOW CREATE yields nothing; normalize trims the leading space, so stored
     * bodies read "[CANNOT READ OBJECT BODY]", the text the warning tells users to search for.
     */
    private static final String CANNOT_READ_BODY = " [CANNOT READ OBJECT BODY]";

    /**
     * Global counter used only to give each pool thread a distinct name across all fan-outs.
     */
    private static final AtomicInteger WORKER_THREAD_SEQ = new AtomicInteger();

    /**
     * Assigned only after a leader connection is open; a non-null value is what makes
     * tryConsumeCache wait instead of returning null.
     */
    private volatile CompletableFuture<Void> prefetchFuture;
    /**
     * Schema the current prefetch was started for; consumers asking for another schema ignore the
     * prefetch.
     */
    private volatile String prefetchedSchema;
    /**
     * Written by the background thread and null when the prefetch failed; volatile because it is
     * read on other threads.
     */
    private volatile Map<String, StoredProcedure> procedureCache;
    private volatile Map<String, Function> functionCache;

    /**
     * Package-private, so code outside the package reaches the instance through getInstance.
     */
    MySQLStoredLogicBulkLoader() {
    }

    public static MySQLStoredLogicBulkLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Returns early for non-MySQL databases, a null catalog name, an already claimed slot, missing
     * command arguments or a leader connection that will not open, leaving consumers on the
     * synchronous path. The catalog name identifies the MySQL schema here and keys the prefetch.
     */
    public void startAsyncPrefetch(Database database, Schema schema, DatabaseSnapshot snapshot) {
        if (!(database instanceof MySQLDatabase)) {
            return;
        }
        String schemaName = schema.getCatalogName();
        if (schemaName == null || !claimPrefetchSlot(snapshot, schemaName)) {
            return;
        }

        ConnectionArgs args = resolveConnectionArgs();
        if (args == null) {
            return;
        }

        // Open the leader connection on the caller thread.
        DatabaseConnection leader = openConnection(args);
        // Nothing has been assigned to prefetchFuture yet, so returning here keeps later bulkLoad
        // calls on the synchronous path.
        if (leader == null) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Async stored-logic prefetch unavailable for schema " + schemaName
                    + " — parallel connections cannot be opened from the current CommandScope; falling back to synchronous bulk load");
            return;
        }

        // Written before prefetchFuture, so a consumer that reads the future also sees the
        // matching schema name.
        prefetchedSchema = schemaName;
        Scope.getCurrentScope().getLog(getClass()).info("Starting async stored-logic prefetch for schema " + schemaName);
        // runAsync without an executor runs on the common ForkJoinPool. The lambda catches its own
        // exceptions, so the future normally completes even when loading failed, and failure shows
        // up only as null caches.
        prefetchFuture = CompletableFuture.runAsync(() -> {
            try {
                // The background thread gets a child scope carrying the class loader captured on
                // the caller thread, so Liquibase lookups inside runPrefetch resolve against it.
                Scope.child(Map.of(Scope.Attr.classLoader.name(), args.classLoader), () -> {
                    runPrefetch(database, schemaName, args, leader);
                });
            } catch (Exception e) {
                // Drop the cache so the sync path is used, and keep the exception
                // from escaping the async thread.
                Scope.getCurrentScope().getLog(getClass()).info(
                        "Async stored-logic prefetch scope-wrap failed: " + e.getMessage());
                procedureCache = null;
                functionCache = null;
            }
        });
    }

    /**
     * Decides whether this call may start a prefetch. With a snapshot, a scratch-data flag keyed
     * by schema name lets only the first call per schema and snapshot through, and passing also
     * clears state from any earlier prefetch, including one for another schema. Without a
     * snapshot, the call proceeds only while no prefetch future is stored.
     */
    private boolean claimPrefetchSlot(DatabaseSnapshot snapshot, String schemaName) {
        if (snapshot != null) {
            String sentinel = "MySQLStoredLogic_prefetchStarted_" + schemaName;
            if (snapshot.getScratchData(sentinel) != null) {
                return false;
            }
            // Discard any unconsumed state from a prior prefetch before starting a new one.
            discardCrossSnapshotState();
            snapshot.setScratchData(sentinel, Boolean.TRUE);
            return true;
        }
        if (this.prefetchFuture == null) {
            return true;
        }
        return false;
    }

    private ConnectionArgs resolveConnectionArgs() {
        // The command scope is read from a scope attribute under this exact key; without it no URL
        // or credentials can be captured and the prefetch is skipped.
        CommandScope commandScope = Scope.getCurrentScope().get("proSnapshotCommandScope", CommandScope.class);
        if (commandScope == null) {
            Scope.getCurrentScope().getLog(getClass()).fine("CommandScope not available — async stored-logic prefetch skipped");
            return null;
        }
        // Capture URL and credentials now for use by the async prefetch.
        String url = commandScope.getArgumentValue(DbUrlConnectionCommandStep.URL_ARG);
        if (url == null) {
            Scope.getCurrentScope().getLog(getClass()).fine("URL not available on CommandScope — async stored-logic prefetch skipped");
            return null;
        }
        // Username and password may be null and are passed on as they are; the resource accessor
        // and class loader come from the caller's scope so they are at hand when connections are
        // opened later.
        return new ConnectionArgs(
                url,
                commandScope.getArgumentValue(DbUrlConnectionCommandStep.USERNAME_ARG),
                commandScope.getArgumentValue(DbUrlConnectionCommandStep.PASSWORD_ARG),
                Scope.getCurrentScope().getResourceAccessor(),
                Scope.getCurrentScope().getClassLoader());
    }

    /**
     * Immutable bundle of everything the background thread needs to open its own connections.
     */
    private record ConnectionArgs(String url, String username, String password,
                                  ResourceAccessor resourceAccessor, ClassLoader classLoader) {
    }

    /**
     * Returns the prefetched map when one exists for this schema's catalog name, otherwise queries
     * now; either way the keys are routine names.
     */
    public Map<String, StoredProcedure> bulkLoadProcedures(Database database, Schema schema) throws DatabaseException {
        Map<String, StoredProcedure> cached;
        if ((cached = tryConsumeCache(schema, () -> procedureCache)) != null) {
            return cached;
        }
        return syncBulkLoad(database, schema, "PROCEDURE", "Create Procedure", StoredProcedure::new);
    }

    public Map<String, Function> bulkLoadFunctions(Database database, Schema schema) throws DatabaseException {
        Map<String, Function> cached;
        if ((cached = tryConsumeCache(schema, () -> functionCache)) != null) {
            return cached;
        }
        return syncBulkLoad(database, schema, "FUNCTION", "Create Function", Function::new);
    }

    /**
     * Clears references only and leaves the snapshot sentinel in place, so a snapshot that already
     * claimed a schema will not start another prefetch for it.
     */
    public void discardCrossSnapshotState() {
        this.prefetchFuture = null;
        this.prefetchedSchema = null;
        this.procedureCache = null;
        this.functionCache = null;
    }

    /**
     * Consumes the prefetch iff it was started by {@link #startAsyncPrefetch} AND
     * the prefetch's schema matches the consumer's {@code schema.getCatalogName()}.
     * Waits for the prefetch to finish and returns {@code null} if it failed or left no cache.
     */
    private <T extends StoredDatabaseLogic<?>> Map<String, T> tryConsumeCache(Schema schema, Supplier<Map<String, T>> cacheGetter) {
        final CompletableFuture<Void> future;
        // The volatile field is read once into a local so the check and the join use the same
        // future.
        if ((future = this.prefetchFuture) != null && Objects.equals(this.prefetchedSchema, schema.getCatalogName())) {
            try {
                // Blocks until runPrefetch finishes; a CompletionException or
                // CancellationException from join sends the caller to the synchronous load.
                future.join();
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).info(
                        "Async stored-logic prefetch join failed, falling back to sync fetch: " + e.getMessage());
                return null;
            }
            final Map<String, T> cache;
            // Null means the prefetch failed or was discarded, so the caller reloads
            // synchronously.
            if ((cache = cacheGetter.get()) == null) {
                return null;
            }
            // Prefetched objects are built without a schema, so the consumer's Schema is attached
            // here; the same map stays in the field and is returned again on repeated calls.
            for (StoredDatabaseLogic logic : cache.values()) {
                logic.setSchema(schema);
            }
            return cache;
        }
        return null;
    }

    /**
     * Runs on the background thread and owns every connection it uses: the leader and all workers
     * are closed in the finally block whatever happens. Both name lists are read on the leader
     * before any worker opens, so the worker count can be sized from the larger list.
     */
    private void runPrefetch(Database database, String schemaName, ConnectionArgs args, DatabaseConnection leader) {
        List<DatabaseConnection> workers = Collections.emptyList();
        try {
            Connection leaderRaw = ((JdbcConnection) leader).getUnderlyingConnection();
            List<String> procNames = enumerateRoutineNames(leaderRaw, schemaName, "PROCEDURE");
            List<String> funcNames = enumerateRoutineNames(leaderRaw, schemaName, "FUNCTION");

            // Open workers once and share them across both routine types.
            final int workerCount;
            // Example: 40 procedures and 60 functions give a maximum of 60, which is at least 50,
            // so min(8, 60) = 8 connections and seven extra workers; 30 and 30 give one connection
            // and no extra workers.
            workerCount = Math.max(procNames.size(), funcNames.size()) >= PARALLELISM_THRESHOLD
                    ? Math.min(PARALLELISM, Math.max(procNames.size(), funcNames.size()))
                    : 1;
            // May return fewer than requested, and the parallel fetch then runs over whatever
            // opened.
            workers = openAdditionalWorkers(workerCount - 1, args);

            // The leader goes first, at index 0, which fetchAll uses for its serial path.
            final List<Connection> workerRaws;
            (workerRaws = new ArrayList<>(workers.size() + 1)).add(leaderRaw);
            for (DatabaseConnection dc : workers) {
                workerRaws.add(((JdbcConnection) dc).getUnderlyingConnection());
            }

            // Procedures are stored before functions are fetched; if the function fetch throws,
            // the catch clears both, so both types are then loaded synchronously.
            procedureCache = fetchAll(database, workerRaws, procNames, schemaName, "PROCEDURE", "Create Procedure", StoredProcedure::new);
            functionCache = fetchAll(database, workerRaws, funcNames, schemaName, "FUNCTION", "Create Function", Function::new);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Async stored-logic prefetch failed, falling back to sync fetch: " + e.getMessage());
            procedureCache = null;
            functionCache = null;
        } finally {
            for (DatabaseConnection dc : workers) {
                closeConnection(dc);
            }
            closeConnection(leader);
        }
    }

    /**
     * Opens connections one after another and stops at the first failure, returning those already
     * open; a RuntimeException closes the opened ones before it is rethrown. Example: count 7 with
     * the fourth open failing returns three connections.
     */
    private List<DatabaseConnection> openAdditionalWorkers(int count, ConnectionArgs args) {
        if (count <= 0) {
            return Collections.emptyList();
        }
        List<DatabaseConnection> opened = new ArrayList<>(count);
        try {
            for (int i = 0; i < count; i++) {
                DatabaseConnection dc;
                if ((dc = openConnection(args)) == null) {
                    Scope.getCurrentScope().getLog(getClass()).info(
                            "Opened only " + i + " of " + count + " worker connections; continuing with reduced parallelism");
                    return opened;
                }
                opened.add(dc);
            }
            return opened;
        } catch (RuntimeException e) {
            for (DatabaseConnection dc : opened) {
                closeConnection(dc);
            }
            throw e;
        }
    }

    /**
     * Any failure is logged and turned into null, which callers treat as no connection and degrade
     * from instead of aborting.
     */
    private DatabaseConnection openConnection(ConnectionArgs args) {
        try {
            return DatabaseFactory.getInstance()
                    .openConnection(args.url, args.username, args.password, null, args.resourceAccessor);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Failed to open parallel connection for stored-logic prefetch: " + e.getMessage());
            return null;
        }
    }

    /**
     * Accepts null and logs close failures at fine level, so cleanup in finally blocks does not
     * throw from here.
     */
    private void closeConnection(DatabaseConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to close parallel connection: " + e.getMessage());
        }
    }

    /**
     * Runs the same parameterized query as the synchronous path, but directly over JDBC because it
     * executes on a raw leader connection outside Liquibase's executor.
     */
    private List<String> enumerateRoutineNames(Connection conn, String schemaName, String routineType) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(ROUTINES_QUERY)) {
            ps.setString(1, schemaName);
            ps.setString(2, routineType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString("ROUTINE_NAME"));
                }
            }
        }
        return names;
    }

    /**
     * Fetches normalized bodies for {@code names} across {@code workerConns} and materializes T objects.
     */
    private <T extends StoredDatabaseLogic<?>> Map<String, T> fetchAll(Database database, List<Connection> workerConns,
                                                                        List<String> names, String schemaName, String typePrefix,
                                                                        String bodyColumnKey, Supplier<T> factory) throws Exception {
        // The timing covers both body fetching and object creation for this routine type.
        final long startTime = System.currentTimeMillis();
        final MissingBodyTracker tracker = new MissingBodyTracker(database);
        // Index-aligned with names, so parallel tasks each write only their own slots without
        // locking.
        final String[] bodies = new String[names.size()];

        // Serial on the leader when only one connection exists or there are fewer than 50 names;
        // otherwise spread across all connections.
        if (workerConns.size() == 1 || names.size() < PARALLELISM_THRESHOLD) {
            Connection leader = workerConns.get(0);
            for (int i = 0; i < names.size(); i++) {
                bodies[i] = fetchAndNormalize(leader, schemaName, names.get(i), typePrefix, bodyColumnKey, tracker);
            }
        } else {
            fanOutFetch(workerConns, names, bodies, schemaName, typePrefix, bodyColumnKey, tracker);
        }

        // Doubling the expected size keeps the default 0.75 load factor from forcing a resize;
        // insertion order follows the name list.
        Map<String, T> result = new LinkedHashMap<>(names.size() << 1);
        for (int i = 0; i < names.size(); i++) {
            final T obj;
            (obj = factory.get()).setName(names.get(i));
            obj.setBody(bodies[i]);
            result.put(names.get(i), obj);
        }
        final long elapsed = System.currentTimeMillis() - startTime;
        // The reported parallelism is the number of connections available, even when this type was
        // fetched serially.
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "Bulk-loaded %d %s %ss for schema %s in %.2f sec (parallelism=%d)%s",
                result.size(), database.getShortName(), typePrefix.toLowerCase(), schemaName,
                elapsed / 1000.0, workerConns.size(),
                tracker.count() > 0 ? " (" + tracker.count() + " with unreadable bodies)" : ""
        ));
        return result;
    }

    /**
     * Assigns names round-robin, index i to connection i % workerCount, with one task per
     * connection on a pool of the same size. Example: 50 names over 8 connections give connections
     * 0 and 1 seven names each and the other six connections six each.
     */
    private void fanOutFetch(List<Connection> workerConns, List<String> names, String[] bodies,
                              String schemaName, String typePrefix, String bodyColumnKey,
                              MissingBodyTracker tracker) throws Exception {
        final int workerCount = workerConns.size();
        List<List<Integer>> chunks = new ArrayList<>(workerCount);
        for (int w = 0; w < workerCount; w++) {
            // names.size() / workerCount + 1 is the largest share any connection can receive under
            // round-robin.
            chunks.add(new ArrayList(names.size() / workerCount + 1));
        }
        for (int i = 0; i < names.size(); i++) {
            chunks.get(i % workerCount).add(i);
        }

        // A fresh pool per call, shut down in finally; each task uses only its own connection.
        ExecutorService pool = Executors.newFixedThreadPool(workerCount, workerThreadFactory());
        try {
            List<Callable<Void>> tasks = new ArrayList<>(workerCount);
            for (int w = 0; w < workerCount; w++) {
                final Connection conn = workerConns.get(w);
                final List<Integer> indices = chunks.get(w);
                tasks.add(() -> {
                    for (int idx : indices) {
                        bodies[idx] = fetchAndNormalize(conn, schemaName, names.get(idx), typePrefix, bodyColumnKey, tracker);
                    }
                    return null;
                });
            }
            // invokeAll returns only after every task has finished, so all body slots are filled
            // unless an exception is thrown; the first failed task in list order is rethrown as a
            // DatabaseException carrying its cause.
            for (Future<Void> f : pool.invokeAll(tasks)) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    throw new DatabaseException("Parallel SHOW CREATE fetch failed: " + cause.getMessage(), cause);
                }
            }
        } finally {
            // shutdown lets the threads exit; no task is still running because invokeAll already
            // waited for all of them.
            pool.shutdown();
        }
    }

    /**
     * Shared by the serial and parallel paths; the tracker is thread-safe, so concurrent tasks may
     * record missing bodies.
     */
    private String fetchAndNormalize(Connection conn, String schemaName, String routineName, String typePrefix,
                                     String bodyColumnKey, MissingBodyTracker tracker) throws SQLException {
        String body;
        if ((body = fetchShowCreateBody(conn, schemaName, routineName, typePrefix, bodyColumnKey)) == null) {
            tracker.recordMissing();
            body = CANNOT_READ_BODY;
        }
        return normalize(body);
    }

    /**
     * Issues {@code SHOW CREATE {type} \`schema\`.\`name\`} on the given connection and returns the body, or {@code null} if there is no row or the body column is null.
     * The leading {@code CREATE DEFINER=... PROCEDURE/FUNCTION} clause is stripped.
     */
    private static String fetchShowCreateBody(Connection conn, String schemaName, String routineName,
                                              String typePrefix, String bodyColumnKey) throws SQLException {
        // SHOW CREATE takes identifiers, which cannot be bound as statement parameters, so the
        // quoted name is built into the SQL text.
        String sql = buildShowCreateSql(typePrefix, schemaName, routineName);
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            String objectBody;
            // Only the first row is read; bodyColumnKey is the column label "Create Procedure" or
            // "Create Function".
            if (rs.next() && (objectBody = rs.getString(bodyColumnKey)) != null) {
                return stripDefinerClause(objectBody);
            }
        }
        return null;
    }

    /** Normalizes CRLF/CR to LF and trims.*/
    private static String normalize(String body) {
        // CRLF is replaced before a lone CR, so "a\r\nb" becomes "a\nb" and not "a\n\nb";
        // trimToEmpty then strips surrounding whitespace.
        return StringUtils.trimToEmpty(body.replace("\r\n", "\n").replace("\r", "\n"));
    }

    /**
     * Fallback that lists names and fetches each body in turn through a JdbcExecutor bound to the
     * given database, attaching the schema directly since this map is not consumed later.
     */
    private <T extends StoredDatabaseLogic<?>> Map<String, T> syncBulkLoad(Database database, Schema schema,
                                                                            String typePrefix, String bodyColumnKey,
                                                                            Supplier<T> factory) throws DatabaseException {
        String schemaName = schema.getCatalogName();
        JdbcExecutor executor = new JdbcExecutor();
        executor.setDatabase(database);

        final long startTime = System.currentTimeMillis();
        List<String> routineNames = new ArrayList<>();
        // The row mapper cannot throw SQLException, so a read error is wrapped in a
        // RuntimeException that ends the load.
        executor.query(new RawParameterizedSqlStatement(ROUTINES_QUERY, schemaName, typePrefix), (rs, rowNum) -> {
            try {
                routineNames.add(rs.getString("ROUTINE_NAME"));
            } catch (SQLException e) {
                throw new RuntimeException("Error reading routine name", e);
            }
            return null;
        });

        // A new tracker per call, so the permission warning appears at most once per routine type
        // per load.
        final MissingBodyTracker tracker = new MissingBodyTracker(database);
        Map<String, T> result = new LinkedHashMap<>(routineNames.size() << 1);
        for (String routineName : routineNames) {
            String body;
            if ((body = fetchShowCreateBody(executor, schemaName, routineName, typePrefix, bodyColumnKey)) == null) {
                tracker.recordMissing();
                body = CANNOT_READ_BODY;
            }
            final T obj;
            (obj = factory.get()).setName(routineName);
            obj.setSchema(schema);
            // Same normalization as the prefetch path, so placeholder bodies here also become
            // "[CANNOT READ OBJECT BODY]".
            obj.setBody(normalize(body));
            result.put(routineName, obj);
        }
        final long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "Bulk-loaded %d %s %ss for schema %s in %.2f sec (sync)%s",
                result.size(), database.getShortName(), typePrefix.toLowerCase(), schemaName,
                elapsed / 1000.0, tracker.count() > 0 ? " (" + tracker.count() + " with unreadable bodies)" : ""
        ));
        return result;
    }

    /** Sync-path variant that routes the per-routine {@code SHOW CREATE} through an {@link Executor}. */
    private static String fetchShowCreateBody(Executor executor, String schemaName, String routineName,
                                              String typePrefix, String bodyColumnKey) throws DatabaseException {
        String showCreateSql = buildShowCreateSql(typePrefix, schemaName, routineName);
        // Rows arrive as maps keyed by column name; the first row with a non-null body column
        // wins, and null is returned if none has one.
        for (Map map : executor.queryForList(new RawParameterizedSqlStatement(showCreateSql))) {
            String objectBody;
            if ((objectBody = (String) map.get(bodyColumnKey)) != null) {
                return stripDefinerClause(objectBody);
            }
        }
        return null;
    }

    /**
     * Example: PROCEDURE, schema "app" and routine "a`b" give SHOW CREATE PROCEDURE `app`.`a``b`,
     * with each backtick doubled inside the quotes.
     */
    static String buildShowCreateSql(String typePrefix, String schemaName, String routineName) {
        // Identifier quoting inhibits SQLi from malicious schema or routine names.
        return "SHOW CREATE " + typePrefix + " `" + schemaName.replace("`", "``") + "`.`"
                + routineName.replace("`", "``") + "`";
    }

    /**
     * Strips the leading {@code CREATE DEFINER=\`user\`@\`host\` PROCEDURE|FUNCTION } clause MySQL includes in {@code SHOW CREATE PROCEDURE|FUNCTION} output,
     * leaving {@code CREATE PROCEDURE|FUNCTION }.
     */
    public static String stripDefinerClause(String showCreateDdl) {
        // Example: "CREATE DEFINER=`u`@`h` PROCEDURE `p`() BEGIN END" becomes "CREATE PROCEDURE
        // `p`() BEGIN END"; text that does not start with that clause is returned unchanged.
        return CREATE_DEFINER_CLAUSE.matcher(showCreateDdl).replaceFirst("CREATE $1 ");
    }

    private static ThreadFactory workerThreadFactory() {
        // Daemon threads do not keep the JVM running; each name carries the global sequence
        // number.
        return r -> {
            Thread t;
            (t = new Thread(r, "liquibase-mysql-storedlogic-" + WORKER_THREAD_SEQ.incrementAndGet())).setDaemon(true);
            return t;
        };
    }

    /**
     * Counts unreadable bodies across worker threads and warns once.
     */
    private static final class MissingBodyTracker {
        private final Database database;
        /**
         * Atomic because parallel tasks increment it concurrently.
         */
        private final AtomicInteger count = new AtomicInteger();
        private volatile boolean warned;

        MissingBodyTracker(Database database) {
            this.database = database;
        }

        final void recordMissing() {
            count.incrementAndGet();
            // The unlocked read is a cheap check, and the second check inside synchronized makes
            // exactly one thread log even when several record missing bodies at once.
            if (!warned) {
                synchronized (this) {
                    if (!warned) {
                        warned = true;
                        logMissingBodyWarning(database);
                    }
                }
            }
        }

        final int count() {
            return count.get();
        }
    }

    /**
     * MariaDBDatabase is tested first because in Liquibase it is a subclass of MySQLDatabase; any
     * other database gets no message. The text goes both to the user interface and to the log at
     * warning level.
     */
    private static void logMissingBodyWarning(Database database) {
        String warningMessage = null;
        if (database instanceof MariaDBDatabase) {
            warningMessage = "\nThe current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                    "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions " +
                    "with suggested MariaDB GRANTs at https://docs.liquibase.com/pro/integration-guide/liquibase-pro-and-mariadb-grant-best-practices\n";
        } else if (database instanceof MySQLDatabase) {
            warningMessage = "\nThe current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.\n" +
                    "Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known\n" +
                    "MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at\n" +
                    "https://docs.liquibase.com/pro/integration-guide/best-practices-liquibase-pro-and-mysql-grant\n";
        }
        if (warningMessage != null) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warningMessage);
            Scope.getCurrentScope().getLog(MySQLStoredLogicBulkLoader.class).warning(warningMessage);
        }
    }
}
