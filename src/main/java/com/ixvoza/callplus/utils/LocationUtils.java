/*
 * Reverse-geocodes a latitude/longitude into display text, builds static map image URLs, and
 * checks whether a location provider is turned on. Each reverse lookup asks the platform Geocoder
 * for at most one address, routes any exception to a shared logging helper, and formats the first
 * result either as one comma-separated line or as a street title plus a "locality, country"
 * subtitle. The four async variants run the lookup in an AsyncTask's background step and deliver
 * the text on the UI thread, either straight into TextViews or through AddressLoadedCallcback. The
 * synchronous variant does the same lookup on the caller's thread.
 */
package com.ixvoza.callplus.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.bitmap.BitmapCache;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.utils.LocationHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Utility functions available to multiple classes dealing with Location or
 * address.
 * 
 */
public class LocationUtils {

	/**
	 * Receives the formatted address on the UI thread from onPostExecute; the single-line variant
	 * always passes an empty subtitle.
	 */
	public static interface AddressLoadedCallcback {
		public void onAddressLoaded(String address, String subtitle);
	}

	public static final String LOGTAG = LocationUtils.class.getName();

	/**
	 * Fills tvAddress with "street, locality, country" once the background lookup finishes;
	 * tvTitle may be null and is only filled when it is still empty.
	 */
	public static void setAsynchLocationAddressTextSingleLine(final Context context, final TextView tvAddress, final TextView tvTitle, LatLng loc) {
		AsyncTask<LatLng, Void, String> addressLoaderTask = new AsyncTask<LatLng, Void, String>() {

			@Override
			protected String doInBackground(LatLng... params) {

				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				LatLng location = params[0];
				List<Address> addresses = null;

				try {
					Logger.d(LOGTAG, "Using Geocoder to get address from Location");
					// A max result count of 1 means only the first match returned by the geocoder
					// is ever formatted.
					addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
				} catch (Exception ex) {
					// On failure addresses stays null, so the formatter falls back to the "..."
					// placeholder instead of leaving the view blank.
					handleGetLocationGeocoderErrors(location.latitude, location.longitude, ex);
				}

				return formatAddressSingleLine(addresses);
			}

			protected void onPostExecute(String address) {
				try {
					tvAddress.setText(address);
					if (tvTitle != null) {
						// An existing title is kept; the address is copied into it only when
						// nothing has been set yet.
						if (TextUtils.isEmpty(tvTitle.getText())) {
							tvTitle.setText(address);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		addressLoaderTask.execute(loc);
	}
	
	/**
	 * Same lookup as the TextView variant, but hands the single-line text to the callback with ""
	 * as the subtitle.
	 */
	public static void getAsynchFormattedAddressSingleLine(final Context context, LatLng loc, final AddressLoadedCallcback addressLoadedCallcback) {
		AsyncTask<LatLng, Void, String> addressLoaderTask = new AsyncTask<LatLng, Void, String>() {

			@Override
			protected String doInBackground(LatLng... params) {

				List<Address> addresses = null;
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());

				LatLng location = params[0];
				try {
					Logger.d(LOGTAG, "Using Geocoder to get address from Location");
					addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
				} catch (Exception ex) {
					handleGetLocationGeocoderErrors(location.latitude, location.longitude, ex);
				}

				return formatAddressSingleLine(addresses);
			}

			protected void onPostExecute(String address) {
				try {
					addressLoadedCallcback.onAddressLoaded(address, "");
				} catch (Exception e) {
				}
			}
		};
		addressLoaderTask.execute(loc);
	}

	/**
	 * Note the parameter order differs from the single-line variant: the title view comes first
	 * and gets the street, the address view gets the "locality, country" line.
	 */
	public static void setAsynchLocationAddressTextTwoLines(final Context context, final TextView tvTitle, final TextView tvAddress, LatLng loc) {
		AsyncTask<LatLng, Void, Pair<String, String>> addressLoaderTask = new AsyncTask<LatLng, Void, Pair<String, String>>() {

			@Override
			protected Pair<String, String> doInBackground(LatLng... params) {

				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				LatLng location = params[0];
				List<Address> addresses = null;

				try {
					Logger.d(LOGTAG, "Using Geocoder to get address from Location");
					addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
				} catch (Exception ex) {
					handleGetLocationGeocoderErrors(location.latitude, location.longitude, ex);
				}

				return formatAddressTwoLines(addresses);
			}

			// The pair is never null here, since formatAddressTwoLines returns ("", "") when
			// nothing was found.
			protected void onPostExecute(Pair<String, String> address) {
				try {
					tvTitle.setText(address.first);
					tvAddress.setText(address.second);
				} catch (Exception e) {
				}
			}
		};
		addressLoaderTask.execute(loc);
	}

	/**
	 * Delivers the street as the callback's address and "locality, country" as its subtitle.
	 */
	public static void getAsynchFormattedAddressTwoLines(final Context context, LatLng loc, final AddressLoadedCallcback addressLoadedCallcback) {
		AsyncTask<LatLng, Void, Pair<String, String>> addressLoaderTask = new AsyncTask<LatLng, Void, Pair<String, String>>() {

			@Override
			protected Pair<String, String> doInBackground(LatLng... params) {

				List<Address> addresses = null;
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());

				LatLng location = params[0];
				try {
					Logger.d(LOGTAG, "Using Geocoder to get address from Location");
					addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
				} catch (Exception ex) {
					handleGetLocationGeocoderErrors(location.latitude, location.longitude, ex);
				}

				return formatAddressTwoLines(addresses);
			}

			protected void onPostExecute(Pair<String, String> address) {
				try {
					addressLoadedCallcback.onAddressLoaded(address.first, address.second);
				} catch (Exception e) {
				}
			}
		};
		addressLoaderTask.execute(loc);
	}
	
	/**
	 * Runs the Geocoder on the calling thread and blocks until it returns, so the caller chooses
	 * the thread; on failure or no match it yields ("", "").
	 */
	public static Pair<String,String> getSynchFormattedAddress(final Context context, double lat, double longi) {
			List<Address> addresses = null;
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			
			try {
				Logger.d(LOGTAG, "Using Geocoder to get address from Location");
				addresses = geocoder.getFromLocation(lat, longi, 1);
			} catch (Exception ex) {
				handleGetLocationGeocoderErrors(lat, longi, ex);
			}

			return formatAddressTwoLines(addresses);
	}

	/**
	 * Only IOException and IllegalArgumentException are logged (the latter with the coordinates,
	 * for example values outside the latitude range -90..90); any other exception type passes
	 * without a log entry.
	 */
	private static void handleGetLocationGeocoderErrors(double lat, double longi, Exception ex) {
		if (ex instanceof IOException) {
			Logger.e(LOGTAG, "IO Exception in getFromLocation()");
		} else if (ex instanceof IllegalArgumentException) {
			String errorString = "Illegal arguments " + Double.toString(lat) + " , " + Double.toString(longi) + " passed to address service";
			Logger.e(LOGTAG, errorString, ex);
		}
	}

	/**
	 * Get the service url to get map for the specified location, with the
	 * specified size and zoom.
	 * 
	 * @return the url to get the map for the specified location
	 */
	public static String getImageUrlForTheLocation(Pair<Double, Double> loc, int mapWidth, int mapHeight, int zoomLevel) {
		// For loc (45.0, 9.0) with the defaults this builds
		// "...staticmap?zoom=15&size=350x300&scale=2&maptype=roadmap&markers=45.0,9.0&key="
		// followed by the key read from the common library's app API interface.
		String url = "https://maps.googleapis.com/maps/api/staticmap?zoom=" + zoomLevel + "&size=" + mapWidth + "x" + mapHeight + "&scale=2&maptype=roadmap" +
							"&markers=" + loc.first + "," + loc.second+	"&key="
							+ COMLibImpl.getMPlusCommonApp().getAppAPIInterface().getStaticMapsApiKey();
		return url;
	}

	/**
	 * 
	 * @param loc is a {@link Pair} of latitude and longitude
	 * @return Image url with default zoom and dimensions
	 */
	public static String getImageUrlForTheLocation(Pair<Double, Double> loc) {
		// Defaults to zoom 15 and, through the next overload, a 350x300 image.
		return getImageUrlForTheLocation(loc, 15);
	}

	/**
	 * @param loc is a {@link Pair} of latitude and longitude
	 * @param zoom value for the image to be returned.
	 * @return Image url with specified zoom value and defaults dimensions
	 */
	public static String getImageUrlForTheLocation(Pair<Double, Double> loc, int zoom) {
		// Width 350 and height 300 are the default dimensions used by both shorter overloads.
		return getImageUrlForTheLocation(loc, 350, 300, zoom);
	}

	/**
	 * @param loc is a {@link Pair} of latitude and longitude
	 * @return Image url with dimensions specified for height and width and
	 *         defaults for zoom
	 */
	public static String getImageUrlForTheLocation(Pair<Double, Double> loc, int width, int height) {
		return getImageUrlForTheLocation(loc, width, height, 15);
	}

	/**
	 * 
	 * @param ctx {@link Context}
	 * @return {@link CustomImageLoader} to download the map image
	 */
	public static CustomImageLoader getImageLoaderForTheLocation(Context ctx) {
		// A new loader is created on each call, but it is built from the shared request queue and
		// bitmap cache obtained for the context.
		return new CustomImageLoader(Utility.getImageLoaderRequestQueue(ctx), BitmapCache.getBitmapCache(ctx));
	}

	private static String formatAddressSingleLine(List<Address> addresses) {
		// "..." is what the single-line callers show when the geocoder failed or returned no
		// match.
		String address = "...";

		if (addresses != null && addresses.size() > 0) {
			address = formatAddressSingleLine(addresses.get(0));
		}
		return address;
	}

	/**
	 * Gives "street, locality, country", with an empty part for each one that is missing.
	 */
	static String formatAddressSingleLine(Address addr) {
		String street = getAddressStreet(addr);

		// Missing parts become empty strings but keep their separators, so street "Main St 1", no
		// locality and country "Italy" give "Main St 1, , Italy".
		return String.format("%s, %s, %s",
				TextUtils.isEmpty(street) ? "" : street,
						addr.getLocality() != null ? addr.getLocality() : "",
						addr.getCountryName() != null ? addr.getCountryName() : "");
	}
	
	private static Pair<String,String> formatAddressTwoLines(List<Address> addresses) {
		Pair<String,String> address = null;
		
		if (addresses != null && addresses.size() > 0) {
			Address addr = addresses.get(0);
			String title = getAddressStreet(addr);
			// The comma is attached to the locality, so "Rome" and "Italy" give "Rome, Italy",
			// while a missing locality leaves a leading space as in " Italy".
			String subtitle = String.format("%s %s",
					addr.getLocality() != null ? addr.getLocality() + "," : "",
							addr.getCountryName() != null ? addr.getCountryName() : ""
							);
			address = new Pair<String,String>(title,subtitle);
		}else{
			// An empty pair rather than null lets callers read first and second without a null
			// check.
			address = new Pair<String,String>("","");
		}
		
		return address;
	}

	public static boolean isLocationServiceAvailable(Context context, boolean displayToast) {
		boolean result = true;

		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		boolean network_enabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		boolean gps_enabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Reports unavailable only when both the network and the GPS providers are disabled;
		// either one alone is enough for true.
		if (!network_enabled && !gps_enabled) {
			// notify user

			Logger.d(
					LOGTAG,
					(network_enabled ? "Network " : "") + (gps_enabled ? "GPS " : "")
							+ " location provider is not available");
			result = false;
			// The toast is optional so callers that only probe availability can stay silent.
			if (displayToast) {
				Toast.makeText(context,
						context.getString(R.string.c_gps_loc_disabled),
						Toast.LENGTH_SHORT).show();
			}
		}

		return result;
	}
	
	/**
	 * Delegates to the common library helper so both modules extract the street the same way.
	 */
	public static String getAddressStreet(Address addr) {
		return LocationHelper.getAddressStreet(addr);
	}
}
