/*
 * Holds the two corner positions of a map-bounds draw action. The constructor tags the action with
 * the map-bounds type through the parent class and stores both corners, which the getters return
 * unchanged.
 */
package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedmap.actions;

import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleDrawAction;

@SuppressWarnings("unused")
public class EnrichedCallingSharedMapBounds extends EnrichedCallingSharedModuleDrawAction {

  private final GeoURI mNortheastCorner;
  private final GeoURI mSouthwestCorner;

  /**
   * Neither corner is checked for null, or for lying north-east of the other; both are stored
   * exactly as given.
   */
  public EnrichedCallingSharedMapBounds(final GeoURI northeastCorner, final GeoURI southwestCorner) {
    super(EnrichedCallingSharedModuleAction.Type.TYPE_MAP_BOUNDS);
    mNortheastCorner = northeastCorner;
    mSouthwestCorner = southwestCorner;
  }

  public GeoURI getNortheastCorner() {
    return mNortheastCorner;
  }

  public GeoURI getSouthwestCorner() {
    return mSouthwestCorner;
  }
}
