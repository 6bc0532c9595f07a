/*
 * Extends the stock call card so it uses CallPlus visuals and shares its labels with the hosting
 * activity. After each parent update, it picks the end-call button icon by whether the first call
 * is a Wi-Fi call. It also copies the displayed caller name and call-state text into fields of
 * CallPlusInCallActivity. Theme colours are applied to the containers only when the palette has
 * changed.
 */
package com.ixvoza.callplus.incallui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.telecom.DisconnectCause;

import com.android.incallui.CallCardFragment;
import com.android.incallui.InCallPresenter;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.incall.MaterialPalette;
import com.ixvoza.callplus.utils.incall.TelephonyManagerUtils;

public class CallPlusCallCardFragment extends CallCardFragment {

    @Override
    public void setCallState(int state, int videoState, int sessionModificationState, DisconnectCause disconnectCause, String connectionLabel, Drawable callStateIcon, String gatewayNumber, boolean isWifi, boolean isConference) {
        super.setCallState(state, videoState, sessionModificationState, disconnectCause, connectionLabel, callStateIcon, gatewayNumber, isWifi, isConference);

        boolean isWifiCall=TelephonyManagerUtils.isWifiCall(CallPlusCallList.getInstance().getFirstCall());

        if(mFloatingActionButton!=null){
            // The Wi-Fi end-call icon is chosen when CallPlusCallList's first call is a Wi-Fi
            // call; the null check skips this when the button view does not exist.
            mFloatingActionButton.setImageResource(isWifiCall ? R.drawable.cp_native_wifi_end_call_button :R.drawable.fab_ic_end_call);
        }
    }

    @Override
    public void setPrimaryName(String name, boolean nameIsNumber) {
        super.setPrimaryName(name, nameIsNumber);
        final Activity activity=getActivity();
        // The text copied is what the label shows after the parent's update, not the raw name
        // argument; other host activities get nothing.
        if(activity !=null && activity instanceof CallPlusInCallActivity){
            ((CallPlusInCallActivity)activity).callerName=mPrimaryName.getText().toString();
        }
    }

    @Override
    protected void changeCallStateLabel(CharSequence callStateLabel) {
        super.changeCallStateLabel(callStateLabel);
        final Activity activity=getActivity();
        if(activity !=null && activity instanceof CallPlusInCallActivity){
            ((CallPlusInCallActivity)activity).callState=mCallStateLabel.getText().toString();
        }
    }

    @Override
    public void updateColors() {
        final MaterialPalette newThemeColors = InCallPresenter.getInstance().getThemeColors();
        // Colours are applied on the first call or when equals reports a different palette.
        // Storing the new palette below makes a repeat call with the same palette do nothing.
        if (mCurrentThemeColors == null || !mCurrentThemeColors.equals(newThemeColors)) {
            mPrimaryCallCardContainer.setBackgroundColor(newThemeColors.mPrimaryColor);
            mCallButtonsContainer.setBackgroundColor(newThemeColors.mPrimaryColor);
            mCallSubject.setTextColor(newThemeColors.mPrimaryColor);

            mCurrentThemeColors = newThemeColors;
        }
    }
}
