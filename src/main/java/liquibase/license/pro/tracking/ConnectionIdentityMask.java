package liquibase.license.pro.tracking;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stable, deterministic <em>part</em> of one connection identity. Each part is a
 * domain-separated, truncated digest, so two parts derived from the same fragment are equal
 * while the fragment itself is not revealed. Pure.
 */
public final class ConnectionIdentityMask {

    /**
     * Part of every digest input; changing it changes every part, so new parts stop matching parts
     * derived earlier.
     */
    private static final String DOMAIN = "liquibase-connection-part-v1:";
    private static final int HEX_LENGTH = 16;
    private static final String OPAQUE_PREFIX = "opaque:";

    /**
     * Group 1 is the scheme, optionally with jdbc: and colon-separated subprotocols; group 2 is
     * the authority; group 3 is the path. A user-info prefix is consumed by the non-capturing
     * group and never reaches the output.
     */
    private static final Pattern HOST_FORM = Pattern.compile(
        "^((?:jdbc:)?[a-z][a-z0-9+.-]*(?::[a-z0-9+.-]+)*)://(?:[^@/?;]*@)?([^/?;#\\s]+)"
            + "(/[^?;#,\\s]*)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern HOST_LIST_FORM = Pattern.compile(
        "^[a-z0-9.-]+:\\d{1,5}(?:,[a-z0-9.-]+:\\d{1,5})*$", Pattern.CASE_INSENSITIVE);
    /**
     * This is matched as a prefix. Only "offline:<scheme>" is returned, verbatim and unhashed, and
     * anything after it is dropped.
     */
    private static final Pattern OFFLINE_FORM = Pattern.compile(
        "^offline:[a-z0-9+.-]+", Pattern.CASE_INSENSITIVE);
    /**
     * The lazy host group leaves a trailing colon and one to five digits to the port group, so
     * "DB1:5432" keeps ":5432" readable.
     */
    private static final Pattern AUTHORITY = Pattern.compile("^(.*?)(:\\d{1,5})?$");
    private static final Pattern PARAMETER = Pattern.compile(
        "([?;&])([A-Za-z0-9_.-]+)=([^?;&#]*)");

    private ConnectionIdentityMask() {
    }

    /**
     * Mask a connection identifier into its shareable part, or {@code null} when there is no
     * identifier. The host, the database path and the parameter values are deterministically
     * hashed; the scheme, the port and the parameter names stay readable. Identifiers that carry
     * credentials or match no known form are hashed whole.
     */
    public static String identifier(String rawIdentifier) {
        // Stripping first makes a whitespace-only identifier count as absent.
        final String identifier = rawIdentifier == null ? null : rawIdentifier.strip();
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        final Matcher offline = OFFLINE_FORM.matcher(identifier);
        if (offline.lookingAt()) {
            return offline.group();
        }
        // This is checked before HOST_FORM because a bare host list has no "://" and would
        // otherwise be hashed whole.
        if (HOST_LIST_FORM.matcher(identifier).matches()) {
            return maskHostList(identifier);
        }
        final Matcher host = HOST_FORM.matcher(identifier);
        if (!host.lookingAt()) {
            return opaque(identifier);
        }
        final String path = (host.group(3) == null ? "" : host.group(3));
        final String remainder = identifier.substring(host.end());
        // An "@" left after the user info, such as in a password or a parameter value, sends the
        // whole identifier to opaque.
        if ((host.group(2) + path + remainder).contains("@")) {
            return opaque(identifier);
        }
        return host.group(1) + "://" + maskAuthority(host.group(2)) + maskPath(host.group(3))
            + maskParameters(remainder);
    }

    /** One opaque, deterministic part of a fragment (a username, a catalog, a warehouse, ...). */
    public static String part(String rawPart) {
        final String part = rawPart == null ? null : rawPart.strip();
        return part == null || part.isEmpty() ? null : digest(part);
    }

    private static String maskAuthority(String authority) {
        final Matcher matcher = AUTHORITY.matcher(authority);
        if (!matcher.matches()) {
            return digest(authority);
        }
        final String port = matcher.group(2);
        return digest(matcher.group(1).toLowerCase(Locale.ROOT)) + (port == null ? "" : port);
    }

    private static String maskPath(String path) {
        // With no path the result is empty, and a lone "/" stays readable. Otherwise everything
        // after the leading slash is hashed as one fragment.
        if (path == null || path.equals("/")) {
            return path == null ? "" : path;
        }
        return "/" + digest(path.substring(1));
    }

    private static String maskParameters(String remainder) {
        final StringBuilder masked = new StringBuilder();
        final Matcher parameter = PARAMETER.matcher(remainder);
        // Only name=value pairs survive. The first pair takes "?" unless its delimiter was ";", so
        // "&a=1;b=2" becomes "?a=…;b=…".
        while (parameter.find()) {
            final String delimiter = parameter.group(1);
            masked.append(masked.isEmpty() && !";".equals(delimiter) ? "?" : delimiter)
                .append(parameter.group(2)).append("=").append(digest(parameter.group(3)));
        }
        return masked.toString();
    }

    private static String maskHostList(String hostList) {
        final StringBuilder masked = new StringBuilder();
        for (final String host : hostList.split(",")) {
            // HOST_LIST_FORM requires a port on every host, so the colon is always found.
            final int port = host.lastIndexOf(':');
            masked.append(masked.isEmpty() ? "" : ",")
                .append(digest(host.substring(0, port).toLowerCase(Locale.ROOT)))
                .append(host.substring(port));
        }
        return masked.toString();
    }

    private static String opaque(String value) {
        return OPAQUE_PREFIX + digest(value);
    }

    /**
     * Every kind of fragment uses this digest, so equal text yields the same part whether it came
     * from a host, a path or part().
     */
    private static String digest(String value) {
        return Sha256.hex(DOMAIN + value).substring(0, HEX_LENGTH);
    }
}
