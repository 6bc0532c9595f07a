package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedmap.actions;

import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;

import java.util.UUID;

/**
 * Represents a marker to be displayed in the shared map
 */
@SuppressWarnings("unused")
public class EnrichedCallingSharedMapMarker extends EnrichedCallingSharedMapMarkerAction {

  private final String mTitle;
  private final String mSnippet;
  private final GeoURI mPosition;

  /**
   * Constructor with parameters
   * 
   * @param position The location of the marker
   * @param title The title of the marker
   * @param snippet The snippet of the marker
   */
  public EnrichedCallingSharedMapMarker(final GeoURI position, final String title, final String snippet) {
    // Every public construction draws a new random UUID as the marker id. Two markers with the
    // same position, title and snippet therefore still get distinct ids.
    this(UUID.randomUUID().toString(), position, title, snippet);
  }

  /**
   * Being private, this constructor means ids come only from the UUID above.
   */
  private EnrichedCallingSharedMapMarker(final String id, final GeoURI position, final String title, final String snippet) {
    super(EnrichedCallingSharedModuleAction.Type.TYPE_MAP_MARKER, id);

    mTitle = title;
    mSnippet = snippet;
    mPosition = position;
  }

  public GeoURI getPosition() {
    return mPosition;
  }

  public String getSnippet() {
    return mSnippet;
  }

  public String getTitle() {
    return mTitle;
  }
}
