package org.welvelix.bluemind.calendar.service;

import java.util.List;

import org.welvelix.bluemind.calendar.model.BlueMindAce;

/**
 * One BlueMind session held open for several reads of container access lists, so the reads before
 * and after a change ride the same login. Closed once, when the operation ends.
 */
public interface BlueMindAclSession extends AutoCloseable {

  /** The access list of the container, in the order BlueMind answered it. */
  List<BlueMindAce> readAcl(String containerUid);

  /** Ends the session; BlueMind is logged out unless the session is kept. */
  @Override
  void close();

}
