package com.dortatra.wcl;

/**
 * Utility class that may be used to extract extension-specific data from full external capabilities associated with entity's UID
 */
public class CapabilityExtensionsUtils {
	/**
	 * Returns array of content types supported by entity associated with the specified Capabilities instance
	 * @param capabilities capabilities instance
	 * @return array of content types, empty if no data found or entity has no such capabilities
	 */
	public static String[] getContentTypes(Capabilities capabilities) {
		// capabilities must be non-null. A missing feature gives null, which is handled below.
		Feature contentTypesFeature = capabilities.getFeature(CapabilityExtensionsDefinitions.FeatureExtensionContentTypesDescriptor);
		String[] values;
		
		// The isEmpty check matters because "".split(",") yields [""], one empty entry rather than
		// none.
		if ((contentTypesFeature != null) && !contentTypesFeature.getFeatureTag().second.isEmpty())
		{
			// Values are comma-separated. For "a,b" this gives ["a","b"]. String.split drops
			// trailing empties, so "a,," gives ["a"].
			values = contentTypesFeature.getFeatureTag().second.split(",");
		
			for (int index = 0; index < values.length; index++)
			{
				// Each entry is unescaped after splitting, so an escaped comma inside a value does
				// not split it.
				values[index] = URIUtils.UnescapeUri(values[index]);
			}
		}
		else
		{
			values = new String[]{};
		}

		return values;
	}
}
