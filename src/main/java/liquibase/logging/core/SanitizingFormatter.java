package liquibase.logging.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import liquibase.logging.ExceptionMessageSanitizerChain;

/**
 * Decorator that wraps a {@link SimpleFormatter} and applies an
 * {@link ExceptionMessageSanitizerChain} to the rendered stack trace of
 * the formatted output before the line reaches a {@link Handler}.
 *
 * <p>A {@link Formatter} is used rather than a {@link java.util.logging.Filter}
 * because it sees the fully formatted output, including the rendered throwable.
 */
public class SanitizingFormatter extends Formatter {

    private final SimpleFormatter delegate;
    private final ExceptionMessageSanitizerChain chain;

    /**
     * Constructs a sanitizing decorator around the supplied
     * {@link SimpleFormatter}, using the given chain.
     */
    public SanitizingFormatter(SimpleFormatter delegate, ExceptionMessageSanitizerChain chain) {
        this.delegate = delegate;
        this.chain = chain;
    }

    @Override
    public String format(LogRecord logRecord) {
        // The delegate renders the whole record first; masking then works on its output.
        final String formatted = delegate.format(logRecord);

        // Records without a throwable are returned unchanged.
        if (logRecord.getThrown() == null) {
            return formatted;
        }
        // Mask only the stack trace if the delegate rendered it verbatim.
        final String throwableTrace = simpleFormatterTrace(logRecord.getThrown());
        // The trace is rebuilt from the Throwable. When it appears verbatim, only that part is
        // masked and the message and header text are left as they are.
        if (formatted.contains(throwableTrace)) {
            return formatted.replace(throwableTrace, chain.mask(throwableTrace));
        }
        // Otherwise run the chain across the whole line.
        return chain.mask(formatted);
    }

    @Override
    public String getHead(Handler h) {
        return delegate.getHead(h);
    }

    @Override
    public String getTail(Handler h) {
        return delegate.getTail(h);
    }

    /**
     * Reproduces the stack-trace part of a {@link SimpleFormatter} line: a
     * leading newline followed by the printed stack trace.
     */
    private static String simpleFormatterTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // SimpleFormatter renders the throwable as a newline followed by printStackTrace output;
        // this exact shape is what lets the contains() check match.
        pw.println();
        t.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }
}
