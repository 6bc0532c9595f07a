/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telecom.DisconnectCause;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.incall.MaterialPalette;

/**
 * The call card: who is called, the call's state, and the end-call button.
 */
public class CallCardFragment extends Fragment implements CallList.Listener {

    protected ImageButton mFloatingActionButton;
    protected TextView mPrimaryName;
    protected TextView mCallStateLabel;
    protected TextView mCallSubject;
    /** The contact or shared picture of the call. */
    public ImageView mPhoto;
    protected View mPrimaryCallCardContainer;
    protected View mCallButtonsContainer;
    protected MaterialPalette mCurrentThemeColors;
    protected int mTranslationOffset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calling_call_card_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPrimaryCallCardContainer = view.findViewById(R.id.calling_primary_call_card_container);
        mPrimaryName = view.findViewById(R.id.calling_name);
        mCallStateLabel = view.findViewById(R.id.calling_call_state_label);
        mCallSubject = view.findViewById(R.id.calling_call_subject);
        mCallButtonsContainer = view.findViewById(R.id.calling_call_buttons_container);
        mPhoto = view.findViewById(R.id.calling_photo);
        mFloatingActionButton = view.findViewById(R.id.calling_floating_end_call_action_button);
        if (mFloatingActionButton != null) {
            mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InCallPresenter.getInstance().hangUpOngoingCall(v.getContext());
                }
            });
        }
        if (mPrimaryCallCardContainer != null) {
            updateColors();
        }
        setViewStatePostAnimation(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        CallList.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CallList.getInstance().removeListener(this);
    }

    /** Shows the first call of the list. */
    @Override
    public void onCallListChange(CallList callList) {
        Call call = callList.getFirstCall();
        if (call == null || mPrimaryName == null) {
            return;
        }
        setPrimaryName(call.getNumber(), true);
        setCallState(call.getState(), 0, 0, null, null, null, null, false, call.isConferenceCall());
    }

    @Override
    public void onIncomingCall(Call call) {
    }

    @Override
    public void onUpgradeToVideo(Call call) {
    }

    @Override
    public void onDisconnect(Call call) {
    }

    public void setPrimaryName(String name, boolean nameIsNumber) {
        if (mPrimaryName != null) {
            mPrimaryName.setText(name);
        }
    }

    public void setCallState(int state, int videoState, int sessionModificationState, DisconnectCause disconnectCause,
            String connectionLabel, Drawable callStateIcon, String gatewayNumber, boolean isWifi, boolean isConference) {
        changeCallStateLabel(stateLabel(state));
    }

    private static String stateLabel(int state) {
        switch (state) {
            case Call.State.INCOMING:
            case Call.State.CALL_WAITING:
                return "Incoming call";
            case Call.State.DIALING:
            case Call.State.REDIALING:
            case Call.State.CONNECTING:
                return "Calling";
            case Call.State.ONHOLD:
                return "On hold";
            case Call.State.DISCONNECTING:
            case Call.State.DISCONNECTED:
                return "Call ended";
            default:
                return "";
        }
    }

    protected void changeCallStateLabel(CharSequence callStateLabel) {
        if (mCallStateLabel != null) {
            mCallStateLabel.setText(callStateLabel);
        }
    }

    protected void setViewStatePostAnimation(View view) {
    }

    public void animateForNewOutgoingCall() {
    }

    public void updateColors() {
        MaterialPalette colors = InCallPresenter.getInstance().getThemeColors();
        if (mPrimaryCallCardContainer != null) {
            mPrimaryCallCardContainer.setBackgroundColor(colors.mPrimaryColor);
        }
        mCurrentThemeColors = colors;
    }
}
