/*
 * Wraps the place search engine so a PlacesCallback receives search results. The constructor
 * fetches the engine once, start subscribes this object to its events, and search either answers
 * the callback at once with null or starts an engine search whose outcome arrives later through
 * eventsOccurred. setListener must be called before search or before any search event arrives,
 * since the callback is used without a null check.
 */
package com.ixvoza.glympseextension.core;

import android.text.TextUtils;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlaceSearchEngine;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GLocation;
import com.ixvoza.glympseextension.callbacks.PlacesCallback;
import com.ixvoza.glympseextension.util.AppLog;

import java.util.ArrayList;

/**
 * This is wrapper class for GPlaceSearchEngine.
 */
class SearchEngineManager implements GEventListener {

    private GBriroto briroto;

    final GPlaceSearchEngine searchEngine;

    private PlacesCallback listener;

    SearchEngineManager(GBriroto briroto) {
        this.briroto = briroto;
        searchEngine = briroto.getPlaceSearchEngine();
    }

    public void start() {
        searchEngine.addListener(this);
    }

    void setListener(PlacesCallback pcl) {
        listener = pcl;
    }

    /**
     * Empty or null queries, and the case where no current location is known, both report null
     * straight away without touching the engine; otherwise the result is delivered asynchronously
     * as a type 16 event.
     */
    public void search(String query) {
        if (TextUtils.isEmpty(query)) {
            listener.onPlacesFound(null);
        } else {
            GLocation gLocation = briroto.getLocationManager().getLocation();
            if (gLocation != null) {
                searchEngine.search(query, gLocation, null);
            } else {
                listener.onPlacesFound(null);
            }
        }
    }

    @Override
    public void eventsOccurred(GBriroto g, int type, int code, Object object) {
        // search state events: bit 1 carries results, bit 2 ends the search without them
        if (16 == type) {
            // A completed event hands the callback a fresh ArrayList copied from the engine's
            // result set, which is never null; the search results are cast from the event object.
            boolean completed = (code & 1) != 0;
            try {
                if (completed) {
                    ArrayList<GPlaceSearchResult> results = new ArrayList<>();
                    for (GPlaceSearchResult result : ((GPlaceSearchResults) object).getResults()) {
                        results.add(result);
                    }

                    listener.onPlacesFound(results);

                } else if ((code & 2) != 0) {
                    listener.onPlacesFound(null);
                }
            } catch (Exception e) {
                // Any failure, such as a cast error or an exception thrown by the callback, is
                // logged, and the callback is not called again for that event.
                AppLog.logWarning("SearchEngineManager",
                        "Caught exception in \"eventsOccurred()\"", e, false);
            }
        }
    }
}
