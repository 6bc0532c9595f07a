/*
 * Callback interface that delivers a loaded list of RecentDestination entries in a single call.
 */
package com.ixvoza.glympseextension.callbacks;

import com.ixvoza.glympseextension.selectdestination.RecentDestination;

import java.util.List;

public interface DestinationsCallback {
    void onDestinationsLoaded(List<RecentDestination> destinations);
}
