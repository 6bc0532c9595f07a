/*
 * Plain stand-in for the wearable support library's ConfirmationActivity (watch library not
 * served): the watch's short "done" screen, which here closes at once.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    public static final int SUCCESS_ANIMATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
