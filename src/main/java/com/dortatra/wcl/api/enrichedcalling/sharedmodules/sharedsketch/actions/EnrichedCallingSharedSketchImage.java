/*
 * Draw action that places an image on the sketch. The action type and the encoding string are
 * handed to the parent constructor, and only the file store path of the image is kept here.
 */
package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedsketch.actions;

import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleDrawAction;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

@SuppressWarnings("unused")
public class EnrichedCallingSharedSketchImage extends EnrichedCallingSharedModuleDrawAction {

  private final FileStorePath mPath;

  /**
   * Only mPath is stored in this class; the encoding argument goes to the parent together with the
   * image action type.
   */
  public EnrichedCallingSharedSketchImage(final String enconding, final FileStorePath path) {
    super(EnrichedCallingSharedModuleAction.Type.TYPE_SKETCH_IMAGE, enconding);
    mPath = path;
  }

  public FileStorePath getPath() {
    return mPath;
  }
}
