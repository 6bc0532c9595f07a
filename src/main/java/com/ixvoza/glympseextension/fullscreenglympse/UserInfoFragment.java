/*
 * Shows the details panel for one user's shared location ticket: avatar, name, destination with a
 * resolved address, ETA and speed. For the local user it adds edit, expire and add-fifteen-minutes
 * controls. The host activity supplies data through UserInfoCallbacks, looked up by the pager
 * position kept in the arguments. onStart fills the views and subscribes to ticket events and the
 * local "threshold_reached" broadcast; eventsOccurred then refreshes single parts or collapses the
 * panel to a status line. The add button is gated by canAddTime, which updateExpiry and the
 * broadcast set and a click clears.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GLocation;
import com.briroto.android.lib.EventsFormatter;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.core.GeocodeResultReceiver;
import com.ixvoza.glympseextension.geocoder.GeocoderService;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.util.concurrent.TimeUnit;

public class UserInfoFragment extends Fragment implements View.OnClickListener, GEventListener {
    private final static String TAG = UserInfoFragment.class.getSimpleName();
    /**
     * Ticket duration recorded when adding time was last requested, starting at 0. Duration events
     * refresh the add button only once the ticket's duration differs from this value.
     */
    private int lastDuration = 0;
    /**
     * Decides whether a click on the add button sends a request or only shows a toast.
     */
    private boolean canAddTime = false;

    private UserInfoCallbacks listener;
    private ImageView avatarImage;
    private LinearLayout noLocationLayout;
    private TextView userNameText;
    private View destinationInfo;
    private View destinationRouteSeparator;
    private View routeEditSeparator;
    private View routeToDestination;
    private TextView primaryDestinationText;
    private TextView secondaryDestinationText;
    private TextView speedText;
    private TextView etaText;
    private ImageView speedIcon;
    private ImageView etaIcon;
    private TextView ticketStatusText;
    private Button add15MinButton;
    private View editInfoButton;
    private View editStopSeparator;
    private View expireBrirotoButton;
    private View userInfoHeader;

    private GPlace destination;
    private GUser user;
    private GTicket ticket;
    private GeocodeResultReceiver addressResolver;
    private Handler handler;
    /**
     * Fires when CountdownTimer passes its threshold and enables adding time. isAdded guards
     * getResources, which fails on a fragment that is no longer attached.
     */
    private BroadcastReceiver thresholdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                add15MinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.g_add_15_min_background_enabled));
                canAddTime = true;
            }
        }
    };
    private boolean useMetric;
    private String speedUnit;

    private void updateDestination(GTicket ticket) {
        // The route and destination clicks and showStatus read this field, so it must be refreshed
        // here first.
        destination = ticket.getDestination();
        if (destination != null) {
            destinationInfo.setVisibility(View.VISIBLE);
            destinationRouteSeparator.setVisibility(View.VISIBLE);
            routeToDestination.setVisibility(View.VISIBLE);
            primaryDestinationText.setText(destination.getName());

            // A new resolver is made for each destination update and writes the looked-up address
            // into the secondary text. The handler comes from onCreateView.
            addressResolver = new GeocodeResultReceiver(handler, secondaryDestinationText);
            GeocoderService.startGeocode(getContext(), addressResolver, destination);
            noLocationLayout.setVisibility(View.GONE);
        } else {
            destinationInfo.setVisibility(View.GONE);
            routeToDestination.setVisibility(View.GONE);
            destinationRouteSeparator.setVisibility(View.GONE);
            primaryDestinationText.setText("");
            secondaryDestinationText.setText("");
            // With no destination, the no-location notice is shown here only for other users; for
            // the local user, showStatus decides it.
            if (user != null && !user.isSelf()) {
                noLocationLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateExpiry(GTicket ticket, long currentTime) {
        // Adding time is allowed once remaining time falls more than fifteen minutes below the
        // maximum. A 240-minute maximum gives 225 minutes: 230 minutes left keeps the button
        // disabled, and 200 minutes left enables it.
        long brirotoExpiry15MinsInAdvanceMillis = listener.getMaxDuration() - TimeUnit.MINUTES.toMillis(15);
        boolean withinLastFifteenMins = (ticket.getExpireTime() - currentTime) < brirotoExpiry15MinsInAdvanceMillis;
        add15MinButton.setBackgroundDrawable(getResources().getDrawable(withinLastFifteenMins ? R.drawable.g_add_15_min_background_enabled : R.drawable.g_add_15_min_background_disabled));
        canAddTime = withinLastFifteenMins;
    }

    private void showStatus(CharSequence description) {
        // Switches the panel to a read-only status line. The add, edit and expire controls and the
        // ETA and speed rows are hidden, and both name and status turn grey.
        add15MinButton.setVisibility(View.GONE);
        ticketStatusText.setText(description);
        ticketStatusText.setTextColor(getResources().getColor(R.color.g_light_grey));
        userNameText.setTextColor(getResources().getColor(R.color.g_light_grey));

        etaText.setVisibility(View.GONE);
        etaIcon.setVisibility(View.GONE);
        speedText.setVisibility(View.GONE);
        speedIcon.setVisibility(View.GONE);
        ticketStatusText.setVisibility(View.VISIBLE);
        editInfoButton.setVisibility(View.GONE);
        editStopSeparator.setVisibility(View.GONE);
        expireBrirotoButton.setVisibility(View.GONE);
        // A local user without a destination gets the no-location notice here.
        if (user.isSelf() && destination == null) {
            noLocationLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateEta(GTicket ticket) {
        String eta = "";
        if (ticket != null && ticket.getEta() != 0)
            // The eta they provide is a duration, so manually add the system time to make it a time
            eta = ChatUtils.formatTime(System.currentTimeMillis() + ticket.getEta());
        // A null ticket or an ETA of 0 leaves the string empty, which hides both ETA views.
        if (TextUtils.isEmpty(eta)) {
            etaText.setVisibility(View.GONE);
            etaIcon.setVisibility(View.GONE);
        } else {
            etaText.setText(eta);
            etaIcon.setVisibility(View.VISIBLE);
            etaText.setVisibility(View.VISIBLE);
        }
    }

    private void updateSpeed(GTicket ticket) {
        // Placeholder kept when there is no track, no locations, or the last point has no speed.
        String speed = "- -";
        if (ticket != null && ticket.getTrack() != null && ticket.getTrack().getLocations().length() > 0) {
            // Use the speed from the last gLocation we have
            GLocation lastLocation = ticket.getTrack().getLocations().getLast();
            if (lastLocation != null && lastLocation.hasSpeed()) {
                float spd = lastLocation.getSpeed();
                // metres per second * 2.23694 for mph
                // OR metres per second * 3.6 for km/h
                float convSpeed = useMetric ? spd * 3.6f : spd * 2.23694f;
                speed = String.format(speedUnit, convSpeed);
            }
        }
        speedText.setText(speed);
        speedText.setVisibility(View.VISIBLE);
    }

    @Override
    public void eventsOccurred(GBriroto gBriroto, int type, int code, Object o) {
        AppLog.logInfo(TAG, EventsFormatter.format(gBriroto, type, code, o), false);
        try {
            switch (type) {
                case 4:
                    // The first three bits are checked in order, and each ends in a status line
                    // that skips all later updates. Otherwise any mix of the remaining bits can
                    // apply in one event.
                    if ((code & 0x2) != 0) {
                        showStatus(getContext().getText(R.string.g_expired));
                    } else if ((code & 0x4000000) != 0) {
                        showStatus(getContext().getText(R.string.g_expired));
                    } else if ((code & 0x200000) != 0) {
                        showStatus(getContext().getText(R.string.g_arrived));
                    } else {
                        if ((code & 0x40) != 0) {
                            AppLog.logDebug(TAG, "Dest changed", false);
                            // The event payload is cast to GTicket for these updates; a payload of
                            // another type ends in the catch below.
                            updateDestination((GTicket) o);
                        }
                        if ((code & 0x100) != 0) {
                            AppLog.logDebug(TAG, "ETA changed", false);
                            updateEta((GTicket) o);
                        }
                        if ((code & 0x80) != 0) {
                            AppLog.logDebug(TAG, "Track changed", false);
                            updateSpeed((GTicket) o);
                        }
                        if ((code & 0x10) != 0) {
                            //This event fires with duration updates, as well as arriving/expired etc.
                            //So only update if the user is ourselves and the ticket isn't expired.
                            if (ticket.getUser() != null && ticket.getUser().isSelf() && !ticket.isCompleted() && lastDuration != ticket.getDuration()) {
                                updateExpiry(ticket, listener.getCurrentTime());
                            }
                        }
                    }
            }
        } catch (Exception e) {
            // Any failure while handling an event is logged and swallowed here, so it does not
            // reach the event source.
            AppLog.logWarning(TAG, "Caught exception in \"eventsOccurred()\"", e, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement UserInfoCallbacks; any other context fails here with a
            // ClassCastException naming it.
            listener = (UserInfoCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentToActivityInterface");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.additional_info_edit) {
            listener.onEditClicked();
        } else if (id == R.id.additional_info_expire_briroto) {
            listener.onExpireClicked();
        } else if (id == R.id.additional_info_route_to_destination) {
            listener.onRouteToDestination(destination);
        } else if (id == R.id.add_15_mins) {
            // A permitted request records the current duration and disables the button until a
            // later expiry check or threshold broadcast enables it again. Otherwise only a toast
            // is shown.
            if (canAddTime) {
                lastDuration = ticket.getDuration();
                canAddTime = false;
                add15MinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.g_add_15_min_background_disabled));
                listener.onAddFifteenMinutes();
            } else {
                Toast.makeText(getContext(), R.string.g_briroto_can_shared_4_hours, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.user_info_header) {
            listener.onUserInfoHeaderClicked();
        } else if (id == R.id.destination_info) {
            listener.onDestinationClicked(destination);
        } else if (id == R.id.primary_destination_text) {
            listener.onDestinationClicked(destination);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Bound to the looper of the thread running onCreateView, and handed to each geocode
        // resolver that updateDestination creates.
        handler = new Handler();
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.g_fullscreen_user_info_fragment, container, false);
        avatarImage = (ImageView) v.findViewById(R.id.user_avatar);
        userNameText = (TextView) v.findViewById(R.id.user_name);

        destinationInfo = v.findViewById(R.id.destination_info);
        destinationInfo.setOnClickListener(this);

        destinationRouteSeparator = v.findViewById(R.id.destination_route_separator);
        routeEditSeparator = v.findViewById(R.id.route_edit_separator);
        editStopSeparator = v.findViewById(R.id.edit_stop_separator);

        routeToDestination = v.findViewById(R.id.additional_info_route_to_destination);
        routeToDestination.setOnClickListener(this);

        primaryDestinationText = (TextView) v.findViewById(R.id.primary_destination_text);
        primaryDestinationText.setOnClickListener(this);

        secondaryDestinationText = (TextView) v.findViewById(R.id.secondary_destination_text);

        speedText = (TextView) v.findViewById(R.id.speed);
        speedIcon = (ImageView) v.findViewById(R.id.speed_icon);

        etaIcon = (ImageView) v.findViewById(R.id.eta_icon);
        etaText = (TextView) v.findViewById(R.id.eta);

        ticketStatusText = (TextView) v.findViewById(R.id.ticket_status);
        add15MinButton = (Button) v.findViewById(R.id.add_15_mins);
        add15MinButton.setOnClickListener(this);
        editInfoButton = v.findViewById(R.id.additional_info_edit);
        editInfoButton.setOnClickListener(this);
        expireBrirotoButton = v.findViewById(R.id.additional_info_expire_briroto);
        expireBrirotoButton.setOnClickListener(this);
        userInfoHeader = v.findViewById(R.id.user_info_header);
        userInfoHeader.setOnClickListener(this);
        noLocationLayout = (LinearLayout) v.findViewById(R.id.no_location_layout);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebug(TAG, "onDestroy fragment", false);
        if (ticket != null) {
            // Removes the listener that onStart added to the ticket.
            ticket.removeListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once detached, so any later use of listener meets null.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before any update runs, because updateSpeed formats with speedUnit.
        useMetric = listener.isMetric();
        if (useMetric) {
            speedUnit = getString(R.string.g_speed_kph);
        } else {
            speedUnit = getString(R.string.g_speed_mph);

        }
        // The position stored by newInstance; the host maps it to the avatar this panel shows.
        int position = getArguments().getInt("EXTRA_POSITION");
        UserAvatar userAvatar = listener.getUserAvatar(position);
        if (userAvatar != null) {
            user = userAvatar.getUser();
            boolean isSelf = user != null && user.isSelf();
            ticket = userAvatar.getTicket();
            if (ticket != null) {
                updateEta(ticket);
                updateDestination(ticket);
                updateSpeed(ticket);
                // updateDestination has already run by this point, so the control block below sees
                // the current destination field.
                updateExpiry(ticket, listener.getCurrentTime());
                ticket.addListener(this);
                // A completed ticket, or state 64, switches straight to the expired status.
                if (ticket.isCompleted() || ticket.getState() == 64) {
                    showStatus(getContext().getText(R.string.g_expired));
                }
            }
            String userName = userAvatar.getKey();
            Drawable avatar = userAvatar.loadAvatar(getContext());
            avatarImage.setImageDrawable(avatar);
            // The self controls appear only for the local user's live ticket. The route separator
            // is dropped when there is no destination, since the route button is hidden then.
            if (isSelf && ticket != null && !ticket.isCompleted() && ticket.getState() != 64) {
                add15MinButton.setVisibility(View.VISIBLE);
                editInfoButton.setVisibility(View.VISIBLE);
                editStopSeparator.setVisibility(View.VISIBLE);
                routeEditSeparator.setVisibility(View.VISIBLE);
                expireBrirotoButton.setVisibility(View.VISIBLE);
                if (destination == null) {
                    routeEditSeparator.setVisibility(View.GONE);
                }
            } else {
                editStopSeparator.setVisibility(View.GONE);
            }
            userNameText.setText(userName);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("threshold_reached");
        // Registered on every start and unregistered in onStop, so threshold broadcasts arrive
        // only while the fragment is started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(thresholdReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(thresholdReceiver);
    }

    /**
     * The position goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment; onStart reads it back under the same key.
     */
    public static UserInfoFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_POSITION", position);
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
