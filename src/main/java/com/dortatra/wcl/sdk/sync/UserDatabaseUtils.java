/*
 * Builds storage key names, appending "_" and the IMSI to the base name when configured for more
 * than one user, as in "call_last_synch_" followed by the IMSI.
 */
package com.dortatra.wcl.sdk.sync;

import com.dortatra.wcl.sdk.platform.PlatformService;

public class UserDatabaseUtils {
	private static boolean singleUserDatabase = true;
	
	private UserDatabaseUtils() {
	}
	
	public static void configure(boolean singleUser) {
		singleUserDatabase = singleUser;
	}
	
	public static String getUserDatabaseWithSuffix(final String baseName) {
		String fullName = baseName;
		if (!isSingleUserDatabase()) {
			final String imsi = PlatformService.getIMSI();
			// Without an IMSI the plain base name is used, which is the same key as in single-user
			// mode.
			if (imsi != null) {
				fullName += "_" + imsi;						
			}
		}
		return fullName;
	}
	
	public static boolean isSingleUserDatabase() {
		return singleUserDatabase;
	}
}
