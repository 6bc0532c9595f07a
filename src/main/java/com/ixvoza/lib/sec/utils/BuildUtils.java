package com.ixvoza.lib.sec.utils;

import android.os.Build;

/** Build utilities */
public final class BuildUtils {

	/** Eclair SDK */
	private static final int	ECLAIR_SDK	= 7;

	private BuildUtils() {
	}

	/**
	 * Check the current build version
	 * 
	 * @param loggingEnabled
	 *            The flag to determine whether to log (true: enabled, false: disabled)
	 * @return The flag to determine if the build version is unsupported (true: unsupported, false: supported)
	 */
	public static boolean checkBuildVersion( boolean loggingEnabled ) {

		return checkBuildVersion( loggingEnabled, Build.VERSION.SDK );
	}

	/**
	 * Check the current build version
	 * 
	 * @param loggingEnabled
	 *            The flag to determine whether to log (true: enabled, false: disabled)
	 * @param sdkVersion
	 *            The SDK version
	 * @return The flag to determine if the build version is unsupported (true: unsupported, false: supported)
	 */
	public static boolean checkBuildVersion( boolean loggingEnabled, String sdkVersion ) {

		// Starts as unsupported so that a version string that fails to parse is also reported as
		// unsupported.
		boolean unsupported = true;

		try {

			final int sdk = Integer.parseInt( sdkVersion );

			// SDK 7 and above is supported; for example "6" returns true and "7" returns false.
			if ( sdk < ECLAIR_SDK ) {

				LogUtils.i( "SDK verison [" + sdkVersion + "] is not supported" , loggingEnabled );
			}
			else {

				unsupported = false;
			}
		}
		catch ( NumberFormatException nfe ) {

			LogUtils.i( "SDK verison [" + sdkVersion + "] is not recgonised" , loggingEnabled );
		}

		return unsupported;
	}
}
