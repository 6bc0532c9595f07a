/*
 * Links one map provider, one view listener and a list of layers. It forwards map-type,
 * layer-type, feature and zoom calls to the provider, and it sends the provider's taps, selections
 * and region changes to each layer in list order. It also combines the layers' follow regions into
 * new camera bounds. The forwarding methods use _provider directly, so start must run before them.
 * After stop, start must run again before the manager is used.
 */
package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

public class MapManager implements GMapManagerPrivate,
 								   GMapProviderListener,
                                   GMapLayerListener {
	private GBriroto _briroto;
	private GMapProvider _provider;
	private GMapManagerViewListener _viewListener;
	/**
	 * Holds layers in the order they were added. Each one has been started and listens to this
	 * manager; removeMapLayer and stop undo both.
	 */
	private GVector<GMapLayer> _layers;
	/**
	 * Configuration handed to every layer. It starts as a primitive holding only the speed
	 * setting, and setConfiguration replaces it rather than merging into it.
	 */
	private GPrimitive _configuration;

	public MapManager() {
        _layers = new GVector<GMapLayer>();

        GPrimitive configuration = CoreFactory.createPrimitive(2);
        configuration.put(MapConstants.CONFIGURATION_SPEED_KEY(), MapConstants.CONFIGURATION_SPEED_KPH());
        
        _configuration = configuration;		
	}

	@Override
	public void setMapManagerViewListener(GMapManagerViewListener listener) {
		_viewListener = listener;
	}

	@Override
	public void mapSizeChanged() {
		// Reframing sets camera bounds on the provider, so a size change before start or after
		// stop is ignored.
		if (null != _provider) {
			activeRegionChanged();
		}
	}
	
	@Override
	public void start(GBriroto briroto, GMapProvider provider) {
		// Cross-link the manager and the provider
		_briroto = briroto;
		_provider = provider;
		// Registers a wrapped reference so provider events come back here. stop clears it with
		// null.
		_provider.setMapProviderListener(Helpers.wrapThis(this));

		// Default camera bounds
		_provider.setCameraBounds(new MapRegion(30.0, -120.0, 45.0, -70.0));
		
		// Configure the logo
		if (null != _viewListener) {
			// Logo setup is sent only if a view listener was set before start; a listener set
			// later does not get it.
			GPrimitive config = CoreFactory.createPrimitive(2);
			config.put(MCP.LOGO_TYPE_KEY(), 1L);
			config.put(MapConstants.LOGO_POSITION_KEY(), _provider.getPreferredLogoPosition());
			config.put(MapConstants.LOGO_PACKED_SIZE_KEY(), 90029L);
			config.put(MapConstants.LOGO_PACKED_PADDING_KEY(), 4000L);
			config.put(MapConstants.LOGO_ALPHA_KEY(), 100L);		
			_viewListener.configureLogo(config);
		}
	}

	@Override
	public void stop() {
		// Shut down all monitoring
		int layerCount = _layers.length();
		// Each layer is stopped and its listener link cleared before the list is emptied.
		for (int i = 0; i < layerCount; i++) {
			GMapLayer layer = _layers.at(i);
			layer.stop();
			layer.setLayerListener(null);
		}
		_layers.removeAllElements();

		// Cross-unlink the manager and the provider
		_viewListener = null;
		if (null != _provider) {
			_provider.setMapProviderListener(null);
			_provider = null;
		}
		if (null != _briroto) {
			_briroto = null;
		}
	}

	@Override
	public void setConfiguration(GPrimitive configuration) {
		_configuration = configuration;
		
		// Adjust some of the configuration values
		GPrimitive padding = _configuration.get(CoreFactory.createString("padding"));
		if (null != padding) {
			_provider.setPadding(padding);
		}
		
		GPrimitive logo = _configuration.get(MapConstants.CONFIGURATION_LOGO_KEY());
		if (null != logo) {
			// Logo alpha is only raised, never lowered: 30 becomes 50, while 80 or a missing key
			// is left unchanged.
			if (logo.hasKey(MapConstants.LOGO_ALPHA_KEY()) && logo.getLong(MapConstants.LOGO_ALPHA_KEY()) < 50L) {
				logo.put(MapConstants.LOGO_ALPHA_KEY(), 50L);
			}
			
			if (null != _viewListener) {
				_viewListener.configureLogo(logo);
			}
		}

		// Propagate the configuration
		int layerCount = _layers.length();
		// Every current layer gets the new configuration; layers added later get it in
		// addMapLayer.
		for (int i = 0; i < layerCount; i++) {
			GMapLayer layer = _layers.at(i);
			layer.setConfiguration(_configuration);
		}
	}

	@Override
	public GMapAnnotation createAnnotation(int type) {
		// Yields null instead of failing when no provider is linked, as does createPath.
		return (null != _provider) ? _provider.createAnnotation(type) : null;
	}
	
	@Override
	public GMapPath createPath(int type) {
		return (null != _provider) ? _provider.createPath(type) : null;
	}
	
	@Override
	public boolean isMapTypeSupported(int type) {
		return _provider.isMapTypeSupported(type);
	}

	@Override
	public void setMapType(int type) {
		_provider.setMapType(type);
		
		// Update the logo type
		if (null != _viewListener) {
			GPrimitive config = CoreFactory.createPrimitive(2);
			// Map type 1 gives logo type 1, and types 2 and 3 both give logo type 2. Any other
			// type still sends an empty config to the listener.
			if (1 == type) {
				config.put(MCP.LOGO_TYPE_KEY(), 1L);
			} else if (2 == type) {
				config.put(MCP.LOGO_TYPE_KEY(), 2L);
			} else if (3 == type) {
				config.put(MCP.LOGO_TYPE_KEY(), 2L);
			}
			_viewListener.configureLogo(config);
		}
	}
	
	@Override
	public int getMapType() {
		return _provider.getMapType();
	}

	@Override
	public boolean isLayerTypeSupported(int type) {
		return _provider.isLayerTypeSupported(type);
	}

	@Override
	public void setLayerTypeEnabled(int type, boolean enable) {
		_provider.setLayerTypeEnabled(type, enable);
	}

	@Override
	public boolean isLayerTypeEnabled(int type) {
		return _provider.isLayerTypeEnabled(type); 	
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		return _provider.isFeatureSupported(feature);
	}

	@Override
	public void setFeatureEnabled(int feature, boolean enable) {
		_provider.setFeatureEnabled(feature, enable);
		
		// Update the logo position if that's the feature that changed
		if (null != _viewListener) {
			GPrimitive config = CoreFactory.createPrimitive(2);
			// Only feature 1 adds a logo position, read from the provider after the change. Other
			// features send an empty config.
			if (1 == feature) {
				config.put(MapConstants.LOGO_POSITION_KEY(), _provider.getPreferredLogoPosition());
			}
			_viewListener.configureLogo(config);
		}
	}
	
	@Override
	public boolean isFeatureEnabled(int feature) {
		return _provider.isFeatureEnabled(feature);
	}
	
	@Override
	public void addMapLayer(GMapLayer layer) {
		// Set up a link between this layer and us
		layer.start(_briroto, _provider);
		layer.setLayerListener(Helpers.wrapThis(this));
		layer.setConfiguration(_configuration);

		// Add it to our list
		_layers.addElement(layer);
	}
	
	@Override
	public void removeMapLayer(GMapLayer layer) {
		// Shut it down and remove our link
		layer.stop();
		layer.setLayerListener(null);

		// Remove it from our list
		_layers.removeElement(layer);
	}
	
	@Override
	public void setMapRegion(GMapRegion region) {
		_provider.setCameraBounds(region);
	}

	@Override
	public void zoomIn() {
		int layerCount = _layers.length();
		for (int i = 0; i < layerCount; i++) {
			_layers.at(i).setFollowingMode(1);
		}
		_provider.zoomIn();
	}

	@Override
	public void zoomOut() {
		int layerCount = _layers.length();
		for (int i = 0; i < layerCount; i++) {
			_layers.at(i).setFollowingMode(1);
		}
		_provider.zoomOut();
	}

	@Override
	public void annotationWasSelected(GMapAnnotation annotation) {
		// Propagate the change
		int layerCount = _layers.length();
		for (int i = 0; i < layerCount; i++) {
			GMapLayer layer = _layers.at(i);
			layer.annotationWasSelected(annotation);
		}
	}

	@Override
	public void locationWasTapped(GLatLng latLng) {
		// Propagate the change
		int layerCount = _layers.length();
		for (int i = 0; i < layerCount; i++) {
			GMapLayer layer = _layers.at(i);
			layer.locationWasTapped(latLng);
		}
	}

	@Override
	public void mapRegionWasChanged(boolean immediate) {
		// Propagate the change
		int layerCount = _layers.length();
		for (int i = 0; i < layerCount; i++) {
			GMapLayer layer = _layers.at(i);
			layer.mapRegionWasChanged(immediate);
		}
	}

	@Override
	public void userMapMovement() {
		// Propagate the change
		int layerCount = _layers.length();
		for (int i = 0; i < layerCount; i++) {
			GMapLayer layer = _layers.at(i);
			layer.userMapMovement();
		}
	}
	
	@Override
	public void activeRegionChanged() {
		// Combine the follow regions of all layers
		double tlLat = 91.0;
		double tlLng = 181.0;
		double brLat = -91.0;
		double brLng = -181.0;
		boolean valid = false;
		int layerCount = _layers.length();
		for (int i = 0; i < layerCount; i++) {
			GMapLayer layer = _layers.at(i);
			GMapRegion region = layer.getFollowRegion();
			if (null != region) {
				// Builds the smallest bounding box over all regions. For example, (10,20)-(15,25)
				// and (12,18)-(20,22) give bottom-left (10,18) and top-right (20,25). Despite
				// their names, tlLat and tlLng hold the bottom-left minima.
				tlLat = Math.min(tlLat, region.getBottomLeft().getLatitude());
				tlLng = Math.min(tlLng, region.getBottomLeft().getLongitude());
				brLat = Math.max(brLat, region.getTopRight().getLatitude());
				brLng = Math.max(brLng, region.getTopRight().getLongitude());
				valid = true;
			}
		}

		// Frame the combined region if any layer had one
		if (valid) {
			// If no layer returns a region, the camera keeps its current bounds.
			_provider.setCameraBounds(new MapRegion(tlLat, tlLng, brLat, brLng));
		}
	}

	@Override
	public void showView(int viewId, GPrimitive params) {
		// Handle alternate payload cases here
		if (null != _viewListener) {
			// For view 2 with an invite code, a URL made from a fixed prefix plus the code is
			// added to params before they are forwarded. With no view listener, nothing is shown.
			if (2 == viewId && null != params) {
				String inviteCode = params.getString(MCP.ALT_VIEW_KEY_INVITE_CODE());
				if (null != inviteCode) {
					String urlLocation = Helpers.staticString("sandbox.tracker.example/") + inviteCode;
					params.put(MCP.ALT_VIEW_KEY_URL(), urlLocation);
				}
			}

			_viewListener.showView(viewId, params);
		}
	}
}
