/*
 * Stand-in for the host platform's organization service
 * (org.welvelix.services.organization), so the add-on compiles and runs here.
 */
package org.welvelix.services.organization;

/** The platform's users. */
public interface OrganizationService {

  /** The value of {@code attribute} in the profile of {@code userName}, or {@code null}. */
  String getUserAttribute(String userName, String attribute);
}
