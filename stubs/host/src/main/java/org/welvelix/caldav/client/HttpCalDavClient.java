/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.client),
 * so the add-on compiles and runs here: the two requests of the share channels,
 * sent for real over HTTP.
 */
package org.welvelix.caldav.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.welvelix.caldav.provider.CaldavCredentialsResolver;
import org.welvelix.caldav.service.CaldavServerService;

/** The host's CalDAV client, authenticated with the resolver's {@code Authorization} header. */
public class HttpCalDavClient implements CalDavClient {

  private static final String DAV    = "DAV:";

  private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

  private static final String XML    = "application/xml; charset=utf-8";

  private static final Duration TIMEOUT = Duration.ofSeconds(30);

  private final CaldavCredentialsResolver resolver;

  private final HttpClient           httpClient;

  /** Neither request needs the server registrations; the endpoint carries what they need. */
  public HttpCalDavClient(CaldavServerService servers, CaldavCredentialsResolver resolver) {
    this.resolver = resolver;
    // Credentials are presented only to the host they were minted for: no redirect is followed.
    this.httpClient = HttpClient.newBuilder()
                                .followRedirects(HttpClient.Redirect.NEVER)
                                .connectTimeout(TIMEOUT)
                                .build();
  }

  @Override
  public List<String> readCalendarUserAddresses(CalDavEndpoint endpoint, String principalHref) {
    URI uri = endpoint.getBaseUri().resolve(principalHref);
    String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<D:propfind xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">\n"
        + "  <D:prop><C:calendar-user-address-set/></D:prop>\n"
        + "</D:propfind>\n";
    HttpResponse<byte[]> response = send(endpoint, request(endpoint, uri).header("Depth", "0")
                                                                          .method("PROPFIND", HttpRequest.BodyPublishers.ofString(body)));
    if (response.statusCode() != 207) {
      throw new CalDavException("PROPFIND of " + uri + " answered " + response.statusCode() + " instead of 207");
    }
    List<String> addresses = new ArrayList<>();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList propstats = factory.newDocumentBuilder()
                                  .parse(new ByteArrayInputStream(response.body()))
                                  .getElementsByTagNameNS(DAV, "propstat");
      for (int i = 0; i < propstats.getLength(); i++) {
        Element propstat = (Element) propstats.item(i);
        NodeList status = propstat.getElementsByTagNameNS(DAV, "status");
        // Only the properties the server found: a 404 propstat lists the missing ones.
        if (status.getLength() == 0 || !status.item(0).getTextContent().contains(" 200 ")) {
          continue;
        }
        NodeList sets = propstat.getElementsByTagNameNS(CALDAV, "calendar-user-address-set");
        for (int s = 0; s < sets.getLength(); s++) {
          NodeList hrefs = ((Element) sets.item(s)).getElementsByTagNameNS(DAV, "href");
          for (int h = 0; h < hrefs.getLength(); h++) {
            addresses.add(hrefs.item(h).getTextContent().trim());
          }
        }
      }
    } catch (Exception e) {
      throw new CalDavException("PROPFIND of " + uri + " answered a body that is not a multistatus", e);
    }
    return addresses;
  }

  @Override
  public void postCalendarServerShare(CalDavEndpoint endpoint,
                                      String collection,
                                      String shareeAddress,
                                      boolean readWrite,
                                      boolean remove) {
    URI uri = collection == null ? endpoint.getBaseUri() : endpoint.getBaseUri().resolve(collection);
    String href = "<D:href>mailto:" + escape(shareeAddress) + "</D:href>";
    String change = remove
        ? "<CS:remove>" + href + "</CS:remove>"
        : "<CS:set>" + href + (readWrite ? "<CS:read-write/>" : "<CS:read/>") + "</CS:set>";
    String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<CS:share xmlns:D=\"DAV:\" xmlns:CS=\"http://calendarserver.org/ns/\">\n"
        + "  " + change + "\n"
        + "</CS:share>\n";
    HttpResponse<byte[]> response = send(endpoint, request(endpoint, uri).POST(HttpRequest.BodyPublishers.ofString(body)));
    // The answer's body is not read: whether the share took effect is for the channel to judge.
    if (response.statusCode() / 100 != 2) {
      throw new CalDavException("The share POST to " + uri + " answered " + response.statusCode());
    }
  }

  private HttpRequest.Builder request(CalDavEndpoint endpoint, URI uri) {
    return authorized(resolver, endpoint, HttpRequest.newBuilder(uri).timeout(TIMEOUT).header("Content-Type", XML));
  }

  /** Adds the resolver's {@code Authorization} header for the endpoint's user, when there is one. */
  static HttpRequest.Builder authorized(CaldavCredentialsResolver resolver,
                                        CalDavEndpoint endpoint,
                                        HttpRequest.Builder builder) {
    String authorization = resolver.authorization(endpoint.getServerId(),
                                                  endpoint.getAuthProviderName(),
                                                  endpoint.getExoLogin());
    if (authorization != null) {
      builder.header("Authorization", authorization);
    }
    return builder;
  }

  private HttpResponse<byte[]> send(CalDavEndpoint endpoint, HttpRequest.Builder builder) {
    return send(httpClient, endpoint, builder.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** Sends the request; 401, 403, 404, 5xx and transport failures leave as the matching CalDAV failure. */
  static <T> HttpResponse<T> send(HttpClient httpClient,
                                  CalDavEndpoint endpoint,
                                  HttpRequest request,
                                  HttpResponse.BodyHandler<T> body) {
    HttpResponse<T> response;
    try {
      response = httpClient.send(request, body);
    } catch (IOException e) {
      throw new CalDavUnreachableException("The CalDAV server of " + endpoint + " could not be reached", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CalDavUnreachableException("Interrupted while calling the CalDAV server of " + endpoint, e);
    }
    int status = response.statusCode();
    String what = request.method() + " " + request.uri() + " answered " + status;
    if (status == 401) {
      throw new CalDavAuthenticationException(what);
    } else if (status == 403) {
      throw new CalDavForbiddenException(what);
    } else if (status == 404) {
      throw new CalDavNotFoundException(what);
    } else if (status >= 500) {
      throw new CalDavUnreachableException(what);
    }
    return response;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
