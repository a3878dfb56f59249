// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.exception;

import liquibase.Scope;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Gives an exception its error code, and the message and suggestion of that code from the project's catalogue
 * ({@value #CATALOGUE}).
 */
public final class LiquibaseErrors {

    private static final String CATALOGUE = "com/dradedex/liquibase/ext/error-codes.properties";
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private static volatile Properties catalogue;

    private LiquibaseErrors() {
    }

    public static <T extends Throwable> T enrich(T ex, String code, Object... args) {
        return enrich(ex, code, null, args);
    }

    public static <T extends Throwable> T enrich(T ex, String code, Throwable cause, Object... args) {
        Object[] arguments = args == null ? new Object[0] : args;
        Properties texts = catalogue();
        String message = texts.getProperty(code + ".message");
        String suggestion = null;
        if (message == null) {
            if (WARNED.add(code)) {
                Scope.getCurrentScope().getLog(LiquibaseErrors.class).warning("No catalogue entry for error code " + code);
            }
            message = code + " (" + java.util.Arrays.stream(arguments).map(LiquibaseErrors::text)
                    .collect(Collectors.joining(", ")) + ")";
        } else {
            message = format(message, arguments);
            String rawSuggestion = texts.getProperty(code + ".suggestion");
            suggestion = rawSuggestion == null ? null : format(rawSuggestion, arguments);
        }

        if (ex instanceof Enrichable) {
            ((Enrichable) ex).applyEnrichment(code, message, suggestion);
            if (cause != null) {
                attach(ex, cause);
            }
            return ex;
        }
        return rebuild(ex, suggestion == null ? message : message + " " + suggestion,
                cause != null ? cause : ex.getCause());
    }

    private static void attach(Throwable ex, Throwable cause) {
        if (ex.getCause() == null) {
            try {
                ex.initCause(cause);
                return;
            } catch (IllegalStateException ignored) {
                // the cause was fixed when the exception was built
            }
        }
        ex.addSuppressed(cause);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rebuild(T ex, String text, Throwable cause) {
        T rebuilt;
        try {
            Constructor<? extends Throwable> withCause = ex.getClass().getConstructor(String.class, Throwable.class);
            rebuilt = (T) withCause.newInstance(text, cause);
        } catch (NoSuchMethodException e) {
            try {
                rebuilt = (T) ex.getClass().getConstructor(String.class).newInstance(text);
                if (cause != null) {
                    rebuilt.initCause(cause);
                }
            } catch (ReflectiveOperationException | RuntimeException e2) {
                return ex;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return ex;
        }
        rebuilt.setStackTrace(ex.getStackTrace());
        return rebuilt;
    }

    private static String format(String text, Object[] args) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = c == '{' ? text.indexOf('}', i + 1) : -1;
            if (close > i + 1 && text.substring(i + 1, close).chars().allMatch(Character::isDigit)) {
                int index = Integer.parseInt(text.substring(i + 1, close));
                if (index < args.length) {
                    out.append(text(args[index]));
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String text(Object arg) {
        if (arg instanceof Collection) {
            return ((Collection<?>) arg).stream().map(String::valueOf).collect(Collectors.joining(", "));
        }
        return String.valueOf(arg);
    }

    private static Properties catalogue() {
        Properties loaded = catalogue;
        if (loaded == null) {
            loaded = new Properties();
            ClassLoader loader = LiquibaseErrors.class.getClassLoader();
            try (InputStream in = loader == null ? null : loader.getResourceAsStream(CATALOGUE)) {
                if (in != null) {
                    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        loaded.load(reader);
                    }
                }
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(LiquibaseErrors.class).warning("Cannot read " + CATALOGUE + ": " + e.getMessage());
            }
            catalogue = loaded;
        }
        return loaded;
    }
}
