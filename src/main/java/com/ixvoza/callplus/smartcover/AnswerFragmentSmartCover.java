/*
 * Reuses the parent answer view and disables its mOuterRing before returning it.
 */
package com.ixvoza.callplus.smartcover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.incallui.AnswerFragment;
import com.android.incallui.GlowPadWrapper;

public class AnswerFragmentSmartCover extends AnswerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the parent's view to be a GlowPadWrapper; any other type throws
        // ClassCastException here.
        GlowPadWrapper mGlowpadWrapper = (GlowPadWrapper) super.onCreateView(inflater, container, savedInstanceState);
        mGlowpadWrapper.mOuterRing.setEnabled(false);

        return mGlowpadWrapper;
    }

}
