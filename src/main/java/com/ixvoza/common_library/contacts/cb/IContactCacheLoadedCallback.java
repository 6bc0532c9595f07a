package com.ixvoza.common_library.contacts.cb;

/**
 * Callback interface to be implemented by instances which want to be notified on the end of loading
 * the contacts cache.
 */
public interface IContactCacheLoadedCallback{

	/**
	 * Method that gets called when the contact cache is loaded.
	 */
	void onCacheLoaded();
}
