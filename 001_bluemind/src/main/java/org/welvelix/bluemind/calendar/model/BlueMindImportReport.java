package org.welvelix.bluemind.calendar.model;

import java.util.List;

/**
 * What a BlueMind import reported: the identifiers it registered and their count.
 */
public record BlueMindImportReport(List<String> uids, int total) {

  /** Whether the report registered the given identifier (case-insensitive). */
  public boolean imported(String uid) {
    // A null uid is never reported as imported. Only the list is searched, not total.
    return uid != null && uids.stream().anyMatch(uid::equalsIgnoreCase);
  }

}
