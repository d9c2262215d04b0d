/*
 * Container uid, name and rights; null rights become an empty list, others an unmodifiable copy.
 */
package org.welvelix.bluemind.client.model;

import java.util.List;

public record BlueMindSharedContainer(String uid, String name, List<BlueMindAclEntry> rights){
  public BlueMindSharedContainer{
    rights=rights==null ? List.of(): List.copyOf(rights);
  }
}
