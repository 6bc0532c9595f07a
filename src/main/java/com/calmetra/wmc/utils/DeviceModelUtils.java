package com.calmetra.wmc.utils;

import android.os.Build;

/**
 * Device Model utils
 */
public class DeviceModelUtils
{
	/**
	 * Build models for SAM devices
	 */
	private static String samModels[] =
	{
		"VFD 300", "VFD300", "Vodafone 300"
	};

	/**
	 * Build models for Catwoman devices
	 */
	private static String catwomanModels[] =
	{
		"VFD 610", "VFD610", "Vodafone 610"
	};

	/**
	 * Checks if the device is a SAM device
	 *
	 * @return Boolean value for result
	 */
	public static boolean isVodafoneSamDevice()
	{
		// Build.MODEL must equal a list entry ignoring case. A model with any extra prefix or
		// suffix does not match.
		boolean isVodafoneSamModel = false;

		for (String model : samModels)
		{
			if (Build.MODEL.equalsIgnoreCase(model))
			{
				isVodafoneSamModel = true;
				break;
			}
		}

		return isVodafoneSamModel;
	}

	/**
	 * Checks if the device is a Catwoman device
	 *
	 * @return Boolean value for result
	 */
	public static boolean isVodafoneCatwomanDevice()
	{
		boolean isVodafoneCatwomanModel = false;

		for (String model : catwomanModels)
		{
			if (Build.MODEL.equalsIgnoreCase(model))
			{
				isVodafoneCatwomanModel = true;
				break;
			}
		}

		return isVodafoneCatwomanModel;
	}

	/**
	 * Checks if the device is made by Samsung
	 *
	 * @return Boolean value for result
	 */
	public static boolean isSamsungDevice()
	{
		// This is an exact comparison of the manufacturer string, ignoring case. Substrings do not
		// match.
		return Build.MANUFACTURER.equalsIgnoreCase("Samsung");
	}
}
