/*
 * Holds the parts of one reverse-geocoded address, builds a short display string from them, and
 * reports their total byte length so a byte-bounded cache can weigh each entry.
 */
package com.calmetra.wmc.location.geocode;

import android.text.TextUtils;

/**
 * Class that stores geocode address.
 *
 */
public class GeocodeAddress {

	private String formattedAddress;
	private String streetNumber;
	private String route;
	private String locality;
	private String administrativeAreaLevel1;
	private String country;
	private String postalCode;

	/**
	 * Adds the default-charset byte length of each non-empty field; null or empty fields add
	 * nothing, so a fresh object weighs 0. Example: route "Main St" (7 bytes) plus postalCode
	 * "12345" (5 bytes) gives 12.
	 */
	public int getSize() {
		int size = 0;

		if (!TextUtils.isEmpty(formattedAddress)) {
			size += formattedAddress.getBytes().length;
		}
		if (!TextUtils.isEmpty(streetNumber)) {
			size += streetNumber.getBytes().length;
		}
		if (!TextUtils.isEmpty(route)) {
			size += route.getBytes().length;
		}
		if (!TextUtils.isEmpty(locality)) {
			size += locality.getBytes().length;
		}
		if (!TextUtils.isEmpty(administrativeAreaLevel1)) {
			size += administrativeAreaLevel1.getBytes().length;
		}
		if (!TextUtils.isEmpty(country)) {
			size += country.getBytes().length;
		}
		if (!TextUtils.isEmpty(postalCode)) {
			size += postalCode.getBytes().length;
		}

		return size;
	}

	/**
	 * Example: locality set, route "Main St", streetNumber "12", postalCode "9000" gives "Main St
	 * 12, 9000". When route and street number are both empty it falls back to formattedAddress,
	 * which may itself be null, and no postal code is added.
	 */
	public String getAddress() {
		String address;

		// If there's no locality information, return formatted address.
		if (TextUtils.isEmpty(locality)) {
			address = formattedAddress;
		}
		// Locality present, build address from route and street number
		else {
			// A null route becomes "" so the concatenations below never produce the text "null".
			address = route == null ? "" : route;

			// The space goes in only when both parts exist, so a lone street number has no leading
			// space.
			if (!TextUtils.isEmpty(address)
					&& !TextUtils.isEmpty(streetNumber)) {
				address = address + " ";
			}

			if (!TextUtils.isEmpty(streetNumber)) {
				address = address + streetNumber;
			}

			if (TextUtils.isEmpty(address)) {
				address = formattedAddress;
			} else {
				// Add zip code if present on address
				if (!TextUtils.isEmpty(postalCode)) {
					address = address + ", " + postalCode;
				}
			}
		}
		return address;
	}

	/**
	 * Method that allows get the locality information.
	 * 
	 * @return The locality information.
	 */
	public String getLocality() {
		return locality;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setAdministrativeAreaLevel1(String administrativeAreaLevel1) {
		this.administrativeAreaLevel1 = administrativeAreaLevel1;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

}
