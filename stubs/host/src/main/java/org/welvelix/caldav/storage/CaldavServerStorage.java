/*
 * Stand-in for the host platform's CalDAV server storage (org.welvelix.caldav.storage),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.storage;

import org.welvelix.caldav.model.CaldavServer;

/** The stored server rows. */
public interface CaldavServerStorage {

  long countServers();

  /** The row of the given id, or {@code null}. */
  CaldavServer getServerById(long id);

  /**
   * Stores a new row.
   *
   * @param remoteProviderName the agenda remote provider the row belongs to
   */
  CaldavServer createServer(CaldavServer server, String remoteProviderName);
}
