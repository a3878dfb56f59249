package liquibase.logging.core;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

import liquibase.logging.ExceptionMessageSanitizerChain;

/**
 * Logback converter that extends {@link ThrowableProxyConverter} and sanitizes
 * the rendered stack-trace string via the {@link ExceptionMessageSanitizerChain}.
 *
 * <p>The {@link #throwableProxyToString(IThrowableProxy)} override is the
 * single interception point.
 */
public class SanitizingThrowableConverter extends ThrowableProxyConverter {

    /**
     * Sanitization chain resolved in {@link #start()}.
     */
    private ExceptionMessageSanitizerChain chain;

    /**
     * Builds the sanitization chain and forces its lazy initialization before
     * any throwable is rendered.
     */
    @Override
    public void start() {
        // Built before super.start(), so the chain exists as soon as the converter reports
        // started.
        chain = ExceptionMessageSanitizerChain.forCurrentScope();
        chain.mask("");
        super.start();
    }

    @Override
    protected String throwableProxyToString(IThrowableProxy tp) {
        // The parent renders with Logback's configured options; masking is applied to that result.
        final String raw = super.throwableProxyToString(tp);
        if (chain == null) {
            // start() has not run; fall back to the static sanitizer.
            return ExceptionMessageSanitizerChain.sanitize(raw);
        }
        return chain.mask(raw);
    }
}
