/*
 * Maps a BlueMind answer's HTTP status, and for 403 and 500 also its body, to the BlueMind
 * exception type that callers translate. It also returns a checked answer's body as JSON. Callers
 * run check before body. json is the lenient parse both use, and it turns any body Jackson rejects
 * into null.
 */
package org.welvelix.bluemind.calendar.service;

import java.net.URI;

import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindRouteFilteredException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The verdict on one BlueMind answer to the calendar routes, the same as the client library's own
 * routes get, which keeps its check to its package.
 */
final class BlueMindCalendarAnswers {

  /**
   * One mapper serves all calls; a built Jackson mapper can be shared across threads.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private BlueMindCalendarAnswers() {
  }

  /**
   * Turns a BlueMind answer other than 2xx into a {@code BlueMindException}: 401 authentication, 403
   * forbidden (route-filtered when the body is not JSON), 404 not found, 500 by its
   * {@code errorCode}, above 500 unreachable.
   */
  static void check(BlueMindAnswer answer, String method, URI uri) {
    int status = answer.status();
    // Any 2xx passes, 204 included, whatever its body.
    if (status >= 200 && status < 300) {
      return;
    }
    String message = "BlueMind answered " + status + " for " + method + " " + uri.getRawPath();
    if (status == 401) {
      throw new BlueMindAuthenticationException(message);
    }
    // For example, a 403 with an empty body or {} is forbidden, while a 403 carrying an HTML page
    // is route-filtered.
    if (status == 403) {
      // A 403 whose body is not JSON was not written by BlueMind.
      throw isBlank(answer.body()) || json(answer.body()) != null ? new BlueMindForbiddenException(message)
                                                                 : new BlueMindRouteFilteredException(message + " before BlueMind (not a BlueMind answer)");
    }
    if (status == 404) {
      throw new BlueMindNotFoundException(message);
    }
    if (status == 500) {
      // Only two error codes are mapped. Any other 500 falls through to the unreachable branch
      // below.
      String code = BlueMindRestClient.textOf(json(answer.body()), "errorCode");
      if ("NOT_FOUND".equals(code)) {
        throw new BlueMindNotFoundException(message);
      }
      if ("PERMISSION_DENIED".equals(code)) {
        throw new BlueMindForbiddenException(message);
      }
    }
    // Covers 501 and above, and any 500 not mapped above. The remaining codes, such as 3xx or 400,
    // end as a plain BlueMindException.
    if (status >= 500) {
      throw new BlueMindUnreachableException(message);
    }
    throw new BlueMindException(message);
  }

  /**
   * The body of a checked answer as JSON.
   *
   * @throws BlueMindException when the body is blank or not JSON
   */
  static JsonNode body(BlueMindAnswer answer, URI uri) {
    // A blank body becomes null before parsing, so a blank body and a non-JSON body end in the
    // same exception.
    JsonNode body = isBlank(answer.body()) ? null : json(answer.body());
    if (body == null) {
      throw new BlueMindException("BlueMind answered something that is not JSON for " + uri.getRawPath());
    }
    return body;
  }

  /** The body as JSON, or {@code null} when it is not JSON. */
  private static JsonNode json(String body) {
    try {
      return body == null ? null : MAPPER.readTree(body);
    } catch (RuntimeException notJson) {
      return null;
    }
  }

  private static boolean isBlank(String body) {
    return body == null || body.isBlank();
  }

}
