/*
 * Hosts, without animation, an OverlayedOobeTourDialog whose tour type and call plus flag come
 * from the intent, and finishes when that dialog is dismissed or at once when no tour type is
 * given.
 */
package com.calmetra.wmc.oobe;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the tour dialog given by the intent and finishes when it is dismissed
 */
public class OverlayedOobeTourActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0); //disable activity animation
        super.onCreate(savedInstanceState);
        // Without the tour type extra there is nothing to show, so the activity finishes
        // immediately.
        if (getIntent().hasExtra("com.ixvoza.messaging.intent.extra.TOUR_TYPE")){
            OverlayedOobeTourDialog tourDialog = new OverlayedOobeTourDialog(OverlayedOobeTourActivity.this, null, getIntent().getIntExtra("com.ixvoza.messaging.intent.extra.TOUR_TYPE", 0),
                    "", getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false));
            // The listener is attached before show, so any dismissal finishes this host activity.
            tourDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            tourDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0); //disable activity animation
    }
}
