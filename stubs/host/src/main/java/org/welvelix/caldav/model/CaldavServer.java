/*
 * Stand-in for the host platform's CalDAV connector model (org.welvelix.caldav.model),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.model;

/** A registered CalDAV server: one row of the host's server registry. */
public class CaldavServer {

  private String       name;

  private String       serverUrl;

  private boolean      active;

  /** Comma-separated iCalendar properties ignored when comparing events. */
  private String       ignoredProperties;

  /** Comma-separated iCalendar properties dropped before writing events. */
  private String       droppedProperties;

  private MirrorTarget mirrorTarget;

  private WriteChannel writeChannel;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public String getIgnoredProperties() {
    return ignoredProperties;
  }

  public void setIgnoredProperties(String ignoredProperties) {
    this.ignoredProperties = ignoredProperties;
  }

  public String getDroppedProperties() {
    return droppedProperties;
  }

  public void setDroppedProperties(String droppedProperties) {
    this.droppedProperties = droppedProperties;
  }

  public MirrorTarget getMirrorTarget() {
    return mirrorTarget;
  }

  public void setMirrorTarget(MirrorTarget mirrorTarget) {
    this.mirrorTarget = mirrorTarget;
  }

  public WriteChannel getWriteChannel() {
    return writeChannel;
  }

  public void setWriteChannel(WriteChannel writeChannel) {
    this.writeChannel = writeChannel;
  }
}
