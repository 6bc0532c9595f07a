/*
 * A popup shown for an unanswered call. A static helper launches it and passes the user in an
 * extra. Both opening and closing run without transition animations.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvoza.callplus.R;

/**
 * Popup activity shown for an unanswered call.
 */
public class UnansweredPopupActivity extends BaseFragmentActivity {

    private static final String LOGTAG = UnansweredPopupActivity.class.getName();

    /**
     * The intent extra key under which the helper stores the user.
     */
    public static final String EXTRA_USER = "EXTRA_USER";

    /**
     * Launches the unanswered call popup for the given user.
     */
    public static void showUnansweredPopup(final Context context, final String originalUser) {
        final Intent intent = new Intent(context, UnansweredPopupActivity.class);
        intent.putExtra(EXTRA_USER, originalUser);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK lets the helper start the popup from a context that is not an activity, such as
        // a service or receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_unanswered_popup_activity);

    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations after finish suppress the exit transition, to match the NO_ANIMATION
        // launch.
        overridePendingTransition(0, 0);
    }
}
