package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.location.LocationActivity;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.location.StaticMap;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bridges the geolocation API and the chat view. It subscribes to location events between resume
 * and pause and turns picker results into previews or shares. Request code 8 carries location
 * picker results and REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD carries the number pick for a
 * forward.
 */
public class LocationController implements GeolocationAPI.EventLocationStateChangedCallback, GeolocationAPI.EventIncomingLocationCallback {

    private static final String TAG = "LocationController";
    private LocationControllerCallback mView;
    private MessageEntry mMessageForward;
    private FileTransferInfo mPendingLocationShare = null;

    public LocationController(LocationControllerCallback view) {
        this.mView = view;
    }

    /**
     * Action to execute on fragment resume
     * Responsible to perform subscriptions to the Geolocation API
     *
     * @param contactUri The contact URI
     */
    public void resume(URI contactUri) {
        // With a contact, only events for that URI are delivered. Without one, events for all
        // peers arrive at this controller.
        if (contactUri != null) {
            GeolocationAPI.subscribeIncomingLocationEventByURI(this, 1, contactUri);
            GeolocationAPI.subscribeLocationStateChangedEventByURI(this, 1, contactUri);
        } else {
            GeolocationAPI.subscribeIncomingLocationEvent(this, 1);
            GeolocationAPI.subscribeLocationStateChangedEvent(this, 1);
        }
    }

    /**
     * Responsible to perform unsubscriptions to the Geolocation API
     *
     * @param contactUri The contact URI
     */
    public void pause(URI contactUri) {
        // Call this with a contactUri that has the same null-ness as the one given to resume.
        // Otherwise the by-URI and global unsubscribes do not match the subscriptions that were
        // made.
        if (contactUri != null) {
            GeolocationAPI.unsubscribeIncomingLocationEventByURI(this);
            GeolocationAPI.unsubscribeLocationStateChangedEventByURI(this);
        } else {
            GeolocationAPI.unsubscribeIncomingLocationEvent(this);
            GeolocationAPI.unsubscribeLocationStateChangedEvent(this);
        }
    }

    /**
     * Handles all the new intent actions. Returns true if it was possible to handle
     * this action. Returns false otherwise.
     *
     * @param intent           - The intent
     * @param action           - The intent action
     * @param activity         - The current activity
     * @param fragment         - The current fragment
     * @param separatorSection - The separator section
     * @param contactUri       - The current contact
     * @param smsMode          - The SMS mode flag
     * @return true if it was possible to handle this action. Returns false otherwise.
     */
    public boolean handleExternalAction(Intent intent, String action, FragmentActivity activity,
                                        Fragment fragment, int separatorSection, URI contactUri,
                                        boolean smsMode) {
        boolean handled = false;

        // The share can be started either by the action itself or by the same value passed as a
        // message-type extra on another action.
        if ("com.ixvoza.messaging.intent.action.START_GEO_LOCATION_PUSH".equals(action) ||
                TextUtils.equals(intent.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE"), "com.ixvoza.messaging.intent.action.START_GEO_LOCATION_PUSH")) {
            startLocationShare(activity, fragment, null, separatorSection, -1);
            // The extra is removed so that handling the same intent again does not reopen the
            // share menu.
            intent.removeExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE");
            handled = true;
        } else if ("com.ixvoza.messaging.intent.action.START_LOCATION_FILE_PICKER".equals(action)) {
            // Both coordinates must be present. An intent with only one of them is reported as
            // unhandled.
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE") && intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE")) {
                sendLocation(intent);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Handles the activity result
     *
     * @param requestCode The request code
     * @param resultCode  The result code
     * @param data        The data to validate
     * @param contactUri  The current contact
     * @param smsMode     The SMS mode flag
     * @return True if the response was successfully handled, false otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, URI contactUri, boolean smsMode) {
        boolean result = false;

        switch (requestCode) {
            // Every startActivityForResult in this class uses 8, so all location picker results
            // end up here.
            case 8:
                // A null data intent on RESULT_OK still counts as handled. Any other result code
                // returns false.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        sendLocation(data);
                    }

                    result = true;
                }

                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Handles the forward number
     *
     * @param activity   The fragment activity
     * @param contactUri The contact uri
     * @return True if the response was successfully handled, false otherwise
     */
    public boolean handleForwardNumber(FragmentActivity activity, URI contactUri) {
        boolean result = false;
        // Only a pending forward of an entry of type 16 is consumed here. That entry type is the
        // only one cast to LocationEntry.
        if (mMessageForward != null && mMessageForward.getMessage().getEntry().getType() == 16) {
            Location loc = ((LocationEntry) mMessageForward.getMessage().getEntry()).getData();
            activity.startActivity(IntentCreator.startLocationShare(activity, contactUri, loc));
            // Cleared so that a later number pick does not forward the same location again.
            mMessageForward = null;
            result = true;
        }

        return result;
    }

    @Override
    public void onEventLocationStateChanged(int id, Location loc) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventLocationStateChanged | " + "from=" + loc.getPeer() + ";state=" + loc.getState());

        mView.updateLocationState(loc);

        // Once the transfer is cancelled, the accept/reject prompt for low space no longer
        // applies, so it is closed by its id.
        if (FileTransferUtils.isCancelled(loc)) {
            DialogManager.dismissDialog("No space available");
        }
    }

    @Override
    public void onEventIncomingLocation(int id, Location loc, int reason) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventIncomingLocation | " + "Location received from " + loc.getPeer());

        // When space is short, the view is not updated here. The dialog decides whether the
        // transfer is accepted or rejected.
        if (reason == FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventIncomingFileTransfer | " + "Free space is not enough");
            showNoSpaceAvailableDialog(loc);
        } else {
            mView.updateLocationState(loc);
        }
    }

    /**
     * Shows the no space available dialog.
     *
     * @param loc The location to get the information from
     */
    private void showNoSpaceAvailableDialog(final Location loc) {
        // Without an activity no dialog is shown, and the transfer is left neither accepted nor
        // rejected.
        if (mView.getActivity() != null) {
            // Only one transfer is tracked. A second low-space event before dismissal replaces the
            // first.
            mPendingLocationShare = loc;

            DialogParams dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("No space available")
                    .title(mView.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_title))
                    .message(mView.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_msg))
                    .addButton(mView.getActivity().getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);

                            // Space is checked again at tap time, because it may have been freed
                            // while the dialog was open.
                            if (FileTransferUtils.hasEnoughSpace(loc)) {
                                FileTransferAPI.acceptFileTransfer(loc.getId(), loc.getFilePath());
                            } else {
                                FileTransferAPI.rejectFileTransfer(loc.getId());
                            }
                        }
                    })
                    .addButton(mView.getActivity().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            FileTransferAPI.rejectFileTransfer(loc.getId());
                        }
                    })
                    .setDismissAction(new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            // Dismissing the dialog rejects the tracked transfer once, then clears
                            // it so the rejection is not repeated.
                            if (mPendingLocationShare != null) {
                                FileTransferAPI.rejectFileTransfer(mPendingLocationShare.getId());
                                mPendingLocationShare = null;
                            }
                        }
                    })
                    .build();

            DialogManager.createDialog(dialogParams);
        }
    }

    /**
     * Initiates the location share. First it is checked whether the Google Play services are
     * available. If not, their error dialog (or a toast) is shown. If a share mode is given, the
     * location screen is opened directly in that mode. Otherwise the saved places are listed and
     * a menu with the possible options is shown to the user. The options are:
     * <p/>
     * - location_my_locations: the saved places, or the map if there are none.
     * - location_current_location: share the current location.
     * - location_place_on_map: selection of a place on the map.
     *
     * @param activity         The fragment activity
     * @param fragment         The fragment
     * @param contactUri       The URI of the contact to get the related data from
     * @param separatorSection The separator position
     * @param shareMode        The share mode
     */
    public void startLocationShare(final FragmentActivity activity, final Fragment fragment, final URI contactUri,
                                   final int separatorSection, int shareMode) {
        // Check if GooglePlay services are available
        int googlePlayServicesCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // On any result other than SUCCESS, no share flow starts. The user gets only the Play
        // services error dialog, or a toast when no dialog is available.
        if (googlePlayServicesCode != ConnectionResult.SUCCESS) {
            Dialog googleDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCode, activity, 1);

            if (googleDialog != null) {
                googleDialog.show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.location_no_map), Toast.LENGTH_LONG).show();
            }
        } else {
            // A positive share mode skips the options menu and opens the location screen directly.
            // The callers here pass -1 to get the menu.
            if (shareMode > 0) {
                fragment.startActivityForResult(IntentCreator.startOutgoingLocationShare(activity, shareMode), 8);
            } else {
                // The options menu is built in this callback, so it appears only after the place
                // list has been returned.
                GeolocationAPI.listPlaces(new GeolocationAPI.PlaceListCallback() {
                    @Override
                    public void onPlaceList(List<Place> places) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onPlaceList | places=" + places);
                        // A null list is replaced with an empty one, so the size-based branching
                        // in the dialogs never meets null.
                        if (places == null) {
                            places = new ArrayList<>();
                        }

                        createLocationShareDialog(activity, fragment, LocationActivity.class, places, contactUri, separatorSection);
                    }
                });
            }
        }
    }

    /**
     * Creates the location share dialog. The dialog will have the following options:
     * <p/>
     * - location_my_locations: if places.size is > 0, the MyLocationsDialog will be
     * displayed after clicking this button; otherwise the map is opened.
     * - location_current_location: share the current location.
     * - location_place_on_map: selection of a place on the map.
     *
     * @param activity        The fragment activity
     * @param fragment        The fragment to where the result should be sent to
     * @param locationClass   The class to where we should send the user to select a place from the maps
     * @param places          The list of current application's places
     * @param contactUri      The URI of the contact to get the related data from
     * @param sectionToRemove The separator position
     */
    private void createLocationShareDialog(final FragmentActivity activity, final Fragment fragment,
                                           final Class<?> locationClass, final List<Place> places,
                                           final URI contactUri, final int sectionToRemove) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Location share options")
                .title(activity.getString(R.string.location_share));

        // The place count is shown next to the item. It reflects the list as it was when the
        // dialog was built.
        builder.addItem(activity.getString(R.string.location_my_locations), places.size() + "", -1, new
                ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location selected: location_my_locations placesSize=" + places.size());

                        DialogManager.dismissDialog(dialogFragment);

                        // With no saved places, this item behaves like the place-on-map item and
                        // opens share mode 3.
                        if (places.size() > 0) {
                            createMyLocationsDialog(activity, fragment, locationClass, places, contactUri, sectionToRemove);
                        } else {
                            fragment.startActivityForResult(IntentCreator.startOutgoingLocationShare(activity, 3), 8);
                        }
                    }
                });
        builder.addItem(activity.getString(R.string.location_current_location), "", -1, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location selected: location_current_location");

                DialogManager.dismissDialog(dialogFragment);
                // Share mode 2 is used for the current location and 3 for picking on the map. The
                // result returns through request code 8.
                fragment.startActivityForResult(IntentCreator.startOutgoingLocationShare(activity, 2), 8);
            }
        });
        builder.addItem(activity.getString(R.string.location_place_on_map), "", -1, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location selected: location_place_on_map");

                DialogManager.dismissDialog(dialogFragment);
                fragment.startActivityForResult(IntentCreator.startOutgoingLocationShare(activity, 3), 8);
            }
        });
        DialogParams params = builder.build();
        DialogManager.createDialog(params);
    }

    /**
     * Creates the MyLocations dialog. From this dialog we can see all the saved places and
     * select one of them to share with a contact.
     *
     * @param activity        The fragment activity
     * @param fragment        The fragment to where the result should be sent to
     * @param locationClass   The class to where we should send the user to select a place from the maps
     * @param places          The list of current application's places
     * @param contactUri      The URI of the contact to get the related data from
     * @param sectionToRemove The separator position
     */
    private void createMyLocationsDialog(final FragmentActivity activity, final Fragment fragment,
                                         final Class<?> locationClass, final List<Place> places,
                                         final URI contactUri, final int sectionToRemove) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Share my location")
                .title(activity.getString(R.string.location_my_locations));

        // Each item captures its own final place, so a tap sends that entry's coordinates and not
        // the last one in the loop.
        for (final Place place : places) {
            builder.addItem(place.getName(), "", -1, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);

                    // The location screen is opened with the saved place preset instead of going
                    // through IntentCreator. Its result still comes back on request code 8.
                    Intent i = new Intent(activity, locationClass);
                    // LOCATION_MY_LOCATIONS is not LOCATION_CURRENT_LOCATION, so sendLocation
                    // treats the returned result as a Place.
                    i.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", Values.LOCATION_MY_LOCATIONS);
                    i.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_ID", place.getId());
                    i.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", place.getName());
                    i.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", place.getLatitude());
                    i.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", place.getLongitude());
                    fragment.startActivityForResult(i, 8);
                }
            });
        }

        DialogParams params = builder.build();
        DialogManager.createDialog(params);
    }

    /**
     * Creates the respective location preview in the chat
     *
     * @param data The data from where we should extract the information
     */
    private void sendLocation(Intent data) {
        // This only adds a preview to the chat. The actual send happens in handleLocation.
        if (data.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE") && data.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE")) {
            int type = data.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", -1);
            String name = data.getStringExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME");
            double latitude = data.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0.0);
            double longitude = data.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0.0);
            // A missing precision reads as 0.0. Only the LOCATION_CURRENT_LOCATION branch uses it.
            float precision = data.getFloatExtra("com.ixvoza.messaging.intent.extra.LOCATION_PRECISION", 0.0f);
            switch (type) {
                // LOCATION_CURRENT_LOCATION becomes a Location carrying precision. Every other
                // value, including a missing type (-1), becomes a named Place without precision.
                case Values.LOCATION_CURRENT_LOCATION:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Sending location: | lat=" + latitude + " | lon=" + longitude +
                            " | precision=" + precision);

                    Location loc = new Location();
                    loc.setLatitude(latitude);
                    loc.setLongitude(longitude);
                    loc.setPrecision(precision);
                    // Both branches attach a map URL built from the same coordinates.
                    loc.setUrl(LocationUtils.getGoogleUrl(latitude, longitude));
                    mView.addLocationPreview(loc);
                    break;

                default:
                    Place place = new Place();
                    place.setName(name);
                    place.setLatitude(latitude);
                    place.setLongitude(longitude);
                    place.setUrl(LocationUtils.getGoogleUrl(latitude, longitude));
                    mView.addLocationPreview(place);
                    break;
            }
        }
    }

    /**
     * Creates the Location options to the MessageListView tap event and
     * renders them to MessageListView
     *
     * @param activity       The current activity
     * @param fragment       The current fragment
     * @param chatOptions    A list of items to where we will add our view
     * @param messageEntry   The message entry to add our content
     * @param destinationUri The destination URI to where we will share the location
     */
    public void handleLongClick(final FragmentActivity activity, final Fragment fragment, final List<ChatOptionChooserAdapter.ChatOptionChooserItem> chatOptions, final MessageEntry messageEntry, final URI destinationUri) {
        // Only entries of type 16 receive options. Other entries leave chatOptions unchanged.
        if (messageEntry != null) {
            Entry entry = messageEntry.getMessage().getEntry();

            if (entry.getType() == 16) {
                final Location loc = ((LocationEntry) entry).getData();
                // Resend is offered only for outgoing locations in the failed state. Incoming
                // failed ones get no option.
                if (!loc.isIncoming() && loc.getState() == FileTransferInfo.State.FT_STATE_FAILED) {
                    // Add the resend action
                    chatOptions.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(activity.getString(R.string.chat_dialog_resend),
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialogFragment) {
                                    // The resend goes out as a Place. The original location label
                                    // becomes its name and its precision is kept.
                                    Place place = new Place();
                                    place.setLatitude(loc.getLatitude());
                                    place.setLongitude(loc.getLongitude());
                                    place.setName(loc.getLocationLabel());
                                    place.setPrecision(loc.getPrecision());

                                    GeolocationAPI.startPlaceShare(destinationUri, place, 1);
                                }
                            }));
                } else if ((loc.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRING ||
                        loc.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                        loc.getState() == FileTransferInfo.State.FT_STATE_DELIVERED ||
                        loc.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED) && loc.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {
                    // Add the forward action
                    chatOptions.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(activity.getString(R.string.chat_dialog_forward),
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialogFragment) {
                                    // The entry is kept until the number pick returns on
                                    // REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD, where
                                    // handleForwardNumber consumes it.
                                    mMessageForward = messageEntry;
                                    fragment.startActivityForResult(IntentCreator.pickNumber(activity), Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD);
                                }
                            }));
                }
            }
        }
    }

    /**
     * Sends the location to the given contact
     *
     * @param data       The data from where we should extract the information
     * @param contactURI Contact uri
     */
    public void handleLocation(Intent data, URI contactURI) {
        // This shares immediately, with no preview. If either coordinate is missing, nothing is
        // sent.
        if (data.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE") && data.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE")) {
            int type = data.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", -1);
            String name = data.getStringExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME");
            double latitude = data.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0.0);
            double longitude = data.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0.0);
            float precision = data.getFloatExtra("com.ixvoza.messaging.intent.extra.LOCATION_PRECISION", 0.0f);
            // LOCATION_CURRENT_LOCATION goes out through startMyLocationShare with precision. Any
            // other type goes out as a Place with a name and no precision. Unlike sendLocation, no
            // URL is set here.
            switch (type) {
                case Values.LOCATION_CURRENT_LOCATION:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Sending location: " + "lat=" + latitude + " | lon=" + longitude + " | precision=" + precision);
                    Location loc = new Location();
                    loc.setLatitude(latitude);
                    loc.setLongitude(longitude);
                    loc.setPrecision(precision);

                    GeolocationAPI.startMyLocationShare(contactURI, loc, 1);
                    break;

                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Sending place: name=" + name + " | lat=" + latitude + " | lon=" + longitude);
                    Place place = new Place();
                    place.setName(name);
                    place.setLatitude(latitude);
                    place.setLongitude(longitude);

                    GeolocationAPI.startPlaceShare(contactURI, place, 1);
                    break;
            }
        }
    }

    /**
     * Get location address
     *
     * @param context The application's context
     * @param loc     The location
     * @return The address
     */
    public String getLocationAddress(Context context, Location loc) {
        // Geocoder.getFromLocation is a blocking lookup, so this method waits for the result
        // before returning.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String result = "";
        List<Address> addressList = null;

        try {
            // Only the first match is requested.
            addressList = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return result;
        }

        if (addressList != null && addressList.size() > 0) {
            Address address = addressList.get(0);
            // The first address line is used whenever the address has at least one line.
            // Otherwise locality and country name are joined with a comma, skipping missing parts.
            if (address.getMaxAddressLineIndex() >= 0) {
                result = address.getAddressLine(0);
            } else {
                String locality = address.getLocality();
                String country = address.getCountryName();
                if (TextUtils.isEmpty(locality)) {
                    result = country != null ? country : "";
                } else {
                    result = TextUtils.isEmpty(country) ? locality : locality + ", " + country;
                }
            }
        }

        return result;
    }

    /**
     * An inner class, so each instance keeps a reference to its controller. It is created only
     * through getLocationInfo.
     */
    public class LocationInfo {
        private Bitmap mMap;
        private String address;

        LocationInfo(Bitmap bit, String add) {
            this.mMap = bit;
            this.address = add;
        }

        public Bitmap getMap() {
            return mMap;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Gets the location information, such as the location address and map snapshot
     *
     * @param context  The application's context
     * @param location The location entry
     * @return The information about the location, such as address and map snapshot
     */
    public LocationInfo getLocationInfo(Context context, Location location) {
        // The map snapshot is a 64 dp square, converted to pixels for the current screen.
        int size = (int) Utils.convertDpToPixel(context, 64);
        // The map is fetched whether or not Play services are available. Only the address lookup
        // depends on them.
        Bitmap map = StaticMap.getGoogleStaticMap(location, size, size, -1);
        String address = "";

        // Without Play services, the address stays an empty string.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            address = getLocationAddress(context, location);
        }

        return new LocationInfo(map, address);
    }

}
