package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.config.RawSqlConfiguration;
import com.dradedex.liquibase.ext.exception.DecorateSqlDialectMismatchException;
import com.dradedex.liquibase.ext.exception.DecorateSqlEmptyInputException;
import com.dradedex.liquibase.ext.exception.DecorateSqlGoRepeatCountException;
import com.dradedex.liquibase.ext.exception.DecorateSqlInputFileNotFoundException;
import com.dradedex.liquibase.ext.exception.DecorateSqlUndecodableInputException;
import com.dradedex.liquibase.ext.rawsql.ChangeSetSynthesizer;
import com.dradedex.liquibase.ext.rawsql.DdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.DialectCounterSignalScanner;
import com.dradedex.liquibase.ext.rawsql.FormattedSqlDirectiveScanner;
import com.dradedex.liquibase.ext.rawsql.RollbackMarker;
import com.dradedex.liquibase.ext.rawsql.RollbackMarkerExtractor;
import com.dradedex.liquibase.ext.rawsql.SourceStatement;
import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;
import com.dradedex.liquibase.ext.rawsql.SynthesizedRawSqlChange;
import com.dradedex.liquibase.ext.rawsql.SynthesizedRawSqlChangeSet;
import com.dradedex.liquibase.ext.rawsql.mssql.MssqlDdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.oracle.OracleDdlDmlClassifier;
import com.dradedex.liquibase.ext.util.StreamingSqlStatementSplitter;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommonArgumentNames;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ProvidedValue;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.integration.commandline.CommandLineArgumentValueProvider;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.ChangeLogSerializerFactory;
import liquibase.util.BomAwareInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * The class keeps no instance state, so every helper is static. validate() and run() both read
 * their arguments from the CommandScope, and run() repeats the dialect resolution so it does not
 * depend on validate() having been called first.
 */
public class DecorateSqlCommandStep extends AbstractCommandStep {

    /**
     * Serves as the command name and also builds the scoped key
     * "liquibase.command.decorateSql.url" that readExplicitUrl compares against, so renaming the
     * command changes which configured url counts as explicit.
     */
    public static final String[] COMMAND_NAME = {"decorateSql"};

    /**
     * A resolved dialect must be one of these lower-case names. resolveClassifier needs a case for
     * each member; a member without one passes validation and then fails in run() with
     * IllegalStateException.
     */
    private static final Set<String> SUPPORTED_DB_TYPES = Set.of("oracle", "mssql");
    /**
     * Checked against the lower-cased result of extensionOf, so "out.YAML" is accepted. The same
     * extension later selects the ChangeLogSerializer in writeOutput and decides whether
     * formatted-SQL checks apply.
     */
    private static final Set<String> SUPPORTED_OUTPUT_EXTENSIONS = Set.of("sql", "xml", "yaml", "yml", "json");

    // Bounds the cause-chain walk so a self-referencing cause cannot loop forever.
    private static final int MAX_CAUSE_CHAIN_DEPTH = 20;

    // Buffer size for draining and skipping characters.
    private static final int SKIP_BUFFER_SIZE = 8192;
    /**
     * The only character LineStartBomSkippingReader drops, and only where it sits at the start of
     * a line.
     */
    private static final char BYTE_ORDER_MARK = '\uFEFF';

    // sqlplus for Oracle, sqlcmd for MSSQL. Any other executor is rejected.
    private static final Map<String, String> EXECUTOR_TO_EXPECTED_DB_TYPE = Map.of(
            "sqlplus", "oracle",
            "sqlcmd", "mssql");

    // Matches a `<name>.<dialect>.sql` changelog file name.
    private static final Pattern SQL_FILE_NAME_PATTERN = Pattern.compile(".*\\.(\\w+)\\.sql");

    /**
     * Used with lookingAt, so it must match at the start of the url. For a url beginning
     * "jdbc:oracle:thin:..." the group is "jdbc:oracle:", and nothing after that second colon is
     * ever copied into a message.
     */
    private static final Pattern URL_VENDOR_PREFIX = Pattern.compile("jdbc:[A-Za-z][A-Za-z0-9-]*:", Pattern.CASE_INSENSITIVE);

    // Reported in place of a vendor prefix when the url names no known database.
    static final String UNRECOGNIZED_URL_PREFIX = "unrecognized";

    /**
     * These definitions are filled in by the static block below. Being public, they are the
     * handles callers use to set or read argument values on a CommandScope.
     */
    public static final CommandArgumentDefinition<String> SQL_FILE_ARG;
    public static final CommandArgumentDefinition<String> SQL_FOLDER_ARG;
    public static final CommandArgumentDefinition<Boolean> RECURSIVE_ARG;
    public static final CommandArgumentDefinition<String> CHANGELOG_FILE_ARG;
    public static final CommandArgumentDefinition<String> DB_TYPE_ARG;
    public static final CommandArgumentDefinition<String> URL_ARG;
    public static final CommandArgumentDefinition<String> EXECUTOR_ARG;
    public static final CommandArgumentDefinition<String> AUTHOR_ARG;
    public static final CommandArgumentDefinition<Boolean> OVERWRITE_OUTPUT_FILE_ARG;
    public static final CommandArgumentDefinition<String> ROLLBACK_FILE_ARG;
    public static final CommandArgumentDefinition<Boolean> ALLOW_IN_BLOCK_TXN_CONTROL_ARG;
    public static final CommandArgumentDefinition<Boolean> ALLOW_TXN_CONTROL_LOSS_ARG;
    public static final CommandArgumentDefinition<Boolean> ALLOW_DIALECT_MISMATCH_ARG;

    /**
     * Attribute key on the atomic changeset; its value is the path chosen by
     * buildRollbackFilePointer, which may be verbatim or rewritten relative to the changelog.
     */
    public static final String ATOMIC_ROLLBACK_FILE_PATH = "atomicRollbackFilePath";
    /**
     * Set to TRUE only when buildRollbackFilePointer rewrote an absolute rollback path relative to
     * the changelog's directory; when it is absent, the recorded path is the argument exactly as
     * given.
     */
    public static final String ATOMIC_ROLLBACK_RELATIVE_TO_CHANGELOG = "atomicRollbackRelativeToChangelog";

    // A line holding only an MSSQL GO batch separator, optionally followed by a line comment.
    private static final Pattern MSSQL_GO_BATCH_LINE = Pattern.compile("(?im)^[ \\t]*GO[ \\t]*(?:--[^\\r\\n]*)?(?:\\R|$)");

    static {
        // Every argument below is built from this one builder, so each of them belongs to the
        // decorateSql command.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        // A comma-separated value is split by parseCommaList. More than one entry switches run()
        // to batch mode, and batch mode cannot be combined with --rollback-file.
        SQL_FILE_ARG = builder.argument("sqlFile", String.class)
                .description("Raw SQL input file to decorate into a Liquibase changelog. "
                        + "Accepts a comma-separated list of paths to decorate multiple files in a single invocation. "
                        + "Required unless --sql-folder is set. "
                        + "To attach a rollback to a statement, follow it with a '--rollbackSQL <sql>' comment: "
                        + "one marker per line, separated from the keyword by whitespace (not a colon), "
                        + "with the rollback SQL on that same line. Each marker attaches to the statement immediately above it. "
                        + "A plain '-- rollback ...' comment is NOT a marker and declares no rollback.")
                .build();

        SQL_FOLDER_ARG = builder.argument("sqlFolder", String.class)
                .description("One or more folder paths (comma-separated) whose SQL files will be decorated. "
                        + "Folders are processed in the order supplied; files within a folder are decorated in lexical order. "
                        + "Only files with a .sql extension are considered. "
                        + "Required unless --sql-file is set.")
                .build();

        RECURSIVE_ARG = builder.argument("recursive", Boolean.class)
                .defaultValue(Boolean.FALSE)
                .description("When set with --sql-folder, recursively decorate SQL files in subdirectories of each folder. "
                        + "Default: false.")
                .build();

        // The same argument is read in validate() and in run(), both through LocalPathSpelling.of,
        // so the path whose extension and existence are checked is the path that gets written.
        CHANGELOG_FILE_ARG = builder
                .argument(CommonArgumentNames.CHANGELOG_FILE, String.class)
                .required()
                .description("Output changelog file. Format is inferred from the extension (.sql, .xml, .yaml, .json).")
                .build();

        // The value handler trims the value and turns a blank one into null, so "--dbType=' '"
        // counts as absent both in resolveDialect and in the advisory-url checks.
        DB_TYPE_ARG = builder.argument("dbType", String.class)
                .description("Database dialect used to classify SQL statements. Supported: oracle, mssql. "
                        + "Optional when --url is supplied; the dialect is inferred from the URL prefix.")
                .setValueHandler(value -> {
                    // The handler may be called with null when no value was given, and null is
                    // passed straight through.
                    if (value == null) {
                        return null;
                    }
                    return StringUtils.trimToNull(value.toString());
                })
                .build();

        // Uses the common url argument name, which is why a value can arrive here from the
        // command-global key as well as from the command line; readExplicitUrl and readFallbackUrl
        // tell those sources apart by their provider and key.
        URL_ARG = builder.argument(CommonArgumentNames.URL, String.class)
                .description("Optional JDBC URL used to infer --dbType from the URL prefix. "
                        + "No connection is opened; only the URL string is inspected. "
                        + "When supplied, --dbType becomes optional. "
                        + "A url from --url on the CLI, programmatic addArgumentValue, or the decorateSql-scoped key "
                        + "'liquibase.command.decorateSql.url' is authoritative. "
                        + "A url found at the command-global 'liquibase.command.url' key is advisory: it is used only "
                        + "when --dbType is absent, and is discarded rather than failing the command if it names an "
                        + "unsupported vendor, so it cannot break an offline run from another stage's connection URL. "
                        + "That command-global key is also set by LIQUIBASE_COMMAND_URL or LIQUIBASE_URL; when both "
                        + "env vars are set, LIQUIBASE_COMMAND_URL wins.")
                .build();

        EXECUTOR_ARG = builder.argument("executor", String.class)
                .description("Native executor attached to every synthesized changeset. "
                        + "sqlplus for --dbType=oracle, sqlcmd for --dbType=mssql. "
                        + "Must match --dbType. Omit for JDBC.")
                .build();

        // The default author applies to every changeset, both the ones ChangeSetSynthesizer builds
        // and the one synthesizeAtomic builds by hand.
        AUTHOR_ARG = builder.argument("author", String.class)
                .defaultValue("raw-sql")
                .description("Author stamped on every synthesized changeset. Defaults to 'raw-sql'.")
                .build();

        OVERWRITE_OUTPUT_FILE_ARG = builder.argument("overwriteOutputFile", Boolean.class)
                .defaultValue(Boolean.FALSE)
                .description("Flag to allow overwriting of output changelog file. Default: false")
                .build();

        ROLLBACK_FILE_ARG = builder.argument("rollbackFile", String.class)
                .description("Optional rollback SQL file to pair with --sql-file. When set, --sql-file is "
                        + "emitted as a single atomic changeset (no per-statement splitting) with the entire "
                        + "content of this file attached as its rollback. Intended for tools like Entity "
                        + "Framework whose migration Up/Down scripts must run atomically as a unit. "
                        + "'--rollbackSQL' markers are NOT interpreted in this mode: both files are read as opaque "
                        + "blocks, so any marker in either one stays ordinary text.")
                .build();

        ALLOW_IN_BLOCK_TXN_CONTROL_ARG = builder.argument("allowInBlockTxnControl", Boolean.class)
                .defaultValue(Boolean.FALSE)
                .description("Opt this decoration out of the in-block COMMIT/ROLLBACK check. "
                        + "By default (--dbType=oracle only) 'decorate-sql' refuses any PL/SQL block that contains a "
                        + "bare COMMIT or ROLLBACK inside the block, because Liquibase's per-changeset transaction "
                        + "contract cannot survive Oracle's mid-block commit (the block would silently double-apply "
                        + "on rerun or leave the deploy un-resumable). Set --allow-in-block-txn-control=true only "
                        + "when the block legitimately requires independent transaction control (e.g., PRAGMA "
                        + "AUTONOMOUS_TRANSACTION), acknowledging the rerun-safety risk.")
                .build();

        ALLOW_TXN_CONTROL_LOSS_ARG = builder.argument("allowTxnControlLoss", Boolean.class)
                .defaultValue(Boolean.FALSE)
                .description("Accept the loss of transaction-control statements that carry logic. "
                        + "A changelog cannot reproduce SAVEPOINT, SAVE TRANSACTION or ROLLBACK, because "
                        + "Liquibase runs each changeset in its own transaction: the statements one of these "
                        + "governs land in different changesets than the statement itself, so a savepoint never "
                        + "survives to the changeset that would roll back to it. By default 'decorate-sql' "
                        + "refuses such a file rather than produce a changelog that quietly deploys different "
                        + "data than the script would. Set --allow-txn-control-loss=true to decorate it anyway: "
                        + "the statements are still removed and each one is reported as a warning. Redundant "
                        + "BEGIN TRANSACTION / COMMIT statements are unaffected by this flag - Liquibase already "
                        + "commits each changeset, so those are always removed and reported without failing. "
                        + "SET TRANSACTION depends on both the dialect and the executor: on SQL Server the "
                        + "isolation level is scoped to the connection, so the statement is kept in the "
                        + "changelog - but only without --executor, which runs each changeset in its own "
                        + "process and connection, so the mode cannot reach them and is covered by this flag "
                        + "like the others. On Oracle it is scoped to the transaction and cannot be "
                        + "reproduced, so it is always covered by this flag.")
                .build();

        ALLOW_DIALECT_MISMATCH_ARG = builder.argument("allowDialectMismatch", Boolean.class)
                .defaultValue(Boolean.FALSE)
                .description("Decorate the input even though it contains syntax only the other supported dialect "
                        + "accepts: a line holding only '/' or CREATE OR REPLACE when the dialect is mssql; a line "
                        + "holding only GO, CREATE OR ALTER or DECLARE @variable when it is oracle. By default "
                        + "'decorate-sql' refuses such a file, because it almost always means the wrong --dbType "
                        + "(or a --url for the wrong database) was given, and decorating by the wrong rules splits "
                        + "the file into a changelog that fails at deploy. Set --allow-dialect-mismatch=true only "
                        + "when the file really is written for the selected dialect; each such line is then "
                        + "reported as a warning.")
                .build();
    }

    /**
     * Registers the single name {"decorateSql"}; Liquibase uses it to find this step.
     */
    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription("Decorate a raw SQL file into a Liquibase changelog without executing it.");
    }

    /**
     * Runs the checks in a fixed order: input presence, batch versus atomic, the two notices,
     * dialect, executor, output file, overwrite and rollback file. Each check can assume the ones
     * before it passed, so the executor and changelog checks receive a dialect that is already
     * resolved and supported.
     */
    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        String sqlFile = commandScope.getArgumentValue(SQL_FILE_ARG);
        String sqlFolder = commandScope.getArgumentValue(SQL_FOLDER_ARG);
        String rollbackFile = commandScope.getArgumentValue(ROLLBACK_FILE_ARG);

        // Fails only when neither argument holds a non-blank entry. For example, sqlFile " , "
        // with no folder parses to an empty list and is rejected.
        validateInputPresent(sqlFile, sqlFolder);
        // Computed once here and passed down, because both the atomic-pair check and the .sql
        // output check depend on it.
        boolean batch = isBatchMode(sqlFile, sqlFolder);
        // A rollback file pairs with exactly one script, so any batch that also has
        // --rollback-file is refused.
        validateBatchNotAtomic(batch, rollbackFile);
        // After the mode checks, so the notice is only sent for an accepted input combination.
        announceInertRecursive(commandScope.getArgumentValue(RECURSIVE_ARG), sqlFolder);
        // Must come before resolveDialect, which may throw; the user then still learns whether the
        // configured url was used or ignored.
        announceAdvisoryUrlUse(commandScope);
        // Only a command-line value or one at the decorateSql-scoped key is read here; other
        // configured urls go through readFallbackUrl.
        String url = readExplicitUrl(commandScope);
        // Already trimmed to null by the value handler, and not yet lower-cased.
        String rawDbType = commandScope.getArgumentValue(DB_TYPE_ARG);
        // An advisory fallback url that names no supported vendor is dropped rather than failing the command;
        // an explicit url still rejects.
        String resolvedDbType = resolveDialect(url, readFallbackUrl(commandScope), rawDbType);

        // Checked against the resolved dialect, not the raw --dbType, so an executor also has to
        // agree with a dialect that came from a url.
        validateExecutor(readExecutor(commandScope), resolvedDbType);
        // Spelled the same way run() spells it, so the extension, dialect segment and existence
        // checks apply to the path that is later written.
        String changelogFile = LocalPathSpelling.of(commandScope.getArgumentValue(CHANGELOG_FILE_ARG));
        validateChangelogFile(changelogFile, resolvedDbType, batch);
        // A missing overwrite flag is treated as false, so an existing output file fails unless
        // the flag is TRUE.
        validateOverwriteChangelogFile(changelogFile, commandScope.getArgumentValue(OVERWRITE_OUTPUT_FILE_ARG));
        // Only existence is checked here; the rollback file's content is read later in run().
        validateRollbackFile(rollbackFile);
    }

    /**
     * Reconcile {@code --url} (if supplied) with {@code --dbType} (the explicit dialect, if
     * supplied). A URL-derived dialect must agree with {@code --dbType}; a disagreement throws.
     * Neither present → {@link CommandValidationException}. An unknown URL vendor fails with
     * {@code LB-CMD-0029}, an unsupported dialect with {@code LB-CMD-0021}.
     *
     * <p>{@code fallbackUrl} is an advisory url from the command-global {@code liquibase.command.url}
     * key. It is consulted only when no {@code --db-type} was given and no explicit url was supplied,
     * and a vendor it cannot resolve is discarded instead of throwing.
     */
    private static String resolveDialect(String url, String fallbackUrl, String rawDbType) throws CommandValidationException {
        // Lower-cased so that "Oracle" or "MSSQL" compare equal to the url-derived short names and
        // to SUPPORTED_DB_TYPES.
        String normalizedRaw = rawDbType == null ? null : rawDbType.toLowerCase(Locale.ROOT);
        // Stays null unless either the fallback url or the explicit url names a supported vendor.
        String urlDerived = null;

        // The fallback is only consulted when nothing else supplied a dialect.
        if ((url == null || url.isBlank()) && normalizedRaw == null) {
            // Returns null for an unsupported or blank fallback url, so in that case the "neither
            // present" error below fires rather than a vendor error.
            urlDerived = resolveDemotedFallbackDialect(fallbackUrl);
        }
        // An explicit url is authoritative: a vendor it cannot resolve fails the command here,
        // unlike the fallback url.
        if (url != null && !url.isBlank()) {
            String normalizedShortName;

            // Null covers both a url that no Database implementation claims and one claimed by a
            // database outside SUPPORTED_DB_TYPES.
            if ((normalizedShortName = supportedDialectOrNull(url)) == null) {

                // The message carries only the vendor prefix from vendorPrefixOf, never the whole
                // url.
                throw LiquibaseErrors.enrich(
                        new CommandValidationException((String) null),
                        "LB-CMD-0029",
                        vendorPrefixOf(url),
                        SUPPORTED_DB_TYPES);
            }

            // Replaces any value the fallback produced; in practice that value is null, because
            // the fallback is only consulted when url is blank.
            urlDerived = normalizedShortName;
        }

        // A conflict is only possible with an explicit url. The fallback runs only when
        // normalizedRaw is null, so a fallback-derived dialect can never clash with --dbType, and
        // vendorPrefixOf therefore always receives a non-null url here.
        if (urlDerived != null && normalizedRaw != null && !urlDerived.equals(normalizedRaw)) {
            throw LiquibaseErrors.enrich(
                    new CommandValidationException((String) null),
                    "LB-CMD-0027",
                    vendorPrefixOf(url),
                    urlDerived,
                    rawDbType);
        }

        // Precedence is url-derived first, then --dbType; both agree whenever both are set,
        // because of the check above.
        String resolved;

        // For example, no url, no --dbType and a fallback url naming an unsupported vendor leave
        // both values null and fail here.
        if ((resolved = urlDerived != null ? urlDerived : normalizedRaw) == null) {
            throw LiquibaseErrors.enrich(
                    new CommandValidationException((String) null),
                    "LB-CMD-0028");
        }

        // Only a raw --dbType can reach this point with an unsupported value, such as
        // "postgresql", because url-derived names are already filtered by supportedDialectOrNull.
        if (!SUPPORTED_DB_TYPES.contains(resolved)) {
            throw LiquibaseErrors.enrich(
                    new CommandValidationException((String) null),
                    "LB-CMD-0021",
                    resolved,
                    SUPPORTED_DB_TYPES);
        }

        // Always a lower-case member of SUPPORTED_DB_TYPES, which callers rely on when they switch
        // on the value or compare it.
        return resolved;
    }

    // The supported short name a url names, or null when the url names no supported database.
    private static String supportedDialectOrNull(String url) {
        // The short name comes from whichever Database implementation first claims the url.
        String shortName = resolveDialectFromUrl(url);
        String normalized = shortName == null ? null : shortName.toLowerCase(Locale.ROOT);

        // A url claimed by a database outside the supported set yields null, exactly as an
        // unclaimed url does.
        return normalized != null && SUPPORTED_DB_TYPES.contains(normalized) ? normalized : null;
    }

    // A fallback url can be skipped but never rejected: an unsupported vendor yields null.
    private static String resolveDemotedFallbackDialect(String fallbackUrl) {
        // Blank counts as absent, so a configured but empty url is ignored without a message.
        if (fallbackUrl == null || fallbackUrl.isBlank()) {
            return null;
        }

        // Never throws for an unsupported vendor; the caller falls through to --dbType or to the
        // "neither present" error.
        return supportedDialectOrNull(fallbackUrl);
    }

    // Tells the caller when the dialect comes from, or ignores, the url in the Liquibase configuration.
    private static void announceAdvisoryUrlUse(CommandScope commandScope) {
        String explicitUrl;
        String fallbackUrl;
        String dialect;

        // An explicit url decides the dialect by itself, so the configured fallback plays no part
        // and there is nothing to announce.
        if ((explicitUrl = readExplicitUrl(commandScope)) != null && !explicitUrl.isBlank()) {
            return;
        }

        // When --dbType is present, resolveDialect never consults the fallback url, so staying
        // silent is accurate.
        if (commandScope.getArgumentValue(DB_TYPE_ARG) != null) {
            return;
        }

        // Only a fallback url that was actually set, and not shadowed by an explicit url, gets a
        // message.
        if ((fallbackUrl = readFallbackUrl(commandScope)) != null && !fallbackUrl.isBlank()) {
            dialect = supportedDialectOrNull(fallbackUrl);

            // This mirrors resolveDemotedFallbackDialect: the url is dropped, and the message says
            // so and how to choose a dialect instead.
            if (dialect == null) {
                Scope.getCurrentScope().getUI().sendMessage(
                        "decorate-sql: ignoring the url found in your Liquibase configuration - it does not name a "
                                + "dialect decorate-sql supports "
                                + SUPPORTED_DB_TYPES
                                + ". Pass --dbType, or set liquibase.command.decorateSql.url.");

                return;
            }

            // Sent before the dialect is used, so an inferred dialect is never applied without the
            // user being told where it came from.
            Scope.getCurrentScope().getUI().sendMessage(
                    "decorate-sql: using database dialect '"
                            + dialect
                            + "', inferred from the url in your Liquibase configuration rather than from "
                            + "--dbType or --url. Pass --dbType to choose the dialect explicitly.");
        }
    }

    /**
     * The configured url to consult as an advisory fallback, or null. Only a value that was actually set
     * (not a default) is a candidate, and an explicit url (see {@link #readExplicitUrl}) shadows it.
     */
    static String readFallbackUrl(CommandScope commandScope) {
        // Shares the configured lookup with readExplicitUrl; the two differ only in which provider
        // and key they accept.
        ConfiguredValue<String> configured = commandScope.getConfiguredValue(URL_ARG);

        // A url supplied only as a default value never counts as a fallback.
        if (!configured.found() || configured.wasDefaultValueUsed()) {
            return null;
        }

        String explicit;

        // Makes the two readers mutually exclusive, so a url never acts as both explicit and
        // advisory at the same time.
        if ((explicit = readExplicitUrl(commandScope)) != null && !explicit.isBlank()) {
            return null;
        }

        // Reached for any provider other than the command line or the scoped key, for example the
        // command-global url key.
        return configured.getValue();
    }

    /**
     * The url the user explicitly supplied, or null if none: a value from the command line, or one set at
     * the decorateSql-scoped {@code liquibase.command.decorateSql.url} key. Any other configured url is
     * left to {@link #readFallbackUrl readFallbackUrl}.
     */
    static String readExplicitUrl(CommandScope commandScope) {
        // Both the found and the default-value checks come first, so a defaulted url is never
        // explicit.
        ConfiguredValue<String> configured = commandScope.getConfiguredValue(URL_ARG);

        if (!configured.found() || configured.wasDefaultValueUsed()) {
            return null;
        }

        // Without provider information the source cannot be classified, so the value is not
        // treated as explicit.
        ProvidedValue provided = configured.getProvidedValue();

        if (provided == null) {
            return null;
        }

        // A value typed on the command line is always explicit, whatever key it was stored under.
        if (provided.getProvider() instanceof CommandLineArgumentValueProvider) {
            return configured.getValue();
        }

        // Builds "liquibase.command.decorateSql.url" from the command name and argument name, and
        // compares it case-insensitively with the requested key.
        if (("liquibase.command." + String.join(".", COMMAND_NAME) + "." + URL_ARG.getName())
                .equalsIgnoreCase(provided.getRequestedKey())) {

            return configured.getValue();
        }

        // Every other source, such as the command-global key, is left for readFallbackUrl to treat
        // as advisory.
        return null;
    }

    /**
     * Asks every {@link liquibase.database.Database} implementation known to
     * {@link liquibase.database.DatabaseFactory} whether it has a driver for the url, and returns the
     * short name of the first that does, or null.
     */
    static String resolveDialectFromUrl(String url) {
        // A null url names no database; the loop below is never entered.
        if (url == null) {
            return null;
        }

        // Iteration order decides which implementation wins when more than one returns a driver
        // for the same url.
        for (Database database : DatabaseFactory.getInstance().getImplementedDatabases()) {
            if (database.getDefaultDriver(url) != null) {
                // This is the implementation's short name, which supportedDialectOrNull
                // lower-cases and compares with SUPPORTED_DB_TYPES.
                return database.getShortName();
            }
        }

        return null;
    }

    /**
     * The leading {@code jdbc:vendor:} fragment of a url, for error messages. Falls back to
     * {@link #UNRECOGNIZED_URL_PREFIX} when no known database claims the url or the url does not
     * start with such a fragment, so the rest of the url is never echoed.
     */
    static String vendorPrefixOf(String url) {
        Matcher matcher;

        // Only lookingAt is used, so the prefix has to sit at the very start of the url.
        matcher = URL_VENDOR_PREFIX.matcher(url);

        // Both conditions must pass. For example, "jdbc:foo:x" matches the pattern, but when no
        // Database claims it the result is "unrecognized".
        if (resolveDialectFromUrl(url) == null || !matcher.lookingAt()) {
            return UNRECOGNIZED_URL_PREFIX;
        }

        // For a claimed url starting "jdbc:sqlserver:" this returns exactly "jdbc:sqlserver:".
        return matcher.group();
    }

    private static void validateExecutor(String executor, String dbType)
            throws CommandValidationException {
        // No executor means JDBC, which has no dialect requirement.
        if (executor == null) {
            return;
        }

        // Lower-cased so "SQLPLUS" finds the map entry; the original spelling is still used in
        // error messages.
        String normalized = executor.toLowerCase(Locale.ROOT);
        String expectedDbType = EXECUTOR_TO_EXPECTED_DB_TYPE.get(normalized);

        // Any executor other than sqlplus or sqlcmd is refused, and the message lists the accepted
        // keys.
        if (expectedDbType == null) {
            throw LiquibaseErrors.enrich(
                    new CommandValidationException((String) null),
                    "LB-CMD-0022",
                    executor,
                    EXECUTOR_TO_EXPECTED_DB_TYPE.keySet());
        }

        // For example, sqlcmd with dialect oracle expects mssql and fails. A null dialect skips
        // this check, although validate() always passes a resolved one.
        if (dbType != null && !expectedDbType.equals(dbType.toLowerCase(Locale.ROOT))) {
            throw LiquibaseErrors.enrich(
                    new CommandValidationException((String) null),
                    "LB-CMD-0023",
                    executor,
                    expectedDbType,
                    dbType);
        }
    }

    private static void validateInputPresent(String sqlFile, String sqlFolder) throws CommandValidationException {
        // Both lists are parsed with the same rules, so entries that are only commas or blanks
        // count as no input.
        if (parseCommaList(sqlFile).isEmpty() && parseCommaList(sqlFolder).isEmpty()) {
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null), "LB-CMD-0040");
        }
    }

    private static void validateBatchNotAtomic(boolean batch, String rollbackFile) throws CommandValidationException {
        // Any non-null value, even an empty string, counts as a rollback file here.
        if (batch && rollbackFile != null) {
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null), "LB-CMD-0041");
        }
    }

    // --recursive only affects how --sql-folder is walked; without a folder it does nothing.
    private static void announceInertRecursive(Boolean recursive, String sqlFolder) {
        // Only a TRUE flag with no usable folder entry triggers the notice; this is advice, not an
        // error.
        if (Boolean.TRUE.equals(recursive) && parseCommaList(sqlFolder).isEmpty()) {
            Scope.getCurrentScope().getUI().sendMessage(
                    "decorate-sql: --recursive has no effect without --sql-folder - it controls how far each "
                            + "folder is walked, and nothing else. If you meant to decorate a whole directory, "
                            + "pass --sql-folder=<path> instead of naming a single script.");

            return;
        }
    }

    private static void validateChangelogFile(String changelogFile, String dbType, boolean batch)
            throws CommandValidationException {
        // A null changelog path skips the checks instead of throwing.
        if (changelogFile == null) {
            return;
        }

        // A path with no dot yields "", which no supported extension matches, so it is rejected as
        // unsupported.
        String extension = extensionOf(changelogFile);

        // The message lists the supported set, so the user sees the allowed extensions.
        if (!SUPPORTED_OUTPUT_EXTENSIONS.contains(extension)) {
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null),
                    "LB-CMD-0024", changelogFile, SUPPORTED_OUTPUT_EXTENSIONS);
        }

        // A formatted SQL changelog cannot be the aggregator of a batch; for a single script its
        // dialect segment must match the dialect.
        if ("sql".equals(extension)) {
            // In batch mode the changelog is the aggregator, and a formatted SQL changelog is
            // refused for that role.
            if (batch) {
                throw LiquibaseErrors.enrich(new CommandValidationException((String) null), "LB-CMD-0042", changelogFile);
            }

            // For a single script, the ".<dialect>.sql" naming convention must agree with the
            // resolved dialect.
            validateSqlDialectSegment(changelogFile, dbType);
        }
    }

    private static void validateSqlDialectSegment(String changelogFile, String dbType)
            throws CommandValidationException {
        // matches() needs the whole name. For example, "changes.oracle.sql" gives group "oracle",
        // while "changes.sql" has no middle segment and is not checked.
        Matcher matcher = SQL_FILE_NAME_PATTERN.matcher(changelogFile);
        String filenameSegment;

        if (!matcher.matches()) {
            return;
        }

        // Lower-cased so that "x.Oracle.sql" is compared as "oracle".
        filenameSegment = matcher.group(1).toLowerCase(Locale.ROOT);

        // Only compare when the segment names a known database.
        if (DatabaseFactory.getInstance().getDatabase(filenameSegment) == null) {
            return;
        }

        // Never null here, because validate() only calls this after resolveDialect has returned a
        // supported value.
        String normalizedDbType = dbType.toLowerCase(Locale.ROOT);

        // The error shows the segment as written, alongside the lower-cased dialect.
        if (!filenameSegment.equals(normalizedDbType)) {
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null),
                    "LB-CMD-0020", changelogFile, matcher.group(1), normalizedDbType);
        }
    }

    private static void validateOverwriteChangelogFile(String changelogFile, Boolean overwriteOutputFile)
            throws CommandValidationException {
        if (changelogFile == null) {
            return;
        }

        // The output path is resolved through the path handler, the same way writeOutput opens it.
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        Resource file;

        try {
            // Only a failure to resolve the path is caught; the file does not have to exist.
            file = pathHandlerFactory.getResource(changelogFile);
        } catch (IOException e) {
            // The IOException is kept as the cause, and its message, possibly "null", is added to
            // the error.
            throw LiquibaseErrors.enrich(new CommandValidationException(e), "LB-CMD-0025", changelogFile,
                    String.valueOf(e.getMessage()));
        }

        // A resource that resolves but does not exist yet is fine, because writeOutput creates it.
        if (file != null && file.exists() && !Boolean.TRUE.equals(overwriteOutputFile)) {
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null), "LB-CMD-0003", changelogFile);
        }
    }

    private static void validateRollbackFile(String rollbackFile) throws CommandValidationException {
        if (rollbackFile == null) {
            return;
        }

        try {
            // The returned Resource is discarded; only the failure matters, and run() resolves the
            // file again.
            resolveInputResource("--rollback-file", rollbackFile);
        } catch (LiquibaseException | IOException e) {
            // Both a not-found LiquibaseException and a path-handler IOException become the same
            // validation error carrying the original message.
            throw LiquibaseErrors.enrich(new CommandValidationException((String) null),
                    "LB-CMD-0026", rollbackFile, String.valueOf(e.getMessage()));
        }
    }

    static String extensionOf(String filename) {
        // Uses the last dot, so "out.backup.yaml" gives "yaml".
        int dot = filename.lastIndexOf('.');

        // No dot gives an empty extension, which every caller treats as unsupported or as not
        // "sql".
        if (dot < 0) {
            return "";
        }

        // Lower-cased, so the serializer lookup and the "sql" comparisons ignore case.
        return filename.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // Any folder, or more than one file, makes it a batch.
    static boolean isBatchMode(String sqlFile, String sqlFolder) {
        // Even a single folder counts as a batch, because it can hold any number of files.
        if (!parseCommaList(sqlFolder).isEmpty()) {
            return true;
        }

        // For example, "a.sql, b.sql" has two entries and is a batch, while "a.sql," parses to one
        // entry and is a single script.
        if (parseCommaList(sqlFile).size() > 1) {
            return true;
        }

        return false;
    }

    static List<String> parseCommaList(String raw) {
        // Null and blank both give an immutable empty list, so callers never have to check for
        // null.
        if (isBlank(raw)) {
            return List.of();
        }

        // For example, " a.sql ,, b.sql " becomes [a.sql, b.sql]: entries are trimmed and empty
        // ones dropped, and the list returned is unmodifiable.
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // All arguments are read from the scope again, so run() does not depend on state left by
        // validate().
        CommandScope commandScope = resultsBuilder.getCommandScope();

        String sqlFile = commandScope.getArgumentValue(SQL_FILE_ARG);
        String sqlFolder = commandScope.getArgumentValue(SQL_FOLDER_ARG);
        // Run through the same spelling helper as in validate(), so the path checked there is the
        // one written here.
        String changelogFile = LocalPathSpelling.of(commandScope.getArgumentValue(CHANGELOG_FILE_ARG));
        // Resolved again here so run() also works when validate() was not called.
        String dbType = resolveDialect(readExplicitUrl(commandScope), readFallbackUrl(commandScope), commandScope.getArgumentValue(DB_TYPE_ARG));
        // Falls back to the configured default executor when no --executor was given, the same way
        // validate() does.
        String executor = readExecutor(commandScope);
        String author = commandScope.getArgumentValue(AUTHOR_ARG);
        // Stays null when there is no --rollback-file; that null selects the section path below.
        String rollbackFile = LocalPathSpelling.of(commandScope.getArgumentValue(ROLLBACK_FILE_ARG));
        // Boolean.TRUE.equals turns an absent flag into false.
        boolean allowInBlockTxnControl = Boolean.TRUE.equals(commandScope.getArgumentValue(ALLOW_IN_BLOCK_TXN_CONTROL_ARG));
        boolean allowTxnControlLoss = Boolean.TRUE.equals(commandScope.getArgumentValue(ALLOW_TXN_CONTROL_LOSS_ARG));
        Boolean overwrite = commandScope.getArgumentValue(OVERWRITE_OUTPUT_FILE_ARG);
        Boolean recursive = commandScope.getArgumentValue(RECURSIVE_ARG);
        // Built once so the single-script and batch paths report the dialect and its source in the
        // same way.
        DialectCheck dialectCheck = dialectCheckOf(commandScope, dbType);

        // The batch path writes its own output and sends its own messages, so nothing after this
        // branch applies to it.
        if (isBatchMode(sqlFile, sqlFolder)) {
            runBatch(sqlFile, sqlFolder, recursive, changelogFile, dbType, executor, author, overwrite,
                    allowInBlockTxnControl, allowTxnControlLoss, dialectCheck);
            return;
        }

        // Single-script mode: exactly one file was given.
        sqlFile = parseCommaList(sqlFile).get(0);

        // Runs before any changelog is built, so input written for the other dialect fails before
        // anything is written.
        checkInputDialects(dialectCheck, sqlFile, rollbackFile);

        // These start empty so that the atomic path, which fills none of them, sends no warnings
        // about them.
        List<String> txnControlLosses = List.of();
        List<Integer> formattedSqlMisreadLines = List.of();
        List<Integer> rollbackMisreadLines = List.of();
        // Only filled in atomic mode, where marker-shaped lines are kept as ordinary text.
        RollbackMarkerExtractor.MarkerShapedLines inertMarkersInSqlFile = RollbackMarkerExtractor.MarkerShapedLines.NONE;
        RollbackMarkerExtractor.MarkerShapedLines inertMarkersInRollbackFile = RollbackMarkerExtractor.MarkerShapedLines.NONE;
        DatabaseChangeLog changeLog;
        MarkerDiagnostics diagnostics;

        // With a rollback file the script is not split, so the classifier and the
        // transaction-control options are not used.
        if (rollbackFile != null) {
            AtomicSynthesisResult atomic = synthesizeAtomic(sqlFile, rollbackFile, changelogFile, dbType, executor, author);

            changeLog = atomic.changeLog();
            diagnostics = atomic.diagnostics();
            inertMarkersInSqlFile = atomic.inertMarkerLinesInSqlFile();
            inertMarkersInRollbackFile = atomic.inertMarkerLinesInRollbackFile();
            // Atomic mode locates directive comments in the source file itself, because the single
            // change body covers the whole file.
            neutralizeSourceDirectiveComments(changeLog, sqlFile, changelogFile);
        } else {
            // Throws IllegalStateException for a dialect with no case, although resolveDialect
            // only returns supported ones.
            DdlDmlClassifier classifier = resolveClassifier(dbType);
            SynthesisResult result = synthesizeWithResult(sqlFile, changelogFile, classifier, dbType, executor, author, allowInBlockTxnControl, allowTxnControlLoss);

            changeLog = result.changeLog();
            diagnostics = result.diagnostics();
            txnControlLosses = result.acceptedTxnControlLosses();
            formattedSqlMisreadLines = result.formattedSqlMisreadLines();
            // Must run after synthesis and before writing, so the tagged bodies are what gets
            // serialized.
            neutralizeDirectiveComments(changeLog, changelogFile, sqlFile);
            // Checked after neutralization, so the rollback check sees the bodies that will
            // actually be written.
            rollbackMisreadLines = rollbackMisreadLines(changeLog, changelogFile, dbType, executor);
        }

        // Writing happens before any warning, so the warnings describe a changelog that already
        // exists on disk.
        writeOutputWithDialectInScope(changeLog, changelogFile, dbType);
        sendClassifierAdvisories(txnControlLosses, diagnostics, formattedSqlMisreadLines);
        // Empty unless the output is formatted SQL with no executor, which rollbackMisreadLines
        // enforces.
        sendFormattedSqlRollbackMisreadWarning(rollbackMisreadLines, dbType);
        // Each warning is tied to the file it describes.
        sendAtomicInertMarkerWarning(sqlFile, inertMarkersInSqlFile, rollbackFile);
        sendAtomicInertMarkerWarning(rollbackFile, inertMarkersInRollbackFile, rollbackFile);
        // The changeset count reflects any changesets the synthesizer merged or dropped, not the
        // number of statements.
        Scope.getCurrentScope().getUI().sendMessage(
                "Decorated changelog written to " + changelogFile
                        + " (" + changeLog.getChangeSets().size() + " changeset(s)).");
    }

    /**
     * The resolved dialect, a description of where it came from, and whether input written for the other
     * dialect may be decorated anyway.
     */
    record DialectCheck(String dialect, String source, boolean allowMismatch) {}

    /**
     * A missing --allow-dialect-mismatch counts as false, so a mismatch is refused by default.
     */
    private static DialectCheck dialectCheckOf(CommandScope commandScope, String dbType) {
        return new DialectCheck(dbType, dialectSourceOf(commandScope), Boolean.TRUE.equals(commandScope.getArgumentValue(ALLOW_DIALECT_MISMATCH_ARG)));
    }

    /**
     * Describes, for messages, where the dialect came from: an explicit url, {@code --db-type}, or the
     * url in the Liquibase configuration.
     */
    private static String dialectSourceOf(CommandScope commandScope) {
        String explicitUrl;
        ProvidedValue provided;

        // The same explicit-url test as resolveDialect, so the source named here matches the
        // dialect actually used.
        if ((explicitUrl = readExplicitUrl(commandScope)) != null && !explicitUrl.isBlank()) {
            // Reached only when readExplicitUrl returned a value, which needs a provided value, so
            // provided is not null here.
            provided = commandScope.getConfiguredValue(URL_ARG).getProvidedValue();

            // Command-line and programmatic values are reported simply as --url.
            if (isUrlArgumentItself(provided)) {
                return "inferred from --url";
            }

            // Otherwise the scoped configuration key is named, so the user can find where the url
            // was set.
            return "inferred from the url set at " + provided.getActualKey();
        }

        // A --dbType is the source whenever no explicit url was given.
        if (commandScope.getArgumentValue(DB_TYPE_ARG) != null) {
            return "set by --db-type";
        }

        // By elimination, the dialect came from the advisory fallback url.
        return "inferred from the url in your Liquibase configuration";
    }

    private static boolean isUrlArgumentItself(ProvidedValue provided) {
        // True for a value from the command line, or one whose actual key is the bare argument
        // name.
        return provided.getProvider() instanceof CommandLineArgumentValueProvider || URL_ARG.getName().equals(provided.getActualKey());
    }

    // Runs before the atomic and section paths diverge, so both are checked the same way.
    private static void checkInputDialects(DialectCheck check, String sqlFile, String rollbackFile)
            throws LiquibaseException, IOException {
        // Each file is resolved separately, so a missing file fails with its own argument name.
        checkDialectSignals("--sql-file", sqlFile, resolveInputResource("--sql-file", sqlFile), check);

        if (rollbackFile != null) {
            // The rollback file is checked with the same dialect and the same mismatch allowance
            // as the forward script.
            checkDialectSignals("--rollback-file", rollbackFile, resolveInputResource("--rollback-file", rollbackFile), check);
        }
    }

    /**
     * Fails the run on syntax only the other dialect accepts, or - under {@code --allow-dialect-mismatch} -
     * warns and lets it through.
     */
    static void checkDialectSignals(String argName, String path, Resource resource, DialectCheck check)
            throws LiquibaseException, IOException {
        // Reads through the strict reader, so an undecodable or NUL-containing file fails here
        // with a decoding error rather than a dialect error.
        List<DialectCounterSignalScanner.Hit> hits = withStrictReader(resource, path, (reader) -> DialectCounterSignalScanner.scan(reader, check.dialect()));

        if (hits.isEmpty()) {
            return;
        }

        // The dialect named in the message is taken from the first hit.
        String otherDialect = hits.get(0).signal().dialect();
        // May also log the complete list when the message has to shorten it.
        String found = renderFound(hits, argName, path, otherDialect);

        // Without the allowance the run fails, and the message names the file, the dialect, where
        // the dialect came from and what was found.
        if (!check.allowMismatch()) {
            throw LiquibaseErrors.enrich(new DecorateSqlDialectMismatchException(), "LB-CMD-0052",
                    argName,
                    path,
                    check.dialect(),
                    check.source(),
                    found,
                    otherDialect);
        }

        // With the allowance each affected file gets one warning, and decoration goes ahead.
        warnDialectMismatch(argName, path, check.dialect(), found, otherDialect);
    }

    private static String renderFound(List<DialectCounterSignalScanner.Hit> hits, String argName, String path, String otherDialect) {
        // Line lists are shortened per signal, so the log gets the full list only when some
        // signal's list was shortened.
        String found = describeSignals(hits);

        // When nothing was shortened, the message already holds every line and nothing is logged.
        if (!anyListTruncated(hits)) {
            return found;
        }

        // Lists every hit with its own line number, in the order the scanner returned them.
        Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class).info("Full list of "
                + otherDialect
                + " syntax found in "
                + argName
                + " '"
                + path
                + "': "
                + hits.stream().map((h) -> h.signal().description() + " at line " + h.line()).collect(Collectors.joining("; ")));

        // Points to the log level that shows the complete list.
        return found + " (full list at --log-level=info)";
    }

    private static void warnDialectMismatch(String argName, String path, String dialect, String found, String otherDialect) {
        // Names both dialects, so it is clear which rules were used and which syntax was seen.
        Scope.getCurrentScope().getUI().sendMessage("WARNING: decorating "
                + argName
                + " '"
                + path
                + "' as "
                + dialect
                + " although it contains "
                + otherDialect
                + " syntax ("
                + found
                + "), because --allow-dialect-mismatch is set. If the file is really "
                + otherDialect
                + " SQL, the changelog is split by the wrong rules and will fail at deploy.");
    }

    // True when any one signal has more line numbers than a message lists.
    private static boolean anyListTruncated(List<DialectCounterSignalScanner.Hit> hits) {
        // Counts the hits of each signal. For example, eleven hits for one signal exceed the limit
        // of ten, so the result is true.
        return hits.stream()
                .collect(Collectors.groupingBy(DialectCounterSignalScanner.Hit::signal, Collectors.counting()))
                .values()
                .stream()
                .anyMatch((count) -> count > FORMAT_LINE_LIST_LIMIT);
    }

    private static String describeSignals(List<DialectCounterSignalScanner.Hit> hits) {
        // A LinkedHashMap keeps signals in the order of their first hit, so the message follows
        // the file.
        Map<DialectCounterSignalScanner.Signal, List<Integer>> bySignal = new LinkedHashMap<>();

        for (DialectCounterSignalScanner.Hit hit : hits) {
            // Collects line numbers per signal, in scanning order.
            bySignal.computeIfAbsent(hit.signal(), (k) -> new ArrayList<>()).add(hit.line());
        }

        // Each signal's own list is shortened separately through formatLineList.
        return bySignal.entrySet().stream().map((e) -> e.getKey().description() + " at line(s) " + formatLineList(e.getValue()))
                .collect(Collectors.joining("; "));
    }

    /**
     * Sends a message built from a (possibly truncated) list of line numbers; nothing is sent for an empty
     * list. When the list was truncated, the full list is written to the log under {@code logLabel}.
     */
    private static void sendLineNumberedNotice(List<Integer> lineNumbers, UnaryOperator<String> message, String logLabel) {
        // An empty list sends nothing, so callers can pass every diagnostic list without checking
        // it first.
        if (lineNumbers.isEmpty()) {
            return;
        }

        // Uses the same limit as formatLineList, so "truncated" means formatLineList actually
        // shortened the list.
        boolean truncated = lineNumbers.size() > FORMAT_LINE_LIST_LIMIT;
        // The builder receives the already shortened list, while its own count can still use the
        // full size.
        String text = message.apply(formatLineList(lineNumbers));

        // The log hint is only added when something was left out.
        Scope.getCurrentScope().getUI().sendMessage(truncated ? text + " Full list at --log-level=info." : text);

        if (truncated) {
            // Logged under the caller's label so the full list can be matched to its warning.
            Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class).info(logLabel + ": " + lineNumbers);
        }
    }

    /**
     * Sends the messages in a fixed order; each sender returns without sending when its list is
     * empty.
     */
    private static void sendClassifierAdvisories(List<String> txnControlLosses, MarkerDiagnostics diagnostics, List<Integer> formattedSqlMisreadLines) {
        sendFormattedSqlMisreadWarning(formattedSqlMisreadLines);
        sendTxnControlLossWarning(txnControlLosses);
        sendNonSqlMarkerWarning(diagnostics.nonSqlMarkerLines());
        sendMalformedMarkerWarning(diagnostics.malformedMarkerLines());
        sendLegacyHeaderWarning(diagnostics.legacyHeaderLines());
        sendLegacyMarkerNotice(diagnostics.legacyMarkerLines());
    }

    // How to avoid a string literal ending in a backslash, with the path example in the dialect's syntax.
    private static String backslashLiteralAdvice(String dbType) {
        // For example, mssql gets "'C:' + CHAR(92)" and oracle gets "'C:' || CHR(92)"; any other
        // value gets the Oracle form.
        String pathRewrite = isMssql(dbType) ? "'C:' + CHAR(92)" : "'C:' || CHR(92)";

        return "Rewrite any string literal that ends in a backslash, for example ESCAPE '!' instead of "
                + "ESCAPE '\\', or " + pathRewrite + " instead of 'C:\\'.";
    }

    private static void sendFormattedSqlMisreadWarning(List<Integer> lineNumbers) {
        // Passes "oracle" for the advice because the round-trip check that fills this list is only
        // enabled for Oracle formatted SQL output.
        sendLineNumberedNotice(lineNumbers,
                (list) -> "WARNING: update will not run the SQL of the changeset(s) starting at line(s) "
                        + list
                        + " as written: the formatted SQL changelog parser splits it differently from the source. "
                        + backslashLiteralAdvice("oracle"),
                "Full list of changeset start lines whose SQL a formatted SQL changelog cannot carry as written");
    }

    // The damage shows only when a rollback runs, so it is reported now.
    private static void sendFormattedSqlRollbackMisreadWarning(List<Integer> lineNumbers, String dbType) {
        // Receives the real dialect, because rollbackMisreadLines covers both oracle and mssql.
        sendLineNumberedNotice(lineNumbers,
                (list) -> "WARNING: rollback will not run the SQL of the changeset(s) starting at line(s) "
                        + list
                        + " as written: the formatted SQL changelog parser splits their rollback differently from the source. "
                        + backslashLiteralAdvice(dbType) + " " + ROLLBACK_COMMENT_ADVICE,
                "Full list of changeset start lines whose rollback a formatted SQL changelog cannot carry as written");
    }

    private static void sendTxnControlLossWarning(List<String> removed) {
        // Empty whenever --allow-txn-control-loss is unset, since in that case the synthesizer
        // refuses such statements.
        if (removed.isEmpty()) {
            return;
        }

        // Lists every removed statement without shortening, joined with "; ".
        Scope.getCurrentScope().getUI().sendMessage("WARNING: removed "
                + removed.size()
                + " transaction-control statement(s) because --allow-txn-control-loss is set: "
                + String.join("; ", removed)
                + ". The changelog does NOT reproduce the transaction behavior these define, so deploying "
                + "it may leave different data than running the original script.");
    }

    // The marker text cannot be told apart from a note, so the user is asked to check it.
    private static void sendNonSqlMarkerWarning(List<Integer> lineNumbers) {
        // The count uses the full list, while the line list in the message may be shortened.
        sendLineNumberedNotice(lineNumbers,
                (list) -> "WARNING: captured " + lineNumbers.size()
                        + " '--rollbackSQL' marker(s) at line(s) " + list
                        + " whose text does not start with a recognized SQL verb. These are stored as "
                        + "rollback SQL as written and will be executed on rollback. If any is a note "
                        + "rather than SQL, remove it or move it to a plain comment \u2014 otherwise the "
                        + "rollback will fail when it runs.",
                "Full list of '--rollbackSQL' marker line numbers whose text does not start with a "
                        + "recognized SQL verb");

    }

    private static void sendLegacyMarkerNotice(List<Integer> lineNumbers) {
        // A notice rather than a warning, because such a comment changes nothing in the output.
        sendLineNumberedNotice(lineNumbers,
                (list) -> "NOTE: " + lineNumbers.size()
                        + " comment(s) at line(s) " + list
                        + " look like '-- rollback <sql>'. decorate-sql does not read that as a rollback "
                        + "marker \u2014 in raw SQL it cannot be told apart from an ordinary note \u2014 so "
                        + "no rollback is captured from them. To declare a rollback, write '--rollbackSQL "
                        + "<sql>' instead.",
                "Full list of '-- rollback <sql>' comment line numbers");
    }

    /**
     * Warns about marker-shaped lines in a file read as an opaque block by {@code --rollback-file} mode.
     * {@code file} is the file the lines were found in; the remedy depends on whether it is the rollback
     * file itself.
     */
    private static void sendAtomicInertMarkerWarning(String file, RollbackMarkerExtractor.MarkerShapedLines lines, String rollbackFile) {
        // Returns before looking at file when both lists are empty.
        if (lines.explicitMarkerLines().isEmpty() && lines.legacyMarkerLines().isEmpty()) {
            return;
        }

        // When the lines are in the rollback file itself, the marker is redundant; when they are
        // in the forward script, the remedy points to per-statement markers.
        String remedy = file.equals(rollbackFile)
                ? " This file is already attached as the changeset's rollback in its entirety, so the marker adds "
                        + "nothing \u2014 delete it or leave it as a comment."
                : " The rollback for this changeset is the entire contents of '" + rollbackFile
                        + "'. To declare rollbacks per statement instead, drop --rollback-file and use '--rollbackSQL <sql>' markers.";

        // Each kind of marker-shaped line gets its own notice, and each is skipped when its list
        // is empty.
        sendLineNumberedNotice(lines.explicitMarkerLines(),
                (l) -> "WARNING: " + lines.explicitMarkerLines().size()
                        + " '--rollbackSQL' line(s) at line(s) " + l
                        + " in '" + file + "' declare a rollback, but --rollback-file was used. That mode reads --sql-file "
                        + "and --rollback-file as opaque blocks, so those lines are kept as ordinary text "
                        + "and declare nothing." + remedy,
                "Full list of inert '--rollbackSQL' line numbers in '" + file + "'");

        // Legacy "-- rollback" comments get a notice and not a warning, because they are ordinary
        // text in every mode.
        sendLineNumberedNotice(lines.legacyMarkerLines(),
                (l) -> "NOTE: " + lines.legacyMarkerLines().size()
                        + " comment(s) at line(s) " + l
                        + " in '" + file + "' look like '-- rollback <sql>'. That is not a decorate-sql marker in "
                        + "any mode, and --rollback-file reads this file as an opaque block regardless, "
                        + "so these stay ordinary text." + remedy,
                "Full list of inert '-- rollback <sql>' line numbers in '" + file + "'");
    }

    private static void sendLegacyHeaderWarning(List<Integer> lineNumbers) {
        // Warns that SQL after a bare "-- rollback" line is deployed as forward SQL, which changes
        // what the changelog runs.
        sendLineNumberedNotice(lineNumbers,
                (list) -> "WARNING: found " + lineNumbers.size() + " bare '-- rollback' line(s) at line(s) " + list
                + ". "
                        + "This no longer opens a rollback "
                        + "block. Any SQL after it is deployed as a normal statement. If those lines were "
                        + "meant to undo the preceding statement, rewrite them as '--rollbackSQL <sql>' "
                        + "on one line each.",
                "Full list of bare '-- rollback' line numbers");
    }

    private static void sendMalformedMarkerWarning(List<Integer> lineNumbers) {
        // Nothing is captured from these lines, so the rollback they meant to declare is missing
        // from the changelog.
        sendLineNumberedNotice(lineNumbers,
                (list) -> "WARNING: " + lineNumbers.size() + " line(s) at line(s) " + list
                        + " start with '--rollbackSQL' but are not valid markers, so nothing was captured "
                        + "from them. A marker must be the keyword, whitespace, then the rollback SQL on "
                        + "the same line \u2014 write '--rollbackSQL DROP TABLE t;', not "
                        + "'--rollbackSQL: DROP TABLE t;' and not '--rollbackSQL' on its own.",
                "Full list of malformed '--rollbackSQL' line numbers");
    }

    // Lists at most FORMAT_LINE_LIST_LIMIT line numbers and says how many more there are.
    static String formatLineList(List<Integer> lineNumbers) {
        // For example, twelve line numbers give "1, 2, ..., 10, ... (+2 more)".
        return joinTruncated(lineNumbers.stream().map(String::valueOf).collect(Collectors.toList()), ", ");
    }

    private static String joinTruncated(List<String> items, String separator) {
        // Up to the limit, every item is joined with nothing added.
        if (items.size() <= FORMAT_LINE_LIST_LIMIT) {
            return String.join(separator, items);
        }

        // Keeps the first items in their order and appends the count of those left out, using the
        // same separator.
        return String.join(separator, items.subList(0, FORMAT_LINE_LIST_LIMIT))
                + separator
                + "... (+"
                + (items.size() - FORMAT_LINE_LIST_LIMIT)
                + " more)";
    }

    // The leading comment marker ("--..." or "/*") and the whitespace after it.
    private static final Pattern COMMENT_MARKER_PREFIX = Pattern.compile("^\\s*(?:-+|/\\*)\\s*");

    /**
     * Added to the rollback-misread warning.
     */
    private static final String ROLLBACK_COMMENT_ADVICE =
            "End each --rollbackSQL statement with ';' before any comment that follows it on the line.";

    /**
     * Shared by every message that lists items, and by the checks that decide when the full list
     * is logged.
     */
    static final int FORMAT_LINE_LIST_LIMIT = 10;

    /**
     * Changes the SQL bodies of the changelog in place, so it must run before writeOutput.
     */
    static void neutralizeDirectiveComments(DatabaseChangeLog changeLog, String changelogFile, String sourceFilePath)
    {
        // Only a formatted SQL changelog is parsed for comment directives, so other output formats
        // are left unchanged.
        if (!"sql".equals(extensionOf(changelogFile))) {
            return;
        }

        // Each applied hit is mapped from its offset inside a body to a line in the source file
        // through sourceLineOf.
        warnOnNeutralizedComments(rewriteForwardBodies(changeLog).stream()
                .map((ch) -> new LocatedHit(sourceLineOf(ch.change(), ch.hit()), ch.hit()))
                        .collect(Collectors.toList()), sourceFilePath
        );
    }

    /**
     * Pairs a rewritten change with one hit applied to it, so its source line can be computed
     * later.
     */
    private record ChangeHit(AbstractSQLChange change, FormattedSqlDirectiveScanner.Hit hit) {}

    /**
     * Rewrites each change and returns only the hits actually applied; hits that were found but
     * not rewritten are not warned about.
     */
    private static List<ChangeHit> rewriteForwardBodies(DatabaseChangeLog changeLog) {
        List<ChangeHit> rewritten = new ArrayList<>();

        // Rollback changes are not scanned; only forward SQL is rewritten.
        for (AbstractSQLChange change : forwardSqlChangesOf(changeLog)) {
            List<FormattedSqlDirectiveScanner.Hit> bodyHits;

            // Scans the current body, so the offsets match the lines that defangDirectiveLines
            // splits.
            if (!(bodyHits = FormattedSqlDirectiveScanner.scan(change.getSql())).isEmpty())
            {
                // Both the scan and the rewrite work on the same text, so the line offsets line
                // up.
                DefangResult result = defangDirectiveLines(change.getSql(), bodyHits);

                // Sets the body on the change, so the serializer writes the tagged text.
                change.setSql(result.sql());

                // One entry per applied hit; a change with several directive lines gives several
                // entries.
                for (FormattedSqlDirectiveScanner.Hit hit : result.applied()) {
                    rewritten.add(new ChangeHit(change, hit));
                }
            }

        }
        return rewritten;
    }

    /**
     * The rewritten SQL and the hits that actually changed a line.
     */
    private record DefangResult(String sql, List<FormattedSqlDirectiveScanner.Hit> applied) {
    }

    /**
     * A hit together with its 1-based line in the source file, used for warnings.
     */
    private record LocatedHit(int sourceLine, FormattedSqlDirectiveScanner.Hit hit) {}

    // The SQL changes of every changeset; rollback changes are not included.
    private static List<AbstractSQLChange> forwardSqlChangesOf(DatabaseChangeLog changeLog)
    {
        // Keeps changeset order and the order of changes within each changeset.
        List<AbstractSQLChange> sqlChanges = new ArrayList<>();

        for (var changeSet : changeLog.getChangeSets()) {
            for (var change : changeSet.getChanges()) {
                // Changes that are not SQL have no body to scan and are skipped.
                if (change instanceof AbstractSQLChange) {
                    sqlChanges.add((AbstractSQLChange) change);
                }
            }
        }

        return sqlChanges;
    }

    /**
     * The atomic-mode counterpart of {@link #neutralizeDirectiveComments}: the hits are located in the
     * source file directly, since the whole file is one change body.
     */
    static void neutralizeSourceDirectiveComments(DatabaseChangeLog changeLog, String sqlFile, String changelogFile)
            throws LiquibaseException, IOException {
        // Same output-format gate as neutralizeDirectiveComments.
        if (!"sql".equals(extensionOf(changelogFile))) {
            return;
        }

        // Reads the source file again, because the change body may have had GO lines removed, and
        // source line numbers must refer to the file as written.
        String forwardSql = readAll(resolveInputResource("--sql-file", sqlFile), sqlFile);
        List<LocatedHit> hits = new ArrayList<>();

        for (FormattedSqlDirectiveScanner.Hit hit : FormattedSqlDirectiveScanner.scan(forwardSql)) {
            hits.add(new LocatedHit(hit.lineOffset() + 1, hit));
        }

        // Its return value is not needed, because the warning's lines come from the source scan
        // above.
        rewriteForwardBodies(changeLog);
        // The warning names the source file, since the line numbers refer to it.
        warnOnNeutralizedComments(hits, sqlFile);
    }

    /**
     * Inserts a {@code [comment]} tag after the comment marker of each hit line, so the formatted SQL parser
     * no longer reads it as a directive. Returns the rewritten SQL and the hits that were actually rewritten.
     */
    private static DefangResult defangDirectiveLines(String sql, List<FormattedSqlDirectiveScanner.Hit> hits)
    {
        // The lines are joined back with no separator, so each list element keeps its own line
        // terminator.
        List<String> lines = FormattedSqlDirectiveScanner.splitLines(sql);
        List<FormattedSqlDirectiveScanner.Hit> applied = new ArrayList<>();

        for (FormattedSqlDirectiveScanner.Hit hit : hits) {
            String line;
            String content;
            String tagged;
            // The hit's 0-based offset into the lines.
            int i = hit.lineOffset();

            // A line without a comment marker is left unchanged and not counted.
            if (i >= 0 && i < lines.size() && !(tagged = insertCommentTag(content = FormattedSqlDirectiveScanner.contentOf(line = lines.get(i)))).equals(content))
            {
                // Only the content part is tagged; whatever follows it, such as the terminator, is
                // added back unchanged.
                lines.set(i, tagged + line.substring(content.length()));
                // Only lines that actually changed are counted.
                applied.add(hit);
            }
        }

        // Joining the elements directly rebuilds the SQL with its original line endings.
        return new DefangResult(String.join("", lines), applied);
    }

    private static String insertCommentTag(String line) {
        Matcher m;

        // A line that does not start with a comment marker comes back unchanged, which tells the
        // caller nothing was applied.
        if (!(m = COMMENT_MARKER_PREFIX.matcher(line)).lookingAt()) {
            return line;
        }

        // For example, "-- changeset a:1" becomes "-- [comment] changeset a:1", and "--changeset"
        // becomes "--[comment] changeset".
        return line.substring(0, m.end()) + "[comment] " + line.substring(m.end());
    }

    private static void warnOnNeutralizedComments(List<LocatedHit> hits, String sourceFilePath) {
        // Sends nothing when no line was rewritten.
        if (hits.isEmpty()) {
            return;
        }

        // The list is in hit order, which is the order used for the message and the log.
        List<Integer> lineNumbers = hits.stream().map(LocatedHit::sourceLine).collect(Collectors.toList());

        // Only the first hit's directive is quoted as the example.
        Scope.getCurrentScope().getUI().sendMessage(neutralizationWarning(hits.size(), lineNumbers, hits.get(0).hit().directive(), sourceFilePath));

        // The log gets the full list only when the message shortened it.
        if (lineNumbers.size() > FORMAT_LINE_LIST_LIMIT) {
            Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class).info("Full list of source line numbers carrying formatted-SQL directive comments: "
                            + lineNumbers);
        }
    }

    /**
     * The message says the text of string literals can also change, since detection works on
     * lines.
     */
    private static String neutralizationWarning(int count, List<Integer> lineNumbers, String firstDirective, String sourceFilePath)
    { 
        return "WARNING: rewrote " + count
                + " line(s) in '" + sourceFilePath + "' at line(s) " + formatLineList(lineNumbers)
                + " by inserting a '[comment]' tag after the comment marker. "
                + "The wording is unchanged. Each opens with a comment marker followed by a "
                + "Liquibase formatted-SQL keyword (for example '" + firstDirective + "'), which "
                + "the parser would read as a directive when the generated changelog is parsed "
                + "\u2014 corrupting the changeset structure or dropping SQL. "
                + "Detection is line-based, exactly as the parser's is, so a line of that shape inside a string literal is rewritten too and the value it stores changes by those characters. "
                + "Review the line(s) listed above; "
                + "reword them in the source if you want them left exactly as written.";
    }

    private static int sourceLineOf(AbstractSQLChange change, FormattedSqlDirectiveScanner.Hit hit) {
        Integer sourceLine;
        return ((sourceLine = change instanceof SynthesizedRawSqlChange s ? s.getSourceTagLineNumber() : null) == null ? 1 : sourceLine)
                + hit.lineOffset();
    }

    private static void writeOutputWithDialectInScope(DatabaseChangeLog changeLog, String changelogFile, String dbType)
            throws Exception {
        // The database is looked up from the resolved dialect name.
        Database database;

        // When no Database is known for the dialect, the changelog is written without the child
        // scope.
        if ((database = DatabaseFactory.getInstance().getDatabase(dbType)) == null) {
            writeOutput(changeLog, changelogFile);
            return;
        }

        // Serialize with the dialect's database in scope.
        Scope.child("snapshotDatabase", database, () -> writeOutput(changeLog, changelogFile));
    }

    private static void runBatch(String sqlFile, String sqlFolder, Boolean recursive,
                                 String changelogFile, String dbType, String executor, String author,
                                 Boolean overwrite, boolean allowInBlockTxnControl,
                                 boolean allowTxnControlLoss, DialectCheck dialectCheck)
            throws Exception {
        // Files and folders are parsed with the same comma rules used in validate().
        List<String> sqlFiles = parseCommaList(sqlFile);
        List<String> sqlFolders = parseCommaList(sqlFolder);
        // A missing flag counts as false.
        boolean recursiveFlag = Boolean.TRUE.equals(recursive);

        // Turns the files and folders into an ordered list of sources before any of them is read.
        List<BatchSourceResolver.ResolvedSource> sources =
                BatchSourceResolver.resolve(sqlFiles, sqlFolders, recursiveFlag);

        // Checks every source before any is decorated, so a mismatch in one file stops the batch
        // before anything is written.
        DecorateSqlBatchDriver.checkDialects(sources, dialectCheck);

        // One classifier instance is shared by every script in the batch.
        DdlDmlClassifier classifier = resolveClassifier(dbType);

        // Decorates every source with the same options as single-script mode.
        DecorateSqlBatchDriver.BatchResult result =
                DecorateSqlBatchDriver.decorateBatch(sources, changelogFile, classifier,
                        dbType, executor, author, allowInBlockTxnControl, allowTxnControlLoss);

        // Passes an absent overwrite flag as false.
        DecorateSqlBatchWriter.write(result, Boolean.TRUE.equals(overwrite));

        // Advisories are reported per script, each under the name of its source.
        for (DecorateSqlBatchDriver.PerScriptDecoration perScript : result.perScripts) {
            // Advisories come after the write, grouped under each script's name.
            sendBatchScriptAdvisories(perScript);
        }

        // Reports the number of sources and the number of changelogs produced, which can differ.
        Scope.getCurrentScope().getUI().sendMessage(
                "Decorated " + sources.size() + " script(s) into "
                        + result.perScripts.size() + " changelog(s); aggregator: " + changelogFile);
    }

    private static void sendBatchScriptAdvisories(DecorateSqlBatchDriver.PerScriptDecoration perScript) {
        SynthesisResult synthesis;

        // A script without any advisory gets no header line.
        if (!hasAdvisories(synthesis = perScript.result)) {
            return;
        }

        // Names the script before its own advisories.
        Scope.getCurrentScope().getUI().sendMessage("In " + perScript.sourceTerminalName() + ":");
        sendClassifierAdvisories(synthesis.acceptedTxnControlLosses(),
                             synthesis.diagnostics(),
                             synthesis.formattedSqlMisreadLines());
    }

    private static boolean hasAdvisories(SynthesisResult synthesis) {
        // True when at least one of the six lists that sendClassifierAdvisories reports is
        // non-empty.
        MarkerDiagnostics diagnostics = synthesis.diagnostics();

        return !(synthesis.acceptedTxnControlLosses().isEmpty()
                && synthesis.formattedSqlMisreadLines().isEmpty()
                && diagnostics.nonSqlMarkerLines().isEmpty()
                && diagnostics.malformedMarkerLines().isEmpty()
                && diagnostics.legacyHeaderLines().isEmpty()
                && diagnostics.legacyMarkerLines().isEmpty());
    }

    static DdlDmlClassifier resolveClassifier(String dbType) {
        // The switch is case-sensitive, so callers must pass the lower-case names that
        // resolveDialect returns.
        switch (dbType) {
            case "oracle":
                return new OracleDdlDmlClassifier();
            case "mssql":
                return new MssqlDdlDmlClassifier();
            default:
                // Reached only when a dialect is in SUPPORTED_DB_TYPES without a case here.
                throw new IllegalStateException(
                        "dbType '" + dbType + "' passed validation but has no classifier mapping. "
                                + "Add a case to resolveClassifier or remove it from SUPPORTED_DB_TYPES.");
        }
    }

    static DatabaseChangeLog synthesize(String sqlFile, String changelogFile, DdlDmlClassifier classifier,
                                        String dbType, String executor, String author)
            throws Exception {
        // Defaults allowInBlockTxnControl to false, which keeps the Oracle in-block transaction
        // check active.
        return synthesize(sqlFile, changelogFile, classifier, dbType, executor, author, false);
    }

    // Defaults allowTxnControlLoss to false.
    static DatabaseChangeLog synthesize(String sqlFile, String changelogFile, DdlDmlClassifier classifier,
                                        String dbType, String executor, String author,
                                        boolean allowInBlockTxnControl)
            throws Exception {
        return synthesize(sqlFile, changelogFile, classifier, dbType, executor, author, allowInBlockTxnControl, false);
    }

    /**
     * Returns only the changelog and drops the diagnostics of synthesizeWithResult.
     */
    static DatabaseChangeLog synthesize(String sqlFile, String changelogFile, DdlDmlClassifier classifier,
                                        String dbType, String executor, String author,
                                        boolean allowInBlockTxnControl, boolean allowTxnControlLoss)
            throws Exception {
        return synthesizeWithResult(sqlFile, changelogFile, classifier, dbType, executor, author, allowInBlockTxnControl, allowTxnControlLoss).changeLog();
    }

    /**
     * The changelog together with the marker diagnostics, the accepted transaction-control losses and the
     * lines a formatted SQL changelog would misread.
     */
    record SynthesisResult(DatabaseChangeLog changeLog, MarkerDiagnostics diagnostics, List<String> acceptedTxnControlLosses,
    	List<Integer> formattedSqlMisreadLines
    ) {}

    /**
     * The atomic-mode changelog together with the marker-shaped lines found in each of the two input files.
     */
    record AtomicSynthesisResult(DatabaseChangeLog changeLog, MarkerDiagnostics diagnostics,
            RollbackMarkerExtractor.MarkerShapedLines inertMarkerLinesInSqlFile,
            RollbackMarkerExtractor.MarkerShapedLines inertMarkerLinesInRollbackFile) {}
    
    /**
     * Line numbers of rollback-marker problems reported by {@link RollbackMarkerExtractor}.
     */
    record MarkerDiagnostics(List<Integer> nonSqlMarkerLines, List<Integer> legacyHeaderLines, List<Integer> legacyMarkerLines, List<Integer> malformedMarkerLines) {
        /**
         * Four empty lists; used by atomic mode, which reads no markers.
         */
        static final MarkerDiagnostics NONE = new MarkerDiagnostics(List.of(), List.of(), List.of(), List.of());

        static MarkerDiagnostics from(RollbackMarkerExtractor extractor) {
            // Copies the extractor's four line-number lists, so it must run after the pipeline has
            // finished reading.
            return new MarkerDiagnostics(extractor.nonSqlMarkerLineNumbers(), extractor.legacyHeaderLineNumbers(), extractor.legacyMarkerLineNumbers(),
            		extractor.malformedMarkerLineNumbers()
            );
        }
    }

    /**
     * Same as {@link #synthesize(String, String, DdlDmlClassifier, String, String, String, boolean, boolean)}
     * but returns the full {@link SynthesisResult}.
     */
    static SynthesisResult synthesizeWithResult(String sqlFile, String changelogFile, DdlDmlClassifier classifier,
                                             String dbType, String executor, String author,
                                             boolean allowInBlockTxnControl, boolean allowTxnControlLoss)
            throws Exception {
        // The argument path is used both in diagnostics and in changeset comments.
        return synthesizeFromResource(resolveInputResource("--sql-file", sqlFile), sqlFile, sqlFile,
                                        changelogFile, classifier, dbType, executor, author,
                                        allowInBlockTxnControl, allowTxnControlLoss);
    }

    /**
     * Decorates the SQL read from {@code resource} into a changelog.
     *
     * <p>{@code sourceFilePath} is how the source is named in diagnostics; {@code commentSourcePath} is
     * passed to the synthesizer for the changeset comments.
     */
    static SynthesisResult synthesizeFromResource(Resource resource, String sourceFilePath,
                                               String commentSourcePath, String changelogFile, DdlDmlClassifier classifier,
                                               String dbType, String executor, String author,
                                               boolean allowInBlockTxnControl, boolean allowTxnControlLoss)
            throws Exception
    {
        // The changelog's path is the output file, so changesets are tied to it.
        DatabaseChangeLog changeLog = new DatabaseChangeLog(changelogFile);

        // The synthesizer adds changesets directly to changeLog, which is why its changeset count
        // is checked further down.
        ChangeSetSynthesizer synthesizer = new ChangeSetSynthesizer(changeLog, changelogFile, classifier, executor, author, sourceFilePath, commentSourcePath);

        // The in-block COMMIT/ROLLBACK check is only switched on for Oracle; for mssql the
        // allowance flag has no effect.
        if (isOracle(dbType)) {
            synthesizer.enableInBlockTxnControlCheck();

            // The allowance only matters once the check is enabled, so this call sits inside the
            // Oracle branch.
            if (allowInBlockTxnControl) {
                synthesizer.allowInBlockTxnControl();
            }
        }

        // Only mssql groups statements by batch scope.
        if (isMssql(dbType)) {
            synthesizer.enableBatchScopeGrouping();
        }

        // Applies to either dialect; without it, transaction-control statements that carry logic
        // make the synthesizer refuse the file.
        if (allowTxnControlLoss) {
            synthesizer.allowTxnControlLoss();
        }

        // The formatted SQL round-trip check runs only for Oracle with a .sql output; its results
        // feed the forward misread warning.
        if (isOracle(dbType) && "sql".equals(extensionOf(changelogFile))) {
            synthesizer.enableFormattedSqlRoundTripCheck();
        }

        if (isOracle(dbType)) {
            // Rollback markers are split with the same rules as the forward SQL.
            synthesizer.splitRollbackMarkersWith(marker -> splitStatements(marker, dbType));
        }

        // Told whether block comments nest, matching the splitter's rules.
        GoRepeatTracker goRepeats = new GoRepeatTracker(classifier.nestsBlockComments());

        RollbackMarkerExtractor extractor;

        // Both streams are closed after the pipeline, even on failure.
        try (InputStream in = resource.openInputStream();
             BomAwareInputStream bomAware = new BomAwareInputStream(in))
        {
            // Must be read before the reader is opened, because a BOM can decide the charset.
            InputCharset charset = resolveInputCharset(bomAware);

            // The strict reader makes undecodable bytes and NUL characters fail during reading.
            try (Reader reader = openStrictReader(bomAware, charset))
            {
                // Returns the extractor so its diagnostics can be read after the streams are
                // closed.
                extractor = drivePipeline(reader, synthesizer, dbType, goRepeats);
            } catch (Exception e) {
                DecorateSqlUndecodableInputException translated;

                // Read failures other than NUL or decoding problems are rethrown unchanged.
                if ((translated = translateReadFailure(e, sourceFilePath, charset)) == null) {
                    throw e;
                }

                // The error names the file and the charset used, and whether that charset came
                // from a BOM.
                throw translated;
            }
        }

        // Checked after the whole file has been read, so every GO repeat is listed at once.
        refuseRepeatedGoBatches(goRepeats, sourceFilePath);

        // Read after the pipeline, when every marker has been counted.
        MarkerDiagnostics diagnostics = MarkerDiagnostics.from(extractor);
        List<String> txnControlLosses = synthesizer.acceptedTxnControlLosses();

        // An input that produces no changesets fails, because a changelog with nothing in it would
        // deploy nothing.
        if (changeLog.getChangeSets().isEmpty()) {
            // The advisories are still sent before the run fails on the empty changelog.
            sendClassifierAdvisories(txnControlLosses, diagnostics, List.of());

            // When the only statements were redundant transaction-control lines that were removed,
            // the error lists them so the empty result can be explained.
            throw noChangesetsProduced(sourceFilePath, synthesizer.redundantTxnControlRemovals());
        }

        // The changelog is complete here, and the three lists feed the warnings that run() sends.
        return new SynthesisResult(changeLog, diagnostics, txnControlLosses, synthesizer.formattedSqlMisreadLines());
    }

    /** The --executor value, else the hidden liquibase.rawSql.executor default. */
    private static String readExecutor(CommandScope commandScope) {
        // A value given for --executor always wins over the configured default.
        String executor = commandScope.getArgumentValue(EXECUTOR_ARG);
        return executor != null ? executor : RawSqlConfiguration.EXECUTOR.getCurrentValue();
    }

    /**
     * Start lines of changesets whose rollback a formatted SQL changelog would misread. Only checked for a
     * formatted SQL changelog without an executor, for oracle and mssql.
     */
    static List<Integer> rollbackMisreadLines(DatabaseChangeLog changeLog, String changelogFile,
                                              String dbType, String executor)
            throws Exception {
        // Only a formatted SQL changelog with no executor is checked; an executor, even an unknown
        // one, turns the check off.
        boolean routedByFormat = "sql".equals(extensionOf(changelogFile)) && StringUtils.isBlank(executor);

        // Any dialect other than oracle or mssql gets an empty list.
        if (!routedByFormat || !(isOracle(dbType) || isMssql(dbType))) {
            return List.of();
        }

        // Returns the start lines of changesets whose rollback the formatted SQL parser would
        // split differently.
        return FormattedSqlRollbackCheck.misreadRollbackLines(changeLog, dbType);
    }

    private static DecorateSqlEmptyInputException noChangesetsProduced(String sqlFile, List<String> redundantRemovals) {
        // Picks between two error codes depending on whether removals explain the empty result.
        if (redundantRemovals.isEmpty()) {
            return LiquibaseErrors.enrich(
                    new DecorateSqlEmptyInputException(),
                    "LB-CMD-0039",
                    sqlFile);
        }

        // The list of removals is shortened to the usual limit.
        return LiquibaseErrors.enrich(
                new DecorateSqlEmptyInputException(),
                "LB-CMD-0051",
                sqlFile,
                joinTruncated(redundantRemovals, "; "));
    }

    /**
     * Atomic-pair path: emits one changeset with {@code --sql-file} as the forward body and
     * {@code --rollback-file} as a single opaque rollback change. No splitting, no stripping —
     * preserves Up/Down script structure verbatim.
     *
     * <p>{@code --rollbackSQL} markers are not interpreted here: both inputs are read as opaque
     * blocks, so a marker-shaped line in either one is kept as ordinary text. Callers are warned.
     *
     * <p>MSSQL callers targeting JDBC (no {@code --executor}) have {@code GO} batch separators
     * stripped; all other configurations keep {@code GO} as plain text.
     */
    static AtomicSynthesisResult synthesizeAtomic(String sqlFile, String rollbackFile, String changelogFile,
                                                  String dbType, String executor, String author)
            throws Exception {
        // Both files go through the same strict decoding as the main pipeline, so decoding errors
        // look the same in both modes.
        String forwardSql = readAll(resolveInputResource("--sql-file", sqlFile), sqlFile);
        // Reading the rollback file after the forward file means a failure in the forward file is
        // reported first.
        String rollbackSql = readAll(resolveInputResource("--rollback-file", rollbackFile), rollbackFile);

        // Computed on the raw input, before any GO lines are stripped.
        RollbackMarkerExtractor.MarkerShapedLines inertForward = RollbackMarkerExtractor.markerShapedLinesIn(forwardSql);
        // The same scan is applied to both files, so each gets its own warning.
        RollbackMarkerExtractor.MarkerShapedLines inertRollback = RollbackMarkerExtractor.markerShapedLinesIn(rollbackSql);

        // GO lines are stripped only for mssql with no executor; sqlcmd treats GO itself.
        if (shouldStripGo(dbType, executor)) {
            // Line-anchored GO is a batch separator only in MSSQL. On every other dialect the bare word
            // "GO" can be an identifier or a plain SQL line; stripping it corrupts the statement.
            forwardSql = MSSQL_GO_BATCH_LINE.matcher(forwardSql).replaceAll("");
            // Applied to the rollback too, so both bodies run the same way through JDBC.
            rollbackSql = MSSQL_GO_BATCH_LINE.matcher(rollbackSql).replaceAll("");
        }

        // Neither input may be left with nothing but whitespace and comments.
        requireExecutableSql(forwardSql, "LB-CMD-0038", sqlFile, dbType);
        // Each file has its own error code, so the message names which input is empty.
        requireExecutableSql(rollbackSql, "LB-CMD-0037", rollbackFile, dbType);

        // Built directly instead of through ChangeSetSynthesizer.
        DatabaseChangeLog changeLog = new DatabaseChangeLog(changelogFile);
        // There is only one changeset, so its id is always "1".
        SynthesizedRawSqlChangeSet changeSet = new SynthesizedRawSqlChangeSet("1", author,
                changelogFile, executor, false, false, changeLog);

        // This changeset is built by hand rather than by ChangeSetSynthesizer, so it sets the
        // fail-on-error default and the synthesized marker itself.
        changeSet.setFailOnError(Boolean.TRUE);
        // Marks the changeset as synthesized, as the synthesizer does for the changesets it
        // builds.
        changeSet.setAttribute("RAW_SQL_SYNTHESIZED", Boolean.TRUE);
        // An absolute rollback path may be rewritten relative to the changelog.
        RollbackFilePointer pointer = buildRollbackFilePointer(rollbackFile, changelogFile);
        // The recorded path is the one computed by buildRollbackFilePointer, not necessarily the
        // argument as given.
        changeSet.setAttribute(ATOMIC_ROLLBACK_FILE_PATH, pointer.path());

        // When the attribute is absent, the recorded path is the verbatim argument.
        if (pointer.relativeToChangelog()) {
            changeSet.setAttribute(ATOMIC_ROLLBACK_RELATIVE_TO_CHANGELOG, Boolean.TRUE);
        }

        // The forward body is the whole, unsplit file.
        changeSet.addChange(buildAtomicChange(forwardSql));
        // The rollback file becomes a single change inside the changeset's rollback.
        changeSet.getRollback().getChanges().add(buildAtomicChange(rollbackSql));
        // The comment names both inputs as given on the command line.
        changeSet.setComments("atomic pair — forward: " + sqlFile + ", rollback: " + rollbackFile);

        // There is only one changeset, so the changelog never reaches the empty-changelog check.
        changeLog.addChangeSet(changeSet);

        // Atomic mode reads no markers, so its marker diagnostics are empty.
        return new AtomicSynthesisResult(changeLog, MarkerDiagnostics.NONE, inertForward, inertRollback);
    }

    private static void requireExecutableSql(String sql, String code, String path, String dbType)
            throws DecorateSqlEmptyInputException {
        // Block comments are skipped following the dialect's nesting rule.
        if (hasExecutableSql(sql, resolveClassifier(dbType).nestsBlockComments())) {
            return;
        }

        // The error includes a harmless statement in the dialect's syntax that the user can use in
        // place of an empty file.
        throw LiquibaseErrors.enrich(new DecorateSqlEmptyInputException(), code, path, noOpExampleFor(dbType));
    }

    // A harmless statement in the dialect's syntax, suggested in the empty-input error.
    private static String noOpExampleFor(String dbType) {
        // For example, oracle gets "SELECT 1 FROM DUAL;" and mssql gets "SELECT 1".
        return isOracle(dbType) ? "'SELECT 1 FROM DUAL;'" : "'SELECT 1'";
    }

    /**
     * True if {@code sql} holds anything other than whitespace and comments.
     */
    static boolean hasExecutableSql(String sql, boolean nestedComments) {
        // Null and blank text both count as no SQL.
        if (sql == null || sql.isBlank()) {
            return false;
        }

        // A single pass that skips whitespace and comments and stops at the first other character.
        int i = 0;

        while (i < sql.length()) {
            // Whitespace is skipped one character at a time.
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
            } else if (isCommentStart(sql, i, '-')) {
                // Jumps to the end of the line comment, so the terminator is handled as whitespace
                // on the next pass.
                i = endOfLineComment(sql, i);
            } else if (isCommentStart(sql, i, '*')) {
                i = SqlScanSupport.skipBlockComment(
                        sql, i + 2, sql.length(), nestedComments
                );
            } else {
                return true;
            }
        }

        // Only whitespace and comments were found.
        return false;
    }

    private static boolean isCommentStart(String sql, int i, char second) {
        char first = (second == '-') ? '-' : '/';
        // The bounds check stops a "-" or "/" at the very end of the text from being read past the
        // end.
        return sql.charAt(i) == first && i + 1 < sql.length() && sql.charAt(i + 1) == second;
    }

    // Returns the index of the line terminator that ends the comment, or the end of the text.
    private static int endOfLineComment(String sql, int i) {
        // Starts after the two dashes.
        int j = i + 2;

        // Stops at either CR or LF, so both Windows and Unix line endings end the comment.
        while (j < sql.length() && sql.charAt(j) != '\n' && sql.charAt(j) != '\r') {
            j++;
        }

        // The terminator itself is not consumed.
        return j;
    }

    /**
     * The {@code --rollback-file} path to record on the atomic changeset. A relative path is kept
     * verbatim; an absolute path is rewritten relative to the changelog's directory when that directory
     * is known.
     */
    static RollbackFilePointer buildRollbackFilePointer(String rollbackFile, String changelogFile) {
        // Paths.get uses the local file system's rules to decide whether the path is absolute.
        Path rollbackPath = Paths.get(rollbackFile);

        // A relative rollback path is kept exactly as given.
        if (!rollbackPath.isAbsolute()) {
            return new RollbackFilePointer(rollbackFile, false);
        }

        // The changelog path is made absolute and normalized so relativize works on like paths.
        Path outputDir = Paths.get(changelogFile).toAbsolutePath().normalize().getParent();

        // With no parent directory the rollback path cannot be made relative, so it is kept
        // verbatim.
        if (outputDir == null) {
            return new RollbackFilePointer(rollbackFile, false);
        }

        // For example, changelog /work/out/changelog.xml and rollback /work/sql/down.sql give
        // "../sql/down.sql".
        Path relative = outputDir.relativize(rollbackPath.toAbsolutePath().normalize());
        // Backslashes become forward slashes, so the recorded path looks the same on every
        // platform.
        return new RollbackFilePointer(relative.toString().replace('\\', '/'), true);
    }

    record RollbackFilePointer(String path, boolean relativeToChangelog) {
    }

    @FunctionalInterface
    private interface ReaderFunction<T> {
        /**
         * Lets a lambda throw IOException, which java.util.function.Function cannot.
         */
        T apply(Reader reader) throws IOException;
    }

    private static boolean shouldStripGo(String dbType, String executor) {
        // An executor runs the script itself, so GO is stripped only when there is no executor.
        return executor == null && isMssql(dbType);
    }

    static boolean isMssql(String dbType) {
        // Case-insensitive, and safe with a null dialect.
        return dbType != null && "mssql".equals(dbType.toLowerCase(Locale.ROOT));
    }

    private static boolean isOracle(String dbType) {
        // Case-insensitive, and safe with a null dialect.
        return dbType != null && "oracle".equals(dbType.toLowerCase(Locale.ROOT));
    }

    // The whole file is one unsplit, unstripped statement with no end delimiter.
    private static SynthesizedRawSqlChange buildAtomicChange(String sql) {
        // Not splitting the statements keeps the whole file together in one change.
        SynthesizedRawSqlChange change = new SynthesizedRawSqlChange();
        change.setSql(sql);
        change.setSplitStatements(Boolean.FALSE);
        // Keeping comments leaves the file text unchanged.
        change.setStripComments(Boolean.FALSE);
        // An empty end delimiter means no delimiter is added after the body.
        change.setEndDelimiter("");
        return change;
    }

    /**
     * Reads {@code resource} fully through the same strict decoding the main pipeline uses.
     */
    private static String readAll(Resource resource, String path) throws IOException, DecorateSqlUndecodableInputException {
        // The same decoding rules and error translation as the main pipeline, applied to a whole
        // file.
        return withStrictReader(resource, path, DecorateSqlCommandStep::drain);
    }

    /**
     * Opens {@code resource} with BOM detection and a strict decoder, hands the reader to {@code use},
     * and returns what it produces. Decoding and NUL failures are translated into
     * {@link DecorateSqlUndecodableInputException}.
     */
    private static <T> T withStrictReader(Resource resource, String path, ReaderFunction<T> use) throws IOException, DecorateSqlUndecodableInputException {
        // Both streams are closed after use, even on failure.
        try (InputStream in = resource.openInputStream();
             BomAwareInputStream bomAware = new BomAwareInputStream(in))
        {
            // Decided before the reader is built, because the decoder depends on it.
            InputCharset charset = resolveInputCharset(bomAware);

            // The reader is closed before the stream it wraps.
            try (Reader reader = openStrictReader(bomAware, charset))
            {
                // Whatever use returns is passed straight back to the caller.
                return use.apply(reader);
            } catch (IOException e) {
                DecorateSqlUndecodableInputException translated;

                // Only NUL and decoding failures are translated; any other IOException is rethrown
                // unchanged.
                if ((translated = translateReadFailure(e, path, charset)) == null) {
                    throw e;
                }

                throw translated;
            }
        }
    }

    private static String drain(Reader reader) throws IOException {
        // Collects everything the reader yields.
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[SKIP_BUFFER_SIZE];
        int n;

        // The buffer size only affects how many reads are made, not the result.
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }

        return sb.toString();
    }

    // A charset detected from the BOM wins; otherwise the configured file encoding is used.
    private static InputCharset resolveInputCharset(BomAwareInputStream stream) {
        Charset detected;

        // A charset detected from a BOM takes precedence over the configured encoding.
        if ((detected = stream.getDetectedCharset()) != null) {
            return new InputCharset(detected, true);
        }

        // Without a BOM, the configured file encoding is used, and errors report that the charset
        // did not come from a BOM.
        return new InputCharset(GlobalConfiguration.FILE_ENCODING.getCurrentValue(), false);
    }

    /**
     * Records whether the charset came from a BOM, which selects the error code used for decoding
     * and NUL failures.
     */
    private record InputCharset(Charset charset, boolean fromBom) {}

    // Malformed or unmappable input fails instead of being replaced; BOMs at line starts are dropped
    // and NUL characters are rejected.
    private static Reader openStrictReader(BomAwareInputStream stream, InputCharset charset) {
        // REPORT makes malformed or unmappable bytes throw a CharacterCodingException instead of
        // being replaced silently.
        CharsetDecoder decoder = charset.charset()
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);

        // The NUL check is outermost, so it sees the characters left after BOM skipping.
        return new NulRejectingReader(new LineStartBomSkippingReader(new InputStreamReader(stream, decoder)));
    }

    /**
     * Thrown when the input contains a NUL character.
     */
    private static final class NulInputException extends IOException {
        /**
         * Needed because IOException is serializable.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Thrown from inside read(), and found later in the cause chain by translateReadFailure.
         */
        private NulInputException() {
            super("Input contains a NUL character");
        }
    }

    /**
     * Wraps a reader and throws as soon as a NUL character is read.
     */
    private static final class NulRejectingReader extends FilterReader {
        private NulRejectingReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // End of stream (-1) passes through; only 0 is rejected.
            return rejectNul(super.read());
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // May be -1 at the end of the stream.
            int count = super.read(cbuf, off, len);

            // With a count of -1 the loop does not run, so the end of the stream passes through.
            for (int i = off; i < off + count; i++) {
                rejectNul(cbuf[i]);
            }

            return count;
        }

        // Skipping goes through this reader's own read(), so skipped characters are checked too.
        @Override
        public long skip(long n) throws IOException {
            // Reading to skip means skipped characters are checked for NUL too.
            return DecorateSqlCommandStep.skipByReading(this, n);
        }

        /**
         * Returns the character unchanged unless it is NUL.
         */
        private int rejectNul(int c) throws IOException {
            if (c == 0) {
                throw new NulInputException();
            }

            return c;
        }
    }

    /**
     * Drops a byte order mark ({@code U+FEFF}) that appears at the start of a line; one anywhere else
     * is kept.
     */
    private static final class LineStartBomSkippingReader extends FilterReader {
        /**
         * Starts as true, so a BOM at the very start of the file is dropped.
         */
        private boolean atLineStart = true;

        private LineStartBomSkippingReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c;

            while ((c = super.read()) == BYTE_ORDER_MARK && atLineStart) {
            }

            // At the end of the stream the line-start state is left unchanged.
            if (c != -1) {
                // The next character is at a line start only if this one was CR or LF.
                atLineStart = isLineTerminator((char) c);
            }

            return c;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // The number of characters kept in this call.
            int kept;

            do {
                int count;

                // Returns zero or -1 unchanged, so the end of the stream passes through.
                if ((count = super.read(cbuf, off, len)) <= 0) {
                    return count;
                }

                // Characters are compacted in place, so kept counts from off.
                kept = 0;

                // Walks every character that was read.
                for (int i = off; i < off + count; i++) {
                    char c;

                    // A BOM at a line start is skipped and not copied.
                    if ((c = cbuf[i]) == BYTE_ORDER_MARK && atLineStart) {
                        continue;
                    }

                    // Copies each kept character down over any skipped ones.
                    cbuf[off + kept++] = c;
                    // Updated after every character that is kept.
                    atLineStart = isLineTerminator(c);
                }

                // A block of nothing but a BOM is not the end of the file, so read again.
            } while (kept == 0);

            // Never zero, because the loop reads again until it keeps something or reaches the
            // end.
            return kept;
        }

        // Skipping goes through this reader's own read(), so line-start BOMs are dropped there too.
        @Override
        public long skip(long n) throws IOException {
            // Reading to skip drops line-start BOMs consistently.
            return DecorateSqlCommandStep.skipByReading(this, n);
        }

        /**
         * Both CR and LF count, so a CRLF pair leaves the reader at a line start.
         */
        private static boolean isLineTerminator(char c) {
            return c == '\n' || c == '\r';
        }
    }

    /**
     * Implements {@link Reader#skip(long)} by reading and discarding up to {@code n} characters through
     * {@code reader}; returns how many were skipped.
     */
    private static long skipByReading(Reader reader, long n) throws IOException {
        // Follows the Reader contract, which does not allow a negative skip.
        if (n < 0) {
            throw new IllegalArgumentException("skip value is negative: " + n);
        }

        // Holds at most 8192 characters. For example, n = 100 uses a buffer of 100.
        char[] discard = new char[(int) Math.min(n, SKIP_BUFFER_SIZE)];
        long skipped = 0;
        int count;

        // Stops at n or at the end of the stream. For example, skipping 20000 takes reads of 8192,
        // 8192 and 3616 characters.
        while (skipped < n && (count = reader.read(discard, 0, (int) Math.min(n - skipped, discard.length))) != -1) {
            skipped += count;
        }

        // May be less than n when the stream ended first.
        return skipped;
    }

    /**
     * Translates a read failure into a {@link DecorateSqlUndecodableInputException} when its cause chain
     * carries a NUL or decoding failure, and returns {@code null} otherwise.
     */
    private static DecorateSqlUndecodableInputException translateReadFailure(Throwable thrown, String path,
                                                                             InputCharset charset) {
        NulInputException nulFailure;

        // A NUL cause is checked before a decoding cause.
        if ((nulFailure = findCause(thrown, NulInputException.class)) != null) {
            return nulInput(path, charset, nulFailure);
        }

        CharacterCodingException decodingFailure;

        // A decoding failure gets its own error code.
        if ((decodingFailure = findCause(thrown, CharacterCodingException.class)) != null) {
            return undecodableInput(path, charset, decodingFailure);
        }

        // Null tells the caller to rethrow the original exception.
        return null;
    }

    private static DecorateSqlUndecodableInputException nulInput(String path, InputCharset charset, NulInputException cause) {
        // The error code depends on whether a BOM chose the charset.
        String errorCode = charset.fromBom() ? "LB-CMD-0036" : "LB-CMD-0034";

        return LiquibaseErrors.enrich(
                new DecorateSqlUndecodableInputException(),
                errorCode,
                cause,
                path,
                charset.charset().name());
    }

    private static DecorateSqlUndecodableInputException undecodableInput(String path, InputCharset charset, CharacterCodingException cause) {
        // The error code depends on whether a BOM chose the charset.
        String errorCode = charset.fromBom() ? "LB-CMD-0035" : "LB-CMD-0033";

        return LiquibaseErrors.enrich(
                new DecorateSqlUndecodableInputException(),
                errorCode,
                cause,
                path,
                charset.charset().name());
    }

    private static <T extends Throwable> T findCause(Throwable current, Class<T> type) {
        // The depth limit also stops the walk on a chain that refers back to itself.
        int depth = 0;

        // The thrown exception itself is checked first, then each cause in turn.
        for (; current != null && depth < MAX_CAUSE_CHAIN_DEPTH; current = current.getCause(), depth++) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }

        return null;
    }

    /**
     * Resolves a {@code --sql-file} / {@code --rollback-file} argument to an existing Resource, trying
     * the scope's resource accessor first and the path handler second.
     */
    static Resource resolveInputResource(String argName, String path) throws IOException, LiquibaseException {
        // The lookup uses the local spelling, while the error message shows the path as given.
        String lookupPath = LocalPathSpelling.of(path);
        Resource resource;

        // The scope's resource accessor is tried first; a missing or non-existent resource falls
        // through.
        if ((resource = Scope.getCurrentScope().getResourceAccessor().get(lookupPath)) == null || !resource.exists())
        {
            // The path handler is the second lookup.
            resource = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(lookupPath);
        }

        // Both lookups failed or returned a resource that does not exist.
        if (resource == null || !resource.exists()) {
            throw LiquibaseErrors.enrich(new DecorateSqlInputFileNotFoundException(), "LB-CMD-0019", argName, path);
        }

        // The resource is known to exist.
        return resource;
    }

    private static RollbackMarkerExtractor drivePipeline(Reader reader, ChangeSetSynthesizer synthesizer,
                                                         String dbType, GoRepeatTracker goRepeats)
            throws Exception {
        // Counts lines of the raw input for the extractor.
        try (LineNumberReader upstream = new LineNumberReader(reader)) {
            // The extractor removes marker lines and passes the remaining text downstream.
            RollbackMarkerExtractor extractor = new RollbackMarkerExtractor(upstream);

            // The extractor and the splitter must agree on whether block comments nest.
            if (resolveClassifier(dbType).nestsBlockComments()) {
                // Keeps the extractor's comment rule the same as the splitter's.
                extractor.enableNestedBlockComments();
            }

            // The splitter reads the marker-stripped text through its own line counter.
            try (LineNumberReader downstream = new LineNumberReader(extractor.downstreamReader())) {
                // Built with the same rules as splitStatements.
                StreamingSqlStatementSplitter splitter = configureSplitter(downstream, dbType);

                // Only mssql tracks GO repeat counts.
                if (isMssql(dbType)) {
                    goRepeats.listenTo(splitter, downstream);
                }

                // Pushes every statement and marker into the synthesizer.
                feedStatements(splitter, downstream, extractor, synthesizer, goRepeats);
            }

            // Returned so the caller can read its diagnostics after the streams are closed.
            return extractor;
        }
    }

    /**
     * Builds the {@link StreamingSqlStatementSplitter} with the dialect's rules, so file input and
     * {@link #splitStatements} split alike.
     */
    static StreamingSqlStatementSplitter configureSplitter(LineNumberReader downstream, String dbType) {
        // Uses ";" as the base delimiter for both dialects.
        StreamingSqlStatementSplitter splitter = new StreamingSqlStatementSplitter(downstream, ";");

        // These two rules apply to both dialects.
        splitter.enableTrailingCommentSkip();

        splitter.enableBomTrim();

        // Oracle-specific rules for PL/SQL, alternative quoting and standard string literals.
        if (isOracle(dbType)) {
            splitter.enableOraclePlSqlHeuristics();
            splitter.enableAlternativeQuoting();
            splitter.enableStandardStringLiterals();
        }

        // The mssql rules include GO boundaries and nested block comments.
        if (isMssql(dbType)) {
            applyMssqlRules(splitter);
        }

        return splitter;
    }

    /**
     * Splits SQL text into statements with the dialect's rules.
     */
    static List<String> splitStatements(String sql, String dbType) {
        // Uses the same configuration as file input, so rollback markers split the same way.
        StreamingSqlStatementSplitter splitter = configureSplitter(
                new LineNumberReader(new StringReader(sql)), dbType
        );
        List<String> statements = new ArrayList<>();
        
        // Collects the statements in source order.
        while (splitter.hasNext()) {
            statements.add(splitter.next());
        }

        return statements;
    }

    private static void applyMssqlRules(StreamingSqlStatementSplitter splitter) {
        // GO boundaries, batch tracking, bracketed identifiers, T-SQL END semantics, nested
        // comments and standard literals.
        splitter.enableMssqlGoBoundary();
        splitter.enableBatchTracking();
        splitter.enableBracketedIdentifiers();
        splitter.enableTsqlEndSemantics();
        splitter.enableNestedBlockComments();
        splitter.enableStandardStringLiterals();
    }

    /**
     * MSSQL {@code GO <count>} repeat counts cannot be carried into a changelog, so the run fails and
     * names every occurrence.
     */
    static void refuseRepeatedGoBatches(GoRepeatTracker goRepeats, String sqlFile) throws DecorateSqlGoRepeatCountException {
        // Each repeat is described for the error message.
        List<String> refused = goRepeats.unreproducible().stream()
                .map(GoRepeatTracker.GoRepeat::describe)
                .toList();

        if (refused.isEmpty()) {
            return;
        }

        // Shortened to the usual limit of ten.
        String occurrences = joinTruncated(refused, ", ");

        // A truncated list in the message is completed in the log.
        if (refused.size() > FORMAT_LINE_LIST_LIMIT) {
            Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class).info(
                    "Full list of 'GO <count>' lines in '" + sqlFile + "': " + String.join(", ", refused));
            occurrences += " (full list at --log-level=info)";
        }

        // Fails the run and names every occurrence, since a repeat count cannot be carried into a
        // changelog.
        throw LiquibaseErrors.enrich(new DecorateSqlGoRepeatCountException(), "LB-CMD-0056", sqlFile, occurrences);
    }

    /**
     * Drains the splitter into the synthesizer. Pending rollback markers are handed over before each
     * statement and once more before the final flush.
     */
    private static void feedStatements(StreamingSqlStatementSplitter splitter, LineNumberReader downstream,
                                       RollbackMarkerExtractor extractor, ChangeSetSynthesizer synthesizer,
                                       GoRepeatTracker goRepeats)
            throws Exception {
        // Loops until the splitter has no more statements.
        while (true) {
            // LineNumberReader counts from 0; source lines are 1-based.
            int startLine = downstream.getLineNumber() + 1;

            // The start line is taken before hasNext(), because the reader's position may move
            // while it looks ahead.
            if (!splitter.hasNext()) {
                break;
            }

            // Markers read so far belong to the statement before this one, so they are handed over
            // before the new statement is accepted.
            drainMarkers(extractor, synthesizer);
            String sql = splitter.next();
            // Moves back from the reader's current line by the count the splitter reports, so the
            // end line is the statement's own and not where reading stopped.
            int endLine = downstream.getLineNumber() + 1 - splitter.getLastDelimiterLineEnds();

            // Lets the tracker note GO repeat counts against the statement's batch.
            goRepeats.onStatement(sql, splitter.lastBatchIndex());

            // Hands over the SQL with its source lines, its batch index and its raw text.
            synthesizer.accept(new SourceStatement(sql, startLine, endLine, splitter.lastBatchIndex(), splitter.lastRawText()));
        }

        // Markers after the last statement are handed over before the flush, so they are not lost.
        drainMarkers(extractor, synthesizer);
        // The final flush completes any changeset that is still pending.
        synthesizer.flush();
    }

    private static void drainMarkers(RollbackMarkerExtractor extractor, ChangeSetSynthesizer synthesizer)
            throws Exception {
        // Hands over the pending markers in the order they were read.
        for (RollbackMarker marker : extractor.drainMarkers()) {
            synthesizer.acceptMarker(marker);
        }
    }

    private static void writeOutput(DatabaseChangeLog changeLog, String changelogFile) throws Exception {
        // The serializer is chosen by the output file's extension.
        ChangeLogSerializer serializer = ChangeLogSerializerFactory.getInstance()
                .getSerializer(extensionOf(changelogFile));

        // Creates the file if needed; overwriting was already checked in validate().
        try (OutputStream out = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class)
                .getResource(changelogFile)
                .openOutputStream(new OpenOptions().setCreateIfNeeded(true))) {
            serializer.write(changeLog.getChangeSets(), out);
        }
    }

}
