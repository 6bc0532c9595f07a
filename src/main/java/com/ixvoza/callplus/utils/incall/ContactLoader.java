package com.ixvoza.callplus.utils.incall;

import android.content.Context;
import android.content.Loader;
import android.net.Uri;

/**
 * Loader-shaped contact class: the constructor, registerListener and startLoading accept their
 * arguments but do nothing, so this class never invokes a listener.
 */
public class ContactLoader {

    public ContactLoader(Context context, Uri lookupUri, boolean mLoadPhotos) {

    }

    public void registerListener(int i, Loader.OnLoadCompleteListener<Contact> onLoadCompleteListener) {

    }
    public void startLoading() {

    }
}
