package com.calmetra.wmc.location.geocode;

/**
 * Called with the geocoder result to inform information about
 * address coordinates. 
 *
 */
public interface GeocodeCallback {
	
	/**
	 * Called when geocoder async task result.
	 * 
	 * @param response
	 *            - GeocodeAddress from geocoder.
	 */
	public void onResult(GeocodeAddress response);
}
