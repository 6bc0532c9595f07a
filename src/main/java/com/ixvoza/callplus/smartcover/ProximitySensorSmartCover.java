package com.ixvoza.callplus.smartcover;

import android.annotation.TargetApi;
import android.content.Context;
import android.telecom.CallAudioState;

import com.android.incallui.AccelerometerListener;
import com.android.incallui.AudioModeProvider;
import com.android.incallui.Log;
import com.android.incallui.ProximitySensor;
import com.ixvoza.callplus.utils.incall.Objects;

/**
 * Proximity sensor handling that also keeps the sensor off while the smart cover is closed.
 */
public class ProximitySensorSmartCover extends ProximitySensor {

    private Context mContext;

    /**
     * Cover open/close broadcasts rerun the sensor decision at once, without waiting for a call or
     * audio change.
     */
    private final SmartCoverBroadcastReceiver smartCoverReceiver = new SmartCoverBroadcastReceiver() {
        @Override
        public void smartCoverStateChanged(boolean smartCoverClosed) {
            updateProximitySensorMode();
        }
    };

    public ProximitySensorSmartCover(Context context, AudioModeProvider audioModeProvider, AccelerometerListener accelerometerListener) {
        super(context, audioModeProvider, accelerometerListener);
        // The same application context is used to unregister in tearDown; unregistering needs the
        // context the receiver was registered with.
        mContext = context.getApplicationContext();
        smartCoverReceiver.register(mContext);
    }

    @Override
    public void tearDown() {
        // The receiver is unregistered before the parent tears down. Context.unregisterReceiver
        // throws if the receiver is not registered, so tearDown must run only once.
        smartCoverReceiver.unregister(mContext);
        super.tearDown();
    }

    @TargetApi(23)
    private synchronized void updateProximitySensorMode() {
        final int audioRoute = mAudioModeProvider.getAudioMode();

        // We don't listen for proximity sensor if the speaker phone
        // or the dialpad is on. In the latter case, we don't want
        // the screen to turn off because of the proximity sensor
        // because the in-call experience can be a bit disconcerting
        // when that happens. In the former case, the phone s not near
        // the face at all.
        boolean screenOnImmediately = (CallAudioState.ROUTE_SPEAKER == audioRoute ||
                CallAudioState.ROUTE_BLUETOOTH == audioRoute ||
                CallAudioState.ROUTE_WIRED_HEADSET == audioRoute || mIsHardKeyboardOpen);

        // We do not keep the screen off when the user is outside in-call screen and we are
        // horizontal, but we do not force it on when we become horizontal until the
        // proximity sensor goes negative.
        final boolean horizontal = (mOrientation == AccelerometerListener.ORIENTATION_HORIZONTAL);
        screenOnImmediately |= !mUiShowing && horizontal;
        screenOnImmediately |= mDialpadVisible && horizontal;

        // A closed cover forces the sensor off with the screen on, whatever the audio route,
        // orientation or dialpad state.
        screenOnImmediately |= smartCoverReceiver.isSmartCoverClosed(mContext);
        Log.v(this, "screenonImmediately: ", screenOnImmediately);

        Log.i(this,
                Objects.toStringHelper(this)
                        .add("keybrd", mIsHardKeyboardOpen ? 1 : 0)
                        .add("dpad", mDialpadVisible ? 1 : 0)
                        .add("offhook", mIsPhoneOffhook ? 1 : 0)
                        .add("hor", horizontal ? 1 : 0)
                        .add("ui", mUiShowing ? 1 : 0)
                        .add("aud", CallAudioState.audioRouteToString(audioRoute))
                        .toString());

        // The sensor is turned on only during an offhook call when nothing asks for the screen to
        // stay on.
        if (mIsPhoneOffhook && !screenOnImmediately) {
            Log.d(this, "Turning on proximity sensor");
            // Phone is in use!  Arrange for the screen to turn off
            // automatically when the sensor detects a close call.
            turnOnProximitySensor();
        } else {
            Log.d(this, "Turning off proximity sensor");
            // Phone is either idle, or ringing.  We don't want any
            // special proximity sensor behavior in either case.
            turnOffProximitySensor( /* screenOnImmediately */ screenOnImmediately);
        }
    }

}
