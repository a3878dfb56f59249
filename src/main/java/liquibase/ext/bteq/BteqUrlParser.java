package liquibase.ext.bteq;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;

/**
 * Parses Teradata thin JDBC URLs into structured {@link BteqConnectionInfo} objects.
 * <p>
 * Supported URL format:
 * <pre>
 * jdbc:teradata://{host}[:{port}]/{param1}={val1},{param2}={val2},...
 * </pre>
 * </p>
 * <p>
 * Recognized parameters: {@code DATABASE}, {@code LOGMECH}, {@code LOGDATA},
 * {@code DBS_PORT} (alias for port when not specified in the URL), {@code CHARSET}.
 * </p>
 *
 * @see BteqConnectionInfo
 */
public final class BteqUrlParser {

    /** The JDBC URL prefix for Teradata thin connections. */
    private static final String JDBC_TERADATA_PREFIX = "jdbc:teradata://";

    /** Regex pattern for hostname, optional port, and optional parameters. */
    private static final Pattern HOST_PORT_PATTERN = Pattern.compile(
            "^jdbc:teradata://([^/:]+)(?::(\\d+))?(?:/(.*))?$"
    );

    /** URL parameter name for database. */
    private static final String PARAM_DATABASE = "DATABASE";

    /** URL parameter name for DBS port (aliases port position in URL). */
    private static final String PARAM_DBS_PORT = "DBS_PORT";

    /** URL parameter name for login mechanism. */
    private static final String PARAM_LOGMECH = "LOGMECH";

    /** URL parameter name for login data. */
    private static final String PARAM_LOGDATA = "LOGDATA";

    /** URL parameter name for character set. */
    private static final String PARAM_CHARSET = "CHARSET";

    private BteqUrlParser() {
        // Utility class should not be instantiated
    }

    /**
     * Parse a Teradata JDBC URL into a {@link BteqConnectionInfo} object.
     *
     * @param jdbcUrl the JDBC URL to parse (e.g., {@code jdbc:teradata://host/DATABASE=mydb,LOGMECH=TD2})
     * @return a {@link BteqConnectionInfo} instance with all recognized parameters populated
     * @throws IllegalArgumentException if {@code jdbcUrl} is null, empty, or malformed
     */
    public static BteqConnectionInfo parse(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isEmpty()) {
            throw new IllegalArgumentException("JDBC URL must not be null or empty");
        }

        // The prefix is checked on its own so a wrong scheme gets a specific message before the
        // pattern test.
        if (!jdbcUrl.startsWith(JDBC_TERADATA_PREFIX)) {
            throw new IllegalArgumentException(
                    "Invalid Teradata JDBC URL: must start with '" + JDBC_TERADATA_PREFIX + "'"
            );
        }

        Matcher matcher = HOST_PORT_PATTERN.matcher(jdbcUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "Invalid Teradata JDBC URL format: " + jdbcUrl
            );
        }

        String hostname = matcher.group(1);
        String urlPort = matcher.group(2);
        String paramString = matcher.group(3);

        Map<String, String> params = parseParameters(paramString);

        // Use port from URL, fall back to DBS_PORT parameter
        String port = (urlPort != null) ? urlPort : params.get(PARAM_DBS_PORT);

        // URL-decode LOGDATA value if present. Users must URL-encode the entire
        // LOGDATA parameter value in the JDBC URL (e.g., LOGDATA=authcid%3Duser%20password%3Dp%40ss%2Cword)
        // because parseParameters() splits on '=' and ',' before we reach this point.
        String logdata = params.get(PARAM_LOGDATA);
        // Decoding runs after the split, so %2C and %3D survive parsing.
        // authcid%3Duser%20password%3Dp%40ss%2Cword decodes to authcid=user password=p@ss,word.
        // URLDecoder also turns + into a space and throws IllegalArgumentException on a broken %
        // escape.
        if (logdata != null) {
            logdata = URLDecoder.decode(logdata, StandardCharsets.UTF_8);
        }

        return BteqConnectionInfo.builder()
                .hostname(hostname)
                .port(port)
                .database(params.get(PARAM_DATABASE))
                .logmech(params.get(PARAM_LOGMECH))
                .logdata(logdata)
                .charset(params.get(PARAM_CHARSET))
                .build();
    }

    /**
     * Parse the comma-separated {@code key=value} parameter string.
     * <p>
     * Keys are normalized to uppercase. Empty keys or malformed segments (missing {@code =})
     * are logged as warnings and skipped.
     * </p>
     *
     * @param paramString the parameter portion of the URL (after the host/port)
     * @return a map of uppercase parameter names to their values
     */
    private static Map<String, String> parseParameters(String paramString) {
        Map<String, String> params = new HashMap<>();
        // A URL that ends at the host or at a bare / yields an empty map.
        if (paramString == null || paramString.isEmpty()) {
            return params;
        }

        // split drops trailing empty segments. An empty segment inside, as in a,,b, fails the
        // check below and is warned about.
        String[] pairs = paramString.split(",");
        for (String pair : pairs) {
            String[] parts = pair.split("=", 2);
            // Only the first = splits, so a=b=c keeps b=c as the value.
            if (parts.length != 2 || parts[0].trim().isEmpty()) {
                Scope.getCurrentScope().getLog(BteqUrlParser.class)
                        .warning("Possibly malformed Teradata JDBC URL segment detected. If this is part of a " +
                                "LOGDATA value, it must be URL-encoded " +
                                "(e.g., LOGDATA=authcid%3Duser%20password%3Dp%40ss%2Cword).");
                continue;
            }
            String key = parts[0].trim().toUpperCase();
            String value = parts[1].trim();
            // Keys are uppercased, so database=x and DATABASE=x name the same parameter; a
            // repeated key keeps its last value.
            params.put(key, value);

            // Emit a warning if an unencoded parameter looks like it might be part of a LOGDATA value
            if (value.contains("=") && !PARAM_LOGDATA.equals(key)) {
                // LOGDATA is exempt from this warning; any other value holding = triggers it.
                Scope.getCurrentScope().getLog(BteqUrlParser.class)
                        .warning("Teradata JDBC URL contains a parameter with a suspicious value. " +
                                "If this is part of a LOGDATA value, it must be URL-encoded " +
                                "(e.g., LOGDATA=authcid%3Duser%20password%3Dp%40ss%2Cword).");
            }
        }

        return params;
    }

    /**
     * Check if a URL is a valid Teradata JDBC URL that can be parsed.
     *
     * @param jdbcUrl the URL to check
     * @return {@code true} if the URL starts with {@code jdbc:teradata://} AND
     * matches the expected {@code jdbc:teradata://host/params} format,
     * {@code false} otherwise
     */
    public static boolean isTeradataUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isEmpty()) {
            return false;
        }
        // Uses the same pattern as parse, so true means parse will accept the URL's shape.
        return jdbcUrl.startsWith(JDBC_TERADATA_PREFIX) && HOST_PORT_PATTERN.matcher(jdbcUrl).matches();
    }

    /**
     * Strip the {@code LOGDATA} parameter from a Teradata JDBC URL.
     * <p>
     * The returned URL preserves the same host, port, and all other parameters
     * but omits {@code LOGDATA}.
     * </p>
     *
     * @param jdbcUrl the JDBC URL to strip
     * @return a sanitized JDBC URL without {@code LOGDATA}, or the original URL
     * if it is not a Teradata URL or contains no {@code LOGDATA}
     */
    public static String stripLogdata(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isEmpty() || !jdbcUrl.startsWith(JDBC_TERADATA_PREFIX)) {
            return jdbcUrl;
        }

        Matcher matcher = HOST_PORT_PATTERN.matcher(jdbcUrl);
        if (!matcher.matches()) {
            return jdbcUrl;
        }

        String paramString = matcher.group(3);
        if (paramString == null || paramString.isEmpty()) {
            return jdbcUrl;
        }

        // Fast check before splitting
        if (!paramString.toUpperCase().contains("LOGDATA")) {
            return jdbcUrl;
        }

        // The quick test also fires on LOGDATA text inside other values. In that case the loop
        // runs and removes nothing.
        StringBuilder filtered = new StringBuilder();
        for (String pair : paramString.split(",")) {
            int eq = pair.indexOf('=');
            // A segment without = is compared whole, so a bare LOGDATA segment is dropped too.
            // Kept segments are copied verbatim, untrimmed.
            String key = (eq > 0 ? pair.substring(0, eq) : pair).trim().toUpperCase();
            if (!PARAM_LOGDATA.equals(key)) {
                if (filtered.length() > 0) {
                    filtered.append(',');
                }
                filtered.append(pair);
            }
        }

        StringBuilder rebuilt = new StringBuilder(JDBC_TERADATA_PREFIX);
        rebuilt.append(matcher.group(1));
        if (matcher.group(2) != null) {
            rebuilt.append(':').append(matcher.group(2));
        }
        rebuilt.append('/').append(filtered);
        return rebuilt.toString();
    }

}
