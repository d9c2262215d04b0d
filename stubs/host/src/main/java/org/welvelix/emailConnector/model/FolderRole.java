/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.Locale;
import java.util.Map;

/** The special use of a mail folder. */
public enum FolderRole {
  SENT,
  TRASH,
  JUNK,
  DRAFTS,
  ARCHIVE;

  private static final Map<String, FolderRole> USUAL_NAMES = Map.of("sent", SENT, "trash", TRASH,
      "junk", JUNK, "drafts", DRAFTS, "archive", ARCHIVE, "archives", ARCHIVE);

  /** The role a folder's whole name usually stands for, in any case, or null. */
  public static FolderRole ofUsualName(String fullName) {
    return fullName == null ? null : USUAL_NAMES.get(fullName.trim().toLowerCase(Locale.ROOT));
  }
}
