package com.dradedex.liquibase.ext.platform;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The one place the configured Platform URL is read as an API root and resource paths are appended to it.
 */
public final class PlatformApiRoot {

    /**
     * Endpoint suffixes that a configured value may carry instead of being a bare API root. Most specific first,
     * so one never half-strips.
     */
    private static final String[] LEGACY_ENDPOINT_SUFFIXES = {"/operations/ingest", "/logs/ingest", "/ingest"};

    private PlatformApiRoot() {
    }

    /**
     * Folds a value that names a legacy endpoint down to the API root.
     *
     * @param configuredValue the configured value, {@code null} when unset
     * @return the API root to resolve against, or {@code null} when {@code configuredValue} is {@code null} or blank
     */
    public static String canonicalize(String configuredValue) {
        if (configuredValue == null) {
            return null;
        }
        String trimmed = configuredValue.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String root = stripTrailingSlashes(trimmed);
        // Order matters here, because "/operations/ingest" and "/logs/ingest" also end in
        // "/ingest". Checking "/ingest" first would leave "/operations" or "/logs" on the root.
        // Only the first matching suffix is stripped.
        for (String suffix : LEGACY_ENDPOINT_SUFFIXES) {
            if (root.endsWith(suffix)) {
                return stripTrailingSlashes(root.substring(0, root.length() - suffix.length()));
            }
        }
        return root;
    }

    /**
     * Whether the configured value ends in one of the legacy endpoint suffixes.
     */
    public static boolean namesLegacyEndpoint(String configuredValue) {
        if (configuredValue == null) {
            return false;
        }
        // Unlike canonicalize, there is no separate blank check. Blank input simply matches no
        // suffix and gives false.
        String root = stripTrailingSlashes(configuredValue.trim());
        for (String suffix : LEGACY_ENDPOINT_SUFFIXES) {
            if (root.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a resource path against an API root, joined by exactly one slash.
     *
     * @param apiRoot the API root, e.g. the result of {@link #canonicalize}
     * @param resourcePath the resource to name, e.g. {@code /whoami}
     * @return the absolute URL, or {@code null} when {@code apiRoot} is {@code null}
     */
    public static String resolve(String apiRoot, String resourcePath) {
        if (apiRoot == null) {
            return null;
        }
        String root = stripTrailingSlashes(apiRoot.trim());
        if (resourcePath == null) {
            return root;
        }
        String path = stripLeadingSlashes(resourcePath.trim());
        return path.isEmpty() ? root : root + "/" + path;
    }

    /**
     * Masks the password of {@code user:password@} userinfo in a URL for debug text.
     */
    public static String redactCredentials(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("://([^/@:]+):[^/@]*@", "://$1:***@");
    }

    /**
     * Names why the configured value cannot serve as the API root: a missing or unsupported scheme, no host, or a
     * query or fragment that would swallow what is appended to the value.
     *
     * @param configuredValue the configured value
     * @return a reason the value is not an API root, or {@code null} when it is read as one
     */
    public static String describeRootProblem(String configuredValue) {
        if (configuredValue == null || configuredValue.trim().isEmpty()) {
            return "it is empty";
        }
        URI uri;
        try {
            uri = new URI(configuredValue.trim());
        } catch (URISyntaxException e) {
            return "it cannot be parsed as a URL";
        }
        if (uri.getScheme() == null) {
            return "no scheme, expected http:// or https://";
        }
        // Locale.ROOT keeps the lower-casing independent of the default locale, so "HTTPS" matches
        // everywhere.
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return "unsupported scheme \"" + uri.getScheme() + "\", expected http or https";
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return "no host";
        }
        // The raw forms are used so the message shows the value exactly as configured,
        // percent-escapes included.
        if (uri.getRawQuery() != null) {
            return "it carries a query string (\"?" + uri.getRawQuery()
                + "\"), which an API root must not have: resource paths are appended after it, so the query would swallow them";
        }
        if (uri.getRawFragment() != null) {
            return "it carries a fragment (\"#" + uri.getRawFragment() + "\"), which an API root must not have:"
                + " a fragment is never sent to the server, so the resource path would be lost";
        }
        return null;
    }

    private static String stripTrailingSlashes(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '/') {
            end--;
        }
        return value.substring(0, end);
    }

    private static String stripLeadingSlashes(String value) {
        int start = 0;
        while (start < value.length() && value.charAt(start) == '/') {
            start++;
        }
        return value.substring(start);
    }
}
