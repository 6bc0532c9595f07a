/*
 * Base for map draw actions that refer to one marker by its identifier. Subclasses pass their own
 * action type up to the draw-action parent, and the marker id they supply is kept here and
 * returned by getMarkerId.
 */
package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedmap.actions;

import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleDrawAction;

@SuppressWarnings("unused")
public abstract class EnrichedCallingSharedMapMarkerAction extends EnrichedCallingSharedModuleDrawAction {

  private final String mMarkerId;

  /**
   * The id is stored as given, with no null or empty check.
   */
  public EnrichedCallingSharedMapMarkerAction(final EnrichedCallingSharedModuleAction.Type type, final String markerId) {
    super(type);
    mMarkerId = markerId;
  }

  /**
   * Identifier of this map marker
   * 
   * @return MarkerID of this marker
   */
  public String getMarkerId() {
    return mMarkerId;
  }
}
