/*
 * Connects the set-destination screen to the shared API by passing itself as the callback for each
 * request. search hands the text to sendInviteMessage, startLocationUpdates asks for tickets, and
 * stopLocationUpdates registers itself as the arrival listener. Each callback casts the attached
 * view to View2 and forwards its list: places to showSearchResults, tickets to showHistory,
 * destinations to showCurrentDestinations. A NullPointerException during forwarding is caught and
 * printed, so that result is dropped.
 */
package com.ixvoza.glympseextension.selectdestination;

import com.briroto.android.api.GPlaceSearchResult;
import com.ixvoza.glympseextension.callbacks.DestinationsCallback;
import com.ixvoza.glympseextension.callbacks.PlacesCallback;
import com.ixvoza.glympseextension.callbacks.TicketsCallback;
import com.ixvoza.glympseextension.database.Destination;
import com.ixvoza.glympseextension.base.BasePresenter;
import com.ixvoza.glympseextension.base.MvpView;

import java.util.ArrayList;
import java.util.List;

class SetDestinationPresenter<V extends MvpView> extends BasePresenter<V> implements DestinationsCallback, TicketsCallback, PlacesCallback, SetDestinationContract.Presenter<V> {

    @Override
    public void start() {
    }

    @Override
    public void search(String s) {

        try {
            // The presenter is passed as the callback; a NullPointerException, such as when
            // getBrirotoApi returns null, is caught and printed, so the search ends without a
            // result.
            getBrirotoApi().sendInviteMessage(this, s);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlacesFound(ArrayList<GPlaceSearchResult> list) {

        // If getView returns null the cast call throws, and the catch drops these results instead
        // of crashing.
        try {
            ((SetDestinationContract.View2) getView()).showSearchResults(list);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestinationsLoaded(List<RecentDestination> list) {

        try {
            ((SetDestinationContract.View2) getView()).showCurrentDestinations(list);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startLocationUpdates() {
        // The cast fixes which callback type the API gets, since this presenter implements
        // several; the tickets come back through onTicketsReceived.
        getBrirotoApi().loadTickets((TicketsCallback) this);
    }

    @Override
    public void onTicketsReceived(List<Destination> resultList) {

        // Tickets are shown as the destination history.
        try {
            ((SetDestinationContract.View2) getView()).showHistory(resultList);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopLocationUpdates() {
        // Registers this presenter as the DestinationsCallback, whose onDestinationsLoaded
        // forwards current destinations to the view.
        getBrirotoApi().setArrivalListener((DestinationsCallback) this);
    }
}
