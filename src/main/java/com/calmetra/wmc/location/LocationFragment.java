/*
 * Shows a map screen on which the user views, picks or confirms a location and returns it, with
 * its address text and chosen send technology, to the launching activity as an activity result.
 * Settings arrive as launching-intent extras. A LocationHandler, given to DeviceLocationSource and
 * to every ReverseGeocodingTask, turns their messages into calls to updateLocation, updateAddress
 * and onLocationPermissionGranted. Addresses appear in an animated bottom panel through
 * showAddress, while the send toggle switches between "CHAT" and "SMS" and, for SMS with
 * confirmation enabled, first opens an inline confirmation panel. The map arrives asynchronously
 * after ensureMapReady in onResume, and onMapReady restores the camera and map type that onPause
 * saved to preferences.
 */
package com.calmetra.wmc.location;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.LocationHelper;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.controller.ChatCapabilityHandler;
import com.calmetra.wmc.chats.controller.TechSwitchView;
import com.calmetra.wmc.chats.ui.TechSwitchControllerFactory;
import com.calmetra.wmc.clientsettings.ChatbotsSettingsManager;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CapabilitiesToggle;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.OrderedSelectionListener;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * A fragment that holds a map with the current location.
 */
public class LocationFragment extends BaseFragment implements OnMapReadyCallback, TechSwitchView, CapabilitiesToggle.CapabilitiesToggleCallback {

    /**
     * Log tag, also read by the static ReverseGeocodingTask.
     */
    private static final String TAG = "LocationFragment";

    /**
     * Minimum gap between two accepted taps on send or on the confirmation's cancel button, both
     * measured against lastSendTime. For example, a tap at 10,000 ms followed by one at 10,300 ms
     * gives 300 < 500, so the second tap is ignored.
     */
    private static final long BUTTON_CHECK_CLICK_LATENCY = 500; // in milliseconds

    // Views.
    private ActionBar actionBar;
    /**
     * Floating send toggle. It calls back into onSendButtonClickListener, onTechSwitchAction and
     * onExpandedChanged, and its Y position is animated together with gpsButton.
     */
    private CapabilitiesToggle sendButton;
    private ImageView avatarView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Bottom panel that holds the address text; it stays hidden until the first address arrives,
     * then showAddress slides it in.
     */
    private View bottomWrapper;
    /**
     * Recenter button, kept one vf_dim_main gap above the send button in every layout and
     * animation step.
     */
    private View gpsButton;

    // Location sensor.
    private DeviceLocationSource locationSource;
    /**
     * Latest fix passed to updateLocation, null until the first one arrives. Its nullness decides
     * whether a fix moves the camera, whether type 2 can be sent and what the gps button does.
     */
    private Location lastLocation;

    /**
     * Contact from the launching intent. Null means no contact, which selects CHAT in
     * onActivityCreated.
     */
    private URI contactUri;

    // Map.
    private GoogleMap map;
    /**
     * Location type from the intent, 0 when the extra is absent. It picks the title, action bar,
     * marker kind, menu action and the position that send reports.
     */
    private int locationType = 0;
    /**
     * Receives messages from the location source and the geocoding tasks. It is cleared in
     * onDestroy.
     */
    private Handler handler = new LocationHandler(this);
    private FragmentActivity activity;
    /**
     * Screen title set in setupViews. When a marker exists, it becomes the marker title and
     * replaces the first address line in updateAddress.
     */
    private String title;
    /**
     * Map marker, added in onMapReady only for types 1, 3 and 4. Send reads its position for those
     * types.
     */
    private Marker marker;
    /**
     * Set once onActivityCreated finds a host activity. It gates the send-button hiding, the gps
     * button setup and the current-location title.
     */
    private boolean attached;
    /**
     * Current map type. onPause saves it and onMapReady restores it.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    // Tech Switch Controller.
    private ChatCapabilityHandler techSwitchController;

    /**
     * Technology sent back with the result. It holds "CHAT" or "SMS" once setTechIm or setTechXms
     * has run, and the raw intent extra until then.
     */
    private String preferredTech = null;

    /**
     * Place received in the intent. It supplies the title, the starting camera, the marker
     * position and the open-in-maps target.
     */
    private Place place;

    /**
     * Latest geocoding result as received, before updateAddress swaps in the title.
     * buildAddressText reads it for the name sent back.
     */
    private AddressResult lastAddress;

    /**
     * Address held back while the send toggle is expanded; onExpandedChanged replays it after
     * collapse. Only the most recent one is kept, with its success flag in pendingSuccess.
     */
    private Pair<String, String> pendingAddress;
    private boolean pendingSuccess;
    /**
     * Kept so that onDestroy and onLocationPermissionGranted can close the location-source dialog.
     */
    private CustomButtonDialog noLocationDialog;

    /**
     * Time of the last accepted send or cancel tap, 0 before any.
     */
    private long lastSendTime = 0;
    /**
     * Blocks a second sub menu while one is open. Every exit path of the menu clears it, and so
     * does onPause.
     */
    private boolean subMenuOpen;
    /**
     * Created once, so repeated setup adds only one overflow action.
     */
    private IAction moreAction;
    /**
     * False while the address panel slides in and true 500 ms later. Until then, send only shows
     * the acquiring toast and the SMS confirmation cannot open.
     */
    private boolean sendReady;
    /**
     * True while the inline SMS confirmation panel is shown. A send tap in that state confirms
     * instead of asking again.
     */
    private boolean mmsConfirmShowing;
    /**
     * True while a panel or button animation runs; send taps are dropped meanwhile.
     */
    private boolean animating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.location_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored once; later code reads this field rather than calling getActivity again.
        activity = getActivity();

        if (activity != null) {
            attached = true;

            Intent intent = activity.getIntent();
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
                contactUri = (URI) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            }

            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE")) {
                // The -1 default applies only when the extra exists but does not hold an int.
                locationType = intent.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", -1);

                // A Place is built only for LOCATION_MY_LOCATIONS and LOCATION_SHOW_ON_MAP, and
                // later code reads place only for these types. Missing values fall back to name "",
                // id -1 and coordinates 0.
                if (locationType == Values.LOCATION_MY_LOCATIONS || locationType == Values.LOCATION_SHOW_ON_MAP) {
                    String location = intent.getStringExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME");
                    if (location == null) {
                        location = "";
                    }

                    place = new Place();
                    place.setId(intent.getIntExtra("com.ixvoza.messaging.intent.extra.LOCATION_ID", -1));
                    place.setName(location);
                    place.setLatitude(intent.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", 0));
                    place.setLongitude(intent.getDoubleExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", 0));
                }
            }

            // The source receives the handler, whose location and permission messages call
            // updateLocation and onLocationPermissionGranted.
            locationSource = new DeviceLocationSource(activity, handler);

            // The extra replaces the null default only when present. allowTechSwitch later checks
            // the same extra before forcing CHAT.
            if (intent.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH") != null) {
                preferredTech = intent.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH");
            }

            // This must follow the intent parsing, since the title, button visibility and actions
            // depend on locationType and place.
            setupViews();

            // No contact selects CHAT. A group URI waits for the group info, choosing SMS for
            // broadcast groups and CHAT otherwise. A single contact gets a tech switch controller,
            // which reports back through onTechnologyIm, onTechnologyXms and allowTechSwitch.
            if (contactUri == null) {
                setTechIm();
            } else if (GroupChatUtils.isGroupChatURI(contactUri)) {
                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new
                        GroupChatAPI.GroupChatInfoCallback() {
                            @Override
                            public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                                if (groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
                                    setTechXms();
                                } else {
                                    setTechIm();
                                }
                            }
                        }, contactUri, false);
            } else {
                techSwitchController = TechSwitchControllerFactory.obtainTechSwitchControllerForContact(contactUri, this);
                techSwitchController.create();
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onResume() {
        super.onResume();
        // With location permission, the first resume only requests the map, and onMapReady does
        // the rest of the setup. On later resumes the map exists, so the my-location layer that
        // onPause turned off is turned back on; if the source is disabled, the current-location
        // type shows the settings dialog instead.
        if (activity != null && PermissionHelper.hasPermission(getActivity(), PermissionHelper.PermissionType.PERMISSION_LOCATION)) {
            if (ensureMapReady()) {
                if (locationSource.isLocationEnabled()) {
                    map.setMyLocationEnabled(true);
                } else if (locationType == Values.LOCATION_CURRENT_LOCATION) {
                    showLocationSourceDialog();
                }
            }
        } else {
            // Without permission, or without a host activity, the location permission is
            // requested. onLocationPermissionGranted runs when the handler later gets its
            // permission message.
            PermissionHelper.requestPermission(getActivity(), PermissionHelper.PermissionType.PERMISSION_LOCATION);
        }

        if (techSwitchController != null && contactUri != null) {
            techSwitchController.resume(contactUri, false);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPause() {
        if (lastLocation != null) {
            // Saved as strings from Double.toString. onMapReady reads them back with
            // Double.parseDouble when neither a fix nor a place is available.
            PreferencesHelper.putString(activity, "location_last_latitude", Double.valueOf(lastLocation.getLatitude()).toString());
            PreferencesHelper.putString(activity, "location_last_longitude", Double.valueOf(lastLocation.getLongitude()).toString());
        }

        PreferencesHelper.putInt(activity, "location_last_map_type", mapType);

        if (map != null) {
            // The layer stays off while paused; onResume or onMapReady turn it back on.
            map.setMyLocationEnabled(false);
        }

        if (techSwitchController != null) {
            techSwitchController.pause();
        }

        // Cleared so the menu can open again after returning, even if none of its own actions
        // closed it.
        subMenuOpen = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (locationSource != null) {
            // The source is deactivated before it is destroyed.
            locationSource.deactivate();
            locationSource.destroy();
        }
        if (techSwitchController != null) {
            techSwitchController.destroy();
        }
        // Fields are reset so any late callback finds no map, fix or marker.
        map = null;
        lastLocation = null;
        locationType = 0;
        marker = null;
        title = "";
        handler = null;

        // Removal uses commitAllowingStateLoss because the activity state may already be saved by
        // now, and a plain commit would then throw.
        if (noLocationDialog != null && noLocationDialog.isVisible()) {
            noLocationDialog.dismiss();
            if (activity != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(noLocationDialog).commitAllowingStateLoss();
            }
        }
        noLocationDialog = null;
        super.onDestroy();
    }

    /**
     * Setup the view children.
     */
    private void setupViews() {
        // Nothing is set up without an inflated view.
        if (getView() != null) {

            // Types 1 and 4 take the place name as title, so place must have been built from the
            // intent for them. Every other type uses the share-location string.
            switch (locationType) {
                case 1:
                case 4:
                    title = place.getName();
                    break;
                default:
                    title = getString(R.string.chat_share_location);
                    break;
            }

            // The button starts disabled; setTechIm, setTechXms and showAddress enable it.
            sendButton = (CapabilitiesToggle) getView().findViewById(R.id.fab_send);
            sendButton.setCallback(this);
            sendButton.setEnabled(false);
            sendButton.setForceSms(true);

            avatarView = (ImageView) getView().findViewById(R.id.iv_contact_avatar);
            titleView = (TextView) getView().findViewById(R.id.tv_location_title);
            subtitleView = (TextView) getView().findViewById(R.id.tv_location_subtitle);
            bottomWrapper = getView().findViewById(R.id.ll_bottom_wrapper);

            // Consumes taps on the panel so they do not reach the map underneath.
            bottomWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Override location screen touch listener, so not pass to the map
                }
            });

            // The button appears 500 ms after setup and scales in after a further 400 ms start
            // delay, taking 400 ms. LOCATION_SHOW_ON_MAP never shows it.
            sendButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (locationType != Values.LOCATION_SHOW_ON_MAP) {
                        sendButton.setVisibility(View.VISIBLE);
                        ViewCompat.setScaleX(sendButton, 0f);
                        ViewCompat.setScaleY(sendButton, 0f);

                        ViewCompat
                                .animate(sendButton)
                                .scaleY(1f)
                                .scaleX(1f)
                                .setStartDelay(400)
                                .setInterpolator(new OvershootInterpolator())
                                .setDuration(400)
                                .start();
                    }
                }
            }, 500);

            // This must run before setupGpsButton, which adds actions to the action bar.
            setupActionBar();

            // onActivityCreated sets attached before calling setupViews, so both steps run on that
            // path.
            if (attached) {
                hideSendButton();
                setupGpsButton();
            }
        }
    }

    /**
     * Returns true only when the map is already held. Otherwise it requests the map from the child
     * map fragment and returns false, and onMapReady later stores the map and finishes setup, so
     * callers must not touch map after a false result.
     */
    private boolean ensureMapReady() {
        if (map == null) {
            ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            return false;
        }
        return true;
    }

    /**
     * Setup the app bar.
     */
    private void setupActionBar() {
        View view = getView();
        if (view != null) {
            actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);
            // Inside NavigationActivity the bar is hidden, and no title or back action is set.
            if (activity instanceof NavigationActivity) {
                actionBar.setVisibility(View.GONE);
            } else {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowBackEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowTitleIconEnabled(false);
                actionBar.setDisplayShowSubtitleEnabled(false);
                actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
                // The current-location and show-on-map screens get their own title and a back
                // action that finishes the activity. Other types only get the share title.
                if (locationType == Values.LOCATION_CURRENT_LOCATION && attached) {
                    actionBar.setTitle(getString(R.string.location_current_location));
                    actionBar.setBackAction(createBackAction());
                } else if (locationType == Values.LOCATION_SHOW_ON_MAP && !(activity instanceof NavigationActivity)) {
                    actionBar.setTitle(getString(R.string.notification_new_location));
                    actionBar.setBackAction(createBackAction());
                } else {
                    actionBar.setTitle(getString(R.string.tab_share));
                }
            }
        }
    }

    private void hideSendButton() {
        // Only show-on-map hides the button; the delayed reveal in setupViews skips that type too.
        if (getView() != null && locationType == Values.LOCATION_SHOW_ON_MAP) {
            sendButton.setVisibility(View.GONE);
        }
    }

    private void setupGpsButton() {
        View view = getView();
        if (view != null) {
            gpsButton = view.findViewById(R.id.b_gps);
            gpsButton.setVisibility(View.VISIBLE);
            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a fix, the camera animates to it and keeps the current zoom. Without
                    // one, a disabled location source opens the settings dialog; otherwise a toast
                    // says the location is still being acquired.
                    if (lastLocation != null) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                                map.getCameraPosition().zoom
                        );
                        map.animateCamera(cameraUpdate);
                    } else {
                        if (!locationSource.isLocationEnabled()) {
                            showLocationSourceDialog();
                        } else {
                            Toast.makeText(activity, getString(R.string.location_acquiring_location),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Posted so that both buttons have been measured. The gps button sits above the send
            // button by its own height plus the vf_dim_main gap; with send Y 1000, gps height 120
            // and a gap of 16, it is placed at 864.
            sendButton.post(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.setY(gpsButton, sendButton.getY() - gpsButton.getMeasuredHeight() - getResources().getDimension(R.dimen.vf_dim_main));
                }
            });

            // Types 1 and 4 get the overflow menu, which holds layers and open-in-maps. Every
            // other type gets the layers button directly in the action bar.
            switch (locationType) {
                case 1:
                case 4:
                    showMoreAction();
                    break;
                default:
                    actionBar.addAction(createSatelliteAction());
                    break;
            }
        }
    }

    private IAction createBackAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                ((AbstractFragActivity) activity).setIgnorePauseApplication(true);
                activity.finish();
            }

            @Override
            public int getDrawable() {
                // Resolves the cancel icon from the theme. The resource id stays 0 if the
                // attribute cannot be resolved.
                TypedValue typedValue = new TypedValue();
                resolveThemeAttribute(R.attr.actionBarCancelIcon, typedValue);
                return typedValue.resourceId;
            }
        };
    }

    /**
     * The Settings button opens the system location settings and keeps this screen open. Cancel
     * and back both finish the activity. Each button dismisses the dialog and removes it from the
     * fragment manager itself.
     */
    private void showLocationSourceDialog() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        DialogConfig config = new DialogConfig.Builder(0, 2)
                .dialogId("Enable location")
                .title(activity.getString(R.string.location_dialog_no_locations_source))
                .message(activity.getString(R.string.location_dialog_no_locations_source_text))
                .addButton(activity.getString(R.string.dialog_settings), 0,
                        new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                Intent intent = new Intent(
                                        "android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(intent);

                                dialog.dismiss();
                                activity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .remove(dialog)
                                        .commitAllowingStateLoss();
                            }
                        })
                .addButton(activity.getString(R.string.dialog_cancel), 2,
                        new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                dialog.dismiss();
                                activity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .remove(dialog)
                                        .commitAllowingStateLoss();

                                activity.finish();
                            }
                        })
                .setCancelAction(new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        dialog.dismiss();
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .remove(dialog)
                                .commitAllowingStateLoss();

                        activity.finish();
                    }
                }).build();

        // Stored so that onDestroy and onLocationPermissionGranted can close it.
        noLocationDialog = new CustomButtonDialog(config);
        noLocationDialog.show(fragmentManager, "no_location_dialog");
    }

    /**
     * The layers action opens the same dialog as the overflow menu's layers item.
     */
    private IAction createSatelliteAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                showMapLayersDialog();
            }

            @Override
            public int getDrawable() {
                return R.drawable.vf_ic_actionbar_satellite;
            }
        };
    }

    private void showMoreAction() {
        if (moreAction == null) {
            moreAction = new IAction() {
                @Override
                public void performAction(View v) {
                    // Ignores taps while a sub menu is already open.
                    if (!subMenuOpen) {
                        showSubMenu();
                    }
                }

                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarMoreIcon);
                }
            };
            actionBar.addAction(moreAction);
        }
    }

    private void showSubMenu() {
        // The cancel, dismiss and key actions below each close the dialog and clear subMenuOpen,
        // so the menu can open again however it was closed.
        DialogConfig.Builder builder = new DialogConfig.Builder(3, 2)
                .dialogId("Sub menu on single chat")
                .persistent(false)
                .setEventSubscription(true)
                .setChoiceMode(3)
                .setDialogOnTop(true)
                .setDialogOnMiddle(false);

        builder.addItem(activity.getString(R.string.location_layers), new OrderedSelectionListener() {

            @Override
            public int getOrder() {
                // Orders 1 and 2 put layers first and open-in-maps second.
                return 1;
            }

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                subMenuOpen = false;
                showMapLayersDialog();
            }
        });

        builder.addItem(activity.getString(R.string.location_open_in_maps), new OrderedSelectionListener() {

            @Override
            public int getOrder() {
                return 2;
            }

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                subMenuOpen = false;

                // Opens the received place's coordinates, not the marker's position. Nothing
                // happens without a place.
                if (activity != null && place != null) {
                    Intent intent = IntentUtils.openMaps(place.getLatitude(), place.getLongitude());
                    activity.startActivity(intent);
                }
            }
        });

        builder.setCancelAction(new SelectionListener() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                subMenuOpen = false;
            }
        });

        builder.setDismissAction(new SelectionListener() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                subMenuOpen = false;
            }
        });

        builder.setKeyAction(new SelectionListener() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                subMenuOpen = false;
            }
        });

        // Set before the dialog is created, so a quick second tap is ignored.
        subMenuOpen = true;
        DialogManager.createDialog(builder.build());
    }

    private void resolveThemeAttribute(int attrId, TypedValue value) {
        // Falls back to getActivity when the field is not yet set. If neither gives a context with
        // a theme, the value is left untouched.
        Activity context = this.activity;
        if (context == null) {
            context = getActivity();
        }

        if (context != null) {
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                theme.resolveAttribute(attrId, value, true);
            }
        }
    }

    /**
     * Shows a dialog with the available map layers.
     */
    private void showMapLayersDialog() {
        // Each item sets mapType before applying it, so onPause persists the user's choice.
        DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Location layers")
                .title(activity.getString(R.string.location_layers));

        // Map.
        builder.addItem(activity.getString(R.string.location_map), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                map.setMapType(mapType);
            }
        });

        // Satellite.
        builder.addItem(activity.getString(R.string.location_satellite),
                new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                        map.setMapType(mapType);
                    }
                });

        // Terrain.
        builder.addItem(activity.getString(R.string.location_terrain),
                new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        mapType = GoogleMap.MAP_TYPE_TERRAIN;
                        map.setMapType(mapType);
                    }
                });

        // Hybrid.
        builder.addItem(activity.getString(R.string.location_hybrid), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                map.setMapType(mapType);
            }
        });

        DialogManager.createDialog(builder.build());
    }

    private void showAddress(Pair<String, String> address, boolean success) {
        // Ignored unless the fragment is still added to its activity.
        if (activity != null && !isDetached() && isAdded()) {
            // While the send toggle is expanded, the address is parked and replayed by
            // onExpandedChanged after collapse.
            if (sendButton.isExpanded()) {
                pendingAddress = address;
                pendingSuccess = success;
            } else {
                // Sending and long press stay off until the slide-in below completes.
                sendReady = false;
                sendButton.allowLongPress(false);

                // The first address slides the panel in. Later addresses change only the subtitle,
                // and the title keeps its first text.
                if (bottomWrapper.getVisibility() != View.VISIBLE) {
                    animating = true;

                    bottomWrapper.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);

                    titleView.setText(address.first);

                    // The avatar is shown only for LOCATION_SHOW_ON_MAP when the contact is not the
                    // user's own number. An uncached contact uses id -1.
                    if (locationType == Values.LOCATION_SHOW_ON_MAP && contactUri != null && !contactUri.equals(AppUtils.getMyPhoneNumber())) {
                        Contact contact = ContactUtils.getCachedContact(contactUri.getUsername());
                        long contactId = contact != null ? contact.getId() : -1;

                        avatarView.setVisibility(View.VISIBLE);
                        ContactUtils.loadContactPhoto(activity, contactId, avatarView, contactUri);
                    }

                    if (TextUtils.isEmpty(address.second)) {
                        subtitleView.setVisibility(View.GONE);
                    } else {
                        subtitleView.setText(address.second);
                        subtitleView.setVisibility(View.VISIBLE);
                    }

                    sendButton.setEnabled(true);
                    sendButton.setTech(preferredTech);
                    // The gps button is first placed at its resting spot, measured from the panel
                    // bottom when the send button is hidden, so the animation below starts from
                    // there.
                    if (sendButton.getVisibility() == View.GONE) {
                        gpsButton.setY(bottomWrapper.getBottom() - gpsButton.getHeight() - getResources().getDimension(R.dimen.vf_dim_main));
                    } else {
                        gpsButton.setY(sendButton.getY() - gpsButton.getHeight() - getResources().getDimension(R.dimen.vf_dim_main));
                    }

                    // The send button's target Y straddles the panel's top edge: half its height
                    // above it, nudged down by vf_dim_quarter. With panel Y 1500, button height
                    // 160 and a quarter of 4, fabY is 1500 - 80 + 4 = 1424.
                    float fabY = bottomWrapper.getY() - (sendButton.getButtonHeight() / 2) + getResources().getDimension(R.dimen.vf_dim_quarter);

                    AnimatorSet animatorSet = new AnimatorSet();
                    // All three views move together. The gps button goes just above the send
                    // button, the send button goes to fabY, and the panel rises from one
                    // panel-height below its place back up to its place.
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(gpsButton, View.Y, fabY - gpsButton.getHeight() - getResources().getDimension(R.dimen.vf_dim_main)),
                            ObjectAnimator.ofFloat(sendButton, View.Y, fabY),
                            ObjectAnimator.ofFloat(bottomWrapper, View.Y, bottomWrapper.getY() + bottomWrapper.getHeight(), bottomWrapper.getY())
                    );
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                            super.onAnimationEnd(animation);
                        }
                    });
                    // The 500 ms duration matches the delay below, so sendReady turns true as the
                    // slide ends.
                    animatorSet.setDuration(500).start();
                    sendButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendButton.allowLongPress(true);
                            sendReady = true;
                        }
                    }, 500);
                } else {
                    if (TextUtils.isEmpty(address.second)) {
                        subtitleView.setVisibility(View.GONE);
                    } else {
                        subtitleView.setText(address.second);
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                }

                // A failed lookup with only a first line, such as the geocoding error text paired
                // with "", is shown in the subtitle across up to three lines with the title
                // hidden. All other cases reset the subtitle to a single line.
                if (!success && TextUtils.isEmpty(address.second) && !TextUtils.isEmpty(address.first)) {
                    titleView.setVisibility(View.GONE);
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(address.first);
                    subtitleView.setSingleLine(false);
                    subtitleView.setMaxLines(3);
                } else {
                    subtitleView.setSingleLine(true);
                    subtitleView.setMaxLines(1);
                }
            }
        }
    }

    /*****************************
     * TechSwitchView
     *****************************/

    @Override
    public void onTechnologyIm(boolean hasFallback) {
        // The fallback flag is ignored; an IM report from the controller simply selects CHAT.
        setTechIm();
    }

    @Override
    public void onTechnologyXms(boolean phoneViewer, boolean hasFallback, boolean forceXms) {
        // The viewer, fallback and force flags are ignored; any XMS report selects SMS.
        setTechXms();
    }

    @Override
    public void allowTechSwitch(boolean enable) {
        // Chatbots without SMS fallback are locked to CHAT with switching turned off. Contacts
        // matched by isNamekContact also get CHAT. Otherwise switching follows enable: when
        // allowed, CHAT is chosen unless the intent named a tech; when not allowed, SMS is chosen.
        if (ChatbotsUtils.isChatbotURI(contactUri) && !ChatbotsSettingsManager.getInstance()
                .hasSmsFallback()) {
            // Chat Only chatbots don't have SMS Fallback!
            Logger.debug(TAG, "Chat only. SMS Fallback for chatbots is not enabled.");
            sendButton.allowTechSwitch(false);
            setTechIm();
        } else if (NamekUtils.isNamekContact(contactUri)) {
            setTechIm();
        } else {
            sendButton.allowTechSwitch(enable);
            if(enable) {
                if (activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH") == null) {
                    setTechIm();
                }
            } else {
                setTechXms();
            }
        }
    }

    public void setTechIm() {
        // The field changes at once while the button update runs on the UI thread, so callers such
        // as the group chat info callback can use this. CHAT needs no SMS confirmation, so an open
        // one is hidden.
        preferredTech = "CHAT";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(true);
                sendButton.setTech(preferredTech);
                hideMmsConfirmation();
            }
        });
    }

    public void setTechXms() {
        // Unlike setTechIm, this leaves an open SMS confirmation panel as it is.
        preferredTech = "SMS";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(true);
                sendButton.setTech(preferredTech);
            }
        });
    }

    @Override
    public void setHasCapabilities(boolean hasCapabilities) {
        // Not used.
    }

    @Override
    public void updateContactStatus(boolean online, Capabilities capabilities) {
        // Not used.
    }

    @Override
    public void refreshedCapabilities() {
        // Not used.
    }

    @Override
    public void refreshedCapabilities(Capabilities capabilities) {
        // Not used.
    }

    /*****************************
     * END - TechSwitchView
     *****************************/

    private void showMmsConfirmation() {
        // Opens only when the panel is ready and the confirmation is not already showing. The
        // "don't ask again" checkbox starts unchecked each time.
        if (getView() != null && !mmsConfirmShowing && sendReady) {
            animating = true;
            mmsConfirmShowing = true;

            TextView title = (TextView) getView().findViewById(R.id.tv_mms_title);
            TextView subtitleView = (TextView) getView().findViewById(R.id.tv_mms_message);
            title.setText(getString(R.string.chat_dialog_send_tech, getString(R.string.chat_tech_sms)));
            subtitleView.setText(getString(R.string.chat_dialog_send_tech_message_confirmation, getString(R.string.chat_tech_sms)));

            final RelativeLayout mmsConfirmLayout = (RelativeLayout) getView().findViewById(R.id.rl_mms_wrapper);
            CheckBox cb = (CheckBox) getView().findViewById(R.id.cb_mms);
            cb.setChecked(false);
            mmsConfirmLayout.setVisibility(View.VISIBLE);

            FontButton bt_mms_cancel = (FontButton) getView().findViewById(R.id.btn_cancel);

            // Cancel shares lastSendTime with send, so a cancel and a send within 500 ms of each
            // other count as one tap.
            bt_mms_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (System.currentTimeMillis() - lastSendTime >= BUTTON_CHECK_CLICK_LATENCY) {
                        lastSendTime = System.currentTimeMillis();
                        hideMmsConfirmation();
                    }
                }
            });
            // Running view Animations are cancelled so they do not fight the property animators
            // below.
            Animation bottomAnim = bottomWrapper.getAnimation();
            if (bottomAnim != null) {
                bottomAnim.cancel();
            }
            Animation fabAnim = sendButton.getAnimation();
            if (fabAnim != null) {
                fabAnim.cancel();
            }
            Animation gpsAnim = gpsButton.getAnimation();
            if (gpsAnim != null) {
                gpsAnim.cancel();
            }

            // Over 350 ms, fades the confirmation in and the address panel out. It also lifts the
            // send button to straddle the confirmation's top edge, with the gps button above it.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(mmsConfirmLayout, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(bottomWrapper, "alpha", 1, 0),
                    ObjectAnimator.ofFloat(sendButton, "y", mmsConfirmLayout.getY() - (sendButton.getButtonHeight() / 2)),
                    ObjectAnimator.ofFloat(gpsButton, "y", mmsConfirmLayout.getY() - (sendButton.getButtonHeight() / 2) - gpsButton.getHeight() - getResources().getDimension(R.dimen.vf_dim_main))
            );
            animatorSet.setDuration(350);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    super.onAnimationEnd(animation);
                }
            });
            animatorSet.start();
        }
    }

    private void hideMmsConfirmation() {
        if (getView() != null && mmsConfirmShowing) {
            mmsConfirmShowing = false;
            final RelativeLayout mmsConfirmLayout = (RelativeLayout) getView().findViewById(R.id.rl_mms_wrapper);
            animating = true;

            Animation bottomAnim = bottomWrapper.getAnimation();
            if (bottomAnim != null) {
                bottomAnim.cancel();
            }
            Animation fabAnim = sendButton.getAnimation();
            if (fabAnim != null) {
                fabAnim.cancel();
            }
            Animation gpsAnim = gpsButton.getAnimation();
            if (gpsAnim != null) {
                gpsAnim.cancel();
            }

            // An expanded toggle is collapsed first, so the button is in its normal state when it
            // returns to the address panel.
            if (sendButton.isExpanded()) {
                sendButton.collapseButton(false);
            }

            AnimatorSet animatorSet = new AnimatorSet();
            // Reverses showMmsConfirmation: the panels fade back and both buttons return to the
            // address panel's edge. The confirmation becomes INVISIBLE only when the fade ends.
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(mmsConfirmLayout, "alpha", 0),
                    ObjectAnimator.ofFloat(bottomWrapper, "alpha", 1),
                    ObjectAnimator.ofFloat(sendButton, "y", bottomWrapper.getY() - (sendButton.getButtonHeight() / 2)),
                    ObjectAnimator.ofFloat(gpsButton, "y", bottomWrapper.getY() - (sendButton.getButtonHeight() / 2) - gpsButton.getHeight() - activity.getResources().getDimension(R.dimen.vf_dim_main))
            );
            animatorSet.setDuration(350);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    mmsConfirmLayout.setVisibility(View.INVISIBLE);
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Stores the raw result for buildAddressText. On marker screens it then replaces the first
     * line with the title and joins the address parts as the second line. For example, title
     * "Home" and ("Main St 5", "Springfield") become ("Home", "Main St 5, Springfield").
     */
    public void updateAddress(AddressResult address) {
        if (activity != null && !isDetached() && isAdded()) {
            lastAddress = address;

            Pair<String, String> result = address.getAddress();

            if (marker != null) {
                marker.setTitle(title);
                result = new Pair<>(title, result.first + (TextUtils.isEmpty(result.second) ? "" : ", " + result.second));
            }

            if (result != null) {
                showAddress(result, address.isSuccess());
            }
        }
    }

    public void updateLocation(Location location) {
        if (activity != null && !isDetached() && isAdded()) {
            // Only the first non-null fix moves the camera (zoom 15) and starts a reverse geocode.
            // LOCATION_SHOW_ON_MAP keeps the camera on the received place.
            if (lastLocation == null && location != null && map != null && locationType != Values.LOCATION_SHOW_ON_MAP) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                new ReverseGeocodingTask(WmcApplication.getContext(), 1, handler).execute(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // Recorded on every call, so a null location clears the last fix.
            lastLocation = location;

            // Report Apdex
            ApdexReportManager.getInstance().endDetermineLocation();
        }
    }

    @Override
    public void onSendButtonClickListener() {
        // Taps within 500 ms of the last accepted one, during an animation or without a view are
        // dropped silently.
        if (System.currentTimeMillis() - lastSendTime < BUTTON_CHECK_CLICK_LATENCY || animating || getView() == null) {
            return;
        }

        // Type 2 needs a fix. Every type waits for sendReady, which is set only after the address
        // panel has slid in.
        if ((locationType == Values.LOCATION_CURRENT_LOCATION && lastLocation == null) || !sendReady) {
            Toast.makeText(activity, getString(R.string.location_acquiring_location), Toast.LENGTH_SHORT).show();
            return;
        }

        // SMS sending needs this app to be the default SMS app. Otherwise the user is asked to
        // change it and nothing is sent.
        if (KitKatHelper.isDefaultSmsApp(activity) || preferredTech.equals("CHAT")) {
            // Stamped before branching, so a second tap within 500 ms is dropped, including the
            // confirming tap.
            lastSendTime = System.currentTimeMillis();

            // A tap while the confirmation shows is the confirmation itself. A checked "don't ask"
            // box turns future confirmations off, an unchecked one keeps them on, and sending
            // continues below.
            if (mmsConfirmShowing) {
                CheckBox cbDontAsk = (CheckBox) getView().findViewById(R.id.cb_mms);
                if (cbDontAsk.isChecked()) {
                    PreferencesHelper.setShowDialogSmsConfirmation(activity, false);
                } else {
                    PreferencesHelper.setShowDialogSmsConfirmation(activity, true);
                }
                hideMmsConfirmation();
            } else if (!preferredTech.equals("CHAT") && PreferencesHelper.getShowDialogSmsConfirmation(activity)) {
                if (activity != null && !PermissionHelper.hasPermission(activity,
                        PermissionHelper.PermissionType.PERMISSION_SMS)) {
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity,
                            PermissionHelper.PermissionType.PERMISSION_SMS);
                } else {
                    showMmsConfirmation();
                }
                return;
            }

            LatLng position = null;
            float precision = 0;
            // Type 2 sends the last fix with its accuracy as precision. Types 1, 3 and 4 send the
            // marker position with precision 0. Any other type sends no position.
            switch (locationType) {
                case 2:
                    if (lastLocation != null) {
                        position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        precision = lastLocation.getAccuracy();
                    }
                    break;
                case 1: // Intentional fall through.
                case 3:
                case 4:
                    position = marker.getPosition();
                    break;
            }

            // Without a position no result is set here, yet the activity still finishes below.
            if (position != null) {
                Intent data = new Intent();
                data.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", locationType);

                String displayLocation = buildAddressText();
                // The name is added only when buildAddressText returns text.
                if (! TextUtils.isEmpty(displayLocation)) {
                    data.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", displayLocation);
                }
                data.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", position.latitude);
                data.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", position.longitude);
                data.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_PRECISION", precision);
                data.putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", preferredTech);
                activity.setResult(Activity.RESULT_OK, data);
            }

            if (sendButton != null) {
                // Cleared so taps during the closing transition no longer reach this fragment.
                sendButton.setCallback(null);
            }
            activity.finish();
            activity.overridePendingTransition(0, R.anim.activity_scale_down_slide_out_top);
        } else {
            AppUtils.requestChangeSmsDefaultApp(activity);
        }
    }

    /**
     * Returns "first, second", for example "Main St 5, Springfield", only for a successful lookup
     * where both parts are present. Otherwise it returns "", so the coordinate-only result, whose
     * second part is empty, adds no name.
     */
    private String buildAddressText() {
        String text = "";
        if (lastAddress != null && lastAddress.isSuccess() && (!TextUtils.isEmpty(lastAddress.getAddress().first) && !TextUtils.isEmpty(lastAddress.getAddress().second))) {

            if (!TextUtils.isEmpty(lastAddress.getAddress().first)) {
                text = lastAddress.getAddress().first;
            }

            if (!TextUtils.isEmpty(lastAddress.getAddress().first) && !TextUtils.isEmpty(lastAddress.getAddress().second)) {
                text += ", ";
            }

            if (!TextUtils.isEmpty(lastAddress.getAddress().second)) {
                text += lastAddress.getAddress().second;
            }
        }
        return text;
    }

    @Override
    public void onTechSwitchAction() {
        // Any value other than "CHAT", including a tech taken from the intent, switches to CHAT.
        if (preferredTech.equals("CHAT")) {
            setTechXms();
        } else {
            setTechIm();
        }
    }

    @Override
    public void onExpandedChanged(boolean expanded) {
        // Posted so it runs after the toggle has settled. After a collapse, a parked address is
        // shown and then cleared.
        sendButton.post(new Runnable() {
            @Override
            public void run() {
                if (pendingAddress != null && !expanded) {
                    showAddress(new Pair<>(pendingAddress.first, pendingAddress.second),
                            pendingSuccess);
                    pendingAddress = null;
                }

                // While the confirmation shows, a collapse moves both buttons back to the
                // confirmation's top edge if the send button has left it.
                if (!expanded && mmsConfirmShowing && getView() != null) {
                    RelativeLayout mmsConfirmLayout = (RelativeLayout) getView().findViewById(R.id.rl_mms_wrapper);

                    float wantedFabY = mmsConfirmLayout.getY() - (sendButton.getButtonHeight() / 2);
                    if (sendButton.getY() != wantedFabY && !sendButton.isExpanded()) {
                        animating = true;

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(
                                ObjectAnimator.ofFloat(sendButton, View.Y, wantedFabY),
                                ObjectAnimator.ofFloat(gpsButton, View.Y, mmsConfirmLayout.getY() - (sendButton.getButtonHeight() / 2) - gpsButton.getHeight() - getResources().getDimension(R.dimen.vf_dim_main))
                        );
                        animatorSet.setDuration(350);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
                                super.onAnimationEnd(animation);
                            }
                        });
                        animatorSet.start();
                    }
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (this.map != null) {

            // The location source is attached first, so the my-location layer enabled below uses
            // it.
            this.map.setLocationSource(locationSource);
            // Moves the map and show the marker.
            double latitude, longitude;
            // The starting camera position is chosen in this order: the last fix (which also
            // triggers a geocode), then the received place for LOCATION_MY_LOCATIONS and
            // LOCATION_SHOW_ON_MAP, then the coordinates saved in onPause. With nothing saved, the
            // camera starts at 0, 0.
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();

                // The geocode starts only in this branch here. For the place types, the marker
                // code below geocodes; otherwise the first fix in updateLocation starts one.
                new ReverseGeocodingTask(WmcApplication.getContext(), 1, handler).execute(
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            } else if (locationType == Values.LOCATION_MY_LOCATIONS || locationType == Values.LOCATION_SHOW_ON_MAP) {
                latitude = place.getLatitude();
                longitude = place.getLongitude();
            } else {
                // Falls back to "0" when nothing was saved.
                latitude = Double.parseDouble(PreferencesHelper.getString(activity, "location_last_latitude", "0"));
                longitude = Double.parseDouble(PreferencesHelper.getString(activity, "location_last_longitude", "0"));
            }
            LatLng position = new LatLng(latitude, longitude);
            // Zoom 15 is set before the marker code below, which for the place types animates to
            // the pin at that zoom.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));

            // The saved type wins; the field's current value is the fallback.
            mapType = PreferencesHelper.getInt(activity, "location_last_map_type", mapType);
            this.map.setMapType(mapType);
            this.map.getUiSettings().setAllGesturesEnabled(true);
            // The map's own my-location button and zoom controls are turned off; the gps button
            // recenters instead.
            this.map.getUiSettings().setMyLocationButtonEnabled(false);
            this.map.getUiSettings().setZoomControlsEnabled(false);
            // Info windows use LocationInfoWindowAdapter, including the one the type 3 marker
            // opens.
            this.map.setInfoWindowAdapter(new LocationInfoWindowAdapter(activity.getLayoutInflater()));

            TypedValue typedValue = new TypedValue();
            // The red pin icon comes from the theme and is used for both marker kinds.
            resolveThemeAttribute(R.attr.iconLocationRedPin, typedValue);

            // Sets the marker.
            switch (locationType) {
                // Types 1 and 4 get a fixed pin at the place, a geocode of its position when a
                // Geocoder is present, and a camera move to it.
                case 1: // Intentional fall through.
                case 4:
                    marker = this.map.addMarker(new MarkerOptions()
                            .position(new LatLng(place.getLatitude(), place.getLongitude()))
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.fromResource(typedValue.resourceId)));

                    if (Geocoder.isPresent() && marker != null) {
                        new ReverseGeocodingTask(activity, 1, handler).execute(marker.getPosition());
                    }

                    if (marker != null) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom);
                        this.map.animateCamera(cameraUpdate);
                    }

                    // Returning true consumes marker taps, so the map neither centers on the pin
                    // nor opens an info window.
                    this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            return true;
                        }
                    });

                    break;

                // Type 3 gets a draggable pin at the starting camera position, with its info
                // window already open.
                case 3:
                    marker = this.map.addMarker(new MarkerOptions()
                            .position(position)
                            .draggable(true)
                            .title(title)
                            .snippet(getString(R.string.location_moving_marker))
                            .icon(BitmapDescriptorFactory.fromResource(typedValue.resourceId)));

                    marker.showInfoWindow();

                    break;

                default:
                    break;
            }

            if (locationSource.isLocationEnabled()) {
                this.map.setMyLocationEnabled(true);
            } else if (locationType == Values.LOCATION_CURRENT_LOCATION) {
                showLocationSourceDialog();
            }

        }
    }

    @SuppressLint("MissingPermission")
    private void onLocationPermissionGranted() {
        // Acts only if the location source is enabled. Then the my-location layer turns on, and a
        // still-visible location-source dialog is dismissed and removed.
        if (locationSource.isLocationEnabled()) {
            if (map != null) {
                map.setMyLocationEnabled(true);
            }

            if (noLocationDialog != null && noLocationDialog.isVisible()) {
                noLocationDialog.dismiss();
                if (activity != null) {
                    activity.getSupportFragmentManager().beginTransaction().remove(noLocationDialog).commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Handler to deal with UI changes outside the UI thread.
     */
    private static class LocationHandler extends Handler {

        /**
         * Message codes carried in msg.what. ReverseGeocodingTask posts MESSAGE_ADDRESS; the other
         * two are dispatched to updateLocation and onLocationPermissionGranted.
         */
        private static final int MESSAGE_ADDRESS = 1;
        private static final int MESSAGE_LOCATION = 2;
        private static final int MESSAGE_PERMISSION = 3;

        /**
         * A weak reference, so queued messages do not keep the fragment alive. Once the fragment
         * is collected, messages are dropped.
         */
        private final WeakReference<LocationFragment> fragmentRef;

        LocationHandler(LocationFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LocationFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MESSAGE_ADDRESS:
                        // Only AddressResult payloads are passed on.
                        if (msg.obj != null && msg.obj instanceof AddressResult) {
                            fragment.updateAddress((AddressResult) msg.obj);
                        }
                        break;
                    case MESSAGE_LOCATION:
                        // The payload is passed as it is; a null payload clears the last fix in
                        // updateLocation.
                        fragment.updateLocation((Location) msg.obj);
                        break;
                    case MESSAGE_PERMISSION:
                        fragment.onLocationPermissionGranted();
                        break;
                    default:
                        // Other messages are not handled.
                        break;
                }
            }
        }
    }

    private static class AddressResult {

        /**
         * False only when the geocoder threw. A lookup that found no address still counts as
         * success, with coordinate text.
         */
        private boolean success;
        /**
         * first and second are the two address lines; second may be "".
         */
        private Pair<String, String> address;

        AddressResult(boolean success, Pair<String, String> address) {
            this.success = success;
            this.address = address;
        }

        public boolean isSuccess() {
            return success;
        }

        public Pair<String, String> getAddress() {
            return address;
        }
    }

    /**
     * An AsyncTask responsible for dealing with the reverse geocoding requests.
     */
    private static class ReverseGeocodingTask extends AsyncTask<LatLng, Void, Void> {

        /**
         * Weak, so a pending task does not keep the context alive. If the context is gone, nothing
         * is posted.
         */
        private WeakReference<Context> contextRef;
        private Handler resultHandler;
        /**
         * Sent as arg1 of each result message.
         */
        private int requestType;

        ReverseGeocodingTask(Context context, int requestType, Handler handler) {
            super();
            contextRef = new WeakReference<>(context);
            this.requestType = requestType;
            resultHandler = handler;
        }

        @Override
        protected Void doInBackground(LatLng... params) {
            // Runs off the UI thread. Only params[0] is read, and at most one address is
            // requested.
            Context context = contextRef.get();
            List<Address> addresses = null;

            if (context != null) {
                Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

                LatLng position = params[0];

                try {
                    Logger.debug(TAG, "ReverseGeocodingTask | latitude = " + position.latitude
                            + " | longitude = " + position.longitude);
                    addresses = geoCoder.getFromLocation(position.latitude, position.longitude, 1);
                } catch (IOException e) {
                    // A geocoder failure reports the unable-to-acquire text with success false and
                    // stops there.
                    Logger.error(TAG, "ReverseGeocodingTask | ", e);

                    if (resultHandler != null) {
                        AddressResult result = new AddressResult(false, new Pair<>(context.getString(R.string.location_unable_acquire_address), ""));
                        Message m = Message.obtain(resultHandler, LocationHandler.MESSAGE_ADDRESS, requestType, 0, result);

                        if (m != null) {
                            m.sendToTarget();
                        }
                    }
                    return null;
                }

                if (addresses != null && addresses.size() > 0) {
                    // If the reverse geocode returned an address
                    // Format the first address
                    Address address = addresses.get(0);

                    Logger.debug(TAG, "ReverseGeocodingTask | address = " + address.toString());

                    // LocationHelper.getLocationInfo turns the first address into the two-line
                    // pair.
                    Pair<String, String> addressPair = LocationHelper.getLocationInfo(address);

                    // Add the request type to the message
                    if (resultHandler != null) {
                        AddressResult result = new AddressResult(true, addressPair);
                        Message m = Message.obtain(resultHandler, LocationHandler.MESSAGE_ADDRESS, requestType, 0, result);
                        if (m != null) {
                            m.sendToTarget();
                        }
                    }
                } else {
                    // No addresses were returned
                    Logger.debug(TAG, "ReverseGeocodingTask | no addresses");
                    if (resultHandler != null) {
                        // With no address, the coordinates become the first line, for example
                        // "40.4, -3.7" paired with "", and the result is reported as a success.
                        AddressResult result = new AddressResult(true, new Pair<>(position.latitude + ", " + position.longitude, ""));
                        Message m = Message.obtain(resultHandler, LocationHandler.MESSAGE_ADDRESS, requestType, 0, result);
                        if (m != null) {
                            m.sendToTarget();
                        }
                    }
                }
            }
            return null;
        }
    }
}
