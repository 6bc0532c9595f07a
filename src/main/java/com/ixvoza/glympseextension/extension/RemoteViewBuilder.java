/*
 * Builds the RemoteViews the host shows for a ticket entry: an over-map control bar, an active
 * card and an ended card. Each one wires its main tap target to ChatUtils.buildOpenPendingIntent,
 * passing true for the ended flag only in the ended card. The over-map bar also gets an edit
 * button unless the entry was received.
 */
package com.ixvoza.glympseextension.extension;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.editglympse.EditActivity;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

class RemoteViewBuilder {

    private static final String LOG_TAG = RemoteViewBuilder.class.getSimpleName();

    /**
     * Builds the over-map controls for a session; returns null when the entry is missing or ended.
     */
    RemoteViews buildOvermapView(Context context, String origin, String sessionId, TicketEntry entry) {
        RemoteViews overMapRV = null;
        // status 2: ended
        if (entry == null || entry.getStatus() == 2) {
            AppLog.logWarning(LOG_TAG, "Closed session from createMapControls", false);
        } else {
            overMapRV = new RemoteViews(context.getPackageName(), R.layout.g_remoteview_overmap);
            int status = entry.getStatus();
            // Always false here, because ended entries returned null above.
            boolean isEnded = status == 2;
            PendingIntent pendingIntent = ChatUtils.buildOpenPendingIntent(context, entry, isEnded);
            overMapRV.setOnClickPendingIntent(R.id.bt_1, pendingIntent);

            // The default branch covers status 0 and any other value.
            switch (status) {
                // received entries cannot be edited
                case 1:
                    overMapRV.setViewVisibility(R.id.bt_2, View.GONE);
                    break;
                default:
                    Intent editIntent = new Intent(context, EditActivity.class);
                    editIntent.putExtra("object_id", entry.getObjectId());
                    editIntent.putExtra("action_extra_sender", entry.getSender());
                    editIntent.putExtra("action_extra_receiver", entry.getReceiver());
                    // The time and hash make each edit Intent differ under filterEquals, so with
                    // request code 0 and FLAG_UPDATE_CURRENT a new PendingIntent is made instead
                    // of updating the extras of another entry's edit button.
                    Uri myUri = Uri.parse("create://" + System.currentTimeMillis() + "_" + entry.hashCode());
                    editIntent.setData(myUri);
                    PendingIntent editPendingIntent = PendingIntent.getActivity(context, 0, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    overMapRV.setImageViewResource(R.id.bt_2, R.drawable.g_bt_edit);
                    overMapRV.setOnClickPendingIntent(R.id.bt_2, editPendingIntent);
                    break;
            }
        }
        return overMapRV;
    }

    RemoteViews buildActiveView(Context context, TicketEntry entry) {
        // No null check on entry; getRemoteView calls this only after finding one.
        RemoteViews activeRV = null;
        activeRV = new RemoteViews(context.getPackageName(), R.layout.g_remoteview_active);
        PendingIntent pendingIntent = ChatUtils.buildOpenPendingIntent(context, entry, false);
        activeRV.setOnClickPendingIntent(R.id.layout_active, pendingIntent);
        return activeRV;
    }

    RemoteViews buildEndedView(Context context, TicketEntry entry) {
        RemoteViews endedRV = new RemoteViews(context.getPackageName(), R.layout.g_remoteview_ended);
        // entry may be null here, since getRemoteView falls back to this view when no entry
        // matches.
        PendingIntent pendingIntent = ChatUtils.buildOpenPendingIntent(context, entry, true);
        endedRV.setOnClickPendingIntent(R.id.layout_ended, pendingIntent);
        return endedRV;
    }
}
