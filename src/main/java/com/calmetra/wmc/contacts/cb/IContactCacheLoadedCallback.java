/*
 * Single callback signalled once a contact cache has finished loading.
 */
package com.calmetra.wmc.contacts.cb;

public interface IContactCacheLoadedCallback {

    void onCacheLoaded();
}
