/*
 * Lets the user pick a destination on a map and returns it to the caller as a SharePoint result. A
 * choice can come from a destination passed in the intent, from debounced text search through the
 * presenter, from a pin dropped on the map and then reverse-geocoded, or from a row in the recent
 * list. Every path writes the same shared state: mSelectedPlace, mName and mAddress.
 * refreshBottomPanel reads that state to choose between the recent-list bottom sheet and the
 * destination panel. The map layers exist only after onMapFragmentReady, and the presenter is
 * attached in onCreate and detached in onDestroy.
 */
package com.ixvoza.glympseextension.selectdestination;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.controls.map.glympsemap.BrirotoMapFragment;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.map.GMapLayerConversation;
import com.briroto.android.map.GMapLayerPlaces;
import com.briroto.android.map.GMapLayerPlacesListener;
import com.briroto.android.map.GMapManager;
import com.briroto.android.map.MapConstants;
import com.briroto.android.map.MapFactory;
import com.briroto.android.map.MapRegion;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.base.MapActivity;
import com.ixvoza.glympseextension.core.GeocodeResultReceiver;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.creation.CreationActivity;
import com.ixvoza.glympseextension.database.Destination;
import com.ixvoza.glympseextension.geocoder.GeocoderService;
import com.ixvoza.glympseextension.model.SharePoint;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SetDestinationActivity extends MapActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, GMapLayerPlacesListener, DestinationHistoryAdapter.Listener, SetDestinationContract.View2 {

    private SearchResultsFragment mSearchResultsFragment;
    private FrameLayout mSearchResultsContainer;
    private RecyclerView mRecentList;
    private AppCompatEditText mSearchField;
    private ProgressBar mSearchSpinner;
    private FloatingActionButton mSendButton;
    private BottomSheetBehavior mBottomSheet;
    private LinearLayout mRecentListLayout;
    private DestinationHistoryAdapter mRecentAdapter;
    private GMapLayerPlaces mPlacesLayer;
    private ImageView mSearchLens;
    private ImageView mCloseSearchButton;
    private View mRecentDestinationTitle;
    private GMapLayerConversation mConversationLayer;
    private FrameLayout mMyLocationButton;
    private GMapManager mMapManager;
    private View mDestinationOkLayout;
    private GeocodeResultReceiver mGeocodeReceiverDestinationFormatedAddress;
    private GeocodeResultReceiver mGeocodeReceiverDestinationName;
    private View mDestinationLoadingSpinner;
    private TextView mDestinationBottomName;
    private TextView mDestinationBottomAddress;
    private View mDestinationShadow;
    /**
     * Created and attached in onCreate and detached in onDestroy; typed searches reach it only
     * after the debounce delay.
     */
    private SetDestinationContract.Presenter<SetDestinationContract.View2> mPresenter;
    /**
     * The place currently chosen. Null means nothing is picked, and when mAddress is also null,
     * refreshBottomPanel shows the recent list instead of the destination panel.
     */
    private GPlace mSelectedPlace = null;
    /**
     * Destination passed in through EXTRA_TICKET_DESTINATION. While it is non-null, the recent
     * list does not expand on its own and onMapFragmentReady draws the place on the map;
     * clearSelection sets it back to null.
     */
    private SharePoint mTicketDestination = null;
    private static final String TAG6 = SetDestinationActivity.class.getName();
    /**
     * 1000 ms: a search runs only once the text has stayed unchanged this long.
     */
    private static final long DEBOUNCE_DELAY_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * When true, showSearchResults discards incoming results. Programmatic text and an empty field
     * set it; the next user keystroke clears it.
     */
    private boolean mIgnoreSearchResults = false;
    /**
     * Message id used both to post and to cancel the pending search, so each keystroke can replace
     * the earlier request.
     */
    private static final int MESSAGE_UPDATE_SEARCH = 60;

    /**
     * mName is the label shown in the bottom panel and mAddress is the address returned with the
     * result; clearSelection nulls both.
     */
    private String mName;
    private String mAddress;
    /**
     * Mirrors whether the recent adapter had items the last time showRecentListIfNeeded ran.
     */
    private boolean mRecentShown;
    /**
     * When true, the next change to the search field's text does not start a search, and that
     * change sets it back to false.
     */
    private boolean mProgrammaticText = false;

    /**
     * Handles only MESSAGE_UPDATE_SEARCH; any other message returns false and is left to the
     * Handler's default handling.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            boolean result = false;

            switch (msg.what) {
                case MESSAGE_UPDATE_SEARCH:
                    // run the debounced search
                    mPresenter.search((String) msg.obj);
                    result = true;
                    break;

            }
            return result;
        }
    };

    /**
     * Field initializers run in declaration order, so mHandlerCallback is already set when this
     * Handler is built; moving this line above it would pass null.
     */
    private Handler mHandler = new Handler(mHandlerCallback);
    /**
     * Posted with a 500 ms delay from showRecentListIfNeeded; removeCallbacks runs before each
     * post so at most one expand is pending.
     */
    private Runnable mExpandBottomSheet = new Runnable() {
        @Override
        public void run() {
            mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new SetDestinationPresenter<>();
        mPresenter.attachView(this);


        bindViews();
        // Starts with the recent list hidden; it becomes visible only once showRecentListIfNeeded
        // finds items.
        hideRecentList();

        // Same key that returnSelectedDestination writes, so the caller can pass a previous result
        // back in.
        mTicketDestination = getIntent().getParcelableExtra("EXTRA_TICKET_DESTINATION");

        if (mTicketDestination != null) {
            // Builds a place from the passed coordinates so the destination panel and send button
            // work before the map is ready; onMapFragmentReady later replaces it with a place
            // named by the label.
            mSelectedPlace = BrirotoFactory.createPlace(mTicketDestination.getLatitude(), mTicketDestination.getLongitude(), mTicketDestination.getKind());
            initFromTicket();
        } else {
            // No destination was passed in, so the screen starts with an empty search field and
            // the lens icon.
            clearSearchForNew();
        }

    }

    /**
     * Shows the destination panel and send button straight from mTicketDestination. mAddress is
     * set from its kind, so returnSelectedDestination can return the destination unchanged.
     */
    private void initFromTicket() {
        showSearchLens();
        // Set before the search text is written. setSearchText detaches the watcher, so the flag
        // stays true until the next change to the field, which clears it without starting a
        // search.
        mProgrammaticText = true;
        mSendButton.show();
        mAddress = mTicketDestination.getKind();
        mDestinationOkLayout.setVisibility(View.VISIBLE);
        mDestinationShadow.setVisibility(View.VISIBLE);
        mSendButton.setClickable(true);
        mSendButton.setOnClickListener(this);
        mRecentListLayout.setVisibility(View.GONE);
        mDestinationLoadingSpinner.setVisibility(View.GONE);
        mDestinationBottomName.setText(mTicketDestination.getLabel());

        // A label equal to the custom-location string, the same string pinWasDropped assigns,
        // fills the search field and the address line by geocoding the coordinates instead of
        // using the stored values.
        if(mTicketDestination.getLabel().equals(getString(R.string.g_custom_location))) {
            // New receivers replace the one bindBottomViews created; each is bound to the view
            // passed with it.
            mGeocodeReceiverDestinationName = new GeocodeResultReceiver(mHandler, mSearchField);
            mGeocodeReceiverDestinationFormatedAddress = new GeocodeResultReceiver(mHandler, mDestinationBottomAddress);
            GeocoderService.startGeocode(this, mGeocodeReceiverDestinationName, mSelectedPlace);
            GeocoderService.startGeocode(this, mGeocodeReceiverDestinationFormatedAddress, mSelectedPlace);
        } else {
            mDestinationBottomAddress.setText(mTicketDestination.getKind());
            setSearchText(mTicketDestination.getLabel());
        }
    }

    @Override
    public void showSearchResults(final ArrayList<GPlaceSearchResult> p_results) {

        // Results that arrive while the ignore flag is set are dropped entirely, and the spinner
        // is left as it is.
        if (!mIgnoreSearchResults) {
            mSearchSpinner.setVisibility(View.GONE);
            // A null list or a missing fragment resets the ignore flag instead, so the next batch
            // of results is shown.
            if (mSearchResultsFragment != null && p_results != null) {
                // Old rows are cleared first, so each call shows only the latest result set.
                mSearchResultsFragment.clearResults();
                showSearchResultsContainer();

                for (GPlaceSearchResult result : p_results) {
                    mSearchResultsFragment.addResult(result);
                }

                mSearchResultsFragment.refreshAdapter();
            } else {
                mIgnoreSearchResults = false;
            }
        }
    }

    public void showSearchResultsContainer(){
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        mSearchResultsContainer.setVisibility(View.VISIBLE);
        mSearchResultsContainer.startAnimation(fadeInAnimation);
    }

    @Override
    public void showHistory(List<Destination> p_history) {

        // addAll appends to what the adapter already holds; showCurrentDestinations feeds the same
        // adapter.
        if (p_history != null) {
            mRecentAdapter.addAll(p_history);
        }

        // Runs even for a null list, so the list's visibility still matches the adapter's
        // contents.
        showRecentListIfNeeded();
    }

    private void hideKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Dropping focus as well means onFocusChange fires again the next time the user taps the
        // field.
        mSearchField.clearFocus();
    }

    @Override
    public void onClick(final View p_v) {
        final int id = p_v.getId();

        //the list is showed or hidden by bottomSheet
        if (id == R.id.layout_list_recent_dest_fragment) {
            // Tapping the recent list toggles the sheet: collapsed becomes expanded, and any other
            // state becomes collapsed.
            if (mBottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

            } else {
                mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

        } else if (id == R.id.send_destination_button) {
            returnSelectedDestination();

        } else if (id == R.id.center_on_user) {
            mPlacesLayer.setFollowingMode(1);
            //center on user
            mConversationLayer.setFollowingMode(4);

        } else if (id == R.id.close_search_button) {
            clearSearchField();
            mProgrammaticText = false;
            // Results still in flight are dropped only when the send button is gone, that is, when
            // no destination panel is showing.
            mIgnoreSearchResults = mSendButton.getVisibility() == View.GONE;
            // With no selection there is nothing to remove from the map, and the bottom panel
            // stays as it is.
            if (mSelectedPlace != null) {
                mPlacesLayer.removePlace(mSelectedPlace);
                clearSelection();
                if (mRecentShown) {
                    mRecentDestinationTitle.setVisibility(View.VISIBLE);
                    mRecentListLayout.setVisibility(View.VISIBLE);
                    // Re-attaches the sheet to the recent list and leaves it collapsed rather than
                    // expanded.
                    mBottomSheet = BottomSheetBehavior.from(mRecentListLayout);
                    mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    hideRecentList();
                }
                // The selection was just cleared, so this brings back the recent panel.
                refreshBottomPanel();
            }
            //also remove search results
            mSearchResultsContainer.setVisibility(View.GONE);

        } else if (id == R.id.layout_destination_and_ok_button) {

            // Tapping the destination panel recentres the map on the chosen place.
            if (mSelectedPlace != null) {
                zoomToPlace(mSelectedPlace);
            }

        }
    }

    /**
     * Hides the destination panel and removes the send button's listener, so a tap on it no longer
     * reaches onClick. The recent list is re-enabled only when a sheet exists and is not hidden.
     */
    private void showRecentPanel() {

        mSendButton.hide();
        mSendButton.setOnClickListener(null);
        mDestinationOkLayout.setVisibility(View.GONE);
        mDestinationShadow.setVisibility(View.GONE);

        if (mBottomSheet == null || mBottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            return;
        }

        mBottomSheet.setHideable(false);
        mRecentListLayout.setVisibility(View.VISIBLE);
        mRecentListLayout.setClickable(true);
        mRecentListLayout.setOnClickListener(this);
    }

    private void showDestinationDetails() {

        mDestinationLoadingSpinner.setVisibility(View.GONE);
        mSendButton.show();
        mSendButton.setOnClickListener(this);
        // The activity's own watcher comes off around this setText. Otherwise writing mAddress
        // would feed back into onTextChanged and rewrite mAddress and the search field.
        mDestinationBottomAddress.removeTextChangedListener(this);
        mDestinationBottomAddress.setText(mAddress);
        mDestinationBottomAddress.addTextChangedListener(this);
        mDestinationBottomName.setText(mName);
        mDestinationOkLayout.setVisibility(View.VISIBLE);

        // With no sheet, or a hidden one, the recent list keeps its current visibility.
        if (mBottomSheet == null || mBottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            return;
        }

        hideRecentList();
    }

    /**
     * Writing "" passes through mSearchTextWatcher, which cancels any pending search, sets
     * mIgnoreSearchResults and clears mProgrammaticText. The icon changes that follow then fix the
     * final state.
     */
    private void clearSearchField() {
        mSearchField.setText("");
        mSearchLens.setVisibility(View.VISIBLE);
        mCloseSearchButton.setVisibility(View.GONE);
        mSearchSpinner.setVisibility(View.GONE);
    }


    /**
     * mSearchField is created only in setupActionBar, the last step here, so nothing earlier in
     * this method can use it.
     */
    private void bindViews() {

        mSearchResultsContainer = (FrameLayout) findViewById(R.id.layout_list_search_res_fragment);
        mRecentList = (RecyclerView) findViewById(R.id.recent_destinations_list);
        mRecentDestinationTitle = findViewById(R.id.recent_destination_title);
        //recent destinations list
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecentList.setLayoutManager(llm);

        mRecentAdapter = new DestinationHistoryAdapter(getApplicationContext(), this);
        mRecentList.setAdapter(mRecentAdapter);

        // Never intercepts and ignores every event, so touches reach the rows as normal.
        mRecentList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

        });

        //The search results container is set to listen for click events
        mSearchResultsContainer.setOnClickListener(this);

        bindBottomViews();

        mSearchResultsFragment = new SearchResultsFragment();

        // The fragment goes into search_container, while visibility is toggled on
        // mSearchResultsContainer.
        getSupportFragmentManager().beginTransaction().replace(R.id.search_container, mSearchResultsFragment).commit();

        mMyLocationButton = (FrameLayout) findViewById(R.id.center_on_user);
        mMyLocationButton.setOnClickListener(this);

        setupActionBar();

    }

    private void setupActionBar() {


        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.g_actionbar_background));

        LayoutInflater mInflater = LayoutInflater.from(this);

        // The custom action bar view holds the search field, lens and close button. It is inflated
        // with no parent and sized by the MATCH_PARENT params given to setCustomView.
        View historyView = mInflater.inflate(R.layout.g_set_destination_actionbar, null);
        mSearchField = (AppCompatEditText) historyView.findViewById(R.id.custom_search_edittext);
        mSearchField.setFocusableInTouchMode(true);
        mSearchField.setOnFocusChangeListener(this);
        mCloseSearchButton = ((ImageView) historyView.findViewById(R.id.close_search_button));
        mCloseSearchButton.setOnClickListener(this);

        mSearchLens = (ImageView) historyView.findViewById(R.id.custom_search_lens);
        getSupportActionBar().setCustomView(historyView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Looked up in the activity layout, not in the action bar view.
        mSearchSpinner = (ProgressBar) findViewById(R.id.search_spinner);

        // Only the debounce watcher goes on the search field; the activity itself listens to the
        // bottom address line instead.
        mSearchField.addTextChangedListener(mSearchTextWatcher);
        mSearchField.setOnEditorActionListener(this);

    }

    private void bindBottomViews() {

        mDestinationOkLayout = findViewById(R.id.layout_destination_and_ok_button);
        mDestinationOkLayout.setOnClickListener(this);
        mDestinationLoadingSpinner = findViewById(R.id.destination_spinner);
        mDestinationShadow = findViewById(R.id.destination_shadow);
        mSendButton = (FloatingActionButton) findViewById(R.id.send_destination_button);
        mDestinationBottomName = (TextView) findViewById(R.id.destination_bottom_name);
        mDestinationBottomAddress = (TextView) findViewById(R.id.destination_bottom_address);
        mRecentListLayout = (LinearLayout) findViewById(R.id.layout_list_recent_dest_fragment);
        // Bound to the bottom address line; pinWasDropped hands it to the geocoder.
        mGeocodeReceiverDestinationFormatedAddress = new GeocodeResultReceiver(mHandler, mDestinationBottomAddress);

    }

    /**
     * Changes visibility only; the sheet behaviour and the adapter contents stay as they are.
     */
    private void hideRecentList() {
        mRecentListLayout.setVisibility(View.GONE);
        mRecentDestinationTitle.setVisibility(View.GONE);
    }

    //HISTORY
    @Override
    public void showCurrentDestinations(List<RecentDestination> p_destinations) {

        AppLog.logDebug(TAG6, "Retrieved incoming destination list of size " + p_destinations.size(), false);
        // Appends to any rows that showHistory has already added.
        mRecentAdapter.addAll(p_destinations);

        showRecentListIfNeeded();
    }

    /**
     * Afterwards mSelectedPlace and mAddress are both null, so refreshBottomPanel shows the recent
     * panel.
     */
    private void clearSelection() {
        mSelectedPlace = null;
        mTicketDestination = null;
        mName = null;
        mAddress = null;
    }

    /**
     * Falls back to the map's dropped-pin place. If neither exists, nothing happens and the
     * activity stays open.
     */
    private void returnSelectedDestination() {

        if (mSelectedPlace == null) {
            mSelectedPlace = mPlacesLayer.getDroppedPinPlace();
        }

        if (mSelectedPlace != null) {
            // The name comes from the place and the address from mAddress, which stays null unless
            // a search, a recent entry, the passed destination or the address line has set it.
            SharePoint destination = new SharePoint(mSelectedPlace.getName(), mAddress);
            destination.setLatitude(mSelectedPlace.getLatitude());
            destination.setLongitude(mSelectedPlace.getLongitude());
            final Intent i = new Intent(SetDestinationActivity.this, CreationActivity.class);
            // Same key that onCreate reads, returned with RESULT_OK just before finish.
            i.putExtra("EXTRA_TICKET_DESTINATION", destination);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    private void showRecentListIfNeeded() {

        if (mRecentAdapter.isEmpty()) {
            mRecentShown = false;
            hideRecentList();
        } else {

            mRecentShown = true;


            //show recent list and recent title views
            mRecentListLayout.setVisibility(View.VISIBLE);
            mRecentDestinationTitle.setVisibility(View.VISIBLE);

            mRecentListLayout.setOnClickListener(this);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mRecentListLayout.getLayoutParams();
            // Fewer than four rows wrap their content; four or more cap the sheet at 300 dp. For
            // example, 3 rows size to fit, while 7 rows scroll inside 300 dp.
            if (mRecentAdapter.getItemCount() < 4) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.height = ChatUtils.dpToPx(this, 300);
            }
            mRecentListLayout.setLayoutParams(params);
            // The behaviour is fetched only here and in the close-button path, so mBottomSheet
            // stays null until the list has items; the null checks elsewhere depend on this.
            mBottomSheet = BottomSheetBehavior.from(mRecentListLayout);

            //Expand the list after a short delay unless a destination was passed in

            if (mTicketDestination == null) {
                // Removing first keeps a single pending expand even when both showHistory and
                // showCurrentDestinations arrive.
                mHandler.removeCallbacks(mExpandBottomSheet);
                mHandler.postDelayed(mExpandBottomSheet, 500);
            } else {
                // With a passed-in destination the list is laid out but kept hidden, leaving the
                // destination panel on its own.
                mRecentListLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows an empty panel with a loading spinner while a dropped pin is geocoded. The send button
     * stays hidden until showDestinationDetails shows it.
     */
    private void showDestinationEntry() {
        mDestinationOkLayout.setVisibility(View.VISIBLE);
        mDestinationShadow.setVisibility(View.VISIBLE);
        // The listener comes off around clearing the text; otherwise the empty address would hit
        // onTextChanged's not-found branch and clear the selection.
        mDestinationBottomAddress.removeTextChangedListener(this);
        mDestinationBottomAddress.setText("");
        mDestinationBottomName.setText("");
        mDestinationBottomAddress.addTextChangedListener(this);
        mSendButton.setVisibility(View.GONE);
        mDestinationLoadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    //search action pressed on the keyboard
    @Override
    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        // The search key only hides the keyboard; the debounce watcher already has the search
        // pending.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard(mSearchField);
            return true;
        }

        return false;
    }

    @Override
    public void onMapFragmentReady(BrirotoMapFragment fragment) {
        GPrimitive logo_settings = CoreFactory.createPrimitive(2);
        logo_settings.put(MapConstants.LOGO_POSITION_KEY(), 4L);
        logo_settings.put(MapConstants.LOGO_PACKED_PADDING_KEY(), 0L);
        fragment.configureLogo(logo_settings);
        mMapManager = fragment.getMapManager();

        mConversationLayer = MapFactory.createMapLayerConversation();
        mConversationLayer.setTrackingSelfUserEnabled(true);
        mMapManager.addMapLayer(mConversationLayer);
        mPlacesLayer = MapFactory.createMapLayerPlaces();
        mMapManager.addMapLayer(mPlacesLayer);
        mPlacesLayer.setFollowingMode(4);
        mPlacesLayer.setMapLayerPlacesListener(this);
        // Dropped pins are enabled here so that pinWasDropped can fire.
        mPlacesLayer.enableDroppedPin();

        if (mTicketDestination != null) {
            // Recreated with the label as its name, replacing the place onCreate built, and drawn
            // on the map.
            mSelectedPlace = BrirotoFactory.createPlace(mTicketDestination.getLatitude(), mTicketDestination.getLongitude(), mTicketDestination.getLabel());
            mPlacesLayer.addPlace(mSelectedPlace);
            hideKeyboard(mSearchField);
        } else {
            mPlacesLayer.userMapMovement();
        }
    }

    @Override
    public void onFocusChange(View p_view, boolean p_hasFocus) {
        // On focus, a sheet that exists and is not hidden is made hideable and collapsed; losing
        // focus changes nothing.
        if (p_hasFocus) {
            if (mBottomSheet != null && mBottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                mBottomSheet.setHideable(true);
                mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else if (mBottomSheet != null && mBottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(s)) {
            mPlacesLayer.enableDroppedPin();
            mAddress = s.toString();
            mDestinationBottomName.setText(mName);
            // setSearchText also sets mIgnoreSearchResults, so results from earlier typing are not
            // shown over this address.
            setSearchText(mAddress);
            showSearchLens();
        } else {
            mPlacesLayer.enableDroppedPin();
            Toast.makeText(getApplicationContext(), R.string.g_place_not_found, Toast.LENGTH_SHORT).show();

            mPlacesLayer.removePlace(mSelectedPlace);
            clearSearchField();

            clearSelection();
            mRecentDestinationTitle.setVisibility(View.VISIBLE);

        }

        refreshBottomPanel();
    }


    /**
     * Swaps the lens for the close button and hides the spinner; this is the idle state once the
     * field holds a destination.
     */
    private void showSearchLens() {
        mSearchLens.setVisibility(View.GONE);
        mCloseSearchButton.setVisibility(View.VISIBLE);
        mSearchSpinner.setVisibility(View.GONE);
    }

    private void clearSearchForNew() {
        clearSearchField();
    }

    /**
     * Like showSearchLens but with the spinner visible, while a debounced search is pending.
     */
    private void showSearching() {
        mSearchLens.setVisibility(View.GONE);
        mCloseSearchButton.setVisibility(View.VISIBLE);
        mSearchSpinner.setVisibility(View.VISIBLE);
    }


    /**
     * The recent panel returns only when both mSelectedPlace and mAddress are null; either one
     * being set shows the details panel.
     */
    private void refreshBottomPanel() {
        if (mSelectedPlace == null && mAddress == null) {
            showRecentPanel();
        } else {
            //simple refresh
            showDestinationDetails();
        }
    }

    @Override
    public void pinWasDropped(GMapLayerPlaces p_layer, GPlace p_place) {

        hideKeyboard(mSearchField);
        // mBottomSheet is non-null here: mRecentShown becomes true only in the same call that
        // fetches the behaviour.
        if (mRecentShown) {
            mRecentListLayout.setClickable(false);
            mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        //remove previous selected place
        if (mPlacesLayer != null) {
            // Removes the old selection if there is one; otherwise it removes the dropped place
            // itself, since a styled copy is added below.
            if (mSelectedPlace != null) {
                mPlacesLayer.removePlace(mSelectedPlace);
            } else {
                mPlacesLayer.removePlace(p_place);
            }

        }

        mName = getString(R.string.g_custom_location);
        final GPlace place = BrirotoFactory.createPlace(p_place.getLatitude(), p_place.getLongitude(), mName);
        // Dropping stays off until onTextChanged turns it back on.
        mPlacesLayer.disableDroppedPin();
        final GPrimitive style = CoreFactory.createPrimitive(2);
        style.put(MapConstants.STYLE_DESTINATION_COLOR_KEY(), "#000000");
        mPlacesLayer.addPlace(place, style);
        GeocoderService.startGeocode(getBaseContext(), mGeocodeReceiverDestinationFormatedAddress, place);
        showDestinationEntry();
        // Assigned last, after the previous mSelectedPlace has been removed from the layer above.
        mSelectedPlace = place;

    }

    /**
     * Decodes the bitmap once and gives the same drawable to six state codes of the self user.
     */
    void updateUserMarker(final Context context) {
        final GDrawable markerDrawable = CoreFactory.createDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.g_vf_location_me));
        // use the same marker for every user state
        mConversationLayer.setUserStateDrawable(getSelfUser(), 2, markerDrawable);
        mConversationLayer.setUserStateDrawable(getSelfUser(), 1, markerDrawable);
        mConversationLayer.setUserStateDrawable(getSelfUser(), 3, markerDrawable);
        mConversationLayer.setUserStateDrawable(getSelfUser(), 5, markerDrawable);
        mConversationLayer.setUserStateDrawable(getSelfUser(), 4, markerDrawable);
        mConversationLayer.setUserStateDrawable(getSelfUser(), 6, markerDrawable);
    }

    /**
     * Both corners of the region are the place itself, a zero span, which capToMinimumSpan widens
     * to at least MIN_DIFF before the map moves.
     */
    public void zoomToPlace(GPlace place) {

        mPlacesLayer.setFollowingMode(1);
        //zoom to place
        final MapRegion region = new MapRegion(place.getLatitude(), place.getLongitude(), place.getLatitude(), place.getLongitude());
        //Make sure we zoom in at least a bit
        final double MIN_DIFF = 0.01;
        region.capToMinimumSpan(MIN_DIFF);
        mMapManager.setMapRegion(region);
    }


    public void selectSearchResult(GPlaceSearchResult searchResult) {

        mSearchField.clearFocus();
        mSearchResultsContainer.setVisibility(View.GONE);

        // The dropped pin itself is handled by clearDroppedPin just below.
        if (mSelectedPlace != null || mPlacesLayer.getDroppedPinPlace() != null) {
            mPlacesLayer.removePlace(mSelectedPlace);
        }

        mPlacesLayer.clearDroppedPin();

        mSelectedPlace = BrirotoFactory.createPlace(searchResult.getLocation().getLatitude(), searchResult.getLocation().getLongitude(), searchResult.getName());
        // setSearchText also sets mIgnoreSearchResults, so a search still in flight cannot reopen
        // the results list.
        setSearchText(searchResult.getName());
        mPlacesLayer.addPlace(mSelectedPlace);
        mPlacesLayer.setFollowingMode(5);

        //set values to be returned to createActivity
        mAddress = searchResult.getAddress();
        mName = searchResult.getName();

        hideKeyboard(mSearchField);

        // mSelectedPlace and mAddress are both set now, so the details panel appears with the send
        // button.
        refreshBottomPanel();

    }

    /**
     * Writes text without triggering the debounce watcher, puts the cursor at the end and marks
     * later results to be ignored. Because it writes to the search field and not the address line,
     * calling it from onTextChanged causes no loop.
     */
    private void setSearchText(String search_field) {
        mSearchField.removeTextChangedListener(mSearchTextWatcher);
        mSearchField.setText(search_field);
        mSearchField.setSelection(mSearchField.getText().length());
        mSearchField.addTextChangedListener(mSearchTextWatcher);
        mIgnoreSearchResults = true;
    }

    //debounce refresh
    private TextWatcher mSearchTextWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(final CharSequence chars, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence chars, final int start, final int before, final int count) {

            // User-typed text restarts the 1000 ms timer. For example, typing "ab" at 0 ms and 300
            // ms cancels the first message, so "ab" is searched once at 1300 ms.
            if (!TextUtils.isEmpty(chars) && !mProgrammaticText) {
                mIgnoreSearchResults = false;
                showSearching();
                mHandler.removeMessages(MESSAGE_UPDATE_SEARCH);
                final Message triggerUpdate = mHandler.obtainMessage(MESSAGE_UPDATE_SEARCH);
                triggerUpdate.obj = chars.toString();
                mHandler.sendMessageDelayed(triggerUpdate, DEBOUNCE_DELAY_MS);
            } else {

                // Empty text cancels any pending search and ignores late results; programmatic
                // non-empty text only updates the icons.
                if (TextUtils.isEmpty(chars)) {
                    mHandler.removeMessages(MESSAGE_UPDATE_SEARCH);
                    mIgnoreSearchResults = true;
                }
                mSearchLens.setVisibility(View.VISIBLE);
                // After programmatic text the close button stays visible so the user can clear the
                // field; otherwise only the lens shows.
                mCloseSearchButton.setVisibility(mProgrammaticText ? View.VISIBLE : View.GONE);
                mSearchSpinner.setVisibility(View.GONE);

                // Uses up the programmatic flag, so the next keystroke searches normally.
                mProgrammaticText = false;
            }

            // Any edit hides the old results until new ones arrive.
            mSearchResultsContainer.setVisibility(View.GONE);

        }

        @Override
        public void afterTextChanged(final Editable s) {

        }
    };

    // EVENTS METHODS
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home calls super.onBackPressed directly, skipping this class's override, so Up leaves
        // even while the sheet is expanded.
        final int i = item.getItemId();
        switch (i) {
            case android.R.id.home:
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true with no items inflated, so the bar shows only Up and the custom search
        // view.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSearchField != null) {
            mSearchField.clearFocus();

            // Keeps the soft keyboard from opening on its own when the window regains focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map manager exists only once onMapFragmentReady has run, hence the null check.
        if (mMapManager != null) {
            mMapManager.stop();
        }
        mPresenter.detachView();
    }

    @Override
    public void placeWasSelected(GMapLayerPlaces p_layer, GPlace p_place) {

    }


    @Override
    public void onBackPressed() {
        // A single press can both hide the search results and collapse an expanded sheet; the
        // activity leaves only when the sheet was not expanded.
        if (mSearchResultsContainer.getVisibility() == View.VISIBLE) {
            mSearchResultsContainer.setVisibility(View.GONE);
        }

        if (mBottomSheet != null && mBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Detaches the activity from the address line after the first change it sees. Later writes
        // then skip onTextChanged until showDestinationDetails or showDestinationEntry attaches it
        // again.
        mDestinationBottomAddress.removeTextChangedListener(this);
    }

    @Override
    public void onDestinationSelected(SharePoint p_destination) {
        applyDestination(p_destination);
    }

    /**
     * A chosen recent destination is returned at once: the place is built from its coordinates and
     * label, the address from its kind, and returnSelectedDestination finishes the activity.
     */
    public void applyDestination(final SharePoint p_destination) {
        mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (mPlacesLayer != null) {
            mPlacesLayer.disableDroppedPin();
        }
        mSelectedPlace = BrirotoFactory.createPlace(p_destination.getLatitude(), p_destination.getLongitude(), p_destination.getLabel());
        mAddress = p_destination.getKind();
        returnSelectedDestination();
    }

    @Override
    public void onBrirotoServiceLost() {
        super.onBrirotoServiceLost();
        //Clear current ticket information

        mPresenter.attachBrirotoApi((TicketController) null);
    }

    @Override
    public void onBrirotoApiConnected(final TicketController p_ticketController) {
        super.onBrirotoApiConnected(p_ticketController);

        mPresenter.attachBrirotoApi(p_ticketController);

        // The presenter receives the controller before any location calls. Hiding the list when
        // mSelectedPlace is already set covers a destination passed in the intent.
        mPresenter.startLocationUpdates();
        mPresenter.stopLocationUpdates();
        //disable recent list if a place is already selected
        if (mSelectedPlace != null) {
            hideRecentList();
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.g_set_destination_activity;
    }

    @Override
    public int getMapFragmentId() {
        return R.id.map_fragment;
    }

    @Override
    public void startSharing() {
        AppLog.logDebug(TAG6, "mapReadyAndBrirotoConnected", false);
        // The style hides route, trail and destination for the self user added below; if there is
        // no self user, only a warning is logged and no marker is set.
        final GPrimitive brirotoConversationStyle = CoreFactory.createPrimitive(2);
        brirotoConversationStyle.put(MapConstants.STYLE_ROUTE_VISIBLE_KEY(), false);
        brirotoConversationStyle.put(MapConstants.STYLE_TRAIL_VISIBLE_KEY(), false);
        brirotoConversationStyle.put(MapConstants.STYLE_DESTINATION_VISIBLE_KEY(), false);

        final GUser selfUser = getSelfUser();
        if (selfUser != null) {
            mConversationLayer.addUser(selfUser, brirotoConversationStyle);
            mConversationLayer.setActiveUser(selfUser);
            updateUserMarker(getApplicationContext());
        } else {
            AppLog.logWarning(TAG6, "selfUser is null!", false);
        }
    }

    @Override
    public void onSyncComplete() {
        // Logs only; no state changes when syncing completes.
        AppLog.logDebug(TAG6, "mapReadyAndBrirotoSynced", false);
    }
}
