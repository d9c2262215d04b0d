/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** A mail connector an account is set up with. */
public class EmailConnector {

  private Long id;

  private String webmailUrl;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getWebmailUrl() {
    return webmailUrl;
  }

  public void setWebmailUrl(String webmailUrl) {
    this.webmailUrl = webmailUrl;
  }
}
