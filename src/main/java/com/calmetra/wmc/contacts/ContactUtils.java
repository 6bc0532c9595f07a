/*
 * Small helpers: contact name enums, building int sets, and mapping filters to sources.
 */
package com.calmetra.wmc.contacts;

import java.util.LinkedHashSet;

public class ContactUtils {

	public enum ContactNameField {
		FIRST_NAME, SURNAME
	}

	public enum ContactNameOrder {
		FIRST_NAME_FIRST, SURNAME_FIRST
	}

	/**
	 * Keeps insertion order, drops duplicates and skips -1 values.
	 */
	public static LinkedHashSet<Integer> toSet(final int... elements) {
		final LinkedHashSet<Integer> retVal = new LinkedHashSet<Integer>(
				elements.length);
		for (int element : elements) {
			if (element != -1) {
				retVal.add(element);
			}
		}

		return retVal;
	}

	public static int getSourceByFilter(int filter) {
		// Maps 5 to 1 and 11 to 2; any other value maps to 0.
		return filter == 5 ? 1 : filter == 11 ? 2 : 0;
	}

	public static boolean fromAndroid(int filter) {
		return getSourceByFilter(filter) == 0;
	}

}
