package liquibase.license.pro.tracking;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.pro.keygen.EndpointUrl;
import liquibase.license.pro.keygen.RuntimeLicense;
import liquibase.license.pro.keygen.SourceMode;

/**
 * The tracking URL, the unresolved sibling, the describable form of the tracking URL, and
 * whether the address came from the license response.
 */
public record TrackingEndpoints(
    URL track,
    URL unresolved,
    String described,
    boolean fromResponse
) {

    /**
     * {@code baseUrl} is the local {@link liquibase.license.LicenseTrackingArgs#URL} or its
     * default. A usable tracking endpoint named by an endpoint-mode license response wins over
     * the local setting.
     *
     * @throws TrackingEndpointException when {@code baseUrl} is unusable
     */
    public static TrackingEndpoints resolve(RuntimeLicense license, String baseUrl)
        throws TrackingEndpointException {

        // A response endpoint that cannot be used falls back to the local URL without error; only
        // an unusable local URL throws.
        final String trackingEndpoint = trackingEndpointOf(license);
        final TrackingEndpoints fromResponse = trackingEndpoint == null
            ? null : resolveAgainstLicenseEndpoint(trackingEndpoint);
        return fromResponse == null ? localEndpoints(baseUrl) : fromResponse;
    }

    /** The tracking endpoint named by the license response, or null when only the local URL applies. */
    private static String trackingEndpointOf(RuntimeLicense license) {
        // Only an endpoint-mode license may redirect tracking.
        if (license == null || license.sourceMode() != SourceMode.ENDPOINT) {
            return null;
        }
        final RuntimeLicense.TrackingConfig config = license.trackingConfig();
        // A null enabled flag counts as disabled.
        if (config == null || !Boolean.TRUE.equals(config.enabled())) {
            return null;
        }
        final String endpoint = config.endpoint();
        // A blank endpoint is treated as none.
        return endpoint == null || endpoint.isBlank() ? null : endpoint;
    }

    /**
     * The endpoint resolved against the configured license endpoint, plus {@code /unresolved} on
     * the resolved track URL. Null when no license endpoint is configured or the result is not a
     * usable URL; the local URL then takes over.
     */
    private static TrackingEndpoints resolveAgainstLicenseEndpoint(String endpoint) {
        final String licenseEndpoint = KeygenLicenseConfiguration.ENDPOINT_URL.getCurrentValue();
        if (licenseEndpoint == null || licenseEndpoint.isBlank()) {
            logResponseEndpointDropped(licenseEndpoint);
            return null;
        }
        try {
            // URI.resolve follows RFC 3986. "track" against a base path "/api/" gives
            // "/api/track", but against "/api" gives "/track", and an absolute endpoint replaces
            // the base. toURL rejects a relative result with IllegalArgumentException.
            final URL track = new URI(licenseEndpoint).resolve(endpoint).toURL();
            // The unresolved URL is always the track URL followed by "/unresolved".
            final URL unresolved = URI.create(track + "/unresolved").toURL();
            return new TrackingEndpoints(track, unresolved, EndpointUrl.describe(track.toString()), true);
            // an unparsable, relative or unsupported address is dropped rather than reported
        } catch (URISyntaxException | IllegalArgumentException | MalformedURLException e) {
            logResponseEndpointDropped(licenseEndpoint);
            return null;
        }
    }

    private static void logResponseEndpointDropped(String licenseEndpoint) {
        Scope.getCurrentScope().getLog(TrackingEndpoints.class).fine(
            "The license response named a usage tracking address, but "
                + EndpointUrl.describe(licenseEndpoint) + " could not be used as its origin;"
                + " falling back to " + LicenseTrackingArgs.URL.getKey() + ".");
    }

    /**
     * baseUrl must be non-null. The added slash makes "v1/track" a new segment, so ".../base"
     * gives ".../base/v1/track" rather than ".../basev1/track".
     */
    private static TrackingEndpoints localEndpoints(String baseUrl) throws TrackingEndpointException {
        final String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        try {
            final URL track = new URI(base + "v1/track").toURL();
            final URL unresolved = URI.create(track + "/unresolved").toURL();
            return new TrackingEndpoints(track, unresolved, EndpointUrl.describe(track.toString()), false);
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            // The failure is reported as LB-TRK-0002, naming the setting's key and the reason.
            throw LiquibaseErrors.enrich(new TrackingEndpointException(), "LB-TRK-0002",
                LicenseTrackingArgs.URL.getKey(), reasonUnusable(baseUrl));
        }
    }

    /** Most-specific reason first. */
    private static String reasonUnusable(String baseUrl) {
        // Checks run from most specific to least. A URI that parses and has a host can only have
        // failed at toURL, so it is reported as not a URL.
        if (!baseUrl.contains("://")) {
            return "it has no scheme";
        }
        try {
            return new URI(baseUrl).getHost() != null ? "it is not a URL" : "it has no host";
        } catch (URISyntaxException e) {
            return "it is not a URL";
        }
    }
}
