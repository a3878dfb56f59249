package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.encoder.EncoderBase;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.logging.structured.ExceptionDetailsMdcEnricher;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.analytics.AnalyticsFactory;
import liquibase.analytics.Event;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.ExceptionMessageSanitizerChain;
import liquibase.logging.LogFormat;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.customobjects.ExceptionDetails;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.serializer.core.yaml.YamlSerializer;
import liquibase.util.CollectionUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Logback encoder for Liquibase Pro structured (JSON-line) logging.
 *
 * Each {@link ILoggingEvent} is rendered as a flow-style, double-quoted YAML
 * mapping (which is valid JSON), with class-type marks stripped. Unless the
 * log format is {@code JSON_PRETTY}, the output is minified and terminated by
 * a line separator.
 *
 * <p>Without a valid Pro license a plain text line is emitted instead.
 * Re-entrant calls on the same thread emit a minimal JSON stub. Exclusions
 * from the custom log data file are applied to every event; filter errors are
 * reported once and otherwise suppressed.
 */
public class LogbackStructuredJsonEncoder extends EncoderBase<ILoggingEvent> {

    /**
     * Text-fallback layout: bracketed local timestamp, level left-justified and padded to five
     * characters (never cut, so WARNING stays whole), bracketed logger, message, then the platform
     * line separator.
     */
    private static final String TEXT_PATTERN = "[%s] %-5s [%s] %s%n";
    private static final DateTimeFormatter TEXT_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Lazily created, shared YAML renderer: double-quoted scalars, flow style.
     */
    private static volatile Yaml yaml;

    private static Yaml getYaml() {
        // Double-checked locking: the field is volatile and written only after the Yaml is fully
        // built, so no thread sees a half-configured instance.
        if (yaml == null) {
            synchronized (LogbackStructuredJsonEncoder.class) {
                if (yaml == null) {
                    DumperOptions opts = new DumperOptions();
                    opts.setPrettyFlow(true);
                    // Disable SnakeYAML's line wrapping.
                    opts.setSplitLines(false);
                    opts.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
                    opts.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
                    // Width is unbounded as well, so no long scalar is folded onto a second line
                    // and minifying still gives one line per event.
                    opts.setWidth(Integer.MAX_VALUE);

                    YamlSerializer.LiquibaseRepresenter representer = new YamlSerializer.LiquibaseRepresenter(opts);
                    // Every registered CustomMdcObject is emitted as a plain YAML map.
                    for (CustomMdcObject op : Scope.getCurrentScope().getServiceLocator()
                            .findInstances(CustomMdcObject.class)) {
                        representer.addClassTag(op.getClass(), Tag.MAP);
                    }
                    yaml = new Yaml(
                            new SafeConstructor(YamlParser.createLoaderOptions()),
                            representer,
                            opts,
                            new YamlSerializer.LiquibaseResolver());
                }
            }
        }
        return yaml;
    }

    /**
     * Pre-warm all data-lookup structures used per-event so first-event work
     * does not put unstructured text output ahead of the opening JSON brace.
     */
    @Override
    public void start() {
        // Once the license is known to be valid, doEncode skips the probe entirely; an invalid
        // result here is re-checked on each event.
        if (LicenseServiceUtils.isProLicenseValid()) {
            licenseValidCached.set(true);
        }
        super.start();
        // Pre-warm the YAML renderer.
        getYaml();
        // Pre-warm the custom-log-data-file setting.
        ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        // Pre-warm LicenseServiceFactory + MdcManager.
        Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService();
        Scope.getCurrentScope().getMdcManager();
        // Pre-warm the log-format setting.
        LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
        // Pre-warm the analytics listener.
        Scope.getCurrentScope().getSingleton(AnalyticsFactory.class).getListener();
        // Cache the exception-message sanitizer chain.
        this.chain = ExceptionMessageSanitizerChain.forCurrentScope();
        // Force the chain's lazy initialization.
        this.chain.mask("");
    }

    /** No header is written. */
    @Override
    public byte[] headerBytes() {
        return null;
    }

    /** No footer is written. */
    @Override
    public byte[] footerBytes() {
        return null;
    }

    @Override
    public byte[] encode(ILoggingEvent event) {
        // If this thread is already inside encode(), emit a stub instead of
        // recursing through the full encode path.
        if (inEncode.get()) {
            return reentrantEncodeStub(event);
        }
        // Set before any work so logging triggered from inside doEncode (license probe, MDC, UI
        // messages) on this thread gets the stub. The flag is static, so it is shared by every
        // encoder instance on the thread.
        inEncode.set(Boolean.TRUE);
        try {
            return doEncode(event);
        } finally {
            // Reset in finally so an exception from doEncode does not leave the thread emitting
            // stubs forever.
            inEncode.set(Boolean.FALSE);
        }
    }

    /** Ensures the missing-license message is printed at most once per JVM. */
    private static final AtomicBoolean printedNoLicenseMessage = new AtomicBoolean(false);

    /** Ensures a filter error is reported at most once per JVM. */
    private static final AtomicBoolean filterErrorOccurred = new AtomicBoolean(false);

    /**
     * Memoizes the Pro-license-validity probe. Once the license resolves
     * {@code true} the probe is skipped; until then it is re-run on every event.
     */
    private static final AtomicBoolean licenseValidCached = new AtomicBoolean(false);

    /**
     * Per-thread reentrancy guard for {@link #encode(ILoggingEvent)}. A log event
     * fired while an event is being encoded on the same thread gets a minimal
     * stub (see {@link #reentrantEncodeStub(ILoggingEvent)}).
     */
    private static final ThreadLocal<Boolean> inEncode = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Sanitization chain, built once in {@link #start()}.
     */
    private ExceptionMessageSanitizerChain chain;

    /**
     * Encoded form of a re-entrant logging event: a JSON line with timestamp,
     * level and logger plus the {@code reentrant_encode_dropped: true} marker.
     * Must not log anything itself.
     */
    private byte[] reentrantEncodeStub(ILoggingEvent event) {
        // Local-zone text timestamp, unlike the UTC ISO-8601 value in full events.
        LocalDateTime ts = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(event.getTimeStamp()), ZoneId.systemDefault());
        // Locale.ROOT keeps the output independent of the default locale. Only the logger name is
        // escaped; level names come from fixed strings or Logback's own name.
        String stub = String.format(
                Locale.ROOT,
                "{\"timestamp\":\"%s\",\"level\":\"%s\",\"logger\":\"%s\",\"reentrant_encode_dropped\":true}%n",
                ts.format(TEXT_TIMESTAMP_FORMAT),
                toJulLevelName(event.getLevel()),
                escapeJsonString(event.getLoggerName()));
        return stub.getBytes(StandardCharsets.UTF_8);
    }

    /** Minimal JSON-string escape for the reentrant-encode stub. Not a general JSON encoder. */
    private static String escapeJsonString(String s) {
        if (s == null) {
            // A null logger name becomes an empty string so the stub stays valid JSON.
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    private byte[] doEncode(ILoggingEvent event) {
        // Without a valid Pro license, fall back to a plain text line.
        if (!licenseValidCached.get()) {
            if (!LicenseServiceUtils.isProLicenseValid()) {
                printNoLicenseMessageOnce();
                return textFallback(event);
            }
            licenseValidCached.set(Boolean.TRUE);
        }

        Event analyticsEvent = Scope.getCurrentScope().getAnalyticsEvent();
        // Marks the analytics event as having used structured logs; written only when not already
        // set.
        if (analyticsEvent != null && !analyticsEvent.isStructuredLogsEnabled()) {
            analyticsEvent.setStructuredLogsEnabled(true);
        }

        Map<String, Object> elements = buildElements(event);

        // Exclusion failures must not break encoding; keys that could not be
        // removed are retried below.
        List<Object> failedExcludes = Collections.emptyList();
        try {
            failedExcludes = applyExclusions(elements);
        } catch (Exception e) {
            warnFilterError(e);
        }

        // The exclusions that succeeded are already gone from the map at this point.
        String json = toJson(elements);

        // Second pass: retry the keys that failed to match, on the map parsed
        // back from the rendered JSON.
        if (!failedExcludes.isEmpty()) {
            try {
                // Keys that still fail after this retry are dropped without a report.
                json = retryExclusionsOnJson(json, failedExcludes);
            } catch (Exception e) {
                warnFilterError(e);
            }
        }

        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Tells the user once that structured logging requires a Pro license.
     */
    private void printNoLicenseMessageOnce() {
        // Only print once value providers have been registered.
        if (!Scope.getCurrentScope().get("REGISTERED_VALUE_PROVIDERS", Boolean.FALSE)) {
            // Returning here leaves the once flag unset, so the message can still appear on a
            // later event.
            return;
        }
        // getAndSet makes exactly one thread print, even under concurrent events.
        if (!printedNoLicenseMessage.getAndSet(true)) {
            Scope.getCurrentScope().getUI().sendMessage(
                "Liquibase structured logging requires a valid Liquibase Pro license. "
                + "Get a free license key at https://licensing.example/trial. "
                + "Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.");
        }
    }

    /**
     * Text fallback used without a valid Pro license: a single human-readable
     * line per event.
     */
    private byte[] textFallback(ILoggingEvent event) {
        LocalDateTime ts = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(event.getTimeStamp()),
                ZoneId.systemDefault());
        String line = String.format(TEXT_PATTERN,
                ts.format(TEXT_TIMESTAMP_FORMAT),
                toJulLevelName(event.getLevel()),
                event.getLoggerName(),
                event.getFormattedMessage() != null ? event.getFormattedMessage() : "");
        return line.getBytes(StandardCharsets.UTF_8);
    }

    /** Builds the ordered element map for YAML emission. */
    private Map<String, Object> buildElements(ILoggingEvent event) {
        // Insertion order fixes the JSON key order: timestamp, level, class, thread, message,
        // exception, then MDC entries.
        Map<String, Object> elements = new LinkedHashMap<>();
        // Instant.toString gives ISO-8601 in UTC with a trailing Z.
        elements.put("timestamp",
                Instant.ofEpochMilli(event.getTimeStamp()).toString());
        elements.put("level", toJulLevelName(event.getLevel()));
        elements.put("class", event.getLoggerName());
        elements.put("thread", event.getThreadName());
        elements.put("message", event.getFormattedMessage() != null
                ? event.getFormattedMessage() : "");
        IThrowableProxy throwable = event.getThrowableProxy();
        if (throwable != null) {
            String raw = formatThrowable(throwable);
            // chain is null when start() never ran; the static sanitizer is used instead.
            elements.put("exception", chain != null ? chain.mask(raw)
                    : ExceptionMessageSanitizerChain.sanitize(raw));
        }
        // Must run last: MDC keys overwrite primary elements with the same name.
        addMdcEntries(elements);
        return elements;
    }

    /**
     * Merges every MDC entry of the current scope into {@code elements}. The MDC
     * is added after the primary elements, so a colliding key overrides the
     * primary value.
     */
    private void addMdcEntries(Map<String, Object> elements) {
        MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
        if (mdcManager == null) {
            return;
        }
        Map<String, Object> mdc = mdcManager.getAll();
        if (mdc == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : mdc.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ExceptionDetails) {
                value = ExceptionDetailsMdcEnricher.withLeadingNewline((ExceptionDetails) value);
            }
            // Null MDC values are stored as "" so the key still appears in the output.
            elements.put(entry.getKey(), value == null ? "" : value);
        }
    }

    /** Logback {@link Level} mapped to JUL-style level names for downstream parsers. */
    static String toJulLevelName(Level level) {
        if (level == null) {
            // A missing level is reported as INFO.
            return "INFO";
        }
        switch (level.toInt()) {
            case Level.ERROR_INT: return "SEVERE";
            case Level.WARN_INT: return "WARNING";
            case Level.INFO_INT: return "INFO";
            case Level.DEBUG_INT: return "FINE";
            case Level.TRACE_INT: return "FINEST";
            // Levels outside the five mapped ones keep Logback's own name.
            default: return level.toString();
        }
    }

    /**
     * Renders a throwable and its cause chain: a leading newline, then for each
     * link a {@code <class>: <message>} line followed by tab-indented stack-trace
     * elements; causes are prefixed with {@code "Caused by: "}.
     */
    private String formatThrowable(IThrowableProxy proxy) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            // The leading newline puts the trace on its own line after the key.
            pw.println();
            writeThrowable(pw, proxy);
        }
        return sw.toString();
    }

    private void writeThrowable(PrintWriter pw, IThrowableProxy proxy) {
        // Every link after the first is prefixed with "Caused by: ".
        boolean firstLink = true;
        IThrowableProxy current = proxy;
        // Only the cause chain is followed; suppressed throwables are not written.
        while (current != null) {
            if (!firstLink) {
                pw.print("Caused by: ");
            }
            firstLink = false;
            // A null message is printed as the text "null".
            pw.println(current.getClassName() + ": " + current.getMessage());
            for (StackTraceElementProxy step : current.getStackTraceElementProxyArray()) {
                pw.println("\t" + step.getSTEAsString());
            }
            current = current.getCause();
        }
    }


    /**
     * Apply command-agnostic + command-specific exclusion lists.
     *
     * <p>Command-agnostic lists key off the {@code liquibase.excludeData}
     * top-level entry. Command-specific lists are nested under
     * {@code liquibase.command.<commandName>} top-level entries — the
     * {@code <commandName>} matches the {@code liquibaseCommandName} value
     * in the scope MDC.
     *
     * @return list of keys that failed to match on the first pass — fed to
     *         {@link #retryExclusionsOnJson} by the caller.
     */
    private List<Object> applyExclusions(Map<String, Object> elements) throws Exception {
        // No configured custom log data file means nothing is excluded.
        if (!ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue().found()) {
            return Collections.emptyList();
        }
        if (!CustomLogDataFile.getResource().exists()) {
            return Collections.emptyList();
        }

        List<Object> failedKeys = new ArrayList<>();
        Map<String, Object> fileContents = CustomLogDataFile.getFileContents();
        // Command-agnostic lists run first; failed keys from both lists accumulate, duplicates
        // included, for the retry.
        applyCommandAgnosticExclusions(elements, failedKeys, fileContents);
        applyCommandSpecificExclusions(elements, failedKeys, fileContents);
        return failedKeys;
    }

    private void applyCommandAgnosticExclusions(Map<String, Object> elements, List<Object> failedKeys,
                                                Map<String, Object> fileContents) {
        String key = CollectionUtil.findKeyInMapIgnoreCase("liquibase.excludeData", fileContents);
        Object value = fileContents.get(key);
        // Only a List value is used; any other value, or none, excludes nothing.
        if (value instanceof List) {
            failedKeys.addAll(removeKeys(elements, (List<Object>) value));
        }
    }

    private void applyCommandSpecificExclusions(Map<String, Object> elements, List<Object> failedKeys,
                                                Map<String, Object> fileContents) {
        MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
        if (mdcManager == null) {
            return;
        }
        Map<String, Object> mdc = mdcManager.getAll();
        if (mdc == null) {
            return;
        }
        // The MDC value must be a String; the command-specific pass is skipped when it is absent
        // or empty.
        String commandName = (String) mdc.get("liquibaseCommandName");
        if (commandName == null || commandName.isEmpty()) {
            return;
        }
        // Anything thrown while matching entries is reported once and swallowed, so removals
        // already made stay in effect.
        try {
            for (Map.Entry<String, Object> entry : fileContents.entrySet()) {
                applyCommandEntry(elements, failedKeys, entry, commandName);
            }
        } catch (Exception e) {
            warnFilterError(e);
        }
    }

    private void applyCommandEntry(Map<String, Object> elements, List<Object> failedKeys,
                                   Map.Entry<String, Object> entry, String commandName) throws Exception {
        // Lower-cased so the prefix test is case-insensitive. contains() is used, so the prefix
        // may appear anywhere in the key.
        String entryKey = entry.getKey().toLowerCase();
        if (!entryKey.contains("liquibase.command.")) {
            return;
        }
        // For example, liquibase.command.update yields update.
        String desiredCommand = entryKey.replace("liquibase.command.", "");
        // Resolve the actual command name with logging silenced by a NoOpLogService.
        String[] validCommands = Scope.child(
                Collections.singletonMap(Scope.Attr.logService.toString(), new NoOpLogService()),
                () -> LiquibaseCommandAction.getActualCommandName(desiredCommand));
        // Only the first resolved name is compared, ignoring case.
        if (!validCommands[0].equalsIgnoreCase(commandName)) {
            return;
        }
        Object cmdExclude = entry.getValue();
        if (!(cmdExclude instanceof List)) {
            return;
        }
        List<?> cmdExcludeList = (List<?>) cmdExclude;
        // Only the first list element is read, and it must be a map holding excludeData.
        Object excludeData = ((Map<?, ?>) cmdExcludeList.get(0)).get("excludeData");
        if (excludeData instanceof List) {
            failedKeys.addAll(removeKeys(elements, (List<Object>) excludeData));
        }
    }

    /** Remove each key (or dot-delimited nested key) from {@code elements}. Returns failed keys. */
    private List<Object> removeKeys(Map<String, Object> elements, List<Object> keys) {
        List<Object> failed = new ArrayList<>();
        // A null key list removes nothing.
        for (Object o : keys != null ? keys : Collections.<Object>emptyList()) {
            // Non-string entries are matched by their text form.
            String keyStr = String.valueOf(o);
            String found = CollectionUtil.findKeyInMapIgnoreCase(keyStr, elements);
            // A top-level key is tried first; only when nothing was removed is the key treated as
            // a dotted path, e.g. exceptionDetails.primaryException splits into two segments.
            if (elements.remove(found) == null) {
                boolean removed = removeNested(elements, keyStr.split("\\."));
                // A bare exception field name is also tried under exceptionDetails before it
                // counts as failed.
                if (!removed && !keyStr.contains(".") && isPromotedIntoExceptionDetails(keyStr)) {
                    // Exception-related keys may live under exceptionDetails; try there
                    // before declaring failure.
                    removed = removeNested(elements, "exceptionDetails", keyStr);
                }
                if (!removed) {
                    failed.add(keyStr);
                }
            }
        }
        return failed;
    }

    /**
     * Returns true when {@code key} names an exception field that may also appear
     * nested under {@code exceptionDetails}.
     */
    private static boolean isPromotedIntoExceptionDetails(String key) {
        return "exception".equalsIgnoreCase(key)
                || "primaryException".equalsIgnoreCase(key)
                || "primaryExceptionReason".equalsIgnoreCase(key)
                || "primaryExceptionSource".equalsIgnoreCase(key);
    }

    /**
     * Walks the given nested keys into a map tree and removes the final key. Keys are
     * matched case-insensitively via {@link CollectionUtil#findKeyInMapIgnoreCase(String, Map)}.
     * Returns {@code true} when a value was actually removed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean removeNested(Map map, String... keys) {
        Object current = map;
        Iterator<String> it = Arrays.stream(keys).iterator();
        // Stops with false as soon as an intermediate value is not a Map.
        while (it.hasNext() && current instanceof Map) {
            String key = it.next();
            Map m = (Map) current;
            String actual = CollectionUtil.findKeyInMapIgnoreCase(key, m);
            if (!it.hasNext()) {
                // True only when a non-null value was removed; emptied parent maps are left in
                // place.
                return m.remove(actual) != null;
            }
            current = m.get(actual);
        }
        return false;
    }

    /** Retry the failed exclusions on the map parsed back from the rendered JSON. */
    private String retryExclusionsOnJson(String json, List<Object> failedKeys) {
        // After this round trip, values that were objects in the first pass are plain maps, so
        // dotted paths into them can now match.
        Map<String, Object> parsed = (Map<String, Object>) getYaml().load(json);
        // The returned failures are ignored; keys still unmatched stay in the output.
        removeKeys(parsed, failedKeys);
        return toJson(parsed);
    }

    /**
     * Render the element map to the JSON string this encoder emits.
     *
     * <p>{@code JSON_PRETTY} gets the flow-style YAML as is; any other format
     * gets a minified one-liner followed by a line separator.
     */
    private String toJson(Map<String, Object> elements) {
        String out = getYaml().dumpAs(elements, Tag.MAP, DumperOptions.FlowStyle.FLOW);
        // Strip SnakeYAML class-type marks.
        out = YamlSerializer.removeClassTypeMarksFromSerializedJson(out);
        // Read per event, so a format change applies from the next event on.
        LogFormat fmt = LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
        if (fmt == LogFormat.JSON_PRETTY) {
            // Pretty output is returned without the appended line separator.
            return out;
        }
        // Minify so each event lands on its own line.
        return minify.minify(out) + System.lineSeparator();
    }

    /** Reports the first filter error through the UI; later ones are suppressed. */
    private void warnFilterError(Exception e) {
        // Static flag: one report per JVM across all encoder instances and threads.
        if (!filterErrorOccurred.getAndSet(true)) {
            Scope.getCurrentScope().getUI().sendErrorMessage(
                "Failed to filter log message elements; suppressing additional exceptions of this type.", e);
        }
    }

    /** Shared JSON minifier. */
    private static final JsonMinifyUtil minify = new JsonMinifyUtil();
}
