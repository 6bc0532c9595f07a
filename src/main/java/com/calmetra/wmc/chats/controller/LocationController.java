package com.calmetra.wmc.chats.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.ui.SimpleTextAdapter.ListItem;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.dialogs.SendButtonListener;
import com.calmetra.wmc.dialogs.TechTypeHolder;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller to manage location messages.
 *
 */
public class LocationController implements GeolocationAPI.EventIncomingLocationCallback,
        GeolocationAPI.EventLocationStateChangedCallback {

    /**
     * Location host
     */
    private LocationHost host;

    /**
     * Subscription for incoming location
     */
    private EventSubscription incomingLocationSubscription;

    /**
     * Subscription for location state changed
     */
    private EventSubscription locationStateSubscription;

    /**
     * Subscription for incoming location by uri
     */
    private EventSubscription incomingLocationByUriSubscription;

    /**
     * Subscription for location state changed by uri
     */
    private EventSubscription locationStateByUriSubscription;

    /**
     * Location message to be forwarded
     */
    private MessageItem2 pendingForwardEntry;

    /**
     * Location
     */
    private Location pendingLocation;

    /**
     * Last orientation lock
     */
    private int savedOrientation;

    /**
     * File transfer that needs to show the low storage msg before accepting or rejecting
     */
    private FileTransferInfo pendingFileTransfer = null;

    /**
     * Constructor
     *
     * @param host Location host to be associated
     */
    public LocationController(LocationHost host) {
        this.host = host;
    }

    /**
     * Subscribe location state change and incoming location (location type 3)
     */
    public void resume(URI uri) {
        // A non-null uri limits both subscriptions to that peer; a null uri subscribes for all
        // peers. Each branch keeps its own pair of handles.
        if (uri != null) {
            incomingLocationByUriSubscription = COMLibApp.comLibInstance().apis().geolocation().subscribeIncomingLocationEventByURI(this,
                    3, uri);
            locationStateByUriSubscription = COMLibApp.comLibInstance().apis().geolocation().subscribeLocationStateChangedEventByURI(this,
                    3, uri);
        } else {
            incomingLocationSubscription = COMLibApp.comLibInstance().apis().geolocation().subscribeIncomingLocationEvent(this,
                    3);
            locationStateSubscription = COMLibApp.comLibInstance().apis().geolocation().subscribeLocationStateChangedEvent(this,
                    3);
        }
    }

    /**
     * Unsubscribe location state change and incoming location
     */
    public void pause(URI uri) {
        // pause must get the same null or non-null uri that resume got. Otherwise it unsubscribes
        // the other pair of handles and the active subscriptions stay.
        if (uri != null) {
            COMLibApp.comLibInstance().apis().geolocation().unsubscribe(incomingLocationByUriSubscription);
            COMLibApp.comLibInstance().apis().geolocation().unsubscribe(locationStateByUriSubscription);
        } else {
            COMLibApp.comLibInstance().apis().geolocation().unsubscribe(incomingLocationSubscription);
            COMLibApp.comLibInstance().apis().geolocation().unsubscribe(locationStateSubscription);
        }
    }

    /**
     * Method called to handle actions received through an implicit intent on the host activity
     *
     * @param intent Intent to be handled
     * @param action Action on the intent to be handled
     * @return True if the intent has been handled, false otherwise (also after showing a location preview)
     */
    public boolean handleExternalAction(Intent intent, String action, FragmentActivity activity, Fragment fragment, URI uri) {
        boolean handled = true;
        // This matches either the action itself or a message-type extra carrying the same value.
        if ("com.ixvoza.messaging.intent.action.START_GEO_LOCATION_PUSH".equals(action) ||
                TextUtils.equals(intent.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE"),
                        "com.ixvoza.messaging.intent.action.START_GEO_LOCATION_PUSH")) {
            startLocationShare(activity, fragment, uri, null, Values.LOCATION_CURRENT_LOCATION);
            // The extra is removed so that handling the same intent again does not restart the
            // share.
            intent.removeExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE");
        } else if ("com.ixvoza.messaging.intent.action.START_LOCATION_FILE_PICKER".equals(action)
                && intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE") &&
                intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE")) {
            // The picker action sends with a preview balloon. The activity-result path sends
            // without one.
            dispatchLocationIntent(intent, true);
        } else if ("com.ixvoza.messaging.intent.action.SHOW_LOCATION_PREVIEW".equals(action)
                && intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE") &&
                intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE")) {
            // For any tech other than "CHAT" without SMS permission, the preview is skipped. True
            // is still returned, so the caller treats the intent as handled. A null tech type goes
            // on to the preview.
            if (activity != null && host != null && host.getTechType() != null && !host.getTechType().equals("CHAT") &&
                    !PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_SMS)) {
                Logger.debug("LocationController", "Not showing location preview, SMS permission denied");
                return true;
            }

            Location location = new Location();
            // Both extras were checked with hasExtra, so the -1 defaults only apply if an extra
            // holds another type.
            location.setLatitude(intent.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", -1));
            location.setLongitude(intent.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", -1));
            // The same name extra fills both the label and the address.
            location.setLocationLabel(intent.getStringExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME"));
            location.setAddress(intent.getStringExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME"));

            showLocationPreviewDialog(location);
            // The orientation is saved here so the preview dialog's dismiss action can restore it.
            savedOrientation = host.getActivity().getRequestedOrientation();
            // Showing the preview still reports false, as the method doc states.
            handled = false;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Method called to handle activities result
     *
     * @param requestCode Intent result request code
     * @param resultCode  Intent result result code
     * @param data        Intent resulting data
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 18 is the location share request code
        if (requestCode == 18 && resultCode == Activity.RESULT_OK && data != null) {
            // Request code 18 matches the code startLocationShare passes to
            // startActivityForResult.
            dispatchLocationIntent(data, false);
        }
    }

    /**
     * Method called when a location has been forwarded to a number.
     *
     * @param activity The host activity
     * @param uri      Destination uri
     * @return true if the forwarded message was a location and it was properly handled
     */
    public boolean handleForwardNumber(FragmentActivity activity, URI uri) {
        boolean ret = false;

        // A pending forward entry takes precedence over pendingLocation. The entry is only cleared
        // when it is a location entry.
        if (pendingForwardEntry != null) {
            // 16384 is the location history entry type
            if (pendingForwardEntry.getEntry().getHistoryId().getEntryType() == 16384) {
                // This unchecked cast relies on the entry-type check above.
                Location loc = ((HistoryEntryData<Location>) pendingForwardEntry.getEntry()).getData();

                // The tech type must be non-null here. Chat or group destinations start the share
                // directly, with the label falling back to the address when the label is empty.
                // Other destinations get the full Location through the preview share.
                if (host.getTechType().equals("CHAT") || GroupChatUtils.isGroupChatURI(uri)) {
                    activity.startActivity(IntentUtils.startLocationShare(activity, uri, loc.getLatitude(), loc.getLongitude(),
                            TextUtils.isEmpty(loc.getLocationLabel()) ? loc.getAddress() : loc.getLocationLabel()));
                } else {
                    activity.startActivity(IntentUtils.startLocationShareWithPreview(activity, uri, loc));
                }

                pendingForwardEntry = null;
                ret = true;
            }
        } else if (pendingLocation != null) {
            if (host.getTechType().equals("CHAT") || GroupChatUtils.isGroupChatURI(uri)) {
                activity.startActivity(IntentUtils.startLocationShare(activity, uri, pendingLocation.getLatitude(),
                        pendingLocation.getLongitude(), TextUtils.isEmpty(pendingLocation.getLocationLabel()) ? pendingLocation.getAddress() : pendingLocation.getLocationLabel()));
            } else {
                activity.startActivity(IntentUtils.startLocationShareWithPreview(activity, uri, pendingLocation));
            }

            ret = true;
        }

        // pendingLocation is cleared on every call, including when the forward entry was used or
        // was not a location.
        pendingLocation = null;
        return ret;
    }

    @Override
    public void onEventLocationStateChanged(final int statusCode, final Location location) {
        // location must be non-null.
        Logger.debug("LocationController", "onEventLocationStateChanged | from=" + location.getPeer() + ";state=" + location.getState());
        host.updateLocationState(location);

        // The id must equal the dialogId used in showLowStorageDialog. A cancelled transfer closes
        // that dialog if it is open.
        if (FileTransferUtils2.isCancelled(location)) {
            DialogManager.dismissDialog("No space available");
        }
    }

    @Override
    public void onEventIncomingLocation(final int statusCode, final Location location, int additionalStatusCode) {
        Logger.debug("LocationController", "onEventIncomingLocation | Location received from " + location.getPeer());

        // Locations that lack storage are not passed to the host until the user has answered the
        // low-storage dialog.
        if (additionalStatusCode == FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value()) {
            Logger.debug("LocationController", "onEventIncomingFileTransfer | Free space is not enough");
            showLowStorageDialog(location);
        } else {
            host.updateLocationState(location);
        }
    }

    /**
     * Show low storage dialog for lower available memory situation.
     *
     * @param location Location affected
     */
    private void showLowStorageDialog(final Location location) {
        // Without an activity no dialog is shown, and the transfer is neither accepted nor
        // rejected here.
        if (host.getActivity() != null) {
            // The transfer is remembered so that dismissing the dialog without a button rejects
            // it.
            pendingFileTransfer = location;

            DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                    .dialogId("No space available")
                    .title(host.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_title))
                    .message(host.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_msg))
                    .addButton(host.getActivity().getString(R.string.dialog_continue), 0,
                            new SelectionListener() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);

                                    // Space is checked again when the button is pressed. If it is
                                    // still short, the transfer is rejected instead of accepted.
                                    if (FileTransferUtils2.hasEnoughSpace(location)) {
                                        COMLibApp.comLibInstance().apis().fileTransfer().acceptFileTransfer(location.getId(), null);
                                    } else {
                                        COMLibApp.comLibInstance().apis().fileTransfer().rejectFileTransfer(location.getId());
                                    }
                                }
                            })
                    .addButton(host.getActivity().getString(R.string.dialog_cancel), 2, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            COMLibApp.comLibInstance().apis().fileTransfer().rejectFileTransfer(location.getId());
                        }
                    })
                    .setDismissAction(new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            // if user cancelled and there's a pending fileTransfer, reject it
                            if (pendingFileTransfer != null) {
                                COMLibApp.comLibInstance().apis().fileTransfer().rejectFileTransfer(pendingFileTransfer.getId());
                                // The transfer is cleared so that a second dismiss cannot reject
                                // it again.
                                pendingFileTransfer = null;
                            }
                        }
                    })
                    .build());
        }
    }

    /**
     * Start outgoing location shared activity to share a location message.
     * If error occurs the dialog is shown in order to inform the user what happened.
     *
     * @param activity      The host activity
     * @param fragment      The host fragment
     * @param uri           Destination URI
     * @param techType      Technology to be used in this location share
     * @param recipientType Recipient type
     * @param address       Destination address
     */
    public void startLocationShare(FragmentActivity activity, Fragment fragment, URI uri, String techType, int recipientType, String address, ArrayList<URI> recipients) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int status = instance.isGooglePlayServicesAvailable(activity);

        // Any status other than SUCCESS shows the Play services resolution dialog, or a toast when
        // the library provides no dialog.
        if (status != ConnectionResult.SUCCESS) {
            Dialog errorDialog = instance.getErrorDialog(activity, status, 1);
            if (errorDialog != null) {
                errorDialog.show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.location_no_map), Toast.LENGTH_LONG).show();
            }
        } else if (recipientType > 0) {
            // Address and recipients are only forwarded when a recipients list is given; otherwise
            // the shorter intent is used.
            if (recipients != null) {
                fragment.startActivityForResult(IntentUtils.startOutgoingLocationShare(activity, recipientType, uri, techType, address, recipients), 18);
            } else {
                fragment.startActivityForResult(IntentUtils.startOutgoingLocationShare(activity, recipientType, uri, techType), 18);
            }
        }
    }

    /**
     * Start outgoing location shared activity to share a location message.
     * If error occurs the dialog is shown in order to inform the user what happened.
     *
     * @param activity      The host activity
     * @param fragment      The host fragment
     * @param uri           Destination URI
     * @param techType      Technology to be used in this location share
     * @param recipientType Recipient type
     */
    public void startLocationShare(FragmentActivity activity, Fragment fragment, URI uri, String techType, int recipientType) {
        startLocationShare(activity, fragment, uri, techType, recipientType, null, null);
    }

    /**
     * Shares a location message. The location may be received from the user's current
     * location updater or from a place picked by the user while at the location shared activity.
     * Depending on the info provided by the extras, a {@code@Place} or a
     * {@code@Location} is created and shared.
     *
     * @param intent            Intent with location info as extras.
     * @param usePreviewBalloon True if a preview of location should be shown
     */
    private void dispatchLocationIntent(Intent intent, boolean usePreviewBalloon) {
        // An intent without both coordinates sends nothing.
        if (intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE")
                && intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE")) {
            // extract common params
            int type = intent.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", -1);
            String name = intent.getStringExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME");
            double lat = intent.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0);
            double lon = intent.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0);
            float precision = intent.getFloatExtra("com.ixvoza.messaging.intent.extra.LOCATION_PRECISION", 0);
            // The tech stays null unless a preferred tech extra is present.
            String techType = null;

            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH")) {
                techType = intent.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH");
            }

            // check location type
            switch (type) {
                // LOCATION_CURRENT_LOCATION builds a Location that keeps the precision. Any other
                // value, including the missing-extra default of -1, builds a Place without
                // precision.
                case Values.LOCATION_CURRENT_LOCATION:
                    // data coming from the automatic search. Create the location
                    Logger.debug("LocationController", "Sending location: | lat=" + lat + " | lon=" + lon + " | precision=" + precision);
                    Location location = new Location();
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    location.setPrecision(precision);
                    if (!TextUtils.isEmpty(name)) {
                        location.setAddress(name);
                    }
                    location.setLocationType(Location.LocationType.LOC_OWN_LOCATION);
                    // share the location
                    host.sendLocation(location, techType, usePreviewBalloon);
                    break;
                default:
                    // data coming from the manual search. Create the place
                    Place place = new Place();
                    // The Place name is set even when it is null. The address is only set when the
                    // name is non-empty.
                    place.setName(name);
                    place.setLatitude(lat);
                    place.setLongitude(lon);
                    if (!TextUtils.isEmpty(name)) {
                        place.setAddress(name);
                    }
                    // share the place
                    host.sendPlace(place, techType, usePreviewBalloon);
                    break;
            }
        }
    }

    /**
     * Method called to add location help menu options.
     *
     * @param activity The host activity
     * @param fragment The host fragment
     * @param list     List with menu options for help
     * @param message  The corresponding message balloon
     */
    public void handleLongClick(final FragmentActivity activity, final Fragment fragment, List<ListItem>
            list, final MessageItem2 message, final URI uri) {
        // add location help menu options
        if (message != null) {
            final HistoryEntry entry = message.getEntry();
            // 16384 is the location history entry type
            if (entry.getHistoryId().getEntryType() == 16384) {
                // This cast relies on the entry-type check above.
                final Location location = ((HistoryEntryData<Location>) entry).getData();
                // Outgoing failed locations offer resend. Other entries offer forward when they
                // are transferring, transferred, delivered or displayed, and not sent over xMS
                // tech. An incoming failed location falls through to the forward check.
                if (!location.isIncoming() && location.getState() == FileTransferInfo.State.FT_STATE_FAILED) {
                    list.add(new ListItem(activity.getString(R.string.chat_dialog_resend), new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            // Resend builds a new Place from the stored location. The label
                            // becomes the name, and the address is not copied.
                            Place place = new Place();
                            place.setLatitude(location.getLatitude());
                            place.setLongitude(location.getLongitude());
                            place.setName(location.getLocationLabel());
                            place.setPrecision(location.getPrecision());
                            COMLibApp.comLibInstance().apis().conversation().sendPlace(null,
                                    uri, place, null, location.getTech());
                            COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
                        }
                    }));
                } else if ((location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRING
                        || location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                        || location.getDispositionState() == FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED
                        || location.getDispositionState() == FileTransferInfo.DispositionState.DISPOSITION_STATE_DISPLAYED)
                        && location.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {
                    list.add(new ListItem(activity.getString(R.string.chat_dialog_forward), new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            // The entry is stored before the picker opens, so that
                            // handleForwardNumber and getMessageForward can read it once the
                            // picker returns.
                            pendingForwardEntry = message;
                            // REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD is the forward message
                            // request code
                            fragment.startActivityForResult(IntentUtils.pickConversation(activity, false, false),
                                    Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD);
                        }
                    }));
                }
            }
        }
    }

    /**
     * Returns the location that is intended to be forwarded as a bundle.
     *
     * @return a bundle containing the location info (lat/lon/name/precision) if any or null otherwise
     */
    public Bundle getMessageForward() {
        Bundle bundle = null;
        if (pendingForwardEntry != null) {
            bundle = new Bundle();

            // pendingForwardEntry is only set in handleLongClick, and only for location entries,
            // so this cast holds.
            Location loc = ((HistoryEntryData<Location>) pendingForwardEntry.getEntry()).getData();
            bundle.putDouble("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", loc.getLatitude());
            bundle.putDouble("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", loc.getLongitude());
            // Only the address travels as the name; the label is not included. These are the same
            // keys that setLocationMessageForward reads back.
            bundle.putString("com.ixvoza.messaging.intent.extra.LOCATION_NAME", loc.getAddress());
            bundle.putFloat("com.ixvoza.messaging.intent.extra.LOCATION_PRECISION", (float) loc.getPrecision());
        }
        return bundle;
    }

    /**
     * Sets location to be forwarded.
     *
     * @param bundle Location bundle
     */
    public void setLocationMessageForward(Bundle bundle) {
        // A null or empty bundle leaves pendingLocation unchanged.
        if (bundle != null && !bundle.isEmpty()) {
            String name = bundle.getString("com.ixvoza.messaging.intent.extra.LOCATION_NAME");
            double latitude = bundle.getDouble("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0);
            double longitude = bundle.getDouble("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0);
            pendingLocation = new Location();
            pendingLocation.setLatitude(latitude);
            pendingLocation.setLongitude(longitude);

            if (!TextUtils.isEmpty(name)) {
                pendingLocation.setAddress(name);
            }

            // A missing precision reads as 0.
            pendingLocation.setPrecision(bundle.getFloat("com.ixvoza.messaging.intent.extra.LOCATION_PRECISION"));
        }
    }

    /**
     * Show the location preview dialog for the location received via external app
     *
     * @param location location received
     */
    private void showLocationPreviewDialog(final Location location) {
        DialogConfig.Builder builder = new DialogConfig.Builder(10, 2)
                .dialogId("File transfer dialog");
        builder.setLocation(location);
        builder.setTechType(new TechTypeHolder() {

            @Override
            public String getTechType() {
                // The tech type falls back to "SMS" when there is no host.
                return host == null ? "SMS" : host.getTechType();
            }

            @Override
            public void setTechType(String techType) {
                if (host != null) {
                    host.setTechType(techType);
                }
            }

            @Override
            public boolean isTechSwitchAvailable() {
                return host != null && host.isTechSwitchAvailable();
            }

            @Override
            public URI getContactUri() {
                return host != null ? host.getContactUri() : null;
            }
        });
        builder.setShareSendAction(new SendButtonListener() {

            @Override
            public boolean onSendButtonPressed(String techType, MediaType mediaType, boolean isPrimary, boolean isSecondary) {
                // isPrimary is passed on as the preview flag. Returning true reports the send as
                // handled.
                host.sendLocation(location, host.getTechType(), isPrimary);

                return true;
            }
        });
        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                // -2147483647 marks that no orientation is saved
                if (host != null && host.getActivity() != null && savedOrientation != -2147483647) {
                    host.getActivity().setRequestedOrientation(savedOrientation);
                    savedOrientation = -2147483647;
                }
            }
        });
        DialogManager.createDialog(builder.build());
    }

}
