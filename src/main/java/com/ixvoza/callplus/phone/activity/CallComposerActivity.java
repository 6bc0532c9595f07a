/*
 * Shows the call composer screen before an outgoing call and lets the user attach a subject, a
 * photo, the current location and an importance flag to a CallComposerInfo before dialling. The
 * launching intent is checked first, and some cases are handed straight to TelephonyUtils or to
 * another screen. Connectivity and capability updates from the base activity go through
 * updateStatusAndMessage, which picks a BPartyMode and enables or greys out each section to match.
 * Location fixes from LocationManager move a map fragment, and a background Geocoder lookup fills
 * in the address text. Permission requests carry numeric request codes that
 * onRequestPermissionsResult maps back to the action that asked, and pressing call sends the
 * composer data when possible and then places the call.
 */
package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSConnectionStateActionBarActivity;
import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.component.CustomSwipeToRefresh;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.dialog.GenericDialog;
import com.ixvoza.callplus.phone.dialog.ImagePickerDialog;
import com.ixvoza.callplus.smapi.EventViewOpen;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.smapi2.SmapiEvent;
import com.ixvoza.callplus.smapi2.SmapiManager2;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.CheckCallPlusCaps;
import com.ixvoza.callplus.utils.ConnectionUtils;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.LocationUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.PhotoUtils;
import com.ixvoza.callplus.utils.StackAndRcsState;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.bitmap.ComposerResizeStrategy;
import com.ixvoza.callplus.utils.devices.DeviceCapsUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.phone.ContactInfo;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.TransferInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own LocationListener, so GPS and network fixes arrive in onLocationChanged.
 * It is its own OnMapReadyCallback for the map fragment, and its own GenericDialogCallback, so a
 * confirming dialog can call performOkBtnClick. It also receives the swipe container's callback,
 * so a swipe dismisses any open snackbar.
 */
public class CallComposerActivity extends RCSConnectionStateActionBarActivity implements LocationListener, GenericDialog.GenericDialogCallback, OnMapReadyCallback, CustomSwipeToRefresh.DismissSnackbarCallbackListener {

    /**
     * Request code for CallComposerTopicActivity. SUBJECT is the extra key used both to pass the
     * current subject in and to read the edited subject back in onActivityResult.
     */
    public static final int REQ_SUBJECT = 0;
    public static final String SUBJECT = "subject_extra";
    /**
     * The capability spinner is stopped after 30000 ms (30 seconds) when no status update has
     * stopped it first. The handler in onCreate receives this delayed message.
     */
    private static final int CAPABILITY_CHECK_ANIMATION_TIMEOUT = 30000;
    private static final int WHAT_CAPABILITY_CHECK_ANIMATION = 0;
    private static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";
    /**
     * Request code for the preview screen. A RESULT_OK from it goes straight to performOkBtnClick,
     * which places the call.
     */
    private static final int REQ_PREVIEW = 4000;
    /**
     * Intent extra keys written by launchCallComposerActivity and read back in
     * loadUserInformations, checkIsCompleteActionWithOrLandline and sendAndCall.
     */
    private static final String CONTACT_NAME = "contact_name";
    private static final String CONTACT_NUMBER = "contact_number";
    private static final String CONTACT_COUNTRY_ISO = "contact_country_iso";
    private static final String CONTACT_NUMBER_LABEL = "contact_number_label";
    private static final String ORIGIN_OF_THE_CALL = "origin_of_the_call";
    /**
     * Bundle key for mCameraImagePath. The camera writes to this path while the activity may be
     * destroyed, so the same path must be restored afterwards.
     */
    private static final String LASTIMAGEREQUESTOUTPUT = "LASTIMAGEREQUESTOUTPUT";
    SharedPreferences mPrefs;
    private static final String LOGTAG = CallComposerActivity.class.getName();
    private GoogleMap mGoogleMap;
    private LocationManager mLocationManager;
    private Snackbar mSnackBar;
    private Snackbar.Callback mSnackbarCallback;
    private Handler handler;
    private String mNumber;
    /**
     * Starts as LEGACY until the first status update arrives. It controls the importance click
     * handling, the permission checks for photo and location, and whether the preview button can
     * appear.
     */
    private BPartyMode mBPartyMode = BPartyMode.LEGACY;
    /**
     * Created in loadSelectedContact only when the stack setup is complete, so every editing path
     * null-checks it. It carries the session user, subject, image file info, location, address and
     * importance that sendAndCall sends.
     */
    private CallComposerInfo mComposerInfo;
    /**
     * Stays null until the importance switch first changes, and is then copied into
     * mComposerInfo.importance.
     */
    private Boolean mImportance = null;
    /**
     * Starred value of the contact, read in onMenuBtnClick: null hides the favourites item, 1
     * means starred and 0 means not starred. toggleFavourites flips it.
     */
    private Integer mIsStarred = null;
    /**
     * Latitude and longitude of the latest fix, stored in mComposerInfo.location.
     */
    private Pair<Double, Double> mLocationPair;
    /**
     * Street, city and country from the Geocoder, in that order, or null when no address was
     * resolved. showSelectedLocation reuses it to redraw the address.
     */
    private String[] mAddress;
    private String mAddressString;
    /**
     * The user's location toggle. onResume and requestLocationUpdates read it, so updates only
     * resume while a location is attached.
     */
    private boolean mIsLocationAdded;
    private boolean mShouldScrollOnFirstUpdate;
    private String mSubject;
    /**
     * Picture source reported by PhotoUtils for the last image and passed to
     * TelephonyUtils.callNumber when the call is placed.
     */
    private String pictureSource;
    /**
     * Output file for camera captures. It is restored from saved state, or else set to a new temp
     * file in onCreate, so it is non-null after onCreate.
     */
    private String mCameraImagePath;
    /**
     * Kept in sync by mSnackbarCallback, so dismissSnackbar does not dismiss a snackbar that is
     * already gone.
     */
    private boolean mIsSnackbarDismissed;
    /**
     * Play Services availability, cached once in onCreate. addLocation only shows the map when
     * this is ConnectionResult.SUCCESS.
     */
    private int mPlayServicesStatus;
    /**
     * Preference-backed flags for the "did you know" card in setLegacy. The checkbox appears only
     * after the card has been closed once.
     */
    private boolean mShowDidYouKnow;
    private boolean mShowDontShowAgain;
    private Uri mLookupUri;
    private String mContactNumber;
    private String mPicturePath;
    private String mPictureMimetype;
    private String mComposerId;
    /**
     * Tells ImagePickerDialog whether to offer a remove option. showSelectedImage sets it and
     * removePhoto clears it.
     */
    private boolean mShowRemoveImageOption;
    private String mContactId = null;
    private CoordinatorLayout mCoordinatorLayout;
    private View mCallBtn, mInviteBtn, mNoConnection, mCallplusService;
    private View mComposerContainer;
    private View mComposerInfoImg;
    private View mComposerInfoTextContainer;
    private TextView mComposerInfoText;
    private View mComposerLocationBtn, mComposerLocationBtnMask;
    private View mDefaultPhoneAppPermission, mOverlayPermission;
    private View mImportanceClickCatcher, mImportanceView;
    private TextView mComposerImportanceSubTitle;
    private View mLocationMapContainer;
    private View mContainerNoLegacy;
    private TextView mComposerTopicTitle;
    private TextView mComposerTopicSubTitle;
    private ProgressBar mComposerProgressbar;
    private View mComposerProgressbarContainer;
    private TextView mLocationTitle;
    private TextView mLocationSubtitle;
    private SwitchCompat mImportanceSwitch;
    private TextView mImportanceHintTitle;
    private ImageView mPhotoThumbnail;
    private TextView mPhotoHintTitle;
    private TextView mPhotoHintSubtitle;
    private TextView mNameView;
    private TextView mNumberView;
    private ImageView mPictureView;
    private View mPictureOverlay;
    private ScrollView mScrollView;
    private CustomSwipeToRefresh mSwipeRefreshContainer;
    //Preview section
    private View mPreviewBtn;
    /**
     * True while the capability spinner runs. It suppresses the "turn on connection" toasts, so a
     * transient offline state during a check stays silent.
     */
    private boolean mCheckCapabilitiesInProgress;
    /**
     * True only after setOffline(false). A landline result sets OFFLINE mode but leaves this
     * false, so the no-connection bar and offline toasts are skipped.
     */
    private boolean mOffline;

    /**
     * Until the setup wizard is complete, the composer is bypassed and the number is dialled
     * directly. Otherwise the contact details go into extras. The origin is stored twice:
     * "call_trigger" is consumed and removed in onCreate for the view-open event, and
     * ORIGIN_OF_THE_CALL survives for sendAndCall.
     */
    public static void launchCallComposerActivity(Context mContext, CharSequence displayName, String number, String iso, String numberLabel, Uri thumbnail, String originOfTheCall, boolean needNewTask) {
        final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
        if (!mMPLusApi.isWizardComplete(mContext)) {
            TelephonyUtils.callNumber(mContext, number, originOfTheCall, "not-set");
        } else {
            Intent intent = new Intent(mContext, CallComposerActivity.class);
            intent.putExtra(CONTACT_NAME, displayName);
            intent.putExtra(CONTACT_NUMBER, number);
            intent.putExtra(CONTACT_COUNTRY_ISO, iso);
            intent.putExtra(CONTACT_NUMBER_LABEL, numberLabel);
            intent.putExtra(ORIGIN_OF_THE_CALL, originOfTheCall);
            intent.putExtra("call_trigger", originOfTheCall);
            // Callers outside an activity context need FLAG_ACTIVITY_NEW_TASK. With an empty
            // origin or one of the two listed triggers, FLAG_ACTIVITY_CLEAR_TASK also clears the
            // target task first, so the composer starts it fresh.
            if (needNewTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (TextUtils.isEmpty(originOfTheCall) || "TRIGGER_MESSAGE_PLUS".equals(originOfTheCall) ||
                        "TRIGGER_OTHER_APP".equals(originOfTheCall))
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // The thumbnail Uri travels as the intent data. loadUserInformations uses it as a
            // query Uri for the number when no number extra exists, and loadSelectedContact uses
            // it as the photo.
            intent.setData(thumbnail);
            mContext.startActivity(intent);
        }
    }

    /**
     * Window.setStatusBarColor and setNavigationBarColor exist only from API 21, so this is called
     * only when postLollipop is true.
     */
    @TargetApi(21)
    private void setStatusBarColor() {
        Window window = getWindow();
        View decor = window.getDecorView();
        // Layout flags on the decor view are set together with a translucent status bar colour, so
        // the header picture can be drawn behind the status bar.
        decor.setSystemUiVisibility(0x00000400 | 0x00000100);
        window.setStatusBarColor(getResources().getColor(R.color.c_black_10o));
        window.setNavigationBarColor(Color.BLACK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // measures the time from opening the composer until the capability check has finished
        SmapiManager2.getInstance().startMeasurement(SmapiEvent.SMAPI_EVENT_3_CAP_CALL_COMP);
        StackUtils.initializeApp();
        super.onCreate(savedInstanceState);
        // The handler receives only the delayed WHAT_CAPABILITY_CHECK_ANIMATION message. Any
        // message it handles ends the spinner, which puts the 30 second timeout in place.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                stopCapabilityCheckAnimation();
                return true;
            }
        });
        // This may already start a call or another screen and call finish(). onCreate still runs
        // to the end, because finish() does not stop the current method.
        checkIsCompleteActionWithOrLandline();
        boolean postLollipop;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            postLollipop = true;
        } else {
            postLollipop = false;
        }
        if (postLollipop) {
            setStatusBarColor();
        }
        setContentView(R.layout.c_new_composer_activity);

        if (postLollipop) {
            findViewById(R.id.composer_statusbar_padding).setBackgroundColor(Color.TRANSPARENT);
        }

        String trigger;
        // Falls back to TRIGGER_OTHER_APP when no trigger extra was given. The extra is removed
        // after the event is queued, so later reads of getIntent() see no trigger.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("call_trigger"))) {
            trigger = getIntent().getStringExtra("call_trigger");
        } else {
            trigger = "TRIGGER_OTHER_APP";
        }
        final EventViewOpen event = new EventViewOpen("call-composer", trigger);
        SmapiManager.addEventAsync(event);
        getIntent().removeExtra("call_trigger");
        //RESIZE STATUSBAR
        findViewById(R.id.composer_statusbar_picture_view).getLayoutParams().height = (postLollipop) ? getResources().getDimensionPixelSize(R.dimen.c_composer_statusbar_max_height) : getResources().getDimensionPixelSize(R.dimen.c_composer_statusbar_min_height);
        findViewById(R.id.composer_statusbar_padding).setVisibility((postLollipop) ? View.VISIBLE : View.GONE);
        findViewById(R.id.composer_statusbar).invalidate();
        findViewById(R.id.composer_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //COMPOSER_EXTRA_INFO

        findViewById(R.id.composer_actionbar_prepare_your_call).setVisibility(getResources().getBoolean(R.bool.c_show_prepare_your_call) ? View.VISIBLE : View.GONE);

        View menuBtn = findViewById(R.id.composer_actionbar_overflow);
        menuBtn.setVisibility(View.VISIBLE);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuBtnClick(view);
            }
        });

        // The map fragment is attached up front only when storage permission is already held.
        // Otherwise findMapFragmentAndGetLocation adds it later, once location is requested.
        if (NewPermissionModelUtils.checkWriteStoragePermission(CallComposerActivity.this)) {
            addMapsFragment();
        }

        mPrefs = this.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);

        mContainerNoLegacy = findViewById(R.id.composer_container_no_legacy);

        // code for google maps setup
        mPlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        mLocationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));

        if (savedInstanceState != null) {
            mCameraImagePath = savedInstanceState.getString(LASTIMAGEREQUESTOUTPUT);
        }
        // Runs when there was no saved state or no saved path. A fresh temp file then becomes the
        // camera target for this instance.
        if (mCameraImagePath == null) {
            mCameraImagePath = Utility.getTempImageFile(CallComposerActivity.this).getAbsolutePath();
        }
        mShouldScrollOnFirstUpdate = getResources().getBoolean(R.bool.c_callcomposer_scroll_on_first_update);

        mScrollView = (ScrollView) findViewById(R.id.composer_scrollview);
        // Any touch on the scroll view closes an open permission snackbar. Returning false leaves
        // the touch to the scroll view, so scrolling still works.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissSnackbar();
                return false;
            }
        });

        mSwipeRefreshContainer = (CustomSwipeToRefresh) findViewById(R.id.composer_swiperefresh_container);
        mSwipeRefreshContainer.setScrollView(mScrollView);
        mSwipeRefreshContainer.setDismissSnackbarCallback(this);
        mSwipeRefreshContainer.setColorSchemeColors(ContextCompat.getColor(CallComposerActivity.this, R.color.c_gray_b9), ContextCompat.getColor(CallComposerActivity.this, R.color.c_red_e60000));
        // Pulling to refresh restarts the spinner. Only RCS_ONLINE and SMS_ONLY trigger
        // manualUpdateStatus, whose result ends the spinner through updateStatusAndMessage. Any
        // other state, or a missing state, stops the spinner straight away.
        mSwipeRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startCapabilityCheckAnimation();
                final StackAndRcsState state = getStackAndRcsState();
                if (state != null && state.mConnectionState != null) {
                    Logger.d(LOGTAG, "Starting refresh (" + state.mConnectionState.name() + ")");
                    switch (state.mConnectionState) {
                        case RCS_ONLINE:
                        case SMS_ONLY:
                            manualUpdateStatus();
                            break;
                        default:
                            stopCapabilityCheckAnimation();
                            Logger.d(LOGTAG, "No refresh triggered (" + state.mConnectionState.name() + ")");
                    }
                } else {
                    stopCapabilityCheckAnimation();
                    Logger.e(LOGTAG, "No refresh triggered -> getConnectionState() is null!");
                }
            }
        });
        // Tracks whether the current snackbar is visible, because snackbars can also be swiped
        // away or time out without going through dismissSnackbar.
        mSnackbarCallback = new Snackbar.Callback() {

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                mIsSnackbarDismissed = false;
            }

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                mIsSnackbarDismissed = true;
            }
        };
        mComposerTopicTitle = (TextView) findViewById(R.id.composer_topic_hint_title);
        mComposerTopicSubTitle = (TextView) findViewById(R.id.composer_topic_hint_subtitle);

        //CALLCOMPOSER UI
        mComposerContainer = findViewById(R.id.composer_container);
        mImportanceSwitch = (SwitchCompat) findViewById(R.id.composer_importance_switch);
        // Switch changes are recorded only while the progress container is hidden, so a check made
        // during a capability update leaves mImportance alone. A recorded change swaps the
        // selected and unselected titles, copies the flag into mComposerInfo and refreshes the
        // preview button.
        mImportanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.d(LOGTAG, "Importance SWITCH onCheckedChanged");
                dismissSnackbar();
                if (mComposerProgressbarContainer.getVisibility() != View.VISIBLE) {
                    Logger.d(LOGTAG, "Importance onCheckedChanged: " + (isChecked ? "CHECKED" : "NOT CHECKED"));
                    mImportance = isChecked;
                    findViewById(R.id.composer_importance_title_unselected).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    findViewById(R.id.composer_importance_title_selected).setVisibility(isChecked ? View.VISIBLE : View.GONE);

                    if (mComposerInfo != null) {
                        mComposerInfo.importance = mImportance != null ? mImportance : false;
                    }
                    updatePreviewButtonVisibility();
                }
            }
        });
        // The switch starts disabled. Only setCallplus enables it, and the click catcher above it
        // handles taps in the other modes.
        mImportanceSwitch.setEnabled(false);
        // The click catcher and the importance row both route taps to onImportanceClick. That
        // method toggles the switch in RCS and CALLPLUS modes and otherwise explains with a toast
        // why importance is unavailable.
        mImportanceClickCatcher = findViewById(R.id.composer_importance_click_catcher);
        mImportanceClickCatcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(LOGTAG, "Importance CLICK_CATCHER click. BPartyMode: " + mBPartyMode);
                onImportanceClick();
            }
        });
        mImportanceView = findViewById(R.id.composer_importance);
        mImportanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(LOGTAG, "Importance VIEW click. BPartyMode: " + mBPartyMode);
                onImportanceClick();
            }
        });

        mComposerLocationBtn = findViewById(R.id.composer_location_btn);
        // The button, its mask and the whole location row all flip the current state: with no
        // location attached a tap adds one, and with one attached a tap removes it.
        mComposerLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocationClick(!mIsLocationAdded);
            }
        });
        mComposerLocationBtnMask = findViewById(R.id.composer_location_btn_mask);
        mComposerLocationBtnMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocationClick(!mIsLocationAdded);
            }
        });
        mLocationMapContainer = findViewById(R.id.composer_location_container);
        final View locationView = findViewById(R.id.composer_location);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLocationClick(!mIsLocationAdded);
            }
        });



        // Taps on the topic row do nothing while the spinner is shown. When offline, a toast asks
        // for a connection unless a check is running. When RCS_ONLINE with call composer, or with
        // chat and the contact not offline, the topic editor opens. SMS_ONLY only shows a toast,
        // and other states are ignored.
        final View topicClickView = findViewById(R.id.composer_topic);
        topicClickView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissSnackbar();
                if (mComposerProgressbarContainer.getVisibility() != View.VISIBLE) {
                    final StackAndRcsState state = getStackAndRcsState();
                    if (mOffline) {
                        if (!mCheckCapabilitiesInProgress) {
                            Toast.makeText(CallComposerActivity.this, getString(R.string.c_turn_on_conn, mNameView.getText()), Toast.LENGTH_SHORT).show();
                        }
                    } else if (state != null && state.mConnectionState != null) {
                        switch (state.mConnectionState) {
                            case RCS_ONLINE:
                                if (state.mCaps != null && (state.mCaps.callComposer || (state.mCaps.rcsIm && !state.mCaps.joynOffline))) {
                                    CharSequence subject = ((TextView) findViewById(R.id.composer_topic_text)).getText();
                                    Intent intent = new Intent(getApplicationContext(), CallComposerTopicActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The topic text is displayed wrapped in quotes, as set in
                                    // onActivityResult, so the first and last characters are cut
                                    // off. For example, the 8-character text "Dinner" with its
                                    // quotes becomes Dinner.
                                    if (subject.length() > 0) {
                                        intent.putExtra(SUBJECT, subject.subSequence(1, subject.length() - 1));
                                    }
                                    startActivityForResult(intent, REQ_SUBJECT);
                                } else {
                                    Toast.makeText(CallComposerActivity.this, getString(R.string.c_not_avail_via_sms), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case SMS_ONLY:
                                Toast.makeText(CallComposerActivity.this, getString(R.string.c_not_avail_via_sms), Toast.LENGTH_SHORT).show();
                            default:
                                break;

                        }
                    }
                }
            }
        });
        final View photoClickView = findViewById(R.id.composer_photo_btn);
        photoClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhotoClick();
            }
        });
        final View photoView = findViewById(R.id.composer_photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhotoClick();
            }
        });

        final View composerTopicDeleteBtn = findViewById(R.id.composer_topic_delete);
        composerTopicDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteTopic();
            }
        });

        // Dismisses any snackbar first, then goes through the same permission check and call path
        // as the preview's OK result.
        mCallBtn = findViewById(R.id.call_btn);
        mCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSnackbar();
                performOkBtnClick();
            }
        });
        mPreviewBtn = findViewById(R.id.composer_preview_btn);
        mPreviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStatusMessageBtnClick(view);
            }
        });
        // Asks for confirmation, then sends an invitation SMS to the stripped contact number. On
        // success the contact is marked as invited and a toast is shown, both on the UI thread.
        // Delivery errors are only logged.
        mInviteBtn = findViewById(R.id.composer_invite_btn);
        mInviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GenericDialog.newInstance(new GenericDialog.GenericDialogCallback() {
                    @Override
                    public void performOkBtnClick() {
                        final User<URI> user = User.createWitUser(PhoneNumberUtilsWrapper.stripNumber(mContactNumber));
                        StackUtils.sendSmsMessage(user, getString(R.string.c_invite_sms_body), new StackUtils.DeliveryListener() {
                            @Override
                            public void onSuccess(User user, String msg) {
                                CallbackManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.v(LOGTAG, "Invite message sent [" + msg + "]");
                                        // mark the contact as invited
                                        COMLibImpl.getMPlusCommonApp()
                                                .getAppAPIInterface().markAsInvited(PhoneNumberUtilsWrapper.stripNumber(mContactNumber));
                                        Toast.makeText(CallComposerActivity.this, R.string.c_invite_sent, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onError(User user, String message, StackUtils.DeliveryError deliveryError) {
                                Logger.d(LOGTAG, "Cannot send invite message");
                            }
                        });

                    }
                }, R.string.c_invite_to_vodafone, R.string.c_invite_to_vodafone_msg, R.string.c_send, -1, mNameView.getText().toString(), null, false, false, false).show(getSupportFragmentManager(), "INVITE");
            }
        });

        mComposerProgressbarContainer = findViewById(R.id.composer_progressbar_container);
        mComposerProgressbar = (ProgressBar) findViewById(R.id.composer_progressbar);

        mComposerInfoTextContainer = findViewById(R.id.composer_actionbar_info);
        mComposerInfoText = (TextView) findViewById(R.id.composer_actionbar_info_text);
        mComposerInfoImg = findViewById(R.id.composer_actionbar_info_sms_img);
        // The SMS icon appears only in legacy mode, as set in setLegacy, and explains sharing over
        // SMS in a dialog with no callback.
        mComposerInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericDialog.newInstance(null, R.string.c_sharing_via_sms, R.string.c_sharing_via_sms_descr, true).show(getSupportFragmentManager(), "SHARIN_VIA_SMS_DESCR");
            }
        });
        mDefaultPhoneAppPermission = findViewById(R.id.composer_actionbar_default_app_perm);
        mDefaultPhoneAppPermission.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utility.changeDefaultPhoneApp(CallComposerActivity.this, CallComposerActivity.this.getPackageName());
            }
        });
        mOverlayPermission = findViewById(R.id.composer_actionbar_overlay_perm);
        mOverlayPermission.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewPermissionModelUtils.launchDrawOverOtherSetting(new SoftReference<Activity>(CallComposerActivity.this));
            }
        });

        // Tapping the no-connection bar hides it and re-runs the bar selection with overlayOnly
        // set to true. This skips the offline branch so the next applicable bar can show.
        mNoConnection = findViewById(R.id.composer_actionbar_no_conn);
        mNoConnection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNoConnection.setVisibility(View.GONE);
                showPermissionIfNeeded(true);
            }
        });
        mCallplusService = findViewById(R.id.composer_actionbar_callplus_service);
        mCallplusService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsCallActivity.openCallPlussServiceSettingPage(CallComposerActivity.this);
            }
        });

        mShowDontShowAgain = mPrefs.getBoolean("SETTINGS_SHOW_DONT_SHOW_AGAIN", false);
        mShowDidYouKnow = mPrefs.getBoolean("SETTINGS_SHOW_DID_YOU_KNOW", true);

        this.mPhotoThumbnail = (ImageView) findViewById(R.id.composer_photo_thumb);
        mNumberView = (TextView) findViewById(R.id.composer_actionbar_user_number);
        mNameView = (TextView) findViewById(R.id.composer_actionbar_user_name);
        mPictureView = (ImageView) findViewById(R.id.composer_statusbar_picture_view);
        mPictureOverlay = findViewById(R.id.composer_statusbar_picture_overlay);
        mPhotoHintSubtitle = (TextView) findViewById(R.id.composer_photo_hint_subtitle);
        mPhotoHintTitle = (TextView) findViewById(R.id.composer_photo_hint_title);
        mLocationTitle = (TextView) findViewById(R.id.composer_location_title);
        mLocationSubtitle = (TextView) findViewById(R.id.composer_location_subtitle);
        mImportanceHintTitle = (TextView) findViewById(R.id.composer_importance_title);
        mComposerImportanceSubTitle = (TextView) findViewById(R.id.composer_importance_icon_subtitle);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.c_coordinator_layout);

        this.findViewById(R.id.composer_layout_id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.d(LOGTAG, "composer_super_container onTouch");
                dismissSnackbar();
                return false;
            }
        });

        // Contact details are loaded before the spinner starts. The spinner then runs until a
        // status update or the 30 second timeout stops it.
        loadUserInformations();
        startCapabilityCheckAnimation();

        // The invite button is shown only when the callback reports the contact as invited, and is
        // hidden otherwise.
        CheckCallPlusCaps.checkIfInvited(CallComposerActivity.this, mContactNumber, new CheckCallPlusCaps.OnCheckIfInvited() {
            @Override
            public void onResult(String contact, boolean invited, boolean alreadyInvited) {
                mInviteBtn.setVisibility(invited ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * When offline, shows the connection toast unless a check is running. In LEGACY mode, images
     * go out over SMS, so SEND_SMS must be held before the picker opens. Request code 106 reopens
     * the picker once permission is granted. For permanently denied SMS, the snackbar text also
     * names camera, or else storage, whichever is missing first.
     */
    private void onPhotoClick() {
        dismissSnackbar();
        if (mOffline) {
            if (!mCheckCapabilitiesInProgress) {
                Toast.makeText(CallComposerActivity.this, getString(R.string.c_turn_on_conn, mNameView.getText()), Toast.LENGTH_SHORT).show();
            }
        } else if (mBPartyMode == BPartyMode.LEGACY) {
            if (NewPermissionModelUtils.checkSendSMSPermission(CallComposerActivity.this)) {
                ImagePickerDialog.newInstance(mShowRemoveImageOption, mCameraImagePath).show(getSupportFragmentManager(), "");
            } else {
                SoftReference<Activity> softRef = new SoftReference<Activity>(CallComposerActivity.this);
                if (NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.SEND_SMS)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, (NewPermissionModelUtils.checkCameraPermission(CallComposerActivity.this) ? (NewPermissionModelUtils.checkWriteStoragePermission(CallComposerActivity.this) ? R.string.c_snackbar_sms_permission : R.string.c_snackbar_sms_and_storage_permission) : R.string.c_snackbar_sms_and_camera_permission), Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                } else {
                    NewPermissionModelUtils.requestPermissions(softRef, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 106, "full-screen");
                }
            }
        } else {
            ImagePickerDialog.newInstance(mShowRemoveImageOption, mCameraImagePath).show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Reached only through the click catcher or the importance row. It explains unavailability in
     * LEGACY and OFFLINE modes and otherwise toggles the switch, which fires the change listener.
     */
    private void onImportanceClick() {
        switch (mBPartyMode) {
            case LEGACY:
                Toast.makeText(this, getString(R.string.c_not_avail_via_sms), Toast.LENGTH_SHORT).show();
                break;
            case OFFLINE:
                if (!mCheckCapabilitiesInProgress) {
                    Toast.makeText(this, getString(R.string.c_turn_on_conn, mNameView.getText()), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                mImportanceSwitch.setChecked(!mImportanceSwitch.isChecked() ? true : false);
                break;
        }
    }

    /**
     * Follows the same SMS permission gate as onPhotoClick in LEGACY mode, but uses request code
     * 105. The 105 branch calls addLocation again with the flipped state. For permanently denied
     * SMS, the snackbar text names location, or else storage, when that is also missing.
     */
    private void onLocationClick(boolean addLocation) {
        if (mBPartyMode == BPartyMode.LEGACY) {
            if (NewPermissionModelUtils.checkSendSMSPermission(CallComposerActivity.this)) {
                addLocation(addLocation);
            } else {
                SoftReference<Activity> softRef = new SoftReference<Activity>(CallComposerActivity.this);
                if (NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.SEND_SMS)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, (NewPermissionModelUtils.checkLocationPermission(CallComposerActivity.this) ? (NewPermissionModelUtils.checkWriteStoragePermission(CallComposerActivity.this) ? R.string.c_snackbar_sms_permission : R.string.c_snackbar_sms_and_storage_permission) : R.string.c_snackbar_sms_and_location_permission), Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                } else {
                    NewPermissionModelUtils.requestPermissions(softRef, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 105, "full-screen");
                }
            }
        } else {
            addLocation(addLocation);
        }
    }

    /**
     * Adding a location starts the measurement that ends at the first fix in
     * centerMapAndGetAddress. The location is attached only if checkAddLocationPermissions passes,
     * Play Services report SUCCESS and a location service is on. Otherwise mIsLocationAdded stays
     * false and the map is hidden. Removing clears the composer location and stops updates. Either
     * way, the map visibility and the preview button then follow the result.
     */
    private void addLocation(boolean addLocation) {

        if (addLocation) {
            SmapiManager2.getInstance().startMeasurement(SmapiEvent.SMAPI_EVENT_11_IS_ESTABLISHED_CALL_COMP);
            mLocationTitle.setText(R.string.c_current_location);
            if (checkAddLocationPermissions()) {
                switch (mPlayServicesStatus) {
                    case ConnectionResult.SUCCESS:
                        if (LocationUtils.isLocationServiceAvailable(CallComposerActivity.this, true)) {
                            mLocationTitle.setText(R.string.c_location_loading);
                            mLocationSubtitle.setText("");
                            mLocationMapContainer.setVisibility(View.VISIBLE);
                            findMapFragmentAndGetLocation();
                            mIsLocationAdded = true;
                        } else {
                            mIsLocationAdded = false;
                        }
                        break;
                    default:
                        mIsLocationAdded = false;
                        try {
                            // Shows the Play Services resolution dialog for the cached status
                            // code. IllegalStateException is caught and logged, so failing to show
                            // the dialog does not end the activity.
                            GooglePlayServicesUtil.showErrorDialogFragment(mPlayServicesStatus, CallComposerActivity.this, null, 0, null);
                        } catch (IllegalStateException e) {
                            Logger.w(LOGTAG, "GooglePlayServices error on showErrorDialogFragment", e);
                        }

                        Logger.d(LOGTAG, "Play Services check error. Result: " + mPlayServicesStatus);
                }
            }
        } else {
            mLocationTitle.setText(R.string.c_current_location);
            mIsLocationAdded = false;
            mLocationSubtitle.setText(getResources().getString(R.string.c_location_subtitle));
            if (mComposerInfo != null) {
                mComposerInfo.location = null;
            }
            removeLocationUpdates();
        }

        mLocationMapContainer.setVisibility(!mIsLocationAdded ? View.GONE : View.VISIBLE);
        updatePreviewButtonVisibility();
    }

    /**
     * Hides all five status bars, then shows at most one. The order of checks is: no connection
     * (skipped when overlayOnly); call plus service disabled on an allowed network, which shows
     * the info text on N and later when not the default SMS app, or else the service bar; default
     * phone app eligibility, which shows the info text when already the default dialer, or else
     * the permission bar; and finally overlay permission when supported by the device.
     */
    private void showPermissionIfNeeded(boolean overlayOnly) {

        mNoConnection.setVisibility(View.GONE);
        mCallplusService.setVisibility(View.GONE);
        mOverlayPermission.setVisibility(View.GONE);
        mComposerInfoTextContainer.setVisibility(View.GONE);
        mDefaultPhoneAppPermission.setVisibility(View.GONE);

        if (!overlayOnly && mOffline) {
            mNoConnection.setVisibility(View.VISIBLE);
        } else if (!SettingsCallActivity.isRcsServiceEnabled(this) && TelephonyUtils.isNetworkAllowed(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !KitKatHelper.isDefaultSmsApp(this)) {
                mComposerInfoTextContainer.setVisibility(View.VISIBLE);
            } else {
                mCallplusService.setVisibility(View.VISIBLE);
            }
        } else if (DeviceCapsUtils.areWeEnabledAsDefaultPhoneApp() && ICPlusInitImpl.getDeviceCapsUtils().canShowDefaultPhoneAppStickyBar()) {
            Logger.v(LOGTAG, "Check if there's need to show Default phone and overlay permission");
            if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
                mComposerInfoTextContainer.setVisibility(View.VISIBLE);
            } else {
                mDefaultPhoneAppPermission.setVisibility(View.VISIBLE);
            }
        } else {
            Logger.v(LOGTAG, "Check if there's need to show Overlay permission");
            if (ICPlusInitImpl.getDeviceCapsUtils().canShowOverlayPermissionStickybarAndTutorial()) {
                if (NewPermissionModelUtils.isOverlaySupported(CallComposerActivity.this)) {
                    mComposerInfoTextContainer.setVisibility(View.VISIBLE);
                } else {
                    mOverlayPermission.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void dismissSnackbar() {
        if (!mIsSnackbarDismissed && mSnackBar != null && mSnackBar.isShown()) {
            mIsSnackbarDismissed = true;
            mSnackBar.dismiss();
        }
    }

    /**
     * commit() schedules the transaction rather than running it at once. Callers therefore use the
     * returned instance, because a lookup by MAP_FRAGMENT_TAG right away may not find it.
     */
    private SupportMapFragment addMapsFragment() {
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.composer_location_container, mapFragment, MAP_FRAGMENT_TAG);
        fragmentTransaction.commit();
        return mapFragment;
    }

    /**
     * Does nothing without storage permission. It reuses the tagged fragment, or adds one if none
     * exists and logs any failure while adding. getMapAsync then calls onMapReady, which starts
     * the location updates.
     */
    private void findMapFragmentAndGetLocation() {

        if (NewPermissionModelUtils.checkWriteStoragePermission(CallComposerActivity.this)) {

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (mapFragment == null) {
                try {
                    mapFragment = addMapsFragment();
                } catch (Exception e) {
                    Logger.d(LOGTAG, "", e);
                }
            }

            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Logger.d(LOGTAG, "Map ready; getting location");
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        getLocation();
    }

    /**
     * Number lookup order: mNumber as already set by checkIsCompleteActionWithOrLandline, then the
     * CONTACT_NUMBER extra, then a query on the intent data Uri for Phone.NUMBER. The name extra
     * is used only when the number came from the extra. A null name makes loadSelectedContact look
     * the details up itself. Called again when READ_CONTACTS is granted (request code 78).
     */
    private void loadUserInformations() {
        String name = null;
        Uri contactUri = getIntent().getData();
        if (TextUtils.isEmpty(mNumber)) {
            mNumber = getIntent().getStringExtra(CONTACT_NUMBER);
            if (mNumber == null && contactUri != null) {
                String[] PROJECTION = new String[]{Phone.NUMBER};
                Cursor cur = getContentResolver().query(contactUri, PROJECTION, null, null, null);
                if (cur != null && cur.moveToNext()) {
                    mNumber = cur.getString(cur.getColumnIndex(Phone.NUMBER));
                }
                DBUtils.closeCursor(cur);
            } else if (mNumber != null) {
                name = getIntent().getStringExtra(CONTACT_NAME);
            }
        }
        loadSelectedContact(name, mNumber, getIntent().getStringExtra(CONTACT_COUNTRY_ISO), getIntent().getStringExtra(CONTACT_NUMBER_LABEL), getIntent().getData());
    }

    /**
     * Handles external dial intents. CALL, DIAL and VIEW with a tel: Uri take the number from the
     * Uri, and other intents use the CONTACT_NUMBER extra. As default dialer, CALL dials at once
     * and anything else opens OutsideCallActivity. Otherwise DIAL opens OutsideCallActivity, and
     * CALL or VIEW may fall back to a standard call. In every branch that leaves, finish() is
     * called, and the composer stays open only for a non-empty mobile number.
     */
    private void checkIsCompleteActionWithOrLandline() {

        String intentAction = getIntent().getAction();
        Uri intentData = getIntent().getData();
        if (intentAction != null &&
                (intentAction.equals(Intent.ACTION_CALL)
                        || intentAction.equals(Intent.ACTION_DIAL)
                        || (intentAction.equals(Intent.ACTION_VIEW) && intentData != null && "tel".equals(intentData.getScheme())))) {
            String scheme = "";
            if (intentData != null) {
                scheme = intentData.getSchemeSpecificPart();
            }
            if (scheme != null) {
                // extractNetworkPortion keeps only the dialable characters, so "tel:+1 (555)
                // 010-0000" gives "+15550100000". A null scheme-specific part gives an empty
                // number.
                mNumber = PhoneNumberUtils.extractNetworkPortion(scheme);
            } else {
                mNumber = "";
            }

            if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
                if (intentAction.equals(Intent.ACTION_CALL)) {
                    TelephonyUtils.callNumber(getApplicationContext(), mNumber, getIntent().getStringExtra("view_open_trigger"), "not-set");
                    finish();
                } else {
                    OutsideCallActivity.launchOutsideCallActivity(CallComposerActivity.this, mNumber);
                    finish();
                }
            } else {
                if (intentAction.equals(Intent.ACTION_DIAL)) {
                    OutsideCallActivity.launchOutsideCallActivity(CallComposerActivity.this, mNumber);
                    finish();
                } else {
                    final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
                    IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
                    boolean makeStandardCall = false;
                    // A standard call is placed when the wizard is incomplete or the device uses
                    // the alternative UX. An empty number opens PhoneActivity instead and returns
                    // early. A number that isEmptyOrLandline reports as a landline is also dialled
                    // directly, because the composer features need a mobile recipient.
                    if (!mMPLusApi.isWizardComplete(CallComposerActivity.this) || ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX()) {
                        makeStandardCall = true;
                    } else if (TextUtils.isEmpty(mNumber)) {
                        startPhoneActivity();
                        finish();
                        return;
                    } else if (PhoneNumberUtilsWrapper.isEmptyOrLandline(getApplicationContext(), mNumber, false)) {
                        makeStandardCall = true;
                    }
                    if (makeStandardCall) {
                        TelephonyUtils.callNumber(getApplicationContext(), mNumber, getIntent().getStringExtra("view_open_trigger"), "not-set");
                        finish();
                    }
                }
            }
        } else {
            // Internal launches: with no number, the dialer screen opens instead, and a landline
            // number is dialled directly without the composer.
            mNumber = getIntent().getStringExtra(CONTACT_NUMBER);
            if (TextUtils.isEmpty(mNumber)) {
                startPhoneActivity();
                finish();
            } else {
                if (PhoneNumberUtilsWrapper.isEmptyOrLandline(getApplicationContext(), mNumber, false)) {
                    TelephonyUtils.callNumber(getApplicationContext(), mNumber, getIntent().getStringExtra("view_open_trigger"), "not-set");
                    finish();
                }
            }
        }
    }

    /**
     * Closes any previous composer session and stops location updates before switching contacts.
     * If the label, name or photo is missing, DBUtils fills the header, and when that fails the
     * raw number is shown as the name. A new CallComposerInfo with a fresh composer id and an
     * E.164 user is created and its session opened only when the stack setup is complete, so
     * mComposerInfo can stay null. A null number skips all of this except setUserNumber.
     */
    public void loadSelectedContact(String displayName, String number, String iso, String numberLabel, Uri photoThumbnail) {
        mContactNumber = number;
        final String selectedCountryIso = iso;
        if (mComposerInfo != null) {
            StackUtils.closeCallComposerSession(mComposerInfo.user);
        }
        removeLocationUpdates();
        if (number != null) {
            if (TextUtils.isEmpty(numberLabel) || TextUtils.isEmpty(displayName) || photoThumbnail == null) {
                if (!DBUtils.compileUserDetails(this, number, mNameView, mNumberView, mPictureView, mPictureOverlay, true)) {
                    mNameView.setText(number);
                    mNumberView.setText("");
                }
            } else {
                mNameView.setText(displayName);
                final String numText = numberLabel + ": ";
                // The number line is blanked when the display name is itself that number.
                // Otherwise it reads as "label: number", for example "Mobile: +445550100".
                mNumberView.setText(PhoneNumberUtils.compare(displayName, number) ? "" : numText + number);
                BitmapUtils.setComposerActionbarPicture(CallComposerActivity.this, photoThumbnail, null, mPictureView, mPictureOverlay, TextUtils.isEmpty(displayName) ? numText : displayName);
            }
            String newUser = PhoneNumberUtilsWrapper.formatNumberToE164(this, mContactNumber, selectedCountryIso, false);
            if (StackUtils.isStackSetupCompleted()) {
                mComposerInfo = new CallComposerInfo(User.createWitUser(newUser), StackUtils.generateComposerId(), null, false, null, null, false);
                StackUtils.openCallComposerSession(mComposerInfo.user);
            }
        }
        setUserNumber(number, iso);
    }

    /**
     * Location updates paused in onPause restart here, but only if a location was attached and a
     * service is on. The tutorial flag is cleared before the tutorial starts, so it is shown once
     * per install. The bars are then re-evaluated, because permissions or default apps may have
     * changed while away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsLocationAdded && LocationUtils.isLocationServiceAvailable(CallComposerActivity.this, false)) {
            findMapFragmentAndGetLocation();
        }
        if (ICPlusInitImpl.getDeviceCapsUtils().isTutorialsTooltipsEnabled() && mPrefs.getBoolean("SETTINGS_TUTORIAL_CALL_COMPOSER", true)
                && COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWizardComplete(getApplicationContext())) {
            mPrefs.edit().putBoolean("SETTINGS_TUTORIAL_CALL_COMPOSER", false).apply();
            final Intent tutorialIntent = new Intent(this, TutorialActivity.class);
            tutorialIntent.putExtra("TUTORIAL_LAYOUT_ID", TutorialActivity.TUTORIAL_CALL_COMPOSER);
            startActivity(tutorialIntent);
        }
        showPermissionIfNeeded(false);
    }

    @Override
    protected void onPause() {
        removeLocationUpdates();
        super.onPause();
    }

    /**
     * Resets the topic UI and clears the subject from the composer info. setLegacy and setOffline
     * also call this, because those modes carry no subject.
     */
    private void deleteTopic() {
        mSubject = null;
        this.findViewById(R.id.composer_topic_hint).setVisibility(View.VISIBLE);
        this.findViewById(R.id.composer_topic_text_box).setVisibility(View.GONE);
        ((TextView) this.findViewById(R.id.composer_topic_text)).setText("");
        if (mComposerInfo != null) {
            mComposerInfo.subject = null;
        }
        updatePreviewButtonVisibility();
    }

    /**
     * The built-in my-location layer is turned off, and the position comes from this activity's
     * own listener instead. requestLocationUpdates only registers while a location is attached.
     */
    private void getLocation() {
        if (mGoogleMap != null) {
            mGoogleMap.setMyLocationEnabled(false);
            requestLocationUpdates();
        }
    }

    /**
     * Each fix clears the map, stores latitude and longitude in the composer info, animates to
     * zoom level 13 and resolves the address on a background AsyncTask. The established
     * measurement is stopped on each fix. A null location or map skips all of this, but the
     * preview button is still refreshed.
     */
    private void centerMapAndGetAddress(final Location currentLocation, final GoogleMap map) {
        if (currentLocation != null && map != null) {
            map.clear();
            final LatLng currentUserLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (mComposerInfo != null) {
                mLocationPair = new Pair<Double, Double>(currentLocation.getLatitude(), currentLocation.getLongitude());
                mComposerInfo.location = mLocationPair;
            }
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentUserLocation, 13));
            SmapiManager2.getInstance().stopMeasurement(SmapiEvent.SMAPI_EVENT_11_IS_ESTABLISHED_CALL_COMP);
            (new AsyncTask<Location, Void, String[]>() {
                @Override
                protected String[] doInBackground(Location... params) {

                    // Returns null when the Geocoder throws or finds no match. onPostExecute then
                    // passes null on, and showSelectedAddress leaves the current title unchanged.
                    String[] addressData = null;
                    Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                    Location loc = params[0];
                    List<Address> addresses = null;
                    try {
                        Logger.d(LOGTAG, "Using Geocoder to get address from Location");
                        // Asks for at most one address. Only the street (through LocationUtils),
                        // locality and country are kept, with null locality or country turned into
                        // empty strings.
                        addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    } catch (IOException e) {
                        Logger.e(LOGTAG, "IO Exception in getFromLocation()");
                        return addressData;
                    } catch (IllegalArgumentException e) {
                        String errorString = "Illegal arguments " + Double.toString(loc.getLatitude()) + " , " + Double.toString(loc.getLongitude()) + " passed to address service";
                        Logger.e(LOGTAG, errorString);
                        return addressData;
                    }

                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        String addressStreet = LocationUtils.getAddressStreet(address);
                        String addressCity = (address.getLocality() != null) ? address.getLocality() : "";
                        String addressCountry = (address.getCountryName() != null) ? address.getCountryName() : "";
                        addressData = new String[]{addressStreet, addressCity, addressCountry};
                    }
                    return addressData;
                }

                @Override
                protected void onPostExecute(String[] address) {
                    // Runs on the UI thread. The cached string is cleared and then rebuilt by
                    // showSelectedAddress from the new parts.
                    mAddressString = null;
                    mAddress = address;
                    showSelectedAddress(mAddress);
                }

            }).execute(currentLocation);
        }
        updatePreviewButtonVisibility();
    }

    /**
     * Joins street, city and country for the composer info. The title becomes the street, and the
     * subtitle joins the non-empty city and country. Example: ["Main St 1", "Springfield",
     * "Freedonia"] gives the subtitle "Springfield, Freedonia", while an empty city gives just
     * "Freedonia". A null array leaves the views as they were.
     */
    private void showSelectedAddress(String[] address) {
        if (address != null) {
            mAddressString = TextUtils.concat(address[0], ", ", address[1], ", ", address[2]).toString();
            if (mComposerInfo != null) {
                mComposerInfo.locationAddress = mAddressString;
            }
            if (!TextUtils.isEmpty(mAddressString)) {
                mLocationTitle.setText(address[0]);
                String subTitle = "";
                if (!TextUtils.isEmpty(address[1])) {
                    subTitle = subTitle + address[1];
                }
                if (TextUtils.isEmpty(subTitle)) {
                    subTitle = subTitle + address[2];
                } else {
                    if (!TextUtils.isEmpty(address[2])) {
                        subTitle = subTitle + ", " + address[2];
                    }
                }
                mLocationSubtitle.setText(subTitle);
                mLocationSubtitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restores the photo placeholder and hint, drops the file from the composer info and hides the
     * remove option for the next picker.
     */
    public void removePhoto() {
        mPictureMimetype = null;
        mPicturePath = null;
        this.findViewById(R.id.composer_photo_hint).setVisibility(View.VISIBLE);
        this.mPhotoThumbnail.setImageResource(R.drawable.cp_icon_prepare_photo_btn);
        this.mPhotoThumbnail.setScaleType(ScaleType.CENTER);
        mShowRemoveImageOption = false;
        if (mComposerInfo != null) {
            mComposerInfo.fileInfo = null;
        }
        updatePreviewButtonVisibility();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Logger.d(LOGTAG, "Callcomposer activity result, mCameraImagePath=" + mCameraImagePath + ", resultCode=" + ((resultCode == RESULT_OK) ? "OK" : "Other") + " data = " + data);
        final PhotoUtils.ImageRequestResult imageRequestResult = PhotoUtils.handleResult(this, requestCode, resultCode, data, new ComposerResizeStrategy(), mCameraImagePath, true, new PhotoUtils.ImageRequestCallback() {
            @Override
            public void onImageReady(final PhotoUtils.ImageRequestResult result) {
                Logger.d(LOGTAG, "onImageReady. Result: " + result);
                pictureSource = result.pictureSource;
                if (result.outputImageFile != null) {
                    final Bitmap imageBitmap = BitmapUtils.loadBitmap(result.outputImageFile, 0, 0, getResources().getDimensionPixelSize(R.dimen.c_composer_image_max_side), getResources().getDimensionPixelSize(R.dimen.c_composer_image_max_side));
                    // View updates and the composer info change are posted with runOnUiThread. The
                    // upload starts only when the bitmap decoded and a composer info exists, while
                    // the thumbnail is always refreshed, falling back to the placeholder for a
                    // null bitmap.
                    CallComposerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (imageBitmap != null && mComposerInfo != null) {
                                mPicturePath = result.outputImageFile.getAbsolutePath();
                                mPictureMimetype = result.outputMimetype;
                                mComposerInfo.fileInfo = new FileInfo(mPicturePath, mPictureMimetype);
                                StackUtils.sendCallComposerImage(mComposerInfo, getStackAndRcsState(), null);
                            }
                            showSelectedImage(imageBitmap);
                            updatePreviewButtonVisibility();
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.w(LOGTAG, "Error opening image", t);
                CallComposerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CallComposerActivity.this, R.string.c_incall_sharing_cannot_open_image, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        if ((imageRequestResult == null || imageRequestResult.resultType == PhotoUtils.ImageRequestResultType.NO_IMAGE_REQUEST) && resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_SUBJECT:
                    this.findViewById(R.id.composer_topic_hint).setVisibility(View.GONE);
                    this.findViewById(R.id.composer_topic_text_box).setVisibility(View.VISIBLE);
                    ((TextView) this.findViewById(R.id.composer_topic_text)).setText("\"" + data.getStringExtra(SUBJECT) + "\"");
                    if (mComposerInfo != null) {
                        mSubject = data.getStringExtra(SUBJECT);
                        mComposerInfo.subject = mSubject;
                    }
                    break;
                case REQ_PREVIEW:
                    performOkBtnClick();
                    break;
            }
        }
        updatePreviewButtonVisibility();
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.d(LOGTAG, "onLocationChanged: New location retrieved!");
        centerMapAndGetAddress(location, mGoogleMap);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onConnectivityStatusChanged(final StackAndRcsState state) {
        CallbackManager.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (state != null && state.mConnectionState != null) {
                    if (state.mConnectionState == RCSConnectionStateHelper.ConnectionState.RCS_ONLINE && state.mCaps != null
                            && state.mCaps.callComposer && mComposerInfo != null) {
                        StackUtils.openCallComposerSession(mComposerInfo.user);
                        if (mComposerInfo.fileInfo != null && !TextUtils.isEmpty(mComposerInfo.fileInfo.path)
                                && mComposerInfo.fileInfo.fileId != null && mComposerInfo.fileInfo.fileId != -1
                                && !mComposerInfo.fileInfo.uploadStarted) {
                            StackUtils.sendCallComposerImage(mComposerInfo, state, null);
                        }
                    }
                }
                updateStatusAndMessage(state);
                updatePreviewButtonVisibility();
            }
        }, 100);
    }

    @Override
    protected void checkCallplusCapabilities() {
        Logger.d(LOGTAG, "Starting Check Callplus capabilities");
        CallbackManager.runOnUi(new Runnable() {
            @Override
            public void run() {
                startCapabilityCheckAnimation();
            }
        });
        super.checkCallplusCapabilities();
    }

    /**
     * Earlier timeout messages are removed first, so only one is ever pending. Each call restarts
     * the full 30 second window and disables the importance switch until a mode is chosen.
     */
    private void startCapabilityCheckAnimation() {
        mCheckCapabilitiesInProgress = true;
        Logger.d(LOGTAG, "Starting Check Callplus capabilities animation");
        mImportanceSwitch.setEnabled(false);
        mComposerProgressbarContainer.setVisibility(View.VISIBLE);
        handler.removeMessages(WHAT_CAPABILITY_CHECK_ANIMATION);
        handler.sendEmptyMessageDelayed(WHAT_CAPABILITY_CHECK_ANIMATION, CAPABILITY_CHECK_ANIMATION_TIMEOUT);
    }

    /**
     * Ends the spinner from any trigger (status, timeout or refresh): it stops the pull-to-refresh
     * indicator and the capability measurement started in onCreate.
     */
    private void stopCapabilityCheckAnimation() {
        mCheckCapabilitiesInProgress = false;
        Logger.d(LOGTAG, "Stopping Check Callplus capabilities animation");
        mSwipeRefreshContainer.setRefreshing(false);
        mComposerProgressbarContainer.setVisibility(View.GONE);
        handler.removeMessages(WHAT_CAPABILITY_CHECK_ANIMATION);
        SmapiManager2.getInstance().stopMeasurement(SmapiEvent.SMAPI_EVENT_3_CAP_CALL_COMP);
    }

    /**
     * Expects a non-null state. No connection state, or a 2G link, means offline; RCS_ONLINE picks
     * call plus, chat (IM and not offline) or legacy; STACK_OFFLINE and SMS_ONLY mean legacy;
     * LANDLINE means offline with the landline flag. The first branch and LANDLINE do not stop the
     * spinner, so it ends on the 30 second timeout or a later status.
     */
    protected void updateStatusAndMessage(StackAndRcsState stackAndRcsState) {
        Logger.d(LOGTAG, "Connectivity status changed to " + stackAndRcsState);
        if (stackAndRcsState.mConnectionState == null || (stackAndRcsState.mNetworkConnectedType != null && stackAndRcsState.mNetworkConnectedType == ConnectionUtils.NetworkConnectedType.TYPE_2G)) {
            setOffline(false);
        } else {
            switch (stackAndRcsState.mConnectionState) {
                case RCS_ONLINE:
                    if (stackAndRcsState.mCaps != null && stackAndRcsState.mCaps.callComposer) {
                        stopCapabilityCheckAnimation();
                        setCallplus();
                    } else if (stackAndRcsState.mCaps != null && stackAndRcsState.mCaps.rcsIm && !stackAndRcsState.mCaps.joynOffline) {
                        stopCapabilityCheckAnimation();
                        setLegacyRcs();
                    } else {
                        stopCapabilityCheckAnimation();
                        setLegacy();
                    }
                    break;
                case STACK_OFFLINE:
                case SMS_ONLY:
                    stopCapabilityCheckAnimation();
                    setLegacy();
                    break;
                case LANDLINE:
                    setOffline(true);
                    break;
                default:
                    stopCapabilityCheckAnimation();
                    setOffline(false);
                    break;
            }
        }
        // The importance texts are dimmed to 0.25 alpha whenever the switch is disabled, which
        // covers every mode except call plus and chat.
        mImportanceHintTitle.setAlpha(mImportanceSwitch.isEnabled() ? 1f : 0.25f);
        mComposerImportanceSubTitle.setAlpha(!mImportanceSwitch.isEnabled() ? 0.25f : 1f);
    }

    /**
     * SMS mode: the topic is removed and greyed out, photo and location stay usable (a picked
     * image is redrawn from mPicturePath), and importance is forced off with the click catcher in
     * front. The "did you know" card is shown unless the user turned it off. The info bar shows
     * SMS wording with its explanation icon.
     */
    private void setLegacy() {
        Logger.d(LOGTAG, "Setting legacy mode");
        mBPartyMode = BPartyMode.LEGACY;
        mOffline = false;
        deleteTopic();
        mPhotoHintSubtitle.setAlpha(1f);
        mPhotoHintTitle.setAlpha(1f);
        mPhotoThumbnail.setAlpha(1f);
        if (mComposerInfo != null && mComposerInfo.fileInfo != null) {
            final Bitmap imageBitmap = BitmapUtils.loadBitmap(mPicturePath, 0, 0, getResources().getDimensionPixelSize(R.dimen.c_composer_image_max_side), getResources().getDimensionPixelSize(R.dimen.c_composer_image_max_side));
            showSelectedImage(imageBitmap);
        }
        mComposerTopicTitle.setAlpha(0.25f);
        mComposerTopicSubTitle.setAlpha(0.25f);
        mComposerTopicSubTitle.setText(getString(R.string.c_not_available));
        mComposerLocationBtn.setEnabled(true);
        mLocationTitle.setAlpha(1f);
        mLocationSubtitle.setAlpha(1f);
        mComposerLocationBtn.setAlpha(1f);
        showSelectedLocation(mIsLocationAdded);
        mImportanceSwitch.setEnabled(false);
        mImportanceSwitch.setChecked(false);
        mImportanceClickCatcher.setVisibility(View.VISIBLE);

        if (mShowDidYouKnow) {
            final View didYouKnowView = findViewById(R.id.composer_did_you_know);
            didYouKnowView.setOnClickListener(null);
            didYouKnowView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.composer_did_you_know_descr)).setText(getResources().getString(R.string.c_composer_did_you_know, mNameView.getText()));
            final CheckBox dontShowAgain = (CheckBox) findViewById(R.id.composer_did_you_know_dont_show_again);
            if (mShowDontShowAgain) {
                dontShowAgain.setVisibility(View.VISIBLE);
            } else {
                dontShowAgain.setVisibility(View.GONE);
            }
            findViewById(R.id.composer_did_you_know_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPrefs.edit().putBoolean("SETTINGS_SHOW_DONT_SHOW_AGAIN", true).apply();
                    mShowDontShowAgain = true;
                    if (dontShowAgain.isChecked()) {
                        mShowDidYouKnow = false;
                        mPrefs.edit().putBoolean("SETTINGS_SHOW_DID_YOU_KNOW", mShowDidYouKnow).apply();
                    }

                    mContainerNoLegacy.setVisibility(View.GONE);
                }
            });
        } else {
            mContainerNoLegacy.setVisibility(View.GONE);
        }
        mComposerInfoText.setVisibility(View.VISIBLE);
        mComposerInfoText.setText(R.string.c_sharing_via_sms);
        mComposerInfoImg.setVisibility(View.VISIBLE);
        showPermissionIfNeeded(false);
    }

    /**
     * Greys out every section, drops the topic, photo preview and location, and stops location
     * updates. A landline sets OFFLINE mode but keeps mOffline false. For example, LANDLINE calls
     * setOffline(true), so showPermissionIfNeeded skips the no-connection bar and taps show no
     * offline toast.
     */
    private void setOffline(boolean landline) {
        Logger.d(LOGTAG, "Setting offline mode");
        mBPartyMode = BPartyMode.OFFLINE;
        mOffline = !landline;
        deleteTopic();
        mPhotoHintSubtitle.setAlpha(0.25f);
        mPhotoHintTitle.setAlpha(0.25f);
        mPhotoThumbnail.setAlpha(0.25f);
        mPhotoThumbnail.setImageResource(R.drawable.cp_icon_prepare_photo_btn);
        mPhotoThumbnail.setScaleType(ScaleType.CENTER);
        mPhotoHintSubtitle.setText(R.string.c_not_available);
        mComposerTopicTitle.setAlpha(0.25f);
        mComposerTopicSubTitle.setAlpha(0.25f);
        mComposerTopicSubTitle.setText(getString(R.string.c_not_available));
        mComposerLocationBtn.setEnabled(false);
        mLocationTitle.setAlpha(0.25f);
        mLocationSubtitle.setAlpha(0.25f);
        mComposerLocationBtn.setAlpha(0.25f);
        showSelectedLocation(false);
        removeLocationUpdates();
        mImportanceSwitch.setEnabled(false);
        mImportanceSwitch.setChecked(false);
        mImportanceClickCatcher.setVisibility(View.VISIBLE);
        findViewById(R.id.composer_did_you_know).setVisibility(View.GONE);
        mOverlayPermission.setVisibility(View.GONE);
        mComposerInfoTextContainer.setVisibility(View.GONE);
        mComposerInfoText.setVisibility(View.GONE);
        mComposerInfoImg.setVisibility(View.GONE);
        showPermissionIfNeeded(false);
    }

    /**
     * Full call composer mode: every section is enabled, the importance switch is enabled and
     * uncovered, and any picked image and location are redrawn. The switch is not reset, so an
     * importance chosen earlier is kept.
     */
    private void setCallplus() {
        Logger.d(LOGTAG, "Setting callplus mode");
        mBPartyMode = BPartyMode.CALLPLUS;
        mOffline = false;
        mPhotoHintSubtitle.setAlpha(1f);
        mPhotoHintTitle.setAlpha(1f);
        mPhotoThumbnail.setAlpha(1f);
        if (mComposerInfo != null && mComposerInfo.fileInfo != null) {
            final Bitmap imageBitmap = BitmapUtils.loadBitmap(mPicturePath, 0, 0, getResources().getDimensionPixelSize(R.dimen.c_composer_image_max_side), getResources().getDimensionPixelSize(R.dimen.c_composer_image_max_side));
            showSelectedImage(imageBitmap);
        }
        mComposerTopicTitle.setAlpha(1f);
        mComposerTopicSubTitle.setAlpha(1f);
        mComposerTopicSubTitle.setText(getString(R.string.c_tap_to_subject));
        mComposerLocationBtn.setEnabled(true);
        mLocationTitle.setAlpha(1f);
        mLocationSubtitle.setAlpha(1f);
        mComposerLocationBtn.setAlpha(1f);
        showSelectedLocation(mIsLocationAdded);
        mImportanceSwitch.setEnabled(true);
        mImportanceClickCatcher.setVisibility(View.GONE);
        findViewById(R.id.composer_did_you_know).setVisibility(View.GONE);
        mContainerNoLegacy.setVisibility(View.VISIBLE);
        mComposerInfoText.setVisibility(View.VISIBLE);
        mComposerInfoText.setText(R.string.c_sharing_via_callplus);
        mComposerInfoImg.setVisibility(View.GONE);
        showPermissionIfNeeded(false);
    }

    /**
     * Reuses the full call composer layout and then replaces the info text. The text is set after
     * setCallplus, because setCallplus writes the call plus wording.
     */
    private void setLegacyRcs() {
        Logger.d(LOGTAG, "Setting legacy RCS mode");
        mBPartyMode = BPartyMode.RCS;
        setCallplus();
        mComposerInfoText.setText(R.string.c_sharing_via_chat);
    }

    /**
     * A null bitmap (failed decode or no file) brings back the placeholder, but leaves
     * mShowRemoveImageOption and the hint text unchanged.
     */
    private void showSelectedImage(Bitmap imageBitmap) {
        Logger.d(LOGTAG, "ShowSelectedImage: " + imageBitmap + " from Path:" + mPicturePath);
        if (imageBitmap != null) {
            mPhotoThumbnail.setImageBitmap(imageBitmap);
            mPhotoThumbnail.setScaleType(ScaleType.CENTER_CROP);
            mShowRemoveImageOption = true;
            this.mPhotoHintSubtitle.setText(getResources().getText(R.string.c_photo_added));
        } else {
            this.mPhotoThumbnail.setImageResource(R.drawable.cp_icon_prepare_photo_btn);
            this.mPhotoThumbnail.setScaleType(ScaleType.CENTER);
        }
    }

    /**
     * With a location attached, the title shows loading and is then replaced by the cached address
     * if one exists, and updates restart. Without one, the default texts return. The map container
     * follows the flag either way.
     */
    private void showSelectedLocation(boolean locationAdded) {
        if (locationAdded) {
            mLocationTitle.setText(R.string.c_location_loading);
            mLocationSubtitle.setText("");
            mLocationMapContainer.setVisibility(View.VISIBLE);
            showSelectedAddress(mAddress);
            requestLocationUpdates();
        } else {
            mLocationTitle.setText(R.string.c_current_location);
            mLocationSubtitle.setText(this.getResources().getString(R.string.c_location_subtitle));
        }
        mLocationMapContainer.setVisibility(!locationAdded ? View.GONE : View.VISIBLE);
    }


    /**
     * Expects getStackAndRcsState() to return a state. With call composer support, the preview
     * opens with the name, number, location as a two-element {latitude, longitude} array, photo
     * path, importance and subject; its OK result arrives as REQ_PREVIEW. Otherwise a dialog
     * explains chat-only or SMS-only sharing.
     */
    public void onStatusMessageBtnClick(View view) {
        final StackAndRcsState state = getStackAndRcsState();
        switch (state.mConnectionState) {
            case RCS_ONLINE:
                if (state.mCaps != null && state.mCaps.callComposer) {
                    Intent intent = new Intent(CallComposerActivity.this, CallComposerPreviewActivity.class);
                    if (mNameView.getText() != null) {
                        intent.putExtra("DISPLAY_NAME", mNameView.getText());
                    }
                    if (mContactNumber != null) {
                        intent.putExtra("NUMBER", mContactNumber);
                    }
                    if (mComposerInfo != null) {
                        if (mComposerInfo.location != null) {
                            intent.putExtra("ADDRESS", new double[]{mComposerInfo.location.first, mComposerInfo.location.second});
                        }
                        if (mComposerInfo.fileInfo != null && mComposerInfo.fileInfo.path != null) {
                            intent.putExtra("PHOTO", mComposerInfo.fileInfo.path);
                        }
                        intent.putExtra("IMPORTANT", mComposerInfo.importance);
                        if (mComposerInfo.subject != null) {
                            intent.putExtra("SUBJECT", mComposerInfo.subject);
                        }
                    }
                    startActivityForResult(intent, REQ_PREVIEW);
                } else if (state.mCaps != null && state.mCaps.rcsIm && !state.mCaps.joynOffline) {
                    GenericDialog.newInstance(CallComposerActivity.this, R.string.c_composer_more_info_rcs_title, R.string.c_composer_more_info_rcs_message).show(getSupportFragmentManager(), GenericDialog.class.getName() + "_RCS_ENABLED");
                } else {
                    GenericDialog.newInstance(CallComposerActivity.this, R.string.c_composer_more_info_sms_title, R.string.c_composer_more_info_sms_message).show(getSupportFragmentManager(), GenericDialog.class.getName() + "_RCS_ENABLED");
                }
                break;
            default:
                GenericDialog.newInstance(CallComposerActivity.this, R.string.c_composer_more_info_sms_title, R.string.c_composer_more_info_sms_message).show(getSupportFragmentManager(), GenericDialog.class.getName() + "_RCS_ENABLED");
                break;
        }
    }

    /**
     * Called after every edit and mode change. The button is shown only when a composer info
     * exists, it reports itself sendable, and the contact is not in LEGACY mode.
     */
    private void updatePreviewButtonVisibility() {
        if (mComposerInfo != null && mComposerInfo.isSendable() && mBPartyMode != BPartyMode.LEGACY) {
            mPreviewBtn.setVisibility(View.VISIBLE);
        } else {
            mPreviewBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void performOkBtnClick() {
        if (NewPermissionModelUtils.checkPhoneCallPermission(CallComposerActivity.this)) {
            sendAndCall();
        } else {
            SoftReference<Activity> softRef = new SoftReference<Activity>(CallComposerActivity.this);
            if (NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.CALL_PHONE)) {
                mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_phone_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
            } else {
                NewPermissionModelUtils.requestPermissions(softRef, Manifest.permission.CALL_PHONE, 81, "full-screen");
            }
        }
    }

    /**
     * The preference is written with commit(), so the flag is stored before the activity finishes.
     * Composer data is sent and saved only when a state exists, the contact is not a landline and
     * not offline. The call itself is always placed, with the original trigger and picture source,
     * and then the activity finishes.
     */
    private void sendAndCall() {

        synchronized (this) {
            mPrefs.edit().putBoolean("SMAPI_CALL_COMPOSER_USED", true).commit();
            final String trigger = getIntent().getStringExtra(ORIGIN_OF_THE_CALL);
            final StackAndRcsState state = getStackAndRcsState();
            if (state != null && state.mConnectionState != RCSConnectionStateHelper.ConnectionState.LANDLINE && !mOffline) {
                StackUtils.sendCallComposer(getApplicationContext(), mComposerInfo, state);
                DBUtils.saveOutgoingCallComposer(getApplicationContext(), mComposerInfo, mCameraImagePath);
            }
            TelephonyUtils.callNumber(CallComposerActivity.this, mContactNumber, trigger, pictureSource);
            finish();
        }
    }

    //Permissions stuff

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array is returned early, before the analytics event is sent. Each code
        // below matches the request made by one action: 106 photo with SMS, 105 location with SMS,
        // 81 call, 90 camera, 87 location and storage, and 89 gallery.
        SoftReference<Activity> softRef = new SoftReference<Activity>(CallComposerActivity.this);
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 78:
                // Contacts access makes it possible to fill in the name and photo, so the header
                // is reloaded. A permanent denial shows a snackbar instead.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.d(LOGTAG, "READ_CONTACTS permission has been granted by user. Reloading contact informations");
                    loadUserInformations();
                } else if (!NewPermissionModelUtils.checkReadContactsPermission(CallComposerActivity.this) && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.READ_CONTACTS)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_contacts_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                }
                break;
            case 80:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED && !NewPermissionModelUtils.checkSendSMSPermission(CallComposerActivity.this) && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.SEND_SMS)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_sms_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                }
                break;
            case 106:
                // Reopens the image picker that onPhotoClick could not open before SEND_SMS was
                // granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CallbackManager.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            ImagePickerDialog.newInstance(mShowRemoveImageOption, mCameraImagePath).show(getSupportFragmentManager(), "");
                        }
                    });
                }
                break;
            case 105:
                // Repeats the location toggle that onLocationClick was blocked from doing,
                // flipping the current state.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addLocation(!mIsLocationAdded ? true : false);
                }
                break;
            case 81:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendAndCall();
                } else if (!NewPermissionModelUtils.checkPhoneCallPermission(CallComposerActivity.this) && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.CALL_PHONE)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_phone_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                }
                break;
            case 90:
                // The camera opens only if every requested permission was granted. The loop stops
                // at the first denial, so [GRANTED, DENIED] gives false. Otherwise, a permanently
                // denied camera permission shows a snackbar.
                boolean openCamera = false;
                if (permissions.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            openCamera = true;
                        } else {
                            openCamera = false;
                            break;
                        }
                    }
                }
                if (openCamera) {
                    PhotoUtils.startTakePicture(this, mCameraImagePath);
                } else if (!NewPermissionModelUtils.checkCameraPermission(CallComposerActivity.this) && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.CAMERA)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_camera_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                }
                break;
            case 87:
                // Needs all of location, write and read storage as requested by
                // checkAddLocationPermissions. On success onLocationClick runs again, adding the
                // location only if location permission is held. On failure a snackbar is shown for
                // a permanently denied permission, with location checked before storage.
                boolean addLocation = false;
                if (permissions.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            addLocation = true;
                        } else {
                            addLocation = false;
                            break;
                        }
                    }
                }
                if (addLocation) {
                    onLocationClick(NewPermissionModelUtils.checkLocationPermission(CallComposerActivity.this));
                } else if (!NewPermissionModelUtils.checkLocationPermission(CallComposerActivity.this) && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_location_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                } else if (!NewPermissionModelUtils.checkWriteStoragePermission(CallComposerActivity.this) && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_storage_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                }
                break;
            case 89:
                // Only the first result, write storage, decides whether the gallery opens.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PhotoUtils.startPickFromGallery(this);
                } else if (!NewPermissionModelUtils.checkWriteStoragePermission(CallComposerActivity.this) && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_storage_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                }
                break;
        }
        // Reports the granted permissions for this screen after the per-code handling.
        SmapiManager.sendAllPermissionGrantedEvents(getApplicationContext(), permissions, grantResults, "call-composer");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraImagePath != null) {
            outState.putString(LASTIMAGEREQUESTOUTPUT, mCameraImagePath);
        }
    }

    public void onEnableDrawOverOtherAppClick(View view) {
        NewPermissionModelUtils.launchDrawOverOtherSetting(new SoftReference<Activity>(CallComposerActivity.this));
    }

    /**
     * Returns true only when online and both location and write storage are held. Otherwise it
     * shows the connection toast (unless a check is running), a snackbar for a permanently denied
     * permission (location first), or a request with code 87 for just the missing permissions.
     * Storage adds both read and write. Every false return leaves the location off.
     */
    private boolean checkAddLocationPermissions() {
        if (mOffline) {
            if (!mCheckCapabilitiesInProgress) {
                Toast.makeText(CallComposerActivity.this, getString(R.string.c_turn_on_conn, mNameView.getText()), Toast.LENGTH_SHORT).show();
            }
            return false;
        } else {
            boolean hasLocation = NewPermissionModelUtils.checkLocationPermission(CallComposerActivity.this);
            boolean hasStorage = NewPermissionModelUtils.checkWriteStoragePermission(CallComposerActivity.this);
            if (!hasLocation || !hasStorage) {
                SoftReference<Activity> softRef = new SoftReference<Activity>(CallComposerActivity.this);
                if (!hasLocation && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_location_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                } else if (!hasStorage && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_storage_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
                } else {
                    List<String> permissionsList = new ArrayList<>();
                    if (!hasLocation) {
                        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    if (!hasStorage) {
                        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    String[] params = permissionsList.toArray(new String[permissionsList.size()]);
                    NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(CallComposerActivity.this), params, 87, "full-screen");
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The callers pass the current grant state. A permanently denied camera or storage permission
     * shows a snackbar. Otherwise, only the missing permissions are requested with code 90, whose
     * full grant opens the camera.
     */
    public void checkPickPhotoPermissions(boolean hasCameraPermission, boolean hasWriteExternalStoragePermission) {
        SoftReference<Activity> softRef = new SoftReference<Activity>(CallComposerActivity.this);
        if (!hasCameraPermission && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.CAMERA)) {
            mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_camera_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
        } else if (!hasWriteExternalStoragePermission && NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_storage_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
        } else {
            List<String> permissionsList = new ArrayList<>();
            if (!hasCameraPermission) {
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (!hasWriteExternalStoragePermission) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            NewPermissionModelUtils.requestPermissions(softRef, permissionsList.toArray(new String[permissionsList.size()]), 90, "full-screen");
        }
    }

    /**
     * Requests write and read storage with code 89, unless write was permanently denied, in which
     * case only the storage snackbar is shown.
     */
    public void checkPickFromGalleryPermission() {
        SoftReference<Activity> softRef = new SoftReference<Activity>(CallComposerActivity.this);
        if (NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(softRef, mCoordinatorLayout, R.string.c_snackbar_storage_permission, Snackbar.LENGTH_INDEFINITE, mSnackbarCallback);
        } else {
            NewPermissionModelUtils.requestPermissions(softRef, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 89, "full-screen");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.c_composer_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return manageMenuBtnClick(item);
    }

    @Override
    public void onMenuBtnClick(final View anchor) {
        try {
            final PopupMenu popup = new PopupMenu(this, anchor);
            popup.inflate(R.menu.c_composer_menu);

            final ContactInfo contactInfo = DBUtils.getContactInfo(this, mContactNumber, null, false);
            if (contactInfo != null) {
                mLookupUri = contactInfo.getLookupUri();

                if (mLookupUri != null) {
                    popup.getMenu().findItem(R.id.menu_composer_view_contact).setVisible(true);
                }

                MenuItem menuItem = popup.getMenu().findItem(R.id.menu_composer_add_to_favs);
                mIsStarred = contactInfo.starred;
                menuItem.setVisible(mIsStarred != null);

                if (mIsStarred != null) {
                    menuItem.setTitle(mIsStarred == 1 ? R.string.c_remove_from_favourites : R.string.c_add_to_favourites);
                }

                popup.getMenu().findItem(R.id.menu_composer_create_new_contact).setVisible(false);

            } else {
                popup.getMenu().findItem(R.id.menu_composer_add_to_favs).setVisible(false);
                popup.getMenu().findItem(R.id.menu_composer_view_contact).setVisible(false);
                popup.getMenu().findItem(R.id.menu_composer_create_new_contact).setVisible(true);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return manageMenuBtnClick(item);
                }
            });

            popup.show();

        } catch (Throwable e) {
            Logger.d(LOGTAG, e.getMessage());
        }

    }

    /**
     * Shared by the action bar menu and the popup. It returns true for every handled item id and
     * false otherwise.
     */
    private boolean manageMenuBtnClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_composer_view_contact) {
            openContact(mLookupUri);
            return true;
        } else if (item.getItemId() == R.id.menu_composer_edit_number_before_call) {
            startActivity(PhoneActivity.getOpenDialerIntent(CallComposerActivity.this, mContactNumber));
            return true;
        } else if (item.getItemId() == R.id.menu_composer_send_number) {
            Utility.sendNumberToContact(this, mNameView.getText().toString(), mContactNumber);
            return true;
        } else if (item.getItemId() == R.id.menu_composer_add_to_favs) {
            toggleFavourites(mLookupUri);
            return true;
        } else if (item.getItemId() == R.id.menu_composer_create_new_contact) {

            // Resolving the insert-or-edit intent first means no activity is started when no
            // contacts app can handle it. The number is passed as the phone field.
            final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                intent.putExtra(Intents.Insert.PHONE, mContactNumber);
                startActivity(intent);
            } else {
                Logger.e(LOGTAG, "Activity not found for the intent: " + intent.getDataString());
            }
            return true;
        } else {
            return false;
        }
    }

    private void openContact(Uri lookupUri) {
        if (lookupUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(lookupUri);
            startActivity(intent);
        }
    }

    /**
     * Flips the cached value (1 becomes 0, anything else becomes 1) and writes it as STARRED on
     * the lookup Uri in a single batch. Errors are logged. A null mIsStarred means the item was
     * hidden, so nothing happens.
     */
    private void toggleFavourites(Uri lookupUri) {
        if (mIsStarred != null) {

            mIsStarred = (mIsStarred == 1) ? 0 : 1;
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            ops.add(ContentProviderOperation.newUpdate(lookupUri)
                    .withValue(ContactsContract.Contacts.STARRED, mIsStarred)
                    .build());
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                Logger.e(LOGTAG, "", e);
            }
        }
    }

    /**
     * Maps the state to a sending channel. No state, no connection state or 2G gives null.
     * RCS_ONLINE gives CALL_PLUS with call composer, RCS with IM only, and SMS otherwise or when
     * caps are missing. SMS_ONLY gives SMS, and any other state gives null.
     */
    private TransferInfo.TransferMethod getTransferMethod(StackAndRcsState state) {
        final TransferInfo.TransferMethod transferMethod;
        if (state == null || state.mConnectionState == null || (ConnectionUtils.NetworkConnectedType.TYPE_2G == state.mNetworkConnectedType)) {
            transferMethod = null;
        } else {
            switch (state.mConnectionState) {
                case RCS_ONLINE:
                    if (state.mCaps != null) {
                        if (state.mCaps.callComposer) {
                            transferMethod = TransferInfo.TransferMethod.CALL_PLUS;
                        } else if (state.mCaps.rcsIm) {
                            transferMethod = TransferInfo.TransferMethod.RCS;
                        } else {
                            transferMethod = TransferInfo.TransferMethod.SMS;
                        }
                    } else {
                        transferMethod = TransferInfo.TransferMethod.SMS;
                    }
                    break;
                case SMS_ONLY:
                    transferMethod = TransferInfo.TransferMethod.SMS;
                    break;
                default:
                    transferMethod = null;
                    break;
            }
        }
        Logger.d(LOGTAG, "getTransferMethod requested. State was [" + state + "], transferMethod is:" + transferMethod);
        return transferMethod;
    }

    /**
     * The dialer screen gets every extra of the original intent, so the contact details and
     * trigger carry over.
     */
    private void startPhoneActivity() {
        Intent intent = new Intent(CallComposerActivity.this, PhoneActivity.class);
        final Intent originalIntent = getIntent();
        if (originalIntent != null) {
            final Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        startActivity(intent);
    }

    /**
     * Removes this activity from every provider it was registered with. Calling it when nothing is
     * registered does no harm.
     */
    private void removeLocationUpdates() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Registers for both GPS and network fixes with zero minimum time and distance, so every fix
     * from either provider arrives. It runs only while a location is attached and a service is
     * available. Location permission is requested through checkAddLocationPermissions before a
     * location is first attached.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        if (mLocationManager != null && mIsLocationAdded && LocationUtils.isLocationServiceAvailable(CallComposerActivity.this, false)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    /**
     * The called party's state as chosen in updateStatusAndMessage. It decides which composer
     * sections are usable and whether the preview button can show.
     */
    private enum BPartyMode {
        RCS, CALLPLUS, OFFLINE, LEGACY
    }

}
