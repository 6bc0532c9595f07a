package com.calmetra.wmc.control;

/**
 * Holds the lazily created control manager instance.
 */
public class ControlManager {

	/**
	 * Volatile so the double-checked lock below never publishes a half-built instance to other
	 * threads.
	 */
	private static volatile ControlManagerImpl impl = null;
	/**
	 * Gets the instance of the ControlManager
	 * 
	 * @return CoreSessionController
	 */
	public static CoreSessionController getInstance() {

		if (impl == null) {
			synchronized (ControlManager.class) {
				if (impl == null) {
					impl = new ControlManagerImpl();
				}
			}
		}
		return impl;
	}
}
