package org.welvelix.bluemind.calendar.util;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindSubjectMismatchException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.caldav.client.CalDavAuthenticationException;
import org.welvelix.caldav.client.CalDavException;
import org.welvelix.caldav.client.CalDavForbiddenException;
import org.welvelix.caldav.client.CalDavNotFoundException;
import org.welvelix.caldav.client.CalDavSubjectMismatchException;
import org.welvelix.caldav.client.CalDavUnreachableException;

/**
 * Maps the failures raised by the BlueMind REST client onto the CalDAV client exception types
 * ({@link org.welvelix.caldav.client.CalDavException} and its subtypes). This type is the only place
 * both vocabularies are named.
 */
public final class CalDavFailures {

  private CalDavFailures() {
  }

  /**
   * Translates a provider failure into a new CalDAV exception of the matching family, with the provider
   * exception attached as cause. The caller must throw the returned value.
   */
  public static CalDavException translate(BlueMindException failure) {
    String message = failure.getMessage();
    CalDavException translated;
    // The first matching branch wins, so a failure that is an instance of several of these types
    // is mapped by the earliest test.
    if (failure instanceof BlueMindSubjectMismatchException) {
      translated = new CalDavSubjectMismatchException(message);
    } else if (failure instanceof BlueMindAuthenticationException) {
      translated = new CalDavAuthenticationException(message);
    } else if (failure instanceof BlueMindForbiddenException) {
      translated = new CalDavForbiddenException(message);
    } else if (failure instanceof BlueMindNotFoundException) {
      translated = new CalDavNotFoundException(message);
    } else if (failure instanceof BlueMindUnreachableException) {
      return new CalDavUnreachableException(message, failure); // the constructor already sets the cause
    } else {
      return new CalDavException(message, failure);
    }
    // A throwable accepts initCause only once, so the branches whose constructor already takes the
    // cause return before reaching this line.
    translated.initCause(failure);
    return translated;
  }
}
