/*
 * Debug screen whose button handlers drive an OverlayManager directly with fixed test data. Each
 * add-incoming tap builds a CallComposerInfo for one test number and fills subject, picture and
 * location according to a rotating counter. It then flips the importance flag and resets and
 * updates the overlay for that user. Other handlers add the call icon overlay, remove both
 * overlays, or post a test call-category notification.
 */
package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;
import android.view.View;

import com.ixvoza.callplus.OverlayManager;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;

/**
 * Test activity for incoming overlay debugging and styling.
 *
 */
public class IncomingOverlayTest extends Activity{


    private static final String LOGTAG = IncomingOverlayTest.class.getName();

    private static final String PICTURE_MIMETYPE = "image/jpeg";

    /**
     * Created in onCreate with the application context. Every handler checks it for null before
     * using it.
     */
    private OverlayManager mOverlayManager;

    /*
    * Test data
    * */
    private String mTestUser = "+395550100123";
    /**
     * Call start time passed to the icon overlay; it stays 0.
     */
    private long mTestStartCallTime = 0;
    /**
     * Flips after each add-incoming tap, so successive overlays alternate between important and
     * not important.
     */
    private boolean mImportance = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_incoming_overlay_test_activity);
        mOverlayManager = new OverlayManager(getApplicationContext());
    }

    /**
     * Removes both the full overlay and the icon overlay.
     */
    public void onRemoveOverlay (View v){
        if(mOverlayManager !=null) {
            mOverlayManager.removeOverlayView();
            mOverlayManager.removeOverlayIconView();
        }
    }


    /**
     * Selects the test case for the next add-incoming tap. Starting at 2 makes the first tap show
     * the long subject with both picture and location. The switch post-increments the counter and
     * case 7 sets it back to 0, so taps cycle through 2, 3, …, 7, 0, 1, 2.
     */
    private int mCounter = 2;

    public void onAddIncomingOverlay (View v){
        if(mOverlayManager !=null) {
            // The switch below overwrites subject, fileInfo and location on this base info. Each
            // case covers a different combination of present and absent fields, including all
            // three present and all three absent.
            CallComposerInfo composerInfo = new CallComposerInfo(User.createWitUser(mTestUser), null, null, false, null, null, true);

            switch (mCounter++) {
                case 0:
                    composerInfo.subject = "Test subject 0";
                    composerInfo.fileInfo = null;
                    composerInfo.location = null;
                    break;
                case 1:
                    composerInfo.subject = "Test subject 1";
                    composerInfo.fileInfo = new FileInfo("picture", PICTURE_MIMETYPE);
                    composerInfo.location = null;
                    break;
                case 2:
                    composerInfo.subject = "Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! Lorem Ipsum di tu ma 2! ";
                    composerInfo.fileInfo = new FileInfo("picture", PICTURE_MIMETYPE);
                    composerInfo.location = new Pair<>(43.54,10.31);
                    break;
                case 3:
                    composerInfo.subject = null;
                    composerInfo.fileInfo = new FileInfo("picture", PICTURE_MIMETYPE);
                    composerInfo.location = new Pair<>(43.54,10.31);
                    break;
                case 4:
                    composerInfo.subject = null;
                    composerInfo.fileInfo = null;
                    composerInfo.location = new Pair<>(43.54,10.31);
                    break;
                case 5:
                    composerInfo.subject = null;
                    composerInfo.fileInfo = new FileInfo("picture", PICTURE_MIMETYPE);
                    composerInfo.location = null;
                    break;
                case 6:
                    composerInfo.subject = null;
                    composerInfo.fileInfo = null;
                    composerInfo.location = null;
                    break;
                case 7:
                    composerInfo.subject = "Test subject 7";
                    composerInfo.fileInfo = null;
                    composerInfo.location = new Pair<>(43.54,10.31);
                    mCounter = 0;
                    break;
            }

            composerInfo.importance = mImportance;

            // For every tap, resetUser runs for the test user before updateView shows the newly
            // built info.
            mOverlayManager.resetUser(mTestUser);
            mOverlayManager.updateView(this, mTestUser, composerInfo);

            mImportance = !mImportance;
        }
    }

    public void onAddIconOverlay(View view) {
        if(mOverlayManager !=null) {
            mOverlayManager.addOverlayIcon(this, mTestUser, mTestStartCallTime);
        }
    }


    public void onShowNotification(View view) {
        showTestNotification(this);
    }

    /**
     * Static so any Context can fire it. The notification uses CATEGORY_CALL, maximum priority and
     * default vibration. The fixed id 0 makes repeated calls replace the same notification instead
     * of stacking new ones.
     */
    public static void showTestNotification(Context context){
        Logger.d(LOGTAG, "FIRING NOTIFICATION");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.c_cp_icon_message_plus_call_plus)
                .setContentTitle("My notification")
                .setContentText("Hello World!")
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_VIBRATE);

        NotificationManager mNotificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0,mBuilder.build());
    }
}
