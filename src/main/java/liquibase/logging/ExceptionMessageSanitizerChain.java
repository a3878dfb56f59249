package liquibase.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.SingletonObject;

/**
 * Scope-bound chain that runs every {@link ExceptionMessageSanitizer} over a message before it is
 * emitted to the console or the {@code --log-file}.
 *
 * <p>Obtain the scope's chain with {@link #forCurrentScope()}; it is a {@link SingletonObject}, so
 * each scope gets its own chain. Sanitizers are discovered once per chain via the service locator
 * and cached.</p>
 *
 * <p>Two guards keep it safe on broken input:</p>
 * <ul>
 *   <li><b>Per-sanitizer isolation</b> - if a sanitizer throws, it is skipped and the next still runs.</li>
 *   <li><b>Recursion guard</b> - a thread-local re-entrancy flag so a {@link #sanitize(String)} call
 *       made transitively while already sanitizing returns its input unchanged instead of recursing.</li>
 * </ul>
 */
public final class ExceptionMessageSanitizerChain implements SingletonObject {

    /**
     * Per-thread flag, so a nested call on one thread is caught while other threads sanitizing at
     * the same time are not blocked.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Discovered lazily on first use, then cached. */
    private volatile List<ExceptionMessageSanitizer> sanitizers;

    private ExceptionMessageSanitizerChain() {
    }

    /**
     * Sanitizes {@code text} with the chain of the current {@link Scope}. Callers that sanitize many
     * strings can resolve {@link #forCurrentScope()} once and call {@link #mask(String)} on it.
     */
    public static String sanitize(String text) {
        // Null is returned before the scope is consulted, so a null message never resolves a
        // chain.
        if (text == null) {
            return null;
        }
        return forCurrentScope().apply(text);
    }

    /** Returns the current scope's chain, creating it on first request. */
    public static ExceptionMessageSanitizerChain forCurrentScope() {
        return Scope.getCurrentScope().getSingleton(ExceptionMessageSanitizerChain.class);
    }

    /**
     * Runs every registered {@link ExceptionMessageSanitizer} over {@code text} through
     * {@link #apply(String)} (the same guarded pipeline {@link #sanitize(String)} runs); a
     * {@code null} result from a sanitizer is ignored, and a faulty sanitizer is skipped.
     * Returns {@code null} for {@code null}.
     */
    public final String mask(String text) {
        return text == null ? null : apply(text);
    }

    /**
     * Convenience overload for values that are not yet rendered to text. Sanitizes their
     * {@code String.valueOf} form; returns {@code null} for {@code null}.
     */
    public static String sanitize(Object value) {
        // Only non-null values reach String.valueOf, so a null value yields null and never the
        // text "null".
        return value == null ? null : sanitize(String.valueOf(value));
    }

    /**
     * Guarded application of this chain. Runs the registered sanitizers in order, each on the result
     * of the previous one; a sanitizer returning {@code null} leaves the text as it was. A nested
     * call on the same thread returns {@code text} unchanged.
     */
    final String apply(String text) {
        // Re-entry happens when something a sanitizer calls, such as the failure log below, leads
        // back into the chain; the text then passes unmasked instead of recursing.
        if (Boolean.TRUE.equals(ACTIVE.get())) {
            return text;
        }
        ACTIVE.set(Boolean.TRUE);
        try {
            return applySanitizers(text);
        } finally {
            // Runs even when an Error escapes the sanitizers. Removing rather than setting FALSE
            // restores the initial value and drops the entry from the thread.
            ACTIVE.remove();
        }
    }

    private String applySanitizers(String text) {
        String result = text;
        for (ExceptionMessageSanitizer sanitizer : registeredSanitizers()) {
            try {
                // Each sanitizer sees the previous one's output, so their order, as returned by
                // the service locator, decides the result.
                String sanitized = sanitizer.sanitizeMessage(result);
                if (sanitized != null) {
                    result = sanitized;
                }
            } catch (RuntimeException | LinkageError e) {
                // Only the exception's class name is logged, not its message, which may carry the
                // text being sanitized. Because ACTIVE is still set, any sanitizing on this
                // logging path returns its input unchanged.
                Scope.getCurrentScope().getLog(ExceptionMessageSanitizerChain.class).fine(
                        "ExceptionMessageSanitizer " + sanitizer.getClass().getName()
                                + " failed: " + e.getClass().getName());
            }
        }
        return result;
    }

    /**
     * The stack trace of {@code throwable} rendered to text and run through {@link #sanitize(String)}.
     */
    public static String sanitizedStackTrace(Throwable throwable) {
        StringWriter stackWriter = new StringWriter();
        // The whole trace, including causes, is masked as one string. A null throwable throws
        // NullPointerException here.
        throwable.printStackTrace(new PrintWriter(stackWriter));
        return sanitize(stackWriter.toString());
    }

    private List<ExceptionMessageSanitizer> registeredSanitizers() {
        // The volatile field is read once, so the check and the return see the same list.
        List<ExceptionMessageSanitizer> found = sanitizers;
        return found != null ? found : lookUpSanitizers();
    }

    /**
     * Double-checked: the lock is taken only while the field is null, and the field is checked
     * again under the lock.
     */
    private synchronized List<ExceptionMessageSanitizer> lookUpSanitizers() {
        if (sanitizers != null) {
            // Lost the race to another thread that finished the lookup meanwhile.
            return sanitizers;
        }
        try {
            // The list is cached only on success. After a failure the field stays null, so every
            // later call retries the lookup under the lock and, while it keeps failing, runs no
            // sanitizers.
            sanitizers = Scope.getCurrentScope().getServiceLocator().findInstances(ExceptionMessageSanitizer.class);
            return sanitizers;
        } catch (RuntimeException | LinkageError e) {
            Scope.getCurrentScope().getLog(ExceptionMessageSanitizerChain.class).fine(
                    "ExceptionMessageSanitizer lookup failed", e);
            return Collections.emptyList();
        }
    }
}
