/*
 * Inflates the smart cover call card with a layout chosen by device model, and logs how long the
 * inflate took at verbose level. The parent's hooks for post-animation view state, the new
 * outgoing call animation and colors are overridden as no-ops.
 */
package com.ixvoza.callplus.smartcover;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.incallui.Log;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.incallui.CallPlusCallCardFragment;
import com.ixvoza.callplus.utils.Logger;

public class CallPlusCallCardFragmentSmartCover extends CallPlusCallCardFragment {

    ///////////////////////////////////////////////////////////
    // METHODS
    ///////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final long start = System.currentTimeMillis();

        mTranslationOffset =
                getResources().getDimensionPixelSize(R.dimen.call_card_anim_translate_y_offset);

        final View view;
        // Build.MODEL must match exactly, including case; any other model falls back to the VFD
        // 600 layout.
        if ("VFD 710".equals(Build.MODEL)) {
            // VFD 710 uses its own layout
            Logger.d(CallPlusCallCardFragmentSmartCover.class.getName(), "Build.MODEL == VFD 710");
            // attachToRoot is false, so the view comes back unattached and the fragment framework
            // adds it to container.
            view = inflater.inflate(R.layout.call_card_fragment_smart_cover_vfd710, container, false);
        } else {
            // every other model uses the VFD 600 layout
            Logger.d(CallPlusCallCardFragmentSmartCover.class.getName(), "Build.MODEL: " + Build.MODEL);
            view = inflater.inflate(R.layout.call_card_fragment_smart_cover_vfd600, container, false);
        }

        final long end = System.currentTimeMillis();
        // This is a wall-clock difference: a start of 1000 and an end of 1012 logs "took 12ms".
        Log.v(this, "InCall: view for call card fragment smart cover inflated, took " + (end - start) + "ms");
        return view;
    }

    @Override
    protected void setViewStatePostAnimation(View viewButtons) {
        // do nothing
    }

    @Override
    public void animateForNewOutgoingCall() {
        // do nothing
    }

    @Override
    public void updateColors() {
        // do nothing
    }

}
