/*
 * Extends the in-call button bar with four extra buttons (video share, end calls on hold, end all
 * calls and transfer call), and lays out the buttons into a visible row plus an overflow popup.
 * onCreateView finds and wires the extra buttons. getButtonById maps ids 3, 12, 13 and 14 onto
 * them, and updateButtonStates and the popup's item click use that mapping. Clicks on the extra
 * buttons are handled here with haptic feedback; other clicks go to the base fragment. onResume
 * first makes the presenter's speaker state match the audio system, then runs the base resume.
 */
package com.ixvoza.callplus.incallui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.android.incallui.Call;
import com.android.incallui.CallButtonFragment;
import com.android.incallui.CallList;
import com.android.incallui.InCallPresenter;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.activity.InCallCameraPermissionActivity;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;

import java.lang.ref.SoftReference;

public class CallPlusCallButtonFragment extends CallButtonFragment {
    private static final String LOGTAG = CallPlusCallButtonFragment.class.getName();
    private ImageButton mVideoShareButton;
    private ImageButton mEndCallOnHoldButton;
    private ImageButton mEndAllCallButton;
    private ImageButton mTransferCallButton;
    /**
     * Starts false, so on the first resume a speaker that is already on triggers one toggle.
     */
    private boolean previousSpeakerState=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource value is raised by one; updateButtonStates compares its running count of
        // visible buttons against this limit.
        mButtonMaxVisible = getResources().getInteger(R.integer.call_card_max_buttons) + 1;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toRet = super.onCreateView(inflater, container, savedInstanceState);

        // The inflated base layout must contain all four ids, since each result is used without a
        // null check.
        mEndCallOnHoldButton = (ImageButton) toRet.findViewById(R.id.c_endCallOnHoldButton);
        mEndCallOnHoldButton.setOnClickListener(this);
        
        mEndAllCallButton = (ImageButton) toRet.findViewById(R.id.c_endAllCallsButton);
        mEndAllCallButton.setOnClickListener(this);

        mTransferCallButton = (ImageButton) toRet.findViewById(R.id.c_transferCallButton);
        mTransferCallButton.setOnClickListener(this);

        mVideoShareButton = (ImageButton) toRet.findViewById(R.id.c_videoShareButton);
        mVideoShareButton.setOnClickListener(this);
       
        return toRet;
    }

    @Override
    public void updateButtonStates() {
        View lastVisibleButton = null;
        int lastVisibleButtonId = -1;
        int nButtonShowed = 0;

        PopupMenu popupMenu = null;

        // Ids 0 to 11 are walked in order: 1 counts toward the limit, 2 hides, and any other value
        // leaves the button as it is. Once the count passes the limit, the last button placed in
        // the bar also goes to the popup, only once, because lastVisibleButton is then cleared.
        // Example with a limit of 5 and seven visible buttons: buttons one to five are set
        // visible, and the sixth adds the fifth and itself to the popup. The seventh is then added
        // to the popup too.
        for (int buttonId = 0; buttonId < 12; buttonId++) {
            final int visibility = mButtonVisibilityMap.get(buttonId);
            final View button = getButtonById(buttonId);
            Logger.v(LOGTAG, "On updateButtonStates: button " + buttonId + ", visibility " + visibility);
            // 1: visible, 2: hidden
            if (visibility == 1) {
                nButtonShowed++;
                if(nButtonShowed <= mButtonMaxVisible) {
                    button.setVisibility(View.VISIBLE);
                    
                    lastVisibleButton = button;
                    lastVisibleButtonId = buttonId;

                }
                else {
                    if (popupMenu == null)
                        popupMenu = getPopupMenu();

                    if(lastVisibleButton != null){
                        addToOverflowMenu(lastVisibleButtonId, lastVisibleButton, popupMenu);
                        lastVisibleButton = null;
                        lastVisibleButtonId = -1;
                    }

                    addToOverflowMenu(buttonId, button, popupMenu);
                }
            } else if (visibility == 2) {
                button.setVisibility(View.GONE);
            }
        }

        // additional buttons: 14 transfer call, 13 end call on hold, 12 end all calls
        Call call = null;
        CallList callList = InCallPresenter.getInstance().getCallList();
        if (callList != null) {
			call = callList.getActiveCall();
		}
        // The three extra actions are offered only for a non-conference active call with more than
        // one remaining user, and only in the overflow popup.
        if (call != null && !call.isConferenceCall() && ((CallPlusCallList)callList).getRemainingUsersCount() > 1) {
            if (popupMenu == null) {
                popupMenu = getPopupMenu();
                
                // Here the loop built no popup, so nButtonShowed can at most equal the limit. The
                // last bar button moves to the popup only when the bar is full, which frees a slot
                // for the overflow button.
                if(nButtonShowed >= mButtonMaxVisible && lastVisibleButton != null){
                    addToOverflowMenu(lastVisibleButtonId, lastVisibleButton, popupMenu);
                }
            }
            
            // Transfer depends on device capability; end-on-hold and end-all are always added in
            // this branch.
            if(ICPlusInitImpl.getDeviceCapsUtils().isExplicitTransferCallCapable())
            	addToOverflowMenu(14, mTransferCallButton, popupMenu);
            addToOverflowMenu(13, mEndCallOnHoldButton, popupMenu);
            addToOverflowMenu(12, mEndAllCallButton, popupMenu);
        }
        
        Logger.v(LOGTAG, "On updateButtonStates: overflow menu is " + ((popupMenu == null) ? "NOT " : "") + "visible");
        // The overflow button is shown exactly when this pass built a popup. Otherwise it is
        // hidden and mOverflowPopup keeps its old value.
        mOverflowButton.setVisibility(popupMenu != null ? View.VISIBLE : View.GONE);

        if (popupMenu != null) {
            mOverflowPopup = popupMenu;
            mOverflowPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The item id is fed back through getButtonById and replayed as a click on
                    // that button, so popup actions go through the same onClick path as bar
                    // buttons.
                    int resId = item.getItemId();
                    getButtonById(resId).performClick();
                    return true;
                }
            });
        }
    }
    
    @Override
    public void onResume() {
    	
    	AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    	// The presenter is toggled only when the real speaker state differs from the last one
    	// stored. Example: resuming with the speaker on after false was stored toggles once and
    	// stores true, and a later resume with the speaker still on does nothing. The stored state
    	// updates even when there is no presenter.
    	if(am.isSpeakerphoneOn() != previousSpeakerState){

    		if(getPresenter() != null)
    			getPresenter().toggleSpeakerphone();
		
    		previousSpeakerState = am.isSpeakerphoneOn();
    	}
    	
    	super.onResume();
    }

    @Override
    public void onClick(View view) {
    	if(view == mVideoShareButton){
    		// Without camera permission, the in-call permission activity opens when the user chose
    		// not to be asked again; otherwise permission is requested with code 91. With
    		// permission, a local broadcast asks for video share.
    		if (!NewPermissionModelUtils.checkCameraPermission(getContext())){
    			if (NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<Activity>(getActivity()),Manifest.permission.CAMERA)){
    				getContext().startActivity(new Intent(getContext(), InCallCameraPermissionActivity.class));
    			} else {
    				NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(getActivity()),Manifest.permission.CAMERA,91,"camera");
    			}
    		} else {
    			Intent intent = new Intent("ACTION_VIDEOSHARE_ICON_CLICK");
    			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    		}
			
            startButtonHapticFeedback(view);
            return;
		}
    		
        // Each extra button returns early so the base onClick never sees it. These casts require
        // the presenter to be a CallPlusCallButtonPresenter.
        if (view == mEndCallOnHoldButton) {
        	((CallPlusCallButtonPresenter)getPresenter()).endCallsOnHold();
            
            startButtonHapticFeedback(view);
            return;
        } else if (view == mEndAllCallButton) {
        	((CallPlusCallButtonPresenter)getPresenter()).endAllCalls();
            
            startButtonHapticFeedback(view);
            return;
        } else if (view == mTransferCallButton) {
            Logger.d(LOGTAG, "transferCallButton clicked!");
            
            // Capability is checked again at click time, so a transfer button reached through the
            // popup does nothing beyond logging on a device that is not capable.
            if(ICPlusInitImpl.getDeviceCapsUtils().isExplicitTransferCallCapable())
            	PhoneCapabilitiesUtils.getInstance(getContext()).explicitTransferCall();
            else
                Logger.d(LOGTAG, "isExplicitTransferCallCapable() is false!");
            
            startButtonHapticFeedback(view);
            return;
		}
        super.onClick(view);
    }
    
    private void startButtonHapticFeedback(View view){
    	// FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when the user has turned
    	// haptic feedback off system-wide.
    	view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }


    @Override
    protected View getButtonById(int id) {
        View toRet;
        // Ids 3, 12, 13 and 14 resolve to this fragment's buttons, with 3 overriding whatever the
        // base class maps there. All other ids, including those from updateButtonStates' 0 to 11
        // loop, come from the base class.
        switch (id) {
            case 3: // video share
                toRet = mVideoShareButton;
                break;
            case 13: // end call on hold
                toRet = mEndCallOnHoldButton;
                break;
            case 12: // end all calls
                toRet = mEndAllCallButton;
                break;
            case 14: // transfer call
                toRet = mTransferCallButton;
                break;
            default:
                toRet = super.getButtonById(id);
        }

        return toRet;
    }
    
    @Override
    public void enableButton(int buttonId, boolean enable) {
    	View button = getButtonById(buttonId);
        if (button != null) {
        	// The video share button is never actually disabled; only its background drawable
        	// changes, so it stays clickable and its onClick branch still runs.
        	if(button == mVideoShareButton){
        		if(enable){
        			mVideoShareButton.setBackgroundResource(R.drawable.callplus_btn_change_to_video_enabled);

        		} else {
        			mVideoShareButton.setBackgroundResource(R.drawable.callplus_btn_change_to_video_disabled);

        		}
        		
        	} else {
        		button.setEnabled(enable);
        	}
        }
    }
}
