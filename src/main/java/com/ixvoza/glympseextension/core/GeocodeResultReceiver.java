/*
 * Receives a geocoding result on the given Handler's thread and shows the address string stored
 * under "RESULT_DATA_KEY" in the target view.
 */
package com.ixvoza.glympseextension.core;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class GeocodeResultReceiver extends ResultReceiver {
    /**
     * Held weakly, so a pending result does not keep the view alive; a view that has been
     * collected or is not a TextView turns the result into a no-op.
     */
    private WeakReference<View> view;

    public GeocodeResultReceiver(Handler handler, View view) {
        super(handler);
        this.view = new WeakReference<>(view);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        String address = resultData.getString("RESULT_DATA_KEY");
        boolean success = resultData.getBoolean("RESULT_GEOCODE_SUCCESS");

        View textView = view.get();

        if (textView != null && textView instanceof TextView)
            ((TextView) textView).setText(address);
    }
}
