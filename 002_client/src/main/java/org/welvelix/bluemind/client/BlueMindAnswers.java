package org.welvelix.bluemind.client;

import java.net.URI;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindRouteFilteredException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.bluemind.client.util.BlueMindText;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The verdict on one BlueMind answer, shared by every client that speaks through the session. Package-private: it never leaves this
 * package.
 */
final class BlueMindAnswers {

  private static final System.Logger LOG = System.getLogger(BlueMindAnswers.class.getName());

  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private BlueMindAnswers() {
  }

  /**
   * Turns a BlueMind answer other than 2xx into a {@code BlueMindException}.
   *
   * <ul>
   *   <li>401: the session was refused.</li>
   *   <li>403 with something other than JSON: the answer came from before BlueMind.</li>
   *   <li>404: nothing is stored at the path.</li>
   *   <li>5xx: BlueMind answered a fault, or not at all.</li>
   * </ul>
   */
  static void check(BlueMindAnswer answer, String method, URI uri) {
    int status = answer.status();

    if (status >= 200 && status < 300) {
      return;
    }

    // Only the raw path goes into the message, so query strings and the host are left out.
    String message = "BlueMind answered " + status + " for " + method + " " + uri.getRawPath();
    if (status == 401) {
      throw new BlueMindAuthenticationException(message);
    }
    if (status == 403) {
      // A 403 whose body is not JSON was not written by BlueMind.
      throw isJson(answer.body()) ? new BlueMindForbiddenException(message)
                                  : new BlueMindRouteFilteredException(message + " before BlueMind (not a BlueMind answer)");
    }
    if (status == 404) {
      throw new BlueMindNotFoundException(message);
    }
    // Only exactly 500 reads the body for an error code; 501 and above never do.
    if (status == 500) {
      // The error code in the body tells what kind of fault it is.
      throw faultOf(answer.body(), message);
    }
    // For example 502, 503 and 504 all become unreachable, whatever their body says.
    if (status > 500) {
      throw new BlueMindUnreachableException(message);
    }
    // Every other status lands here: other 4xx codes, and 1xx or 3xx if one reaches this point.
    throw new BlueMindException(message);
  }

  /**
   * Whether a body is JSON. A blank body counts as JSON.
   */
  static boolean isJson(String body) {
    // A blank body counts as JSON, so an empty 403 reads as forbidden by BlueMind, not filtered
    // before it.
    if (BlueMindText.isBlank(body)) {
      return true;
    }

    try {
      MAPPER.readTree(body);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * The kind of a 500, read from the {@code errorCode} BlueMind put in the body: a missing object, a refused permission, or else a
   * server fault.
   */
  static BlueMindException faultOf(String body, String message) {
    JsonNode fault;
    try {
      fault = BlueMindText.isBlank(body) ? null : MAPPER.readTree(body);
    } catch (RuntimeException e) {
      fault = null;
    }

    // A blank or unreadable body leaves fault null, so code is null and the result is a server
    // fault.
    String code = BlueMindRestClient.textOf(fault, "errorCode");
    if ("NOT_FOUND".equals(code)) {
      return new BlueMindNotFoundException(message);
    }
    if ("PERMISSION_DENIED".equals(code)) {
      return new BlueMindForbiddenException(message);
    }

    // Any other code is reported as a server fault.
    LOG.log(System.Logger.Level.DEBUG, "BlueMind answered a server fault {0}", code);
    return new BlueMindUnreachableException(message);
  }
}
