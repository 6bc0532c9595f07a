/*
 * Shows past and current shared destinations in a RecyclerView, kept ordered by a SortedList whose
 * callback notifies this adapter of each insert, move or change. Current destinations
 * (RecentDestination) always sort ahead of history entries, and each group is ordered newest first
 * by insertion time. Each row is filled by three bind steps for address, date and sharing label,
 * and tapping a row turns its entry into a SharePoint handed to the Listener. Items arrive only
 * through addAll, and the row count comes from the sorted list's size.
 */
package com.ixvoza.glympseextension.selectdestination;

import android.content.Context;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.Destination;
import com.ixvoza.glympseextension.geocoder.GeocoderService;
import com.ixvoza.glympseextension.model.SharePoint;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The SortedList is the only data store, so getItemCount and onBindViewHolder always read the same
 * ordered view of the items.
 */
class DestinationHistoryAdapter extends RecyclerView.Adapter<DestinationHistoryAdapter.HistoryViewHolder> {

    private static final String TAG = DestinationHistoryAdapter.class.getSimpleName();

    /**
     * Formats history dates as day/month/year in the device's default time zone; this one instance
     * is shared by every date row.
     */
    private SimpleDateFormat dateFormat;
    /**
     * The SortedListAdapterCallback forwards inserts, removals, moves and changes to this adapter,
     * so adding an item animates the row without a manual notify call.
     */
    private SortedList<Destination> items;
    private Context context;

    private Listener listener;

    DestinationHistoryAdapter(Context context, Listener listener) {
        // Only the application context is kept, so the adapter holds no reference to the calling
        // activity's context; it is used to read strings, colours and user names.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        this.items = new SortedList<>(Destination.class, new SortedListAdapterCallback<Destination>(this) {
            @Override
            public int compare(Destination b1, Destination b2) {
                return compareItems(b1, b2);
            }

            public int compareItems(Destination b1, Destination b2) {
                // Current destinations sort before all history entries, so the "now" rows stay at
                // the top; within each group compareByTime puts later entries first.
                if (b1 instanceof RecentDestination && b2 instanceof RecentDestination) {
                    return compareByTime(b1, b2);
                } else if (b1 instanceof RecentDestination) {
                    return -1;
                } else if (b2 instanceof RecentDestination) {
                    return 1;
                } else {
                    return compareByTime(b1, b2);
                }
            }

            @Override
            public boolean areContentsTheSame(Destination oldItem, Destination newItem) {
                return contentsSame(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(Destination item1, Destination item2) {
                return itemsSame(item1, item2);
            }

            public boolean contentsSame(Destination b1, Destination b2) {
                // Always treated as changed, so rows are rebound
                return false;
            }

            public boolean itemsSame(Destination b1, Destination b2) {
                // Two entries count as one row only when both are current or both are history and
                // their latitude and longitude are equal, so the same place can appear once as
                // current and once in history.
                return !(b1 instanceof RecentDestination ^ b2 instanceof RecentDestination)
                        && b1.getLatitude().equals(b2.getLatitude())
                        && b1.getLongitude().equals(b2.getLongitude());
            }
        });
    }

    /**
     * Sorts by descending insertion time: for times 200 and 100 it returns -1, so the entry at 200
     * comes first; equal times return 0.
     */
    private int compareByTime(Destination b1, Destination b2) {
        if (b1.getInsertionTime() < b2.getInsertionTime()) {
            return 1;
        } else if (b1.getInsertionTime() > b2.getInsertionTime()) {
            return -1;
        }
        return 0;
    }

    /**
     * For a current destination the address comes from the geocoder's cache for its coordinates,
     * and for history the stored address is used; the same text is both shown and passed on when
     * the row is tapped.
     */
    private void bindAddress(HistoryViewHolder holder, final Destination destination) {
        if (destination == null) {
            holder.placeText.setText("");
            holder.addressText.setText("");
            AppLog.logError(TAG, "Error on bindAddress, entry is null", false);
        } else {
            String address;
            if (destination instanceof RecentDestination) {
                RecentDestination recentDestination = (RecentDestination) destination;
                address = GeocoderService.cachedAddress(new LatLng(recentDestination.getLatitude(), recentDestination.getLongitude()));
            } else {
                address = destination.getAddress();
            }

            final String addr = address;

            // A new click listener is set on every bind, so a recycled row never keeps the
            // destination of the item it showed before.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharePoint place = new SharePoint(destination.getPlace(), addr);
                    place.setLatitude(destination.getLatitude());
                    place.setLongitude(destination.getLongitude());
                    listener.onDestinationSelected(place);
                }
            });

            holder.placeText.setText(destination.getPlace());
            holder.addressText.setText(address);
        }
    }

    /**
     * Current destinations show a fixed "now" label instead of a date, and history entries show
     * their insertion time formatted through dateFormat.
     */
    private void bindDate(HistoryViewHolder holder, Destination entry) {
        if (entry == null) {
            holder.placeText.setText("");
            holder.addressText.setText("");
            AppLog.logError(TAG, "Error on bindDate, entry is null", false);
        } else if (entry instanceof RecentDestination) {
            holder.dateText.setText(context.getResources().getString(R.string.g_now));
        } else {
            long time = entry.getInsertionTime();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);

            holder.dateText.setText(dateFormat.format(cal.getTime()));
        }
    }

    /**
     * Sets the share line's colour and text; both are set on every bind because rows are recycled
     * between current (green) and history (gray) entries.
     */
    private void bindName(HistoryViewHolder holder, Destination entry) {
        if (entry == null) {
            holder.placeText.setText("");
            holder.addressText.setText("");
            AppLog.logError(TAG, "Error on bindName, entry is null", false);
        } else if (entry instanceof RecentDestination) {
            holder.shareText.setTextColor(context.getResources().getColor(R.color.g_tooltip_green));

            RecentDestination recentDestination = (RecentDestination) entry;
            String userName = ChatUtils.resolveUserName(context, entry.getReceiver());

            if (recentDestination.isStarred()) {
                userName = context.getResources().getString(R.string.g_my);
            } else if (!TextUtils.isEmpty(userName) && userName.startsWith("rcs-chat:")) {
                String userId = recentDestination.getAddress2();
                String resolvedId = ChatUtils.resolveUserName(context, userId);
                if (!TextUtils.isEmpty(resolvedId)) {
                    userName = resolvedId;
                }
            }

            holder.shareText.setText(context.getResources().getString(R.string.g_other_user_current_destination, userName));
        } else {
            holder.shareText.setTextColor(context.getResources().getColor(R.color.g_dark_gray));
            String userName = ChatUtils.resolveUserName(context, entry.getReceiver());
            if (!TextUtils.isEmpty(userName)) {
                // For history entries a receiver resolving to an "rcs-chat:" id is shown with the
                // group-chat label, and an empty name leaves the share line blank.
                if (userName.startsWith("rcs-chat:")) {
                    String groupUserName = context.getResources().getString(R.string.g_group_chat);
                    holder.shareText.setText(context.getResources().getString(R.string.g_text_share, groupUserName));
                } else {
                    holder.shareText.setText(context.getResources().getString(R.string.g_text_share, userName));
                }
            } else {
                holder.shareText.setText("");
            }
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.g_row_destination_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Destination entry = items.get(position);
        bindAddress(holder, entry);
        bindDate(holder, entry);
        bindName(holder, entry);
    }

    /**
     * Items are added one at a time; SortedList places each by compare, and one that compares
     * equal to an existing row and passes areItemsTheSame takes that row's place instead of adding
     * a new one.
     */
    void addAll(List<? extends Destination> list) {
        for (Destination destination : list) {
            items.add(destination);
        }
    }

    boolean isEmpty() {
        return items.size() == 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the destination chosen by tapping a row, built from its place, shown address and
     * coordinates.
     */
    interface Listener {
        void onDestinationSelected(SharePoint destination);
    }

    /**
     * Looks up the row's views once when created, so binding does not search the view tree again.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView placeText, addressText, shareText, dateText;

        HistoryViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            placeText = (TextView) v.findViewById(R.id.text_place);
            addressText = (TextView) v.findViewById(R.id.text_address);
            shareText = (TextView) v.findViewById(R.id.text_share);
            dateText = (TextView) v.findViewById(R.id.text_date);
        }
    }
}
