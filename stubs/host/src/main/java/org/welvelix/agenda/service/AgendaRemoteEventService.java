/*
 * Stand-in for the host platform's agenda remote event service (org.welvelix.agenda.service),
 * so the add-on compiles and runs here.
 */
package org.welvelix.agenda.service;

import org.welvelix.agenda.model.RemoteProvider;

/** The agenda's remote providers. */
public interface AgendaRemoteEventService {

  /** Creates or updates the provider of that name. */
  RemoteProvider saveRemoteProvider(RemoteProvider remoteProvider);
}
