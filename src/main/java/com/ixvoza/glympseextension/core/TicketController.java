/*
 * Declares the ticket operations a controller offers: sharing and updating shares, applying
 * contact and place settings, sending an invite message, toggling tracking, registering arrival
 * and departure listeners, and loading tickets. isExpired, getStartTime, getExpiryTime and
 * createTicket return values directly; every other method returns void and, except setActive,
 * takes a callback or listener.
 */
package com.ixvoza.glympseextension.core;

import com.briroto.android.api.GTicket;
import com.ixvoza.glympseextension.callbacks.ConfigCallback;
import com.ixvoza.glympseextension.callbacks.DestinationsCallback;
import com.ixvoza.glympseextension.callbacks.ErrorCallback;
import com.ixvoza.glympseextension.callbacks.FlagCallback;
import com.ixvoza.glympseextension.callbacks.PlacesCallback;
import com.ixvoza.glympseextension.callbacks.ProgressCallback;
import com.ixvoza.glympseextension.callbacks.ResultCallback2;
import com.ixvoza.glympseextension.callbacks.TicketCollectionCallback;
import com.ixvoza.glympseextension.callbacks.TicketsCallback;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.model.SharePoint;

public interface TicketController {
    void shareWithOptions(ResultCallback2 callback, ShareIntentData shareData, int minutes,
                          SharePoint point, boolean proximity, boolean loop);

    void updateShare(ErrorCallback callback, ShareIntentData originalData, int updatedMinutes,
                     SharePoint point, boolean expire);

    void applyContactSettings(ProgressCallback callback, ShareIntentData shareData);

    void applyPlaceSettings(TicketCollectionCallback callback, ShareIntentData shareData);

    void sendInviteMessage(PlacesCallback callback, String message);

    void setTrackingEnabled(FlagCallback callback, boolean flag);

    void setArrivalListener(DestinationsCallback listener);

    void setDepartureListener(ConfigCallback listener);

    void loadTickets(TicketsCallback listener);

    boolean isExpired();

    void setActive(boolean active);

    long getStartTime();

    long getExpiryTime();

    /**
     * Builds a Briroto GTicket from a stored TicketEntry row.
     */
    GTicket createTicket(TicketEntry entry);
}
