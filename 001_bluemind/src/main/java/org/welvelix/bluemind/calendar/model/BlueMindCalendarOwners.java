package org.welvelix.bluemind.calendar.model;

import java.util.Map;

import org.welvelix.caldav.plugin.CalendarOwners;

/**
 * {@link CalendarOwners} backed by BlueMind: the authenticated account and the owner of each of its
 * containers.
 */
public record BlueMindCalendarOwners(String accountUid, Map<String, String> ownerByContainerUid)
  implements CalendarOwners {

  public BlueMindCalendarOwners {
    // Copied so later changes to the caller's map do not show here. A null map, key or value
    // throws.
    ownerByContainerUid = Map.copyOf(ownerByContainerUid);
  }

}
