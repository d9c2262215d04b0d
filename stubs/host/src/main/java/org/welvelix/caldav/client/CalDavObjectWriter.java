/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.client),
 * so the add-on compiles and runs here: the default write channel, a CalDAV PUT
 * sent for real over HTTP.
 */
package org.welvelix.caldav.client;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.welvelix.caldav.provider.CaldavCredentialsResolver;

/** Writes each event as the resource {@code <uid>.ics} of the collection. */
public class CalDavObjectWriter implements CalendarObjectWriter {

  private static final Duration TIMEOUT = Duration.ofSeconds(30);

  private final CaldavCredentialsResolver resolver;

  private final HttpClient httpClient;

  public CalDavObjectWriter(CaldavCredentialsResolver resolver) {
    this.resolver = resolver;
    // Credentials are presented only to the host they were minted for: no redirect is followed.
    this.httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).connectTimeout(TIMEOUT).build();
  }

  @Override
  public void write(CalDavEndpoint endpoint, String collectionHref, String uid, String icalendar) {
    String collection = collectionHref.endsWith("/") ? collectionHref : collectionHref + "/";
    URI uri = endpoint.getBaseUri()
                      .resolve(collection + URLEncoder.encode(uid, StandardCharsets.UTF_8).replace("+", "%20") + ".ics");
    HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                                             .timeout(TIMEOUT)
                                             .header("Content-Type", "text/calendar; charset=utf-8")
                                             .PUT(HttpRequest.BodyPublishers.ofString(icalendar));
    int status = HttpCalDavClient.send(httpClient,
                                       endpoint,
                                       HttpCalDavClient.authorized(resolver, endpoint, request).build(),
                                       HttpResponse.BodyHandlers.discarding())
                                 .statusCode();
    if (status / 100 != 2) {
      throw new CalDavException("PUT " + uri + " answered " + status);
    }
  }
}
