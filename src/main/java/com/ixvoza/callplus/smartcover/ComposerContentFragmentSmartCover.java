package com.ixvoza.callplus.smartcover;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.incallui.Call;
import com.android.phone.common.widget.ResizingTextTextView;
import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.incallui.CallPlusCall;
import com.ixvoza.callplus.incallui.CallPlusCallCardFragment;
import com.ixvoza.callplus.incallui.CallPlusInCallActivity;
import com.ixvoza.callplus.incallui.ComposerContentFragment;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.LocationUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;

/**
 * Composer strip on the smart cover call screen. For incoming calls it shows subject, importance
 * or location, and it always refreshes the caller's name, state and picture.
 */
public class ComposerContentFragmentSmartCover extends ComposerContentFragment {

    ///////////////////////////////////////////////////////////
    // VARIABLES & OBJECTS
    ///////////////////////////////////////////////////////////

    private static final String LOGTAG = ComposerContentFragmentSmartCover.class.getName();

    /**
     * Root of the inflated layout. refreshFromCall shows or hides all of it through this view.
     */
    private View wholeView;

    /**
     * TextView with composer text
     */
    private TextView composerText;

    /**
     * Important call icon
     */
    private View importanceIcon;

    /**
     * Location icon
     */
    private View locationIcon;

    private ResizingTextTextView composerName;

    private ResizingTextTextView composerCallStateLabel;

    ///////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // just stats
        final long start = System.currentTimeMillis();

        // inflate the layout
        wholeView = inflater.inflate(R.layout.c_callplus_content_smartcover, container, false);

        // get important objects
        composerText = (TextView) wholeView.findViewById(R.id.composer_text);
        importanceIcon = wholeView.findViewById(R.id.composer_placeholder_importance);
        locationIcon = wholeView.findViewById(R.id.composer_placeholder_location);
        composerName = (ResizingTextTextView) wholeView.findViewById(R.id.composer_name);
        composerCallStateLabel = (ResizingTextTextView) wholeView.findViewById(R.id.composer_callStateLabel);

        // just stats
        final long end = System.currentTimeMillis();
        Logger.v(LOGTAG, "InCall: view for composer fragment inflated, took " + (end - start) + "ms");

        // return the view for immediate update
        return wholeView;
    }

    /**
     * Runs after the parent refresh. Calls that are not CallPlusCall hide the strip and skip the
     * name, state and picture refresh.
     */
    @Override
    public void refreshFromCall(final View composer, final Call call) {

        // call the parent
        super.refreshFromCall(composer, call);

        // call must be a call plus
        if (call instanceof CallPlusCall) {

            final CallPlusCall cpCall = (CallPlusCall) call;

            // whether show the composer at the top of the call card
            boolean showComposer = false;

            // switch depending on the call state
            switch (cpCall.getState()) {
                // Only states 4 to 7 allow the composer. State 3 and every other state hide it.
                case 3:
                    // don't show composer
                    showComposer = false;
                    break;
                case 4:
                case 5:
                    // show composer content
                    showComposer = true;
                    break;
                case 6:
                case 7:
                    showComposer = true;
                    break;
                default:
                    showComposer = false;
            }

            // the composer should only be shown in case it's an incoming call
            if (showComposer &&      // should the composer be generally shown
                    cpCall.isIncomingCall()      // is incoming call - important
                    ) {

                // we have to check 3 possible things and depending on these
                // we will decide to show or hide the composer layout

                // possible to show the composer content
                boolean showContent = false;

                // 1. whether a subject was set
                if (!TextUtils.isEmpty(cpCall.mSubject)) {
                    // enable the composer text
                    composerText.setText(cpCall.mSubject);
                    // The subject takes the text slot first. Importance and location only write
                    // text while showContent is still false, so the order is subject, then
                    // importance, then location. Their icons show regardless.
                    composerText.setVisibility(View.VISIBLE);
                    composerText.setTextColor(getResources().getColor(R.color.c_black_333));

                    // finally...
                    showContent = true;
                }

                // 2. whether this is an important call
                if (cpCall.mImportant) {
                    // show the importance icon
                    importanceIcon.setVisibility(View.VISIBLE);

                    // the subject has priority over the importance text
                    if (!showContent) {
                        // show a text describing the importance of the call
                        String importance = getString(R.string.c_important_call);
                        // The importance text is red. The color is set on every use because the
                        // same view also holds subject and location text.
                        composerText.setText(importance);
                        composerText.setVisibility(View.VISIBLE);
                        composerText.setTextColor(getResources().getColor(R.color.c_red_e60000));

                        // finally...
                        showContent = true;
                    }
                } else {
                    // hide
                    importanceIcon.setVisibility(View.GONE);
                }

                // 3. whether we have a location
                if (cpCall.mLocation != null &&
                        DBUtils.isValidLocation(cpCall.mLocation.first, cpCall.mLocation.second)) {
                    // show the location icon
                    locationIcon.setVisibility(View.VISIBLE);

                    // an earlier text has priority over the location text
                    if (!showContent) {
                        // we need the humanized location line
                        if (!TextUtils.isEmpty(cpCall.mLocationAddressStreet) ||
                                !TextUtils.isEmpty(cpCall.mLocationAddressCountry)
                                ) {
                            // the address data is already stored within the call
                            setLocationText(cpCall);
                        } else {
                            // With neither street nor country stored, the address is fetched
                            // asynchronously and written back onto the call, so later refreshes
                            // skip the lookup.
                            LocationUtils.AddressLoadedCallcback callback = new LocationUtils.AddressLoadedCallcback() {
                                @Override
                                public void onAddressLoaded(String mainAddressLine, String subAddressLine) {
                                    // a new location has just been loaded
                                    cpCall.mLocationAddressStreet = mainAddressLine;
                                    cpCall.mLocationAddressLocality = subAddressLine;

                                    // set the location text
                                    setLocationText(cpCall);
                                }
                            };

                            // load the address for the position
                            LatLng position = new LatLng(cpCall.mLocation.first, cpCall.mLocation.second);
                            // showContent is set right after this call, so the strip becomes
                            // visible before the address arrives.
                            LocationUtils.getAsynchFormattedAddressSingleLine(getActivity().getApplicationContext(), position, callback);
                        }

                        // finally...
                        showContent = true;
                    }
                } else {
                    // hide
                    locationIcon.setVisibility(View.GONE);
                }

                // if we have decided not to show the content
                if (!showContent) {
                    // composerText is hidden too, so text from an earlier refresh does not
                    // reappear once the strip shows again.
                    composerText.setVisibility(View.GONE);
                    wholeView.setVisibility(View.GONE);
                } else {
                    // we have something to show
                    wholeView.setVisibility(View.VISIBLE);
                }
            } else {
                // Outgoing calls and states outside 4 to 7 hide the strip, but name, state and
                // picture are still refreshed below.
                wholeView.setVisibility(View.GONE);
            }

            // always having a name and number
            // update the name and status
            refreshNameAndStatus();

            // update the photo
            refreshPicture(cpCall.mPicturePath);
        } else {
            wholeView.setVisibility(View.GONE);
        }
    }

    /**
     * To be called once the location text should be set
     * within the view
     *
     * @param cpCall Call with all the location data
     */
    private void setLocationText(CallPlusCall cpCall) {
        // Builds street alone, country alone, or "street, country", e.g. "Main St 1" and "Spain"
        // give "Main St 1, Spain". With neither, an empty text is still made visible.
        String loc = "";
        if (TextUtils.isEmpty(cpCall.mLocationAddressStreet)) {
            // main address not included, let's show just some portion
            if (!TextUtils.isEmpty(cpCall.mLocationAddressCountry)) {
                loc = cpCall.mLocationAddressCountry;
            }
        } else {
            // mLocationAddressStreet is available, set it
            loc = cpCall.mLocationAddressStreet;
            if (!TextUtils.isEmpty(cpCall.mLocationAddressCountry)) {
                // country has been properly set, append
                loc += ", " + cpCall.mLocationAddressCountry;
            }
        }

        // The color is reset each time because the importance branch may have turned this view
        // red.
        composerText.setText(loc);
        composerText.setVisibility(View.VISIBLE);
        composerText.setTextColor(getResources().getColor(R.color.c_black_333));

    }

    /**
     * Refresh displayed name and the status (call state label)
     */
    private void refreshNameAndStatus() {
        // set the name and call state label
        composerName.setText(((CallPlusInCallActivity) getActivity()).callerName);
        // Both values come from the host activity, which must be a CallPlusInCallActivity for
        // these casts to succeed.
        composerCallStateLabel.setText(((CallPlusInCallActivity) getActivity()).callState);
    }

    /**
     * Refresh displayed picture
     */
    private void refreshPicture(String picturePath) {
        // a picture path is needed
        if (!TextUtils.isEmpty(picturePath)) {
            // get the fragment
            Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("tag_callcard_fragment_smart_cover");
            // The picture goes into the photo view of the smart cover call card, found by its tag.
            // With an empty path or no such fragment, nothing is loaded.
            if (fragment != null && fragment instanceof CallPlusCallCardFragment) {
                CallPlusCallCardFragment cpFragment = (CallPlusCallCardFragment) fragment;

                // load a picture from a given path
                BitmapUtils.loadPictureFromPath(getActivity(), picturePath, cpFragment.mPhoto, -1, true, null);
            }
        }
    }
}
