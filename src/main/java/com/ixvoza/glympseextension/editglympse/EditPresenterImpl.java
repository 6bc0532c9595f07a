/*
 * Connects the edit screen to the service API. Each request method calls into the API from
 * BasePresenter, passing this presenter as the callback, and each callback casts the view and
 * turns the result into a view call. Loading ends in onTicketsCollected, updating in onSuccess or
 * onFailure, and stopping in onFinished or onProgressChanged. Each method except the empty start
 * catches NullPointerException, so a null API or view makes a call print a stack trace and do
 * nothing; only updateTicket then reports a failure to the user.
 */
package com.ixvoza.glympseextension.editglympse;

import com.briroto.android.api.GTicket;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.base.BasePresenter;
import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.callbacks.ProgressCallback;
import com.ixvoza.glympseextension.callbacks.ResultCallback2;
import com.ixvoza.glympseextension.callbacks.TicketCollectionCallback;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.model.SharePoint;

import java.util.Collection;

/**
 * Realisation of {@link EditContract.EditPresenter}
 */

public class EditPresenterImpl<V extends MvpView> extends BasePresenter<V> implements ResultCallback2, ProgressCallback,
                TicketCollectionCallback, EditContract.EditPresenter<V> {

    @Override
    public void start() {

    }

    @Override
    public void onProgressChanged(int ERROR) {
        try {
            EditContract.EditView view = (EditContract.EditView) getView();
            switch (ERROR) {
                case 1001:
                    view.showError(R.string.g_no_connectivity);
                    break;
                case 1000:
                    view.showError(R.string.g_error_expiring_briroto);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        try {
            EditContract.EditView view = (EditContract.EditView) getView();
            view.finishExpired();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess() {
        try {
            EditContract.EditView view = (EditContract.EditView) getView();
            view.finishEdited();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int ERROR) {
        try {
            EditContract.EditView view = (EditContract.EditView) getView();
            switch (ERROR) {
                case 1001:
                    view.showError(R.string.g_no_connectivity);
                    break;
                case 1000:
                    view.showError(R.string.g_ticket_modification_failed);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadTicket(ShareIntentData intentData) {
        try {
            // The cast hands this presenter to the API as a TicketCollectionCallback, so the
            // result comes back in onTicketsCollected.
            getBrirotoApi().applyPlaceSettings((TicketCollectionCallback) this, intentData);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateTicket(ShareIntentData shareIntentData, int time, SharePoint destination, boolean recursive) {
        try {
            getBrirotoApi().shareWithOptions(this, shareIntentData, time, destination, false, recursive);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Unlike the other requests, a missing API is shown to the user through the
            // modification-failed message.
            onFailure(1000);
        }
    }

    @Override
    public void onTicketsCollected(Collection<TicketEntry> ticketEntries) {
        try {
            EditContract.EditView view = (EditContract.EditView) getView();
            if (ticketEntries != null && !ticketEntries.isEmpty()) {
                // Only the first entry of the collection is shown; any others are ignored.
                TicketEntry entry = ticketEntries.iterator().next();
                GTicket ticket = getBrirotoApi().createTicket(entry);
                // The shown expiry is the ticket's expire time minus how far the API's expiry time
                // lies ahead of now. For example, ticket 10,000, API 7,000 and now 5,000 give
                // 10,000 - 2,000 = 8,000.
                long expiryTime = ticket.getExpireTime() - (getBrirotoApi().getExpiryTime() - System.currentTimeMillis());
                SharePoint destination = null;
                if (ticket.getDestination() != null) {
                    String name = ticket.getDestination().getName();
                    // The address comes from the entry's stored destination, and the name and position come
                    // from the ticket.
                    String type = entry.getDestination().getAddress();
                    destination = new SharePoint(name, type);
                    destination.setLatitude(ticket.getDestination().getLatitude());
                    destination.setLongitude(ticket.getDestination().getLongitude());
                }
                // Any positive expire-on-arrival value counts as on; zero or a negative value
                // counts as off.
                boolean recursive = entry.getExpireOnArrival() > 0;
                view.showTicket(expiryTime, destination, recursive);
            } else {
                // A null or empty collection still removes the screen's cover.
                view.onNoTicket();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopBriroto(ShareIntentData shareIntentData) {
        try {
            // The cast passes this presenter as a ProgressCallback, so the stop ends in
            // onFinished, which calls finishExpired, or in the onProgressChanged errors.
            getBrirotoApi().applyContactSettings((ProgressCallback) this, shareIntentData);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopSharing() {
        try {
            EditContract.EditView view = (EditContract.EditView) getView();
            // Only asks for confirmation. The actual stop happens in stopBriroto after the user
            // answers yes.
            view.showStopDialog();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
