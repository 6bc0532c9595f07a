package com.dortatra.wcl;

import java.util.List;

/**
 * Static class for capability extensions operations support.
 */
public class CapabilityExtensionsAPI {
	/**
	 * Registers the given content type strings with the native layer. The body is native.
	 */
	public static native void registerContentTypes(List<String> contentTypes);
}
