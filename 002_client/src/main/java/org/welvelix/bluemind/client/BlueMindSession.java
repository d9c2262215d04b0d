package org.welvelix.bluemind.client;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.bluemind.client.util.BlueMindText;

/**
 * A session against one BlueMind server, open for the calls of one piece of work:
 * it carries the login it borrowed from the cache or minted, and sends REST
 * exchanges as that user.
 *
 * <p>When BlueMind refuses a session reused from the cache (401), the session is
 * renewed once through the cache and the call is sent again.
 */
public final class BlueMindSession implements AutoCloseable {

  /**
   * The trailing slash means "/api" alone and "/apix/..." are refused by addressOf.
   */
  static final String API_PREFIX = "/api/";

  private static final System.Logger LOG = System.getLogger(BlueMindRestClient.class.getName());

  private final BlueMindRestClient client;
  private final String root;
  private final BlueMindAccountSource source;
  private final BlueMindSessionKey key;
  private final boolean reused;
  private boolean renewed;
  private boolean mine;
  private BlueMindLogin login;

  BlueMindSession(
      BlueMindRestClient client,
      String root,
      BlueMindAccountSource source,
      BlueMindSessionKey key,
      BlueMindLogin login,
      boolean reused,
      boolean mine) {
    this.client = client;
    this.root = root;
    this.source = source;
    this.key = key;
    this.login = login;
    this.reused = reused;
    this.mine = mine;
  }

  /** The account the session logged in. */
  public String userUid() {
    return login.userUid();
  }

  /** The account's partition: BlueMind's domain identifier. */
  public String domainUid() {
    return login.domainUid();
  }

  /** The latd BlueMind answered at login. */
  public String latd() {
    return login.latd();
  }

  /** BlueMind's time zone for the account, or {@code null} when the login reply named none. */
  public String timeZone() {
    return login.timeZone();
  }

  /** {@code GET} on a REST path of the session's server. */
  public BlueMindAnswer get(String path) {
    return exchange("GET", path, null, null);
  }

  /** {@code POST} on a REST path of the session's server. */
  public BlueMindAnswer post(String path, String body, String contentType) {
    return exchange("POST", path, body, contentType);
  }

  /** {@code PUT} on a REST path of the session's server. */
  public BlueMindAnswer put(String path, String body, String contentType) {
    return exchange("PUT", path, body, contentType);
  }

  /** {@code DELETE} on a REST path of the session's server. */
  public BlueMindAnswer delete(String path) {
    return exchange("DELETE", path, null, null);
  }

  /**
   * The address of a REST path on the session's server, query string excluded.
   *
   * @throws BlueMindException when the path is not a dot-free {@code /api/} route
   *                            of the session's server
   */
  public URI named(String path) {
    // Only the part before '?' is named; addressOf still checks it.
    return addressOf(root, path == null ? null : BlueMindText.substringBefore(path, "?"));
  }

  static URI addressOf(String root, String path) {
    // The refusal shows the path without its query string.
    String shown = path == null ? null : BlueMindText.substringBefore(path, "?");
    if (path == null || !path.startsWith(API_PREFIX)) {
      throw new BlueMindException("Refused to call BlueMind at " + shown + ": not a path of its REST API");
    }
    URI address;
    try {
      // The path already starts with '/', so the root is joined with no separator.
      address = URI.create(root + path);
    } catch (IllegalArgumentException invalid) {
      throw new BlueMindException("Refused to call BlueMind at " + shown + ": not a valid path");
    }
    // A root without a port gives -1 here, so it matches only an address that names no port
    // either. An address with ":443" is refused against a root written without it.
    URI expected = URI.create(root);
    String rawPath = address.getRawPath();
    // Any path that normalization would rewrite, such as one with "." or ".." segments, is refused
    // rather than silently rewritten.
    if (rawPath == null || !rawPath.equals(address.normalize().getRawPath())) {
      throw new BlueMindException("Refused to call BlueMind at " + shown + ": a dot or empty segment");
    }
    // The address must stay on the session's server: same scheme, host and port,
    // and no user info.
    if (!expected.getScheme().equalsIgnoreCase(address.getScheme())
        || address.getRawUserInfo() != null
        || address.getHost() == null
        || !expected.getHost().equalsIgnoreCase(address.getHost())
        || expected.getPort() != address.getPort()) {
      throw new BlueMindException("Refused to call BlueMind at " + shown + ": the address is not the session's server");
    }
    return address;
  }

  /** The description of the login the session carries. */
  @Override
  public String toString() {
    return login.toString();
  }

  /** Logs the session out of the server when this caller owns it. */
  @Override
  public void close() {
    // Cleared first, so a second close sends no second logout.
    if (mine) {
      mine = false;
      client.logout(root, login.authKey());
    }
  }

  private BlueMindAnswer exchange(String method, String path, String body, String contentType) {
    BlueMindAnswer answer = client.send(request(method, path, body, contentType), named(path));
    // Only a reused cached session is renewed, and once per session. A minted session, or one
    // without a key, gets the 401 back.
    if (answer.status() == 401 && key != null && reused && !renewed) {
      renewed = true;
      // Drop only the login this call used, not one another caller kept since.
      client.sessions().drop(key, login);
      LOG.log(System.Logger.Level.DEBUG, "The REST session kept for {0} was refused; another is opened for this call", key);
      // Once per session: acquire a login again and resend the call.
      Acquired again = client.acquire(key, root, source);
      // The borrowed login was not owned by this session, so it is not logged out here. The new
      // one may be owned, and close then logs it out.
      login = again.login();
      mine = again.mine();
      // The request is rebuilt so it carries the new session key.
      answer = client.send(request(method, path, body, contentType), named(path));
    }
    // Only the final answer is checked, so a gateway error on the resend surfaces as unreachable.
    BlueMindRestClient.checkGateway(answer.status(), method, named(path));
    return answer;
  }

  private HttpRequest request(String method, String path, String body, String contentType) {
    HttpRequest.Builder builder =
        HttpRequest.newBuilder(addressOf(root, path))
            .timeout(client.requestTimeout())
            .header(BlueMindRestClient.API_KEY_HEADER, login.authKey())
            .header("Accept", BlueMindRestClient.JSON_MEDIA_TYPE);
    // Without a body, no Content-Type is sent.
    if (body == null) {
      builder.method(method, HttpRequest.BodyPublishers.noBody());
    } else {
      builder
          .header("Content-Type", contentType)
          .method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    }
    return builder.build();
  }
}
