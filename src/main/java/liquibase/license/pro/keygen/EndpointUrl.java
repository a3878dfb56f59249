package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Turns a license endpoint URL into something that is safe to put in a message.
 * <p>
 * Only the scheme, host and port are shown; the path, query, fragment and user info are left out.
 * </p>
 */
public final class EndpointUrl {

  private EndpointUrl() {
  }

  /**
   * {@code scheme://host:port}, with nothing else of the address; a pointer to the endpoint setting
   * when the URL has no host.
   */
  public static String describe(String endpointUrl) {
    return describe(endpointUrl, KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
  }

  /**
   * As {@link #describe(String)}, pointing at {@code settingKey} when there is no host to name.
   */
  public static String describe(String url, String settingKey) {
    // An absent URL is named by its setting, so the message still points to where it is
    // configured.
    if (url == null || url.isBlank()) {
      return settingPointer(settingKey);
    }
    try {
      URI uri = new URI(url);
      // A relative or opaque URI has no host, and it is named by its setting rather than shown.
      if (uri.getHost() == null) {
        return settingPointer(settingKey);
      }
      StringBuilder safe = new StringBuilder();
      if (uri.getScheme() != null) {
        safe.append(uri.getScheme()).append("://");
      }
      safe.append(uri.getHost());
      // -1 means no explicit port, and no default port is added.
      if (uri.getPort() != -1) {
        safe.append(':').append(uri.getPort());
      }
      return safe.toString();
    } catch (URISyntaxException notAUrl) {
      // What is not a URL is not shown either.
      return settingPointer(settingKey);
    }
  }

  /**
   * The SHA-256 hex of the stripped URL, for telling endpoints apart without keeping the URL itself.
   */
  public static String identity(String endpointUrl) {
    byte[] digest;
    try {
      digest = MessageDigest.getInstance("SHA-256")
          .digest((endpointUrl == null ? "" : endpointUrl.strip())
              .getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("This JVM has no SHA-256", e);
    }
    return HexFormat.of().formatHex(digest);
  }

  /**
   * {@code text} with {@code endpointUrl} replaced by its description.
   * <p>
   * The whole URL is replaced first, and then its path and query, wherever they still appear.
   * </p>
   */
  public static String hide(String text, String endpointUrl) {
    if (text == null || endpointUrl == null || endpointUrl.isBlank()) {
      return text;
    }
    String named = describe(endpointUrl);
    // The whole URL is replaced first, so replacing the tail cannot leave half of it behind.
    String hidden = text.replace(endpointUrl, named);
    String tail = tailOf(endpointUrl);
    // A one-character tail such as "/" is skipped, because replacing it would replace every slash
    // in the text.
    if (tail.length() > 1) {
      hidden = hidden.replace(tail, named);
    }
    return hidden;
  }

  /**
   * The URL from the first {@code /} or {@code ?} after its authority on; empty when there is neither.
   */
  private static String tailOf(String endpointUrl) {
    int authority = endpointUrl.indexOf("://");
    int from = authority < 0 ? 0 : authority + 3;
    int path = endpointUrl.indexOf('/', from);
    int query = endpointUrl.indexOf('?', from);
    int tail = path < 0 ? query : query < 0 ? path : Math.min(path, query);
    return tail < 0 ? "" : endpointUrl.substring(tail);
  }

  /** What to call a URL when there is no host to call it by. */
  private static String settingPointer(String settingKey) {
    return "(the value of " + settingKey + ")";
  }
}
