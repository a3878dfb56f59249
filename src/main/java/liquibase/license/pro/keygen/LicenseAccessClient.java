package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.net.ssl.SSLHandshakeException;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseEndpointException;

/**
 * Fetches the signed license from a license-access endpoint.
 * <p>
 * An Authorization header is sent only when an API key is configured.
 */
public class LicenseAccessClient {

    /** The detail reported when the endpoint's certificate chain is not trusted. */
    static final String UNTRUSTED_CERTIFICATE = "its TLS certificate is not trusted by this JVM;"
        + " add the certificate, or the CA that issued it, to the JVM truststore";

    /** Matched by class name along the superclass chain. */
    private static final String CERTIFICATE_EXCEPTION = "java.security.cert.CertificateException";

    /** Redirects are refused, so the bearer header goes only to the configured endpoint. */
    private final HttpClient http;
    private final Duration timeout;

    public LicenseAccessClient(Duration timeout) {
        this.timeout = timeout;
        // The connect timeout only bounds connecting; the same duration is set again per request
        // to bound the wait for the response.
        this.http = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * @return the response body — the signed license document — exactly as served
     * @throws LicenseAccessResponseException no endpoint was named, or it is not a valid URI
     * @throws LicenseEndpointException       the endpoint could not be reached, refused the
     *                                        credential, or answered something other than a license
     */
    public String fetch(String endpointUrl) throws LicenseEndpointException, LicenseAccessResponseException {
        if (endpointUrl == null || endpointUrl.isBlank()) {
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0014",
                KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
        }
        // Messages carry this description and never the raw endpoint string.
        final String named = EndpointUrl.describe(endpointUrl);
        final HttpRequest.Builder builder;
        try {
            // IllegalArgumentException comes from malformed syntax and also from a scheme other
            // than http or https.
            builder = HttpRequest.newBuilder(URI.create(endpointUrl))
                .timeout(timeout)
                .header("Accept", "application/json");
        } catch (IllegalArgumentException e) {
            // URI.create quotes the whole string in its message, which is how a key embedded
            // in the endpoint reaches a log; the cause is kept for the diagnosis.
            final Throwable cause = scrub(e, endpointUrl);
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0014", cause,
                KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
        }
        String apiKey = KeygenLicenseConfiguration.getApiKey();
        // Only null means no header; any other configured value is sent as it is.
        if (apiKey != null) {
            builder.header("Authorization", "Bearer " + apiKey);
        }

        final HttpRequest request = builder.GET().build();
        final HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw unreachable(named, "interrupted while waiting for the response", scrub(e, endpointUrl));
        } catch (Exception e) {
            throw unreachable(named, describeFailure(e, endpointUrl), scrub(e, endpointUrl));
        }

        final int status = response.statusCode();
        // This is checked before the generic branch, so a refused credential is never reported as
        // an unreachable endpoint.
        if (status == 401 || status == 403) {
            // A refused credential is reported with the API key setting named.
            throw LiquibaseErrors.enrich(new LicenseEndpointException(), "LB-LIC-0026",
                named, KeygenLicenseConfiguration.API_KEY.getKey());
        }
        // Redirects are not followed, so a 3xx lands here, as does any 2xx other than 200.
        if (status != 200) {
            throw unreachable(named, "answered " + status + " instead of a license", null);
        }
        // The body is not checked here; verifying it is left to the caller.
        return response.body();
    }

    private static LicenseEndpointException unreachable(final String named, final String detail,
                                                        final Throwable cause) {
        // The cause may be null, as it is for a bad status code.
        return LiquibaseErrors.enrich(new LicenseEndpointException(), "LB-LIC-0010", cause, named, detail);
    }

    /**
     * The failure as it may leave this client.
     * <p>
     * A cause whose chain repeats the endpoint is replaced by one with the endpoint hidden that
     * keeps the original stack trace; a cause that never mentions the endpoint is returned
     * untouched.
     */
    private static Throwable scrub(final Throwable cause, final String endpointUrl) {
        if (!repeatsUrl(cause, endpointUrl)) {
            return cause;
        }
        // The replacement carries only the top-level message, with the endpoint hidden, and no
        // cause, so nothing deeper in the chain can repeat the endpoint.
        final Throwable scrubbed = new Exception(cause.getClass().getSimpleName()
            + ": " + EndpointUrl.hide(describeCause(cause), endpointUrl));
        scrubbed.setStackTrace(cause.getStackTrace());
        return scrubbed;
    }

    /** Whether any message in the cause chain contains something the endpoint hiding would change. */
    private static boolean repeatsUrl(final Throwable current, final String endpointUrl) {
        // A self-referential cause ends the walk.
        Throwable cursor = current;
        while (cursor != null) {
            String message = cursor.getMessage();
            // A message counts as repeating the endpoint exactly when hiding would change it, so
            // this test always matches what EndpointUrl.hide matches.
            if (message != null && !message.equals(EndpointUrl.hide(message, endpointUrl))) {
                return true;
            }
            Throwable next = cursor.getCause();
            cursor = next == cursor ? null : next;
        }
        return false;
    }

    /**
     * An untrusted certificate is named on its own because its fix lies in the truststore, not
     * the network.
     */
    private static String describeFailure(Exception e, String endpointUrl) {
        if (isUntrustedCertificate(e)) {
            return UNTRUSTED_CERTIFICATE;
        }
        return EndpointUrl.hide(describeCause(e), endpointUrl);
    }

    /** True when a certificate exception appears at or beneath an SSL handshake failure in the cause chain. */
    private static boolean isUntrustedCertificate(final Throwable current) {
        boolean handshakeFailed = false;
        // A self-referential cause ends the walk.
        Throwable cursor = current;
        while (cursor != null) {
            // Once a handshake failure is seen the flag stays set, so a certificate exception
            // anywhere beneath it counts, while one above it does not.
            handshakeFailed |= cursor instanceof SSLHandshakeException;
            if (handshakeFailed && isCertificateException(cursor.getClass())) {
                return true;
            }
            Throwable next = cursor.getCause();
            cursor = next == cursor ? null : next;
        }
        return false;
    }

    /** Whether the class or any of its superclasses is java.security.cert.CertificateException. */
    private static boolean isCertificateException(final Class<?> current) {
        Class<?> cursor = current;
        while (cursor != null) {
            if (CERTIFICATE_EXCEPTION.equals(cursor.getName())) {
                return true;
            }
            // The superclass walk lets subclasses such as CertificateExpiredException match as
            // well.
            cursor = cursor.getSuperclass();
        }
        return false;
    }

    private static String describeCause(Throwable e) {
        // A null or blank message falls back to the simple class name, so the detail is never
        // empty.
        return e.getMessage() == null || e.getMessage().isBlank()
            ? e.getClass().getSimpleName() : e.getMessage();
    }
}
