/*
 * Stand-in for the host platform's CalDAV server service (org.welvelix.caldav.service),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.service;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.welvelix.agenda.model.RemoteProvider;
import org.welvelix.agenda.service.AgendaRemoteEventService;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.ServerQuirk;
import org.welvelix.caldav.plugin.CalendarServerSeed;
import org.welvelix.caldav.storage.CaldavServerStorage;

/** The registered CalDAV servers. */
public class CaldavServerService {

  /** The agenda remote provider of the CalDAV connector. */
  public static final String REMOTE_PROVIDER_NAME = "agenda.caldavCalendar";

  @Autowired
  private CaldavServerStorage        caldavServerStorage;

  @Autowired
  private CaldavServerUrlValidator   caldavServerUrlValidator;

  @Autowired
  private AgendaRemoteEventService   agendaRemoteEventService;

  @Autowired
  private CalendarServerSeedRegistry calendarServerSeedRegistry;

  /** The server of the given id, or {@code null}. */
  public CaldavServer resolveServer(Long id) {
    return id == null ? null : caldavServerStorage.getServerById(id);
  }

  /**
   * On a fresh install, stores one row per seed under the CalDAV remote provider; a row whose URL the
   * validator refuses is stored inactive. The agenda offers the provider once a row is active.
   */
  public void seedDefaultServers() {
    if (caldavServerStorage.countServers() > 0) {
      return;
    }
    // The rows below belong to the provider, so it exists before them, offered to no one yet.
    agendaRemoteEventService.saveRemoteProvider(new RemoteProvider(REMOTE_PROVIDER_NAME, false));
    boolean anyActive = false;
    for (CalendarServerSeed seed : calendarServerSeedRegistry.effectiveSeeds()) {
      CaldavServer row = new CaldavServer();
      row.setName(seed.name());
      row.setServerUrl(seed.serverUrl());
      row.setActive(accepts(seed.serverUrl()));
      List<ServerQuirk> quirks = seed.quirks();
      row.setIgnoredProperties(join(quirks, ServerQuirk::ignoredProperties));
      row.setDroppedProperties(join(quirks, ServerQuirk::droppedProperties));
      row.setMirrorTarget(seed.mirrorTarget());
      row.setWriteChannel(seed.writeChannel());
      anyActive |= caldavServerStorage.createServer(row, REMOTE_PROVIDER_NAME).isActive();
    }
    agendaRemoteEventService.saveRemoteProvider(new RemoteProvider(REMOTE_PROVIDER_NAME, anyActive));
  }

  private boolean accepts(String url) {
    try {
      caldavServerUrlValidator.validate(url);
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static String join(List<ServerQuirk> quirks, Function<ServerQuirk, List<String>> properties) {
    return quirks.stream().flatMap(quirk -> properties.apply(quirk).stream()).collect(Collectors.joining(","));
  }
}
