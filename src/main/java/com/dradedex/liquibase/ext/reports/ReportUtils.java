package com.dradedex.liquibase.ext.reports;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Report helpers of the extension.
 */
public final class ReportUtils {

    private static final String MASK = "*****";
    private static final Pattern SECRET_NAME = Pattern.compile("password|passphrase|secret|token|key");

    private ReportUtils() {
    }

    /**
     * The command line arguments joined with spaces, with the values of arguments whose name is secret
     * ({@code --password=x} or {@code --password x}) masked. Null gives null.
     */
    public static String getDisplayArgs(String[] args) {
        if (args == null) {
            return null;
        }
        String[] shown = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            shown[i] = arg;
            if (arg == null || !arg.startsWith("-")) {
                continue;
            }
            int equals = arg.indexOf('=');
            String name = (equals < 0 ? arg : arg.substring(0, equals)).toLowerCase(Locale.ROOT);
            if (!SECRET_NAME.matcher(name).find()) {
                continue;
            }
            if (equals >= 0) {
                shown[i] = arg.substring(0, equals + 1) + MASK;
            } else if (i + 1 < args.length && args[i + 1] != null && !args[i + 1].startsWith("-")) {
                shown[i] = arg;
                shown[++i] = MASK;
            }
        }
        return String.join(" ", shown);
    }
}
