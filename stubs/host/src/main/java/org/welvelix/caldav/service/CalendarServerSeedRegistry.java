/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.service),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.caldav.plugin.CalendarServerSeed;

/** The server seeds the host knows, read in order at every lookup. */
public class CalendarServerSeedRegistry {

  private final ObjectProvider<CalendarServerSeed> seeds;

  public CalendarServerSeedRegistry(ObjectProvider<CalendarServerSeed> seeds) {
    this.seeds = seeds;
  }

  /** The seeds in order, the first of each id only. */
  public List<CalendarServerSeed> effectiveSeeds() {
    Set<String> ids = new HashSet<>();
    List<CalendarServerSeed> effective = new ArrayList<>();
    // orderedStream, not stream: registration order must not decide.
    seeds.orderedStream().filter(seed -> ids.add(seed.id())).forEach(effective::add);
    return effective;
  }
}
