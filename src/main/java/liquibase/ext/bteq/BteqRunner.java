package liquibase.ext.bteq;

import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.tools.NativeExecutorRunner;
import com.dradedex.liquibase.ext.tools.NativeToolFileCreator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.logging.Logger;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;

/**
 * Runner for BTEQ command-line tool (Teradata).
 *
 * <p>This runner executes SQL statements through the Teradata BTEQ
 * command-line interface. It generates a BTEQ script from the SQL
 * statements and writes it to the BTEQ process via stdin.
 */
@LiquibaseService(skip = true)
public class BteqRunner extends NativeExecutorRunner {

    /** Configuration filename for BTEQ runner. */
    private static final String BTEQ_CONF_FILENAME = "liquibase.bteq.conf";

    /**
     * SQL-level severity ceiling for BTEQ.
     *
     * <p>BTEQ's severity codes are 0 (SUCCESS), 2 (WARNING), and 4 (ERROR),
     * assigned to SQL-level errors. {@code .SET MAXERROR} / {@code .SET ERRORLEVEL}
     * can suppress the exit-code contribution of failures at or below the
     * configured severity threshold. Higher MAXERROR values have no additional effect.
     *
     * <p>BTEQ-level failures exit with RC 8 (BTEQ error), RC 12 (system error),
     * or RC 16 (abort) and are not controlled by MAXERROR at all.
     */
    private static final int BTEQ_SQL_SEVERITY_CEILING = 4;

    /** Prevents one-time warning for exceeding BTEQ_SQL_SEVERITY_CEILING from repeating. */
    private static final AtomicBoolean MAXERROR_CEILING_WARNING_EMITTED = new AtomicBoolean(false);

    private final Logger log = Scope.getCurrentScope().getLog(getClass());

    /** Parsed connection info from current database. */
    private BteqConnectionInfo connectionInfo;

    /** Current database for credential access. */
    private Database currentDatabase;

    /** Configuration properties loaded from liquibase.bteq.conf. */
    private Properties confProperties;

    /**
     * Guards against emitting the LOGDATA-without-LOGMECH warning more than once
     * per {@link BteqRunner} instance.
     */
    private boolean loggedLogdataWithoutLogmechWarning;

    /** Grace period (ms) between SIGTERM and SIGKILL during timeout shutdown. */
    private static final long GRACEFUL_SHUTDOWN_GRACE_MS = 5000;

    /**
     * Constructs a new BteqRunner.
     *
     * @param changeSet the changeset being executed
     * @param sqlStrings the SQL statements to execute
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "ChangeSet is managed by Liquibase, copying is impractical")
    public BteqRunner(ChangeSet changeSet, Sql[] sqlStrings) {
        super();
        this.changeSet = changeSet;
        // The array is copied so later changes by the caller do not alter the script. Null stays
        // null, and writeScript then emits no statements.
        this.sqlStrings = (sqlStrings == null) ? null : Arrays.copyOf(sqlStrings, sqlStrings.length);
    }

    /**
     * Loads configuration from liquibase.bteq.conf properties file.
     *
     * <p>If the file exists, properties are loaded and used as defaults.
     * Missing file is not an error.
     */
    private void loadBteqConfProperties() {
        // A new Properties object is created on each execution, so values from an earlier run
        // never carry over. A missing file leaves it empty.
        confProperties = new Properties();

        try {
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
            Resource resource = resourceAccessor.get(BTEQ_CONF_FILENAME);
            if (resource.exists()) {
                log.info(String.format("%s configuration file located at '%s'.",
                        BTEQ_CONF_FILENAME, resource.getUri()));
                try (InputStream is = resource.openInputStream()) {
                    // Properties.load on a byte stream reads the file as ISO-8859-1.
                    confProperties.load(is);
                }
            } else {
                log.info(String.format("No configuration file named '%s' found.", BTEQ_CONF_FILENAME));
            }
        } catch (IOException e) {
            // A read error on an existing conf file aborts the run rather than falling back to
            // defaults.
            throw new UnexpectedLiquibaseException("Error reading " + BTEQ_CONF_FILENAME, e);
        }
    }

    /**
     * Gets the effective value for a configuration key.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>Explicit Liquibase value (if set via CLI/property)</li>
     *   <li>liquibase.bteq.conf value (if present)</li>
     *   <li>Default value from ConfigurationDefinition</li>
     * </ol>
     *
     * @param configDef the configuration definition
     * @param <T> the value type
     * @return the effective value
     */
    @SuppressWarnings("unchecked")
    private <T> T getEffectiveValue(ConfigurationDefinition<T> configDef) {
        T currentValue = configDef.getCurrentValue();
        T defaultValue = configDef.getDefaultValue();

        // If explicitly set via Liquibase (CLI/property), use it
        if (!Objects.equals(currentValue, defaultValue)) {
            return currentValue;
        }

        // Otherwise, check bteq.conf
        if (confProperties != null) {
            String confVal = confProperties.getProperty(configDef.getKey());
            // Blank conf entries are ignored and fall through to the default.
            if (confVal != null && !confVal.trim().isEmpty()) {
                confVal = confVal.trim();
                Class<T> dataType = configDef.getDataType();
                if (dataType == Integer.class) {
                    // A non-numeric conf value makes Integer.valueOf throw NumberFormatException.
                    return (T) Integer.valueOf(confVal);
                } else if (dataType == Boolean.class) {
                    // Boolean.valueOf yields true only for "true" in any letter case. Every other
                    // text is false.
                    return (T) Boolean.valueOf(confVal);
                } else {
                    // Any other data type gets the trimmed text as is.
                    return (T) confVal;
                }
            }
        }

        // Fall back to current/default value
        return currentValue;
    }

    /**
     * Executes the command.
     *
     * <p>This method loads the configuration, builds the BTEQ command line,
     * applies the configured timeout and runs BTEQ with the generated script.
     *
     * @param database the database to execute against
     * @throws Exception if an error occurs
     */
    public void execute(Database database) throws Exception {
        // The conf file has to be loaded before anything calls getEffectiveValue. Until then
        // confProperties is null and conf values are silently skipped.
        loadBteqConfProperties();
        warnIfMaxerrorAboveBteqCeiling();
        // This also stores currentDatabase and connectionInfo. writeScript,
        // buildLogonStringWithPassword and the credential redaction in executeCommand all depend
        // on them, so it must run before executeCommand.
        finalCommandArray = createFinalCommandArray(database);
        // Apply timeout if configured via "liquibase.bteq.timeout"
        Integer timeoutSeconds = getEffectiveValue(BteqConfiguration.TIMEOUT);
        if (timeoutSeconds != null && timeoutSeconds > 0) {
            // The value is passed with an "s" suffix, so 30 becomes "30s". Zero, negative or unset
            // values leave the timeout unset here.
            setTimeout(timeoutSeconds + "s");
        }
        executeCommand(database);
    }

    /**
     * Emits a one-time warning when liquibase.bteq.maxerror exceeds
     * {@link #BTEQ_SQL_SEVERITY_CEILING}.
     *
     * @see #BTEQ_SQL_SEVERITY_CEILING
     */
    private void warnIfMaxerrorAboveBteqCeiling() {
        Integer configured = getEffectiveValue(BteqConfiguration.MAXERROR);
        if (configured == null || configured <= BTEQ_SQL_SEVERITY_CEILING) {
            return;
        }
        // The flag is static, so the warning is logged once per JVM across all runner instances,
        // not once per run.
        if (!MAXERROR_CEILING_WARNING_EMITTED.compareAndSet(false, true)) {
            return;
        }
        log.warning(String.format(
                "liquibase.bteq.maxerror=%d is above BTEQ's SQL-level severity ceiling (%d). "
                        + "The value is still forwarded to the generated BTEQ script as "
                        + "'.SET MAXERROR %d', but values above %d provide no additional tolerance: "
                        + "BTEQ-level failures (RC=8 BTEQ error, RC=12 system error, RC=16 abort) "
                        + "are not suppressible by .SET MAXERROR and will always fail the run. "
                        + "Valid SQL-level severity codes are 0, 2, and 4 — set "
                        + "liquibase.bteq.maxerror to 4 (or lower) for the strictest meaningful tolerance.",
                configured, BTEQ_SQL_SEVERITY_CEILING, configured, BTEQ_SQL_SEVERITY_CEILING));
    }

    /**
     * Gets the integration name for display.
     *
     * @return "BTEQ"
     */
    public String getIntegrationDisplayName() {
        return "BTEQ";
    }

    /**
     * Executes the BTEQ command.
     *
     * <p>Writes the generated BTEQ script to the process's stdin instead of
     * passing the SQL as program arguments.
     *
     * @param database the database to execute against
     * @throws Exception if an error occurs during execution
     */
    protected void executeCommand(Database database) throws Exception {
        // Write debug script if TEMP.KEEP is enabled (useful for troubleshooting)
        boolean keepTemp = Boolean.TRUE.equals(getEffectiveValue(BteqConfiguration.TEMP_KEEP));
        // The debug script runs the same generation path as the real one. This creates a second
        // set of .spl files, which are tracked in compileTempFiles and deleted with the rest. A
        // failure here is only logged and never stops the run.
        if (keepTemp) {
            try {
                File debugScript = writeSanitizedDebugScript();
                log.info("BTEQ debug script (credentials redacted) saved to: " + debugScript.getAbsolutePath());
            } catch (Exception e) {
                log.warning("Failed to write debug script: " + e.getMessage());
            }
        }

        ProcessBuilder pb = createProcessBuilder(database);
        Process process = pb.start();

        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Both gobblers start before anything is written to stdin. BTEQ can then fill its stdout
        // and stderr pipes while the script is still being sent, without either side blocking on a
        // full pipe.
        ExecuteShellCommandChange.StreamGobbler errorGobbler = createErrorGobbler(process.getErrorStream(), errorStream);
        ExecuteShellCommandChange.StreamGobbler outputGobbler = createErrorGobbler(process.getInputStream(), outputStream);

        errorGobbler.start();
        outputGobbler.start();

        // Write SQL statements to BTEQ stdin
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                process.getOutputStream(), StandardCharsets.UTF_8))) {

            // Leaving this block closes BTEQ's stdin, so BTEQ sees end of input after the script.
            writeSqlStrings(writer);

            writer.flush();
        }

        int returnCode;
        try {
            long timeoutMillis = getTimeoutInMillis();
            if (timeoutMillis > 0) {
                returnCode = waitForWithTimeout(process, timeoutMillis);
            } else {
                returnCode = process.waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnexpectedLiquibaseException("BTEQ execution was interrupted", e);
        } finally {
            // The gobblers are finished before the byte streams are read, so the captured output
            // is complete. This runs even when the wait throws.
            errorGobbler.finish();
            outputGobbler.finish();
        }
        // Both streams are decoded as UTF-8, the same charset the script was written in.
        String errorOut = errorStream.toString(StandardCharsets.UTF_8);
        String infoOut = outputStream.toString(StandardCharsets.UTF_8);
        // Output is redacted before it reaches the log, the UI, processResult and the log file.
        String username = BteqScriptUtils.extractUsername(currentDatabase.getConnection());
        infoOut = BteqScriptUtils.redactCredentials(infoOut, username);
        errorOut = BteqScriptUtils.redactCredentials(errorOut, username);

        // Log stderr as SEVERE so it's always visible regardless of --log-level
        if (errorOut != null && !errorOut.isEmpty()) {
            log.severe(errorOut);
        }
        // stdout is logged at info level even when empty. The UI only receives it when it has
        // content.
        log.info(infoOut);

        if (infoOut != null && !infoOut.isEmpty()) {
            Scope.getCurrentScope().getUI().sendMessage(infoOut);
        }

        processResult(returnCode, errorOut, infoOut, database);
    }

    /**
     * Waits for the process to complete within the given timeout.
     * If the timeout expires, performs graceful shutdown (SIGTERM then SIGKILL).
     *
     * @param process the process to wait for
     * @param timeoutMillis the timeout in milliseconds
     * @return the exit code
     * @throws TimeoutException if the process did not complete within the timeout
     */
    private int waitForWithTimeout(Process process, long timeoutMillis) throws TimeoutException {
        AtomicBoolean timedOut = new AtomicBoolean(false);
        // The timer thread is a daemon, so a pending timeout never keeps the JVM alive. The
        // shutdown it triggers runs on the timer thread and can block that thread for up to the
        // grace period.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timedOut.set(true);
                gracefulShutdown(process);
            }
        }, timeoutMillis);

        try {
            int exitCode = process.waitFor();
            // If the timer fired first, timedOut is already true, and the exit code of the killed
            // process is discarded in favour of a TimeoutException.
            timer.cancel();
            if (timedOut.get()) {
                // The seconds shown use integer division. For example, 90000 ms shows as 90s and
                // 1500 ms shows as 1s.
                throw new TimeoutException("Process timed out (" + (timeoutMillis / 1000) + "s)");
            }
            return exitCode;
        } catch (InterruptedException e) {
            // An interrupt while waiting also shuts BTEQ down. The caller sees it as a
            // TimeoutException, with the interrupt flag restored.
            Thread.currentThread().interrupt();
            timer.cancel();
            gracefulShutdown(process);
            // The host's output reader interrupts this thread when the timer's kill closes BTEQ's streams.
            throw new TimeoutException(timedOut.get()
                    ? "Process timed out (" + (timeoutMillis / 1000) + "s)" : "Process interrupted");
        }
    }

    /**
     * Gracefully shuts down a BTEQ process.
     *
     * <p>Sends SIGTERM first and waits up to {@value #GRACEFUL_SHUTDOWN_GRACE_MS}ms
     * for the process to terminate. If still alive after the grace period,
     * sends SIGKILL to forcibly destroy it.
     *
     * @param process the process to kill
     */
    private void gracefulShutdown(Process process) {
        log.fine("Sending SIGTERM to BTEQ process");
        process.destroy();

        // Wait for the process to terminate after SIGTERM
        try {
            boolean terminated = process.waitFor(GRACEFUL_SHUTDOWN_GRACE_MS, TimeUnit.MILLISECONDS);
            if (terminated) {
                log.fine("BTEQ process terminated gracefully after SIGTERM");
                return;
            }
        } catch (InterruptedException e) {
            // An interrupt during the grace wait falls through to the forcible kill below if the
            // process is still alive.
            Thread.currentThread().interrupt();
        }

        // Process didn't respond to SIGTERM within grace period — send SIGKILL
        if (process.isAlive()) {
            log.warning("BTEQ process did not respond to SIGTERM within "
                    + (GRACEFUL_SHUTDOWN_GRACE_MS / 1000) + " seconds, sending SIGKILL");
            process.destroyForcibly();
        }
    }

    /**
     * Creates the final command array for execution.
     *
     * <p>This method generates a BTEQ-compatible command array for executing
     * SQL statements against a Teradata database.
     *
     * @param database the database to execute against
     * @return the command array
     */
    protected List<String> createFinalCommandArray(Database database) {
        // Store database reference for credential access
        this.currentDatabase = database;

        // Parse JDBC URL to extract connection info
        // Use originalUrl when available
        String jdbcUrl;
        DatabaseConnection conn = database.getConnection();
        // The original URL is preferred when a JdbcConnection has one. Otherwise the connection's
        // current URL is parsed.
        if (conn instanceof ProJdbcConnection && ((ProJdbcConnection) conn).getOriginalUrl() != null) {
            jdbcUrl = ((ProJdbcConnection) conn).getOriginalUrl();
        } else {
            jdbcUrl = conn.getURL();
        }
        this.connectionInfo = BteqUrlParser.parse(jdbcUrl);

        List<String> commandArray = new ArrayList<>();

        // Get BTEQ path (with conf fallback)
        String bteqPath = getEffectiveValue(BteqConfiguration.PATH);
        // A missing or empty path falls back to "bteq", found through the system PATH.
        if (bteqPath == null || bteqPath.isEmpty()) {
            bteqPath = "bteq";
        }
        commandArray.add(bteqPath);

        // Add any additional arguments
        String additionalArgs = getEffectiveValue(BteqConfiguration.ARGS);
        if (additionalArgs != null && !additionalArgs.trim().isEmpty()) {
            // Simple split on spaces - doesn't handle quoted arguments with spaces
            Collections.addAll(commandArray, additionalArgs.split("\\s+"));
        }

        // Note: SQL is provided via stdin
        return commandArray;
    }

    /**
     * Writes SQL via stdin with MAXERROR and LOGON/LOGOFF.
     *
     * <p>The generated script structure is:
     * <pre>
     * .SET MAXERROR {maxerror}
     * .LOGMECH {mechanism}       (optional)
     * .LOGDATA {data}            (optional)
     * .LOGON {host}/{user},{password}
     * .IF ERRORCODE &lt;&gt; 0 THEN .QUIT 8
     * {sql statement 1};
     * {sql statement 2};
     * ...
     * .LOGOFF
     * .QUIT 0</pre>
     *
     * @param writer BufferedWriter for writing script
     * @throws IOException if writing fails
     */
    protected void writeSqlStrings(BufferedWriter writer) throws IOException {
        writeScript(writer, false);
    }

    /**
     * Writes a BTEQ error check directive that forces BTEQ to exit with RC 8
     * when a pre-preparation step (LOGON or DATABASE) fails.
     *
     * <p>{@code .IF ERRORCODE <> 0 THEN .QUIT 8} terminates the BTEQ session
     * with an explicit RC 8 instead of continuing silently; the runner treats
     * RC 8 and above as a failure.
     *
     * <p>This guard is only emitted ahead of the SQL statements.
     *
     * @param writer the writer to emit the directive into
     * @throws IOException if writing fails
     */
    private void writeErrorCheck(BufferedWriter writer) throws IOException {
        // Exit code 8 is chosen so that processResult always treats a failed LOGON or DATABASE as
        // fatal, whatever maxerror is.
        writer.write(".IF ERRORCODE <> 0 THEN .QUIT 8");
        writer.newLine();
    }

    /**
     * Resolves the LOGMECH value to emit for {@code .LOGMECH}.
     *
     * <p>Resolution order is {@code liquibase.bteq.logmech} config &gt; URL
     * {@code LOGMECH=} parameter &gt; {@code null}.
     *
     * @return the normalized mechanism name, or {@code null} if no mechanism is configured
     */
    private String resolveLogmech() {
        String configLogmech = getEffectiveValue(BteqConfiguration.LOGMECH);
        if (configLogmech != null && !configLogmech.trim().isEmpty()) {
            // The config value is trimmed, the URL value is used as parsed, and neither is
            // case-normalised. The comparison in mechanismUsesLogdata is case-insensitive.
            return configLogmech.trim();
        }
        if (connectionInfo != null) {
            String urlLogmech = connectionInfo.getLogmech();
            if (urlLogmech != null && !urlLogmech.isEmpty()) {
                return urlLogmech;
            }
        }
        return null;
    }

    /**
     * Returns {@code true} if the resolved LOGMECH is a mechanism that uses
     * {@code .LOGDATA} (LDAP, KRB5, JWT, ...).
     *
     * <p>Any mechanism other than TD2 is treated as data-using, which avoids
     * hardcoding the mechanism list.
     *
     * @return {@code true} if the resolved LOGMECH should be paired with {@code .LOGDATA}
     */
    private boolean mechanismUsesLogdata() {
        String mech = resolveLogmech();
        // No mechanism means no LOGDATA. TD2 in any letter case is the only mechanism treated as
        // not using it.
        return mech != null && !"TD2".equalsIgnoreCase(mech);
    }

    /**
     * Resolves the LOGDATA value to emit for {@code .LOGDATA}, applying the
     * value-precedence rule:
     *
     * <p>configuration property &gt; JDBC URL parameter &gt; null
     *
     * <p>Only returned when {@link #mechanismUsesLogdata()} is true. When a
     * non-null value resolves but the mechanism does not use LOGDATA,
     * a one-time warning is logged and {@code null} is returned.
     *
     * @return the data blob value, or {@code null} if not configured or if the
     *         configured value would be misused.
     */
    private String resolveLogdata() {
        String configLogdata = getEffectiveValue(BteqConfiguration.LOGDATA);
        String urlLogdata = this.connectionInfo != null
                ? this.connectionInfo.getLogdata()
                : null;

        String resolved = null;
        if (configLogdata != null && !configLogdata.trim().isEmpty()) {
            // A non-blank config value wins over the URL parameter. A blank config value falls
            // through to the URL.
            resolved = configLogdata.trim();
        } else if (urlLogdata != null && !urlLogdata.isEmpty()) {
            resolved = urlLogdata;
        }

        // When LOGDATA is dropped here, buildLogonStringWithPassword falls back to a LOGON line
        // that includes the password.
        if (resolved != null && !mechanismUsesLogdata()) {
            // resolveLogdata is called several times per script, and again for the debug script.
            // This per-instance flag keeps the warning to one occurrence.
            if (!loggedLogdataWithoutLogmechWarning) {
                loggedLogdataWithoutLogmechWarning = true;
                String mech = resolveLogmech();
                String mechDescription = (mech == null || mech.isEmpty())
                        ? "no LOGMECH is set (neither in the JDBC URL nor via liquibase.bteq.logmech)"
                        : "LOGMECH is '" + mech + "', which does not use .LOGDATA";
                log.warning("BTEQ LOGDATA is configured but " + mechDescription
                        + ". The .LOGDATA directive is only valid for mechanism-based "
                        + "authentication (LDAP, KRB5, JWT, ...), so it will be ignored for this "
                        + "connection. Please verify your setup — remove the LOGDATA configuration "
                        + "(property, env var, or URL parameter) if this is unintended, or set an "
                        + "appropriate liquibase.bteq.logmech (or LOGMECH=<mechanism> in the JDBC "
                        + "URL) if it is.");
            }
            return null;
        }
        return resolved;
    }

    /**
     * Builds the LOGON string with the actual password. Skips password if
     * {@link #resolveLogdata()} returns a value.
     *
     * @return the LOGON string
     */
    protected String buildLogonStringWithPassword() {
        // Precondition: createFinalCommandArray has stored the database.
        if (currentDatabase == null) {
            throw new UnexpectedLiquibaseException(
                    "Database not set - createFinalCommandArray must be called first");
        }

        DatabaseConnection conn = currentDatabase.getConnection();
        String username = BteqScriptUtils.extractUsername(conn);

        String password = BteqScriptUtils.extractPassword(conn);
        String logdata = resolveLogdata();
        // This uses the same resolution as the .LOGDATA line in writeScript. The LOGON line omits
        // the password exactly when a .LOGDATA line was written.
        if (logdata != null && !logdata.isEmpty()) {
            return BteqScriptUtils.buildLogonStringWithoutPassword(connectionInfo, username);
        }
        return BteqScriptUtils.buildLogonStringWithPassword(connectionInfo, username, password);
    }

    /**
     * Writes a single SQL statement to the writer.
     *
     * <p>Stored procedures are written to .spl files and compiled via
     * {@code .COMPILE FILE} inline. Other statements are written as-is
     * with auto-generated semicolons where needed.
     *
     * <p>Carriage returns (\r) in the SQL text are normalized to line feeds.
     *
     * @param writer the writer
     * @param sql the SQL statement
     * @throws IOException if writing fails
     */
    private void writeSingleStatement(BufferedWriter writer, Sql sql) throws IOException {
        // Each statement is preceded by an empty line. A statement whose text is null leaves only
        // that empty line.
        writer.newLine();
        String sqlText = sql.toSql();
        if (sqlText == null) {
            return;
        }
        // Normalize line endings to LF.
        sqlText = sqlText.replace("\r\n", "\n").replace("\r", "\n");
        // The log preview holds at most the first 80 characters, followed by "..." when longer.
        log.fine("Executing SQL: " + (sqlText.length() > 80
                ? sqlText.substring(0, 80) + "..." : sqlText));

        if (BteqScriptUtils.isStoredProcedure(sqlText)) {
            // The procedure body is not inlined. Only the .COMPILE FILE line is written, with no
            // semicolon appended.
            writeCompileFile(writer, sqlText);
        } else {
            writer.write(sqlText);
            String trimmedSql = sqlText.trim();
            // For example, "SELECT 1" becomes "SELECT 1;". Text already ending in ";" after
            // trimming, or accepted by BteqScriptUtils.isDotCommand, is left as is.
            if (!trimmedSql.endsWith(";") && !BteqScriptUtils.isDotCommand(trimmedSql)) {
                writer.write(";");
            }
        }
        writer.newLine();
    }

    /**
     * Writes a stored procedure to a temp .spl file and emits .COMPILE FILE directive.
     *
     * <p>Custom end delimiters from changelogs (e.g., {@code /}) are stripped
     * before the procedure is written.
     *
     * @param writer the writer for the main BTEQ script
     * @param sqlText the stored procedure SQL
     * @throws IOException if file creation or writing fails
     */
    private void writeCompileFile(BufferedWriter writer, String sqlText) throws IOException {
        // Strip user custom delimiter so procedure body reads clean in the .spl file.
        String cleanSql = BteqScriptUtils.stripCustomEndDelimiter(sqlText, getEndDelimiter());
        try {
            // The file is registered before it is written. cleanupCompileFiles then deletes it
            // even if the write fails.
            Path tempFile = Files.createTempFile("bteq_compile_", ".spl");
            compileTempFiles.add(tempFile);
            Files.writeString(tempFile, cleanSql, StandardCharsets.UTF_8);
            log.fine("Stored procedure written to compile file: " + tempFile);
            // The absolute path is on the host running this process, so BTEQ must be able to read
            // the system temp directory.
            writer.write(".COMPILE FILE=" + tempFile.toAbsolutePath());
        } catch (IOException e) {
            throw new IOException("Failed to create compile file for stored procedure", e);
        }
    }

    /**
     * Deletes temporary .spl compile files created during script generation.
     * Called after execution completes in {@link #processResult} via a finally block.
     */
    private void cleanupCompileFiles() {
        for (Path file : compileTempFiles) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                log.fine("Could not delete compile temp file: " + file);
            }
        }
        // The list is cleared so the compile-error scan in processResult only runs when this run
        // generated .COMPILE FILE lines.
        compileTempFiles.clear();
    }

    /**
     * Returns the designated end delimiter to place at the end of a SQL statement,
     * defaulting to one semicolon.
     *
     * @return the end delimiter
     */
    @Override
    protected String getEndDelimiter() {
        String delimiter = super.getEndDelimiter();
        // A null delimiter from the parent becomes ";". That is what stripCustomEndDelimiter
        // receives.
        return delimiter != null ? delimiter : ";";
    }

    /**
     * Pattern matching BTEQ import-deactivated errors.
     *
     * <p>Matches the {@code "*** Importing deactivated"} prefix that BTEQ
     * emits when a {@code .IMPORT} directive fails (file not found,
     * permission error, etc.).
     */
    private static final java.util.regex.Pattern IMPORT_DEACTIVATED_PATTERN =
            java.util.regex.Pattern.compile(
                    "\\*\\*\\*\\s+Importing deactivated", Pattern.CASE_INSENSITIVE);

    /**
     * Pattern matching BTEQ stored-procedure compile errors.
     *
     * <p>Matches these stored-procedure compile diagnostics in BTEQ's stdout:
     * <ul>
     *   <li>{@code SPL<number>:E} — SPL compile error line prefix.</li>
     *   <li>{@code *** Failure 3524} — failure line for code 3524.</li>
     *   <li>{@code *** Warning: 5526} — warning line for code 5526.</li>
     * </ul>
     */
    private static final java.util.regex.Pattern COMPILE_ERROR_PATTERN =
            java.util.regex.Pattern.compile(
                    "SPL\\d+:E|\\*\\*\\*\\s+Failure\\s+3524\\b|\\*\\*\\*\\s+Warning:\\s*5526", Pattern.CASE_INSENSITIVE);

    /** Tracks temporary .spl files created for stored procedure compilation. */
    private final List<Path> compileTempFiles = new ArrayList<>();

    /**
     * Processes the result of BTEQ execution.
     *
     * <p>This method:
     * <ul>
     *   <li>Writes the log file if configured</li>
     *   <li>Detects BTEQ-level / system / abort failures (RC &gt;= 8) and throws</li>
     *   <li>Checks for silent {@code .IMPORT} failures</li>
     *   <li>Checks for {@code .COMPILE FILE} compilation errors</li>
     *   <li>Compares the exit code against {@code liquibase.bteq.maxerror} (SQL-level only) and warns</li>
     * </ul>
     *
     * <p>{@code .SET MAXERROR} / {@code .SET ERRORLEVEL} only affect SQL-level errors
     * whose severity is 0 (success), 2 (warning), or 4 (error). BTEQ-level
     * failures — LOGON, I/O, system error, abort — exit with RC 8 (BTEQ error),
     * RC 12 (system error), or RC 16 (abort), and are NOT suppressible. Those
     * codes are rejected before the MAXERROR tolerance is consulted.
     *
     * @param returnCode the return code from BTEQ execution
     * @param errorOut the error stream output
     * @param infoOut the output stream output
     * @param db the database
     */
    protected void processResult(int returnCode, String errorOut, String infoOut, Database db) {
        try {

            writeLogFile(infoOut, errorOut);

            // BTEQ-level / system / abort failures (RC >= 8) are not suppressible
            // via .SET MAXERROR.
            if (returnCode >= 8) {
                String message = String.format(
                        "BTEQ execution failed with exit code %d — BTEQ-level failure "
                                + "(LOGON, I/O, system error, or abort). These are not "
                                + "suppressible via .SET MAXERROR.%n%s%s",
                        returnCode,
                        (infoOut != null && !infoOut.isEmpty()) ? infoOut + "\n" : "",
                        (errorOut != null) ? errorOut : "");
                throw new UnexpectedLiquibaseException(message);
            }

            // Check for the "*** Importing deactivated" pattern in stdout.
            checkForImportErrors(infoOut);

            // .COMPILE FILE errors appear in stdout, so the output is scanned
            // independently of the exit code.
            if (!compileTempFiles.isEmpty()) {
                // The compile check only runs when a .COMPILE FILE directive was generated,
                // meaning at least one stored procedure was written.
                checkForCompileErrors(infoOut);
            }

            int tolerance = getEffectiveMaxerror();
            // The tolerance check works on the default of 1 as follows: RC 2 (warning) fails the
            // run, while with maxerror=2 or higher it only logs the warning below. Tolerances from
            // 8 upward behave like 7, because RC 8 and above already threw.
            if (returnCode > tolerance) {
                throw new UnexpectedLiquibaseException(String.format(
                        "BTEQ exited with RC=%d, above the configured tolerance liquibase.bteq.maxerror=%d. "
                                + "Raise the property, or use '.SET ERRORLEVEL <code> SEVERITY 0' inline to "
                                + "downgrade specific errors.%n%s%s",
                        returnCode,
                        tolerance,
                        (infoOut != null && !infoOut.isEmpty()) ? infoOut + "\n" : "",
                        (errorOut != null) ? errorOut : ""));
            }

            if (returnCode > 0) {
                log.warning(String.format("BTEQ completed with RC=%d (within liquibase.bteq.maxerror=%d)",
                        returnCode, tolerance));
            }
        } finally {
            // This runs whether or not a check above throws, leaving compileTempFiles empty for
            // the next run on this instance.
            cleanupCompileFiles();
        }
    }

    /**
     * Returns the effective {@code liquibase.bteq.maxerror} for this run.
     * Defaults to {@code 1} (fail-fast) when no override is configured.
     */
    private int getEffectiveMaxerror() {
        Integer configured = getEffectiveValue(BteqConfiguration.MAXERROR);
        // This default of 1 must stay equal to the one written as .SET MAXERROR in writeScript.
        // Otherwise the script and this check disagree.
        return (configured != null) ? configured : 1;
    }

    /**
     * Checks BTEQ stdout for silent .IMPORT failures.
     *
     * <p>Scans stdout for "*** Importing deactivated" so users get a clear
     * error instead of a silent failure.
     *
     * @param infoOut the stdout output from BTEQ
     */
    private void checkForImportErrors(String infoOut) {
        if (infoOut == null || infoOut.isEmpty()) {
            return;
        }
        if (IMPORT_DEACTIVATED_PATTERN.matcher(infoOut).find()) {
            throw new UnexpectedLiquibaseException(
                    "BTEQ .IMPORT failed: importing was deactivated (file not found or access error).\n"
                            + "Check that the import file exists and is readable on the BTEQ host.\n"
                            + infoOut);
        }
    }

    /**
     * Checks BTEQ stdout for stored-procedure compilation errors.
     *
     * <p>Stored procedures are compiled via {@code .COMPILE FILE=...} directives.
     * This method scans stdout independently of the exit code and throws on any
     * compile-error pattern so users get a clear error.
     *
     * @param infoOut the stdout output from BTEQ
     */
    private void checkForCompileErrors(String infoOut) {
        if (infoOut == null || infoOut.isEmpty()) {
            return;
        }
        if (COMPILE_ERROR_PATTERN.matcher(infoOut).find()) {
            throw new UnexpectedLiquibaseException(
                    "BTEQ .COMPILE failed: stored procedure compilation error detected.\n"
                            + "Review the SPL errors below and correct the procedure definition.\n"
                            + infoOut);
        }
    }

    /**
     * Writes output to the configured log file.
     *
     * @param infoOut stdout content
     * @param errorOut stderr content
     */
    private void writeLogFile(String infoOut, String errorOut) {
        String logFile = getEffectiveValue(BteqConfiguration.LOG_FILE);
        if (logFile == null || logFile.isEmpty()) {
            return;
        }

        boolean hasInfoOut = (infoOut != null && !infoOut.isEmpty());
        boolean hasErrorOut = (errorOut != null && !errorOut.isEmpty());
        if (!hasInfoOut && !hasErrorOut) {
            return;
        }

        try {
            String tempPath = getEffectiveValue(BteqConfiguration.TEMP_PATH);
            // When a temp path is set, the log file name is resolved beneath it.
            Path logFilePath = (tempPath != null)
                    ? Paths.get(tempPath, logFile)
                    : Paths.get(logFile);

            Path parent = logFilePath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // Stdout is appended first and stderr second, to the same file. Output from earlier
            // runs is kept.
            if (hasInfoOut) {
                Files.writeString(logFilePath, infoOut, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            if (hasErrorOut) {
                Files.writeString(logFilePath, errorOut, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            String message = "Exception thrown when writing BTEQ log file. "
                    + "Check that your liquibase.bteq.logFile and liquibase.bteq.keep.temp.path "
                    + "create a valid filepath.";
            throw new UnexpectedLiquibaseException(message, e);
        }
    }

    /**
     * Creates a temporary file for BTEQ script.
     *
     * @return the temporary file
     * @throws Exception if file creation fails
     */
    protected File createTempFile() throws Exception {
        String tempName = getEffectiveValue(BteqConfiguration.TEMP_NAME);
        String tempPath = getEffectiveValue(BteqConfiguration.TEMP_PATH);
        boolean keepTemp = Boolean.TRUE.equals(getEffectiveValue(BteqConfiguration.TEMP_KEEP));

        NativeToolFileCreator fileCreator = new NativeToolFileCreator(
                changeSet, tempName, tempPath, true, keepTemp,
                getIntegrationDisplayName(), BteqConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));

        return fileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.sql);
    }

    /**
     * Writes a debug script with sanitized credentials.
     *
     * <p>Used when TEMP.KEEP is true to provide a reference script for
     * troubleshooting without exposing passwords.
     *
     * @return the debug script file
     * @throws Exception if file creation fails
     */
    protected File writeSanitizedDebugScript() throws Exception {
        File debugFile = createTempFile();
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(debugFile), StandardCharsets.UTF_8))) {
            writeScript(writer, true);
        }
        return debugFile;
    }

    /**
     * Writes SQL statements using MAXERROR, LOGON/LOGOFF, and compile file directives.
     *
     * <p>The script is laid out as:
     * <pre>
     * .SET MAXERROR {maxerror}       -- Defaults to 1
     * .LOGMECH {mechanism}           -- Only if set (liquibase.bteq.logmech / LOGMECH URL parameter)
     * .LOGDATA {data}                -- Only if set (liquibase.bteq.logdata / LOGDATA URL parameter)
     * .LOGON {host}/{user},{password}
     * .IF ERRORCODE &lt;&gt; 0 THEN .QUIT 8  -- Fail-fast on LOGON/DATABASE failure (see writeErrorCheck)
     * {optional: DATABASE {database};}
     * {sql statement 1};            -- SQL or .COMPILE FILE directive
     * {sql statement 2};
     * ...
     * .LOGOFF
     * .QUIT 0</pre>
     *
     * <p>Stored procedures are compiled via {@code .COMPILE FILE} directives.
     *
     * @param writer BufferedWriter for writing the script
     * @param sanitize if true, credentials are redacted for safe logging
     * @throws IOException if writing fails
     */
    protected void writeScript(BufferedWriter writer, boolean sanitize) throws IOException {
        // Always set MAXERROR — when no value is configured, default to 1.
        Integer maxError = getEffectiveValue(BteqConfiguration.MAXERROR);
        // An unset maxerror is written as 1, matching getEffectiveMaxerror.
        if (maxError == null) {
            maxError = 1;
        }
        writer.write(".SET MAXERROR " + maxError);
        writer.newLine();

        // Emit LOGMECH/LOGDATA only when they pair cleanly with the resolved
        // mechanism (see mechanismUsesLogdata() and resolveLogdata()).
        String logmech = resolveLogmech();
        if (logmech != null) {
            writer.write(".LOGMECH " + logmech);
            writer.newLine();
        }
        String logdata = resolveLogdata();
        if (logdata != null && !logdata.isEmpty()) {
            if (sanitize) {
                writer.write(".LOGDATA <redacted>");
            } else {
                writer.write(".LOGDATA " + logdata);
            }
            writer.newLine();
        }

        if (sanitize) {
            // Use placeholder password for safe logging
            writer.write(BteqScriptUtils.buildSanitizedLogonString(connectionInfo, resolveLogdata()));
        } else {
            // Use actual credentials from Liquibase connection
            writer.write(buildLogonStringWithPassword());
        }
        writer.newLine();
        // Fail-fast if LOGON failed.
        // See writeErrorCheck() for the rationale.
        writeErrorCheck(writer);

        // Emit the error-check only if a database was emitted.
        if (connectionInfo != null && connectionInfo.getDatabase() != null
                && !connectionInfo.getDatabase().isEmpty()) {
            // DATABASE gets its own error check, so a failure to switch database quits with 8
            // before any changeset SQL runs.
            writer.newLine();
            writer.write("DATABASE ");
            writer.write(connectionInfo.getDatabase());
            writer.write(";");
            writer.newLine();
            writeErrorCheck(writer);
        }

        // Write SQL statements with auto-semicolon
        if (sqlStrings != null) {
            log.fine("Writing " + sqlStrings.length + " SQL statement(s) to BTEQ");
            for (Sql sql : sqlStrings) {
                writeSingleStatement(writer, sql);
            }
        }

        // The closing .LOGOFF and .QUIT 0 are always written, even when there are no statements.
        writer.newLine();
        writer.write(".LOGOFF");
        writer.newLine();
        writer.write(".QUIT 0");
        writer.newLine();
    }

}
