/*
 * Shows a floating dialer button that shrinks away to reveal a quick-return dialer panel with a
 * contact search list, and pops back when the panel hides. Number changes arrive through
 * onPhoneNumberChanged, which stores the filter in the adapter and restarts loader 0.
 * onCreateLoader builds the query from that filter, and onLoadFinished swaps the result into the
 * adapter. The host PhoneActivity is captured in onAttach and cleared in onDetach, so several
 * callbacks check it for null. A local broadcast receiver, registered from onStart to onStop,
 * opens speed dial or shows a permission snackbar when the contacts permission changes.
 */
package com.ixvoza.callplus.phone.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.QuickReturnLayout;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.phone.adapter.DialerContactsAdapter;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;

import java.lang.ref.SoftReference;

public class ContactSearchDialerFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private final static String LOGTAG = ContactSearchDialerFragment.class.getName();
    /**
     * Holds the current search filter string, which onCreateLoader reads to build the query; it is
     * created with no cursor until the first load finishes.
     */
    private DialerContactsAdapter mAdapter;
    /**
     * Floating button that shrinks to open the panel and pops back once the panel has finished
     * hiding.
     */
    public View mDialerBtn;
    public QuickReturnLayout mQuickReturnLayout;
    /**
     * Its alpha follows the progress of the panel animations and ends at 0 when the panel is
     * hidden.
     */
    private View mDimmableBackground;
    private View mListviewContainer;
    /**
     * Set in onAttach and cleared in onDetach; code that runs after detach finds it null.
     */
    private PhoneActivity mPhoneActivity;
    /**
     * Set only when the contacts permission was denied with "don't ask again"; a touch on the root
     * view dismisses it.
     */
    private Snackbar mSnackBar;
    /**
     * Built in onCreate so that onStart and onStop register and unregister the same instance.
     */
    private BroadcastReceiver mPermissionChangeBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPermissionChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOGTAG, "LocalBroadcast received: " + intent.getAction());

                if ("ACTION_DIALER_READ_CONTACT_PERMISSION_CHANGED".equals(intent.getAction())) {
                    // If the permission is granted, speed dial opens; if it is denied, a snackbar
                    // appears only when the system will no longer show the permission prompt.
                    if (NewPermissionModelUtils.checkReadContactsPermission(mPhoneActivity)) {
                        if (mPhoneActivity != null) {
                            mPhoneActivity.startSpeedDialActivity(getContext());
                        }
                    } else {
                        if (NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(mPhoneActivity), Manifest.permission.READ_CONTACTS)) {
                            mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(mPhoneActivity), mDialerBtn, R.string.c_snackbar_contacts_permission);
                        }
                    }
                } else if ("ACTION_DIALER_CALL_PHONE_PERMISSION_CHANGED".equals(intent.getAction())) {
                    //not handled
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.c_contact_search_dialer_fragment, container, false);

        mDialerBtn = rootView.findViewById(R.id.dialer_btn);
        ViewCompat.setElevation(mDialerBtn, getResources().getDimension(R.dimen.c_button_elevation));
        mDialerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null number becomes an empty number in openDialer, so the panel opens blank.
                openDialer(null);
            }
        });

        mQuickReturnLayout = (QuickReturnLayout) rootView.findViewById(R.id.quick_return_dialer);
        mDimmableBackground = rootView.findViewById(R.id.dialer_dimmable_bg);
        mListviewContainer = rootView.findViewById(R.id.dialer_listview_container);

        // Keeps the result list and the dim background in step with the panel's show and hide
        // animations; the list stays hidden until showing has fully ended.
        QuickReturnLayout.QuickReturnLayoutAnimationListener layoutAnimationListener = new QuickReturnLayout.QuickReturnLayoutAnimationListener() {

            @Override
            public void onShowAnimationStart() {
                mListviewContainer.setVisibility(View.GONE);
                mDimmableBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onShowAnimationEnd() {

                if (mPhoneActivity != null) {
                    // When the panel is fully shown, the activity's call button pops in, replacing
                    // the dialer button that shrank away.
                    startDialerButtonPopAnimation(mPhoneActivity.getCallBtn());
                }

                mListviewContainer.setVisibility(View.VISIBLE);
                mDimmableBackground.setVisibility(View.VISIBLE);
                // The background ends fully opaque, whatever alpha the last update set.
                mDimmableBackground.setAlpha(1);

                // hide keyboard if visible
                InputMethodManager imm = (InputMethodManager) mPhoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The system service can be null, so the keyboard is hidden only when the manager
                // exists.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mPhoneActivity.getWindow().getDecorView().getWindowToken(), 0);
                }
            }

            @Override
            public void onShowAnimationUpdate(float animationProgress) {
                mListviewContainer.setVisibility(View.GONE);
                mDimmableBackground.setVisibility(View.VISIBLE);
                // Alpha falls as progress rises, for example progress 0.25 gives alpha 0.75 and
                // progress 1 gives 0.
                mDimmableBackground.setAlpha(1 - animationProgress);
            }

            @Override
            public void onHideAnimationStart() {
                if (mPhoneActivity != null) {
                    // The call button shrinks while the panel hides, and the dialer button pops
                    // back when hiding ends.
                    mPhoneActivity.startCallBtnShrinkAnim();
                }

                mListviewContainer.setVisibility(View.GONE);
                mDimmableBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideAnimationEnd() {
                Logger.d("ANIMATION", "launching pop animation");
                startDialerButtonPopAnimation(mDialerBtn);

                // hide listview and dimmable background
                mListviewContainer.setVisibility(View.GONE);
                mDimmableBackground.setVisibility(View.GONE);
                // Resets the background to hidden and transparent, the state it is in before the
                // next show starts.
                mDimmableBackground.setAlpha(0);
            }

            @Override
            public void onHideAnimationUpdate(float animationProgress) {
                mListviewContainer.setVisibility(View.GONE);
                mDimmableBackground.setVisibility(View.VISIBLE);
                // Same mapping as on show, for example progress 0.6 gives alpha 0.4.
                mDimmableBackground.setAlpha(1 - animationProgress);
            }
        };
        mQuickReturnLayout.setLayoutAnimationListener(layoutAnimationListener);

        // onAttach runs before onCreateView, so mPhoneActivity is normally set here; the cursor
        // stays null until the loader delivers one.
        mAdapter = new DialerContactsAdapter(mPhoneActivity, null);

        View emptyContainer = rootView.findViewById(R.id.dialer_listview_empty_item);
        emptyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide quick return
                mQuickReturnLayout.hideLayout();
            }
        });

        ListView lv = (ListView) rootView.findViewById(R.id.dialer_listview);
        // The empty view takes the list's place while the adapter has no rows, including when the
        // filter is empty and the query matches nothing.
        lv.setEmptyView(emptyContainer);
        View divider = inflater.inflate(R.layout.c_grey_padded_listview_divider, lv, false);
        // The footer is added before setAdapter, an order that older Android versions require.
        lv.addFooterView(divider);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        lv.setTextFilterEnabled(true);

        // Loader id 0 is the same id that onPhoneNumberChanged restarts.
        getLoaderManager().initLoader(0, null, this);

        // alternative ux settings
        boolean isAltUx = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
        // The alternative-UX setting picks exactly one of the two call buttons; onResume applies
        // the same choice again.
        rootView.findViewById(R.id.c_vbd_call_btn).setVisibility(isAltUx ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.c_call_btn_default).setVisibility(isAltUx ? View.GONE : View.VISIBLE);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so dismissing the snackbars does
                // not block normal touch handling.
                mPhoneActivity.dismissPermissionSnackBar();

                if (mSnackBar != null && mSnackBar.isShown()) {
                    mSnackBar.dismiss();
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set usual settings for dialer
        boolean isAltUx = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
        View contentView = getView();
        // getView() is null when the fragment currently has no view, and then nothing is changed.
        if (contentView != null) {
            contentView.findViewById(R.id.c_vbd_call_btn).setVisibility(isAltUx ? View.VISIBLE : View.GONE);
            contentView.findViewById(R.id.c_call_btn_default).setVisibility(isAltUx ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host is not a PhoneActivity.
        mPhoneActivity = (PhoneActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that animation and broadcast callbacks arriving after detach skip the
        // activity work guarded by null checks.
        mPhoneActivity = null;
    }

    public void openDialer(String phoneNumber) {

        if (mPhoneActivity != null) {
            // Null and empty input both become "", so the activity always receives a non-null
            // number.
            String searchText = TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber;
            mPhoneActivity.setPhoneNumber(searchText);
            mPhoneActivity.dismissPermissionSnackBar();
        }

        // The shrink runs even without an activity; when it ends, the panel is shown.
        startDialerButtonShrinkAnimation(mDialerBtn);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        Animation animation;
        // Only the exit transition is replaced: the nextAnim resource is wrapped in a set whose
        // end finishes the activity, while enter transitions keep the default.
        if (!enter) {
            Animation anim = AnimationUtils.loadAnimation(mPhoneActivity, nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.d(LOGTAG, "Animation started.");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.d(LOGTAG, "Animation ended.");
                    // Finishing the activity when the exit animation ends lets the exit animation
                    // play before the activity closes.
                    mPhoneActivity.finish();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Logger.d(LOGTAG, "Animation repeating.");
                }
            });

            // true makes the set's children share the set's interpolator.
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(anim);
            animation = animationSet;
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    // OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    // CursorLoader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri uri = CallPlusProvider.SEARCH_DIALER_URI;
        String selectionString = null;

        // search with prefix (alphabet) or number
        if (!TextUtils.isEmpty(mAdapter.getSearchFilterString())) {
            // The filter goes into an encoded path segment; for example "555 12" is appended as
            // "555%2012".
            uri = Uri.withAppendedPath(CallPlusProvider.SEARCH_DIALER_URI, Uri.encode(mAdapter.getSearchFilterString()));
        } else {
            // Builds the selection "1 != 1", which no row satisfies, so an empty filter yields an
            // empty cursor.
            selectionString = "" + "1" + " " + "!=" + " " + "1";
        }

        // No projection, selection arguments or sort order are passed, so the provider's defaults
        // apply.
        return new CursorLoader(mPhoneActivity, uri, null, selectionString, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter shows the newly loaded rows in place of the previous cursor.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list no longer reads the
        // loader's data.
        mAdapter.swapCursor(null);
    }

    public void setDialerBtnVisibility(int visibility) {
        mDialerBtn.setVisibility(visibility);
    }

    public void startDialerButtonShrinkAnimation(final View animatedChild) {

        // Scales from full size to zero around the view's centre in 150 ms.
        Animation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // At the end, the activity's call button is hidden, the panel is shown and the
                // shrunken view is made invisible.
                if (mPhoneActivity != null && mPhoneActivity.getCallBtn() != null) {
                    mPhoneActivity.getCallBtn().setVisibility(View.INVISIBLE);
                }

                mQuickReturnLayout.showLayout();

                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift.
                animatedChild.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animatedChild.startAnimation(animation);
    }

    public void startDialerButtonPopAnimation(final View animatedChild) {
        // Callers may pass a call button that does not exist, and then nothing happens.
        if (animatedChild == null) {
            return;
        }

        // Hidden until onAnimationStart, so the view does not appear at full size before scaling
        // up from zero.
        animatedChild.setVisibility(View.INVISIBLE);

        Animation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        // Overshoot tension 3 scales the view past full size before it settles at 1, over 200 ms.
        animation.setInterpolator(new OvershootInterpolator(3));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animatedChild.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Stops any animation still running on the view, such as a pending shrink, before the pop
        // starts.
        animatedChild.clearAnimation();
        animatedChild.startAnimation(animation);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DIALER_CALL_PHONE_PERMISSION_CHANGED");
        // Both actions are received, but only the contacts action leads to any work.
        intentFilter.addAction("ACTION_DIALER_READ_CONTACT_PERMISSION_CHANGED");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPermissionChangeBroadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the same receiver instance that onStart registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPermissionChangeBroadcastReceiver);
    }

    public void onPhoneNumberChanged(CharSequence phoneNumber) {

        if (mAdapter != null) {
            // An empty number becomes a null filter, which makes onCreateLoader use the selection
            // that matches nothing.
            String searchFilter = TextUtils.isEmpty(phoneNumber) ? null : phoneNumber.toString();
            mAdapter.setSearchFilterString(searchFilter);
            // Restarting loader 0 discards the old query and calls onCreateLoader again with the
            // new filter.
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
