/*
 * Declares the view and presenter sides of the set-destination screen. The view receives place
 * search results, past destinations and current destinations, while the presenter starts a search
 * and starts or stops location updates.
 */
package com.ixvoza.glympseextension.selectdestination;

import com.briroto.android.api.GPlaceSearchResult;
import com.ixvoza.glympseextension.database.Destination;
import com.ixvoza.glympseextension.base.MvpView;

import java.util.ArrayList;
import java.util.List;

public interface SetDestinationContract {

    /**
     * Each method receives one kind of list to display: search results, past destinations, or
     * current destinations.
     */
    interface View2 extends MvpView {

        void showSearchResults(ArrayList<GPlaceSearchResult> results);

        void showHistory(List<Destination> resultList);

        void showCurrentDestinations(List<RecentDestination> destinationList);
    }

    /**
     * Extends the base presenter contract with the search and location update calls the screen
     * makes.
     */
    interface Presenter<V extends MvpView> extends com.ixvoza.glympseextension.base.Presenter<V> {

        void search(String s);

        void startLocationUpdates();

        void stopLocationUpdates();
    }
}
