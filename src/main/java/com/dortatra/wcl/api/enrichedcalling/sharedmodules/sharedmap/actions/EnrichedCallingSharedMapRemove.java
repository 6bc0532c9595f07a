package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedmap.actions;

import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;

@SuppressWarnings("unused")
public class EnrichedCallingSharedMapRemove extends EnrichedCallingSharedMapMarkerAction {

  /**
   * Constructor with parameters
   * 
   * @param markerId The ID of the marker to be removed. Unique ID obtained from the
   *          EnrichedCallingSharedMapMarker element to be removed
   */
  public EnrichedCallingSharedMapRemove(final String markerId) {
    // Only stores the id, which must equal getMarkerId() of the marker to remove. No position or
    // title travels with it.
    super(EnrichedCallingSharedModuleAction.Type.TYPE_MAP_REMOVE, markerId);
  }
}
