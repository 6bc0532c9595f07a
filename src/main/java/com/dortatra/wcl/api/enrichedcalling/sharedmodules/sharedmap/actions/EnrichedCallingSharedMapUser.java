/*
 * Carries a single position for a map-user draw action. The constructor fixes the action type
 * through the parent and stores the position, which getPosition returns.
 */
package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedmap.actions;

import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleDrawAction;

@SuppressWarnings("unused")
public class EnrichedCallingSharedMapUser extends EnrichedCallingSharedModuleDrawAction {

  /**
   * Set once in the constructor and never changed afterwards; a null position is not rejected.
   */
  private final GeoURI mPosition;

  public EnrichedCallingSharedMapUser(final GeoURI position) {
    super(EnrichedCallingSharedModuleAction.Type.TYPE_MAP_USER);
    mPosition = position;
  }

  public GeoURI getPosition() {
    return mPosition;
  }
}
