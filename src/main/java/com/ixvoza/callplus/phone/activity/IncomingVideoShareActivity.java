/*
 * Prompt for an incoming video share, able to show over the lock screen and identified by the user
 * and video id from the launching intent. Accept, accept-with-video and reject are not carried out
 * here. Each is sent synchronously as a local broadcast aimed at RCSService, and the activity then
 * finishes. If the device is locked, both accept paths first run UnlockActivity and retry on
 * RESULT_OK. While resumed, the activity subscribes to video-share state changes and sends start
 * and stop broadcasts. It closes itself when the share disconnects or when the web-access callback
 * reports video sharing as active.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.cb.IWebAccessVideoShareStateCallback;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.api.VideoShareAPI;
import com.dortatra.wcl.jni.LocalStringRef;

public class IncomingVideoShareActivity extends BaseFragmentActivity implements VideoShareAPI.EventVideoShareStateChangedCallback, IWebAccessVideoShareStateCallback {

    private static final String LOGTAG = IncomingVideoShareActivity.class.getName();

    /**
     * Request codes for UnlockActivity; onActivityResult uses them to route back to onAccept or
     * onAcceptVideo respectively.
     */
    private static final int REQ_UNLOCK_SCREEN = 555;
    private static final int REQ_UNLOCK_SCREEN_VS = 666;

    private String mUser;
    /**
     * Set to -1 when the intent has no extra_video_id. It is forwarded as-is in every broadcast.
     */
    private int mIncomingVideoId;
    private EventSubscription mVideoShareStateChangedEventSubscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_incoming_videoshare_activity);

        // These window flags let the prompt turn the screen on and appear over the keyguard. They
        // also keep the screen on while the prompt is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Routing the first intent through onNewIntent means it and any later intent go through
        // the same extraction of user and video id.
        onNewIntent(getIntent());

        // This subscription lasts for the activity's whole lifetime; the unsubscribe in onDestroy
        // is its pair.
        COMLibImpl.getMPlusCommonApp().getAppAPIInterface().subscribeWebAccessVideoShareState( this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mUser = intent.getStringExtra("extra_user");
        mIncomingVideoId = intent.getIntExtra("extra_video_id", -1);
        Logger.d(LOGTAG, "Incoming Video share with user " + mUser + ", video id = " + mIncomingVideoId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This subscription lives only between onResume and onPause. The returned handle is kept
        // so onPause can unsubscribe it.
        mVideoShareStateChangedEventSubscription = COMLibApp.comLibInstance().apis().videoShare().subscribeEventVideoShareStateChanged(this);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // sendBroadcastSync runs the matching local receivers before returning. The STOPPED
        // broadcast in onPause pairs with this STARTED one on every resume and pause cycle.
        lbm.sendBroadcastSync(new Intent(this, RCSService.class).setAction("ACTION_INCOMING_VS_STARTED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoShareStateChangedEventSubscription != null) {   COMLibApp.comLibInstance().apis().videoShare().unsubscribe(mVideoShareStateChangedEventSubscription);}

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcastSync(new Intent(this, RCSService.class).setAction("ACTION_INCOMING_VS_STOPPED"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        COMLibImpl.getMPlusCommonApp().getAppAPIInterface().unsubscribeWebAccessVideoShareState( this);

    }

    @Override
    public void onBackPressed() {
        // Leaving with back is treated as rejecting the share, so a reject broadcast is still
        // sent.
        super.onBackPressed();
        onReject(null);
    }

    /**
     * If the device is locked, the user unlocks first and the method is re-entered from
     * onActivityResult. If unlocked and the camera permission is granted, the share is accepted
     * with video. Without the permission, a plain accept is sent, flagged
     * OPEN_VIDEO_SHARING_WITH_SNACKBAR, instead of asking for the permission here.
     */
    public void onAcceptVideo(View view){
        if(Utility.isDeviceLocked(this)){
            Intent unlockIntent = new Intent(this, UnlockActivity.class);
            startActivityForResult(unlockIntent, REQ_UNLOCK_SCREEN_VS);
        }else {
            if (NewPermissionModelUtils.checkCameraPermission(this)){
                performAcceptWithVideo();
            }else{
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                lbm.sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).
                        setAction("ACTION_VS_ACCEPT").
                        putExtra("extra_user", mUser).
                        putExtra("extra_video_id", mIncomingVideoId).
                        putExtra("OPEN_VIDEO_SHARING_WITH_SNACKBAR", true));
                finish();
            }
        }
    }

    /**
     * Sends a plain accept without video. If the device is locked, this waits for the unlock round
     * trip through REQ_UNLOCK_SCREEN first.
     */
    public void onAccept(View view) {
        // Unlock the screen before handling the action, if necessary
        if(Utility.isDeviceLocked(this)){
            Intent unlockIntent = new Intent(this, UnlockActivity.class);
            startActivityForResult(unlockIntent, REQ_UNLOCK_SCREEN);
        }else{
            Logger.d(LOGTAG, "-> performAcceptVideo");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).
                    setAction("ACTION_VS_ACCEPT").
                    putExtra("extra_user", mUser).
                    putExtra("extra_video_id", mIncomingVideoId));

            finish();
        }
    }

    /**
     * The view argument is ignored, so code paths such as back and permission denial call this
     * with null.
     */
    public void onReject(View view) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).
                setAction("ACTION_VS_REJECT").
                putExtra("extra_user", mUser).
                putExtra("extra_video_id", mIncomingVideoId));

        finish();
    }

    private void performAcceptWithVideo(){

        Logger.d(LOGTAG, "-> performAcceptWithVideo");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).
                setAction("ACTION_VS_ACCEPT_WITH_VIDEO").
                putExtra("extra_user", mUser).
                putExtra("extra_video_id", mIncomingVideoId));

        finish();
    }

    @Override
    public void onVideoShareStateChanged(VideoShare videoShare, LocalStringRef localStringRef) {

        switch (videoShare.getState()) {
            case STATE_DISCONNECTED:
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                break;
            default:
                break;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 83: camera permission request
        if (requestCode==83){
            // A granted first result accepts with video. A denial, or an empty result array as
            // delivered when the request is cancelled, rejects the share. The SMAPI permission
            // event below is sent for every request code.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performAcceptWithVideo();
            } else {
                onReject(null);
            }
        }
        SmapiManager.sendAllPermissionGrantedEvents(getApplicationContext(), permissions, grantResults, "call-composer");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and non-OK results do nothing, so the prompt stays open for another
        // choice.
        switch(requestCode){
            case REQ_UNLOCK_SCREEN:
                if(resultCode == RESULT_OK) {
                    onAccept(null);
                }
                break;
            case REQ_UNLOCK_SCREEN_VS:
                if(resultCode == RESULT_OK) {
                    onAcceptVideo(null);
                }
                break;
        }
    }

    @Override
    public void onStateChange(boolean inVideoSharing) {
        // A true value closes the prompt; false is ignored.
        if(inVideoSharing)
            finish();

    }
}
