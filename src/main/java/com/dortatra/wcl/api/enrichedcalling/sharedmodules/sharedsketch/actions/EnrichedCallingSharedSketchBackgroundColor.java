/*
 * Draw action that sets the sketch background to one colour. The constructor passes the
 * background-colour action type to the parent and keeps the colour, which getColor returns
 * unchanged.
 */
package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedsketch.actions;

import com.dortatra.wcl.api.enrichedcalling.sharedmodules.EnrichedCallingSharedModulesColor;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleDrawAction;

@SuppressWarnings("unused")
public class EnrichedCallingSharedSketchBackgroundColor extends EnrichedCallingSharedModuleDrawAction {

  private final EnrichedCallingSharedModulesColor mColor;

  /**
   * The colour is stored as given, with no null check, and cannot be replaced after construction.
   */
  public EnrichedCallingSharedSketchBackgroundColor(final EnrichedCallingSharedModulesColor color) {
    super(EnrichedCallingSharedModuleAction.Type.TYPE_SKETCH_BACKGROUND_COLOR);
    mColor = color;
  }

  public EnrichedCallingSharedModulesColor getColor() {
    return mColor;
  }
}
