/*
 * Implements a phone dialpad screen that edits one number field and places calls from it. Key taps
 * replace the current selection with a digit and may play a DTMF tone. Long presses on keys call
 * voicemail, dial a speed-dial slot or insert '+'. Every text change goes through
 * handleTextChanged, which shows or hides the message, add-contact and emergency buttons and
 * expands or shrinks the call button, based on whether the typed number looks mobile or landline.
 * onCreateView builds the views, listeners and tone generator. onResume reads the sound settings,
 * registers the ringer receiver and re-applies the layout, and onPause unregisters the receiver.
 */
package com.ixvoza.callplus.phone.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.BaseFragmentActivity;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.activity.EEActivity;
import com.ixvoza.callplus.phone.activity.OutsideCallActivity;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.phone.activity.SpeedDialActivity;
import com.ixvoza.callplus.phone.dialog.GenericDialog;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.DeviceCapsUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.common_library.COMLibImpl;

import java.lang.ref.SoftReference;

/**
 * The type Dialer fragment.
 */
public class DialerFragment extends Fragment {

    private static final String LOGTAG = DialerFragment.class.getName();

    /**
     * Matched against the whole field text in afterTextChanged. When the field equals it exactly,
     * the field is cleared and EEActivity is opened.
     */
    private final static String EECODE = "*327837344#";

    /**
     * When the field holds exactly this text, the field is cleared and the
     * ignore-default-phone-app-whitelist flag is flipped.
     */
    private final static String SWITCHWHITELIST = "*794824944835478#";

    /**
     * Length in milliseconds of every key tone passed to ToneGenerator.startTone.
     */
    private final static int TONE_DURATION = 80;

    /**
     * Length in milliseconds of the call-button width animation. The label fade uses half of it,
     * so it lasts 100 ms.
     */
    private static final long CALL_BTN_ANIMATION_DURATION = 200;

    /**
     * Container that getButtonAnimations looks inside for the resized expandable_call_btn and the
     * faded call_btn_text. Handed out through getCallBtn.
     */
    protected View mCallBtn;

    /**
     * The dial field. Every key, menu item and delete action edits its Editable, and its
     * TextWatcher drives the rest of the layout.
     */
    protected EditText mPhoneNumber;

    /**
     * Shown only while the field is non-empty. Its click sound follows both the ringer mode and
     * the system sound-effects setting.
     */
    private View mDeleteBtn;

    private View mAddContactBtn;

    private View mSendMessageBtn;

    /**
     * The mVbd* buttons stand in for the standard ones when the device reports haveAlternativeUX.
     */
    private View mVbdCallBtn;

    private View mVbdPrepareCallBtn;

    private View mVbdSendMessageBtn;

    private View mEmergencyCallBtn;

    private View mVbdEmergencyCallBtn;

    private View mSettingsBtn;

    /**
     * Kept so that startCallBtnShrinkAnim can cancel an expansion that is still running.
     */
    private AnimatorSet mCallBtnExpandAnimation;

    /**
     * Kept so that startCallBtnExpandAnim can cancel a shrink that is still running.
     */
    private AnimatorSet mCallBtnShrinkAnimation;

    /**
     * Target pixel width for the expanded call button, truncated from the dimension resource.
     */
    private int mCallButtonExpandedWidth;

    /**
     * Target pixel width for the collapsed call button.
     */
    private int mCallButtonStartingSize;

    /**
     * Set in onAnimationStart, not at the end, so a reverse request made mid-animation is
     * honoured. Both start methods use it to skip a request that changes nothing.
     */
    private boolean mCallBtnExpanded = false;


    /**
     * Host callback. It is set in onAttach only if the host implements ComInterface, cleared in
     * onDetach, and null-checked before each use.
     */
    private ComInterface mFragmentComInterface;

    /**
     * May be null if construction failed. Every use checks for null, and onDestroyView releases
     * it.
     */
    private ToneGenerator mToneGenerator;

    private AudioManager mAudioManager;

    /**
     * True only while the ringer mode is RINGER_MODE_NORMAL. Read in onCreateView and refreshed by
     * audioReceiver.
     */
    private boolean isSoundOn;

    /**
     * Registered in onResume and unregistered in onPause, so ringer changes are tracked only while
     * the fragment is resumed.
     */
    BroadcastReceiver audioReceiver;

    /**
     * 1 enables key tones. Re-read on each onResume from the system DTMF setting, and defaults to
     * 1 when the setting is missing.
     */
    private int mDtmfToneEnable;

    /**
     * 1 enables the delete button's click sound. Read and defaulted together with mDtmfToneEnable.
     */
    private int mSoundEffectEnable;

    /**
     * Speed-dial slot from the last long press: 1 to 8 for keys two to nine, otherwise -1. It is a
     * field because the dialog's OK callback reads it later, when the button is tapped.
     */
    private int mSpeedDialEntry;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields assigned below must exist before the listeners that use them can fire, so
        // onCreateView assigns everything before returning the view.
        final View view = inflater.inflate(R.layout.c_dialer_fragment, container, false);

        mPhoneNumber = (EditText) view.findViewById(R.id.digits);

        mDeleteBtn = view.findViewById(R.id.deleteButton);

        try {
            // The ToneGenerator constructor can throw a RuntimeException. On failure the generator
            // stays null and key taps make no tone.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        } catch (Exception tone_exception) {
            mToneGenerator = null;
            Logger.e(LOGTAG, "ToneGenerator:", tone_exception);
        }
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Initial ringer state. audioReceiver keeps it current afterwards.
        isSoundOn = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;

        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isSoundOn = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
                // The delete key clicks audibly only when the ringer is normal and the system
                // sound-effects setting is 1.
                mDeleteBtn.setSoundEffectsEnabled(isSoundOn && mSoundEffectEnable == 1);
            }
        };

        // getDimension returns pixels as a float, and the cast drops the fraction.
        mCallButtonExpandedWidth = (int) getActivity().getResources().getDimension(R.dimen.c_call_btn_expanded_width);

        mCallButtonStartingSize = (int) getActivity().getResources().getDimension(R.dimen.c_call_btn_big);

        mCallBtn = view.findViewById(R.id.call_btn);

        mCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the field is empty, the first tap only fills in the last outgoing number. A
                // second tap then goes through performCall.
                if (!fillPhoneNumberWithLastCall()) {
                    performCall();
                }
            }
        });

        mVbdCallBtn = view.findViewById(R.id.vbd_call_btn);

        mVbdPrepareCallBtn = view.findViewById(R.id.vbd_prepare_call_btn);

        mVbdSendMessageBtn = view.findViewById(R.id.vbd_send_message_btn);

        mVbdCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fillPhoneNumberWithLastCall()) {
                    // The alternative-UX call button dials directly through callNumber. It skips
                    // both the landline or mobile choice in performCallAction and the
                    // OutsideCallActivity handling in performCall.
                    callNumber(mPhoneNumber.getText().toString());
                }
            }
        });

        mVbdPrepareCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always opens the call composer, whatever the number type. Permission is checked
                // inside prepareCall.
                prepareCall(mPhoneNumber.getText().toString());
            }
        });

        mSendMessageBtn = view.findViewById(R.id.send_message_btn);

        mAddContactBtn = view.findViewById(R.id.add_contact_btn);

        // Shared by the standard and alternative-UX message buttons. It sends the raw field text
        // with the "TRIGGER_DIALER" tag.
        View.OnClickListener sendMsgBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.sendMessageWithMessagePlus(getActivity(), mPhoneNumber.getText().toString(), "TRIGGER_DIALER");
        }
        };

        mSendMessageBtn.setOnClickListener(sendMsgBtnClickListener);

        mVbdSendMessageBtn.setOnClickListener(sendMsgBtnClickListener);

        mAddContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddContactClick();
            }
        });

        mVbdEmergencyCallBtn  = view.findViewById(R.id.vbd_emergency_call_button);

        mEmergencyCallBtn = view.findViewById(R.id.emergency_call_button);

        // Starts visible, unless setEmergencyCallButtonVisibility hides it because the device is
        // privileged-call capable.
        setEmergencyCallButtonVisibility(View.VISIBLE);

        View.OnClickListener emergencyBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both emergency buttons share this listener, which hands off to the common
                // library's emergency-call screen.
                COMLibImpl.getCPlusCommonApp().getAppAPIInterface().launchEmergencyCallScreen(getContext());
            }
        };

        mEmergencyCallBtn.setOnClickListener(emergencyBtnClickListener);
        mVbdEmergencyCallBtn.setOnClickListener(emergencyBtnClickListener);

        mSettingsBtn = view.findViewById(R.id.dialpad_overflow);

        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // The menu resource depends on haveAlternativeUX, so some items below may not
                // exist in the shown menu.
                inflater.inflate((ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX() ? R.menu.c_dialer_menu_vbd : R.menu.c_dialer_menu), popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Unknown item ids return false so the menu can fall back to its default
                        // handling.
                        boolean ret = true;
                        if (item.getItemId() == R.id.dialer_menu_add_contact) {
                            onAddContactClick();
                        } else if (item.getItemId() == R.id.dialer_menu_speed_dial) {
                            startSpeedDialActivity(getActivity());
                        } else if (item.getItemId() == R.id.dialer_menu_pause) {
                            // Pause ',' and wait ';' are appended at the end of the text, not at
                            // the caret.
                            mPhoneNumber.append(",");
                        } else if (item.getItemId() == R.id.dialer_menu_wait) {
                            mPhoneNumber.append(";");
                        } else {
                            ret = false;
                        }
                        return ret;
                    }
                });

                popup.show();
            }
        });

        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs for every edit, including the setText calls this class makes to clear or
                // fill the field.
                handleTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Compares the whole field text, so a code matches only when the field holds
                // nothing else.
                String ed = editable == null ? null : editable.toString();
                if (EECODE.equals(ed)) {


                    // The clear is posted through CallbackManager.runOnUi instead of being done
                    // inside this watcher callback. Any Throwable from it is swallowed.
                    CallbackManager.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mPhoneNumber.setText(null);
                            } catch (Throwable e) {

                            }
                        }
                    });
                    startActivity(new Intent(getActivity(), EEActivity.class));


                } else if (SWITCHWHITELIST.equals(ed)) {

                    CallbackManager.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mPhoneNumber.setText(null);
                            } catch (Throwable e) {

                            }
                        }
                    });

                    // The first runnable reads the current flag and stores its negation, so each
                    // entry of the code flips it. The second refreshes the host's status only when
                    // the host is a BaseFragmentActivity.
                    CallbackManager.runCallback(new Runnable() {
                        @Override
                        public void run() {
                            boolean ignore = DeviceCapsUtils.isIgnoreDefaultPhoneAppWhitelist();

                            DeviceCapsUtils.setIgnoreDefaultPhoneAppWhitelist(getContext(), !ignore);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            Activity a = getActivity();
                            if (a instanceof BaseFragmentActivity) {
                                ((BaseFragmentActivity) a).refreshDefaultPhoneAppStatus();
                            }
                        }
                    });
                }
            }
        });

        // Wires click and long-press handlers for all twelve keys.
        setDigitClickListeners(view);

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Haptic feedback is given even when there is nothing to delete.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                int digits_length = 0;
                digits_length = mPhoneNumber.getText().length();
                if (digits_length > 0) {
                    int selectionStart = mPhoneNumber.getSelectionStart();
                    int selectionEnd = mPhoneNumber.getSelectionEnd();
                    // A caret with no selection, not at position 0, deletes the character before
                    // it. Otherwise the selected range is deleted. For example, "12345" with the
                    // caret at 3 becomes "1245". A bare caret at 0 deletes nothing.
                    if (selectionStart == selectionEnd && selectionStart != 0) {
                        mPhoneNumber.getText().delete(selectionStart - 1, selectionStart);
                    } else {
                        mPhoneNumber.getText().delete(selectionStart, selectionEnd);
                    }
                    digits_length = mPhoneNumber.getText().length();
                    // The caret is clamped to the new length if it would be past the end. A bare
                    // caret steps back one, so caret 3 in "12345" ends at 2. A deleted range
                    // leaves the caret at its start.
                    if (selectionStart > digits_length) {
                        mPhoneNumber.setSelection(digits_length);
                    } else if (selectionStart != 0 && selectionStart == selectionEnd) {
                        mPhoneNumber.setSelection(selectionStart - 1);
                    } else {
                        mPhoneNumber.setSelection(selectionStart);
                    }
                }
                // digits_length stays 0 when the field was already empty, so the button also hides
                // in that case.
                if (digits_length <= 0) {
                    v.setVisibility(View.GONE);
                }
            }
        });

        mDeleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // setText("") also fires handleTextChanged, which hides the other action
                    // buttons. The lines after it set the delete, message and emergency buttons
                    // explicitly as well.
                    mPhoneNumber.setText("");
                    v.setVisibility(View.GONE);
                    mSendMessageBtn.setVisibility(View.INVISIBLE);
                    setEmergencyCallButtonVisibility(View.VISIBLE);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                } catch (Exception ex) {
                    Logger.e(LOGTAG, "", ex);
                    return false;
                }
            }
        });
        return view;
    }

    private void handleTextChanged(CharSequence s) {
        // A handled MMI code clears the field. That re-enters this method with empty text, which
        // resets the buttons, and the host is not told about the code itself.
        if (mmiCodeSuccessfullyHandled(s)) {
            mPhoneNumber.setText(null);
        } else {
            // More than 6 characters triggers a check of the number type. For example, "0612345"
            // (7 characters) is checked, while "061234" (6 characters) only collapses the call
            // button or hides the prepare button.
            boolean shouldCheckNumber = s.length() > 6;
            if (shouldCheckNumber) {
                // Classifies the field's current text rather than s. Passing false as the last
                // argument is a choice this code makes for every isEmptyOrLandline call.
                if (PhoneNumberUtilsWrapper.isEmptyOrLandline(getActivity(), mPhoneNumber.getText().toString(), false)) {
                    setupLayoutEmptyOrLandlineNumber();
                } else {
                    setupLayoutMobileNumber();
                }
            } else if (ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX()) {
                //Alternative UX
                mVbdPrepareCallBtn.setVisibility(View.GONE);
            } else {
                startCallBtnShrinkAnim();
            }

            if (s.length() > 0) {
                mDeleteBtn.setVisibility(View.VISIBLE);
                mSettingsBtn.setVisibility(View.VISIBLE);
                // Add-contact appears only with write-contacts permission and only in the standard
                // UX. When the text empties, it is hidden unconditionally.
                if (NewPermissionModelUtils.checkWriteContactsPermission(getActivity()) && !ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX()) {
                    mAddContactBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // An empty field hides every action button except emergency.
                mDeleteBtn.setVisibility(View.GONE);
                mSettingsBtn.setVisibility(View.GONE);
                mAddContactBtn.setVisibility(View.GONE);
                mSendMessageBtn.setVisibility(View.GONE);
                mVbdSendMessageBtn.setVisibility(View.GONE);
                setEmergencyCallButtonVisibility(View.VISIBLE);
            }

            // Let the activity know that the text has changed
            if (mFragmentComInterface != null) {
                // The host hears about every non-MMI change, including the one replayed from
                // onResume.
                mFragmentComInterface.onPhoneNumberChanged(s);
            }
        }
    }

    private void setupLayoutMobileNumber() {
        // Until the wizard is complete, a mobile number still shows the message button but does
        // not expand the call button or show the prepare button.
        boolean isWizardComplete = COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWizardComplete(getContext());

        if (ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX()) {
            mVbdSendMessageBtn.setVisibility(View.VISIBLE);
            mAddContactBtn.setVisibility(View.GONE);
            if (isWizardComplete) {
                mVbdPrepareCallBtn.setVisibility(View.VISIBLE);
            }
        } else {

            // The standard UX never shows the alternative call button, so it is hidden on each
            // mobile-number update.
            mVbdCallBtn.setVisibility(View.GONE);
            if (isWizardComplete) {
                startCallBtnExpandAnim();
            }
            mSendMessageBtn.setVisibility(View.VISIBLE);
        }
        // A mobile-looking number hides the emergency buttons. Empty or landline numbers show them
        // again in setupLayoutEmptyOrLandlineNumber.
        setEmergencyCallButtonVisibility(View.GONE);
    }

    private void setupLayoutEmptyOrLandlineNumber() {
        // Empty or landline numbers lose the message and prepare buttons and collapse the call
        // button, because those actions follow the mobile path.
        if (ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX()) {
            mVbdSendMessageBtn.setVisibility(View.GONE);
            mVbdPrepareCallBtn.setVisibility(View.GONE);
        } else {
            startCallBtnShrinkAnim();
            mSendMessageBtn.setVisibility(View.GONE);
        }
        setEmergencyCallButtonVisibility(View.VISIBLE);
    }

    private boolean mmiCodeSuccessfullyHandled(CharSequence s) {
        // Evaluated left to right. Empty text and devices that are not handle-code capable never
        // reach handleCode, which also receives the field itself.
        return !TextUtils.isEmpty(s) && ICPlusInitImpl.getDeviceCapsUtils().isHandleCodeCapable() && ICPlusInitImpl.getDeviceCapsUtils().handleCode(getActivity(), s.toString(), mPhoneNumber);
    }

    /**
     * Returns true only when it used the tap to fill the field, which needs an empty field and
     * call-log permission. With an empty field and no permission it returns false, and the caller
     * goes on to place the call.
     */
    private boolean fillPhoneNumberWithLastCall() {
        boolean ret = false;
        boolean hasCallLogPermission = NewPermissionModelUtils.checkReadCallLogPermission(getActivity());
        if (TextUtils.isEmpty(mPhoneNumber.getText()) && hasCallLogPermission) {
            ret = true;
            // getLastOutgoingCall returns an empty string when there is no outgoing call. In that
            // case the field stays empty and the selection is set to 0.
            String lastOutgoingCall = CallLog.Calls.getLastOutgoingCall(getContext());
            mPhoneNumber.setText(lastOutgoingCall);
            mPhoneNumber.setSelection(lastOutgoingCall.length());
        }
        return ret;
    }

    private void performCall() {
        // Inside OutsideCallActivity the permission is checked here, and the host closes right
        // after the call is started. Elsewhere, callNumber and prepareCall handle a missing
        // permission themselves.
        if (getActivity() instanceof OutsideCallActivity) {
            if (NewPermissionModelUtils.checkPhoneCallPermission(getActivity())) {
                performCallAction();
                ((OutsideCallActivity) getActivity()).closeActivity();
            } else {
                ((OutsideCallActivity) getActivity()).showPermissionsMessages();
            }
        } else {
            performCallAction();
        }
    }

    private void performCallAction() {
        // Empty or landline numbers are dialled directly. Mobile numbers open the call composer
        // instead.
        if (PhoneNumberUtilsWrapper.isEmptyOrLandline(getActivity(), mPhoneNumber.getText().toString(), false)) {
            callNumber(mPhoneNumber.getText().toString());
        } else {
            prepareCall(mPhoneNumber.getText().toString());
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        try {
            // Both settings are re-read on every resume, so changes made in system settings apply
            // on return.
            mDtmfToneEnable = android.provider.Settings.System.getInt(getActivity().getContentResolver(), android.provider.Settings.System.DTMF_TONE_WHEN_DIALING);

            mSoundEffectEnable = android.provider.Settings.System.getInt(getActivity().getContentResolver(), android.provider.Settings.System.SOUND_EFFECTS_ENABLED);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            Logger.d(LOGTAG, "SOUND_EFFECTS_ENABLED Not found!");
            // If either lookup throws, both values fall back to 1, even one that was read
            // successfully.
            mDtmfToneEnable = 1;
            mSoundEffectEnable = 1;
        }

        IntentFilter it = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Must balance the unregisterReceiver call in onPause. Registering twice without that call
        // would leave an extra registration.
        getActivity().registerReceiver(audioReceiver, it);

        // Applies the freshly read settings to the delete button, because the receiver only
        // updates it on ringer changes.
        mDeleteBtn.setSoundEffectsEnabled(isSoundOn && mSoundEffectEnable == 1);

        // Re-runs the layout logic for the current text, so buttons that depend on permissions,
        // wizard state or settings match after returning.
        handleTextChanged(mPhoneNumber.getText().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(audioReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is optional. Without ComInterface, text-change notifications are simply not
        // sent.
        if (context instanceof ComInterface) {
            mFragmentComInterface = (ComInterface) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so later text changes never reach a detached host.
        mFragmentComInterface = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (mToneGenerator != null) {
            // Frees the audio resources. Nulling the field makes any later key tap skip the tone.
            mToneGenerator.release();
            mToneGenerator = null;
        }
        super.onDestroyView();
    }

    private void callNumber(String number) {
        // With CALL_PHONE granted, the call goes through TelephonyUtils and the field is cleared
        // through a posted runnable.
        if (NewPermissionModelUtils.checkPhoneCallPermission(getActivity())) {
            TelephonyUtils.callNumber(getActivity(), number, "TRIGGER_DIALER", "not-set");
            CallbackManager.runOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPhoneNumber.setText(null);
                    } catch (Throwable e) {

                    }
                }
            });
        } else {

            // The permission helpers take the activity wrapped in a SoftReference.
            SoftReference<Activity> softRef = new SoftReference<Activity>(getActivity());
            // After a "don't ask again" refusal, only a PhoneActivity host gets feedback: a
            // snackbar, and the dialer is hidden. Other hosts get no visible response.
            if (NewPermissionModelUtils.isDontAskMeAgain(softRef, android.Manifest.permission.CALL_PHONE)) {
                if (getActivity() instanceof PhoneActivity) {
                    PhoneActivity phoneActivity = (PhoneActivity) getActivity();
                    phoneActivity.showPermissionSnackbar(R.string.c_snackbar_phone_permission);
                    phoneActivity.hideDialer();
                } else if (getActivity() instanceof OutsideCallActivity) {
                }

            } else {
                // Asks for CALL_PHONE with request code 77. prepareCall and the speed-dial dialog
                // use 100 instead.
                NewPermissionModelUtils.requestPermissions(softRef, android.Manifest.permission.CALL_PHONE, 77, "full-screen-dialer");
            }
        }
    }

    private void prepareCall(String number) {
        if (NewPermissionModelUtils.checkPhoneCallPermission(getActivity())) {
            // The same number is passed for both of the first two arguments, and the field is
            // cleared after launch.
            CallComposerActivity.launchCallComposerActivity(getActivity(), number, number, null, null, null, "TRIGGER_DIALER", false);
            CallbackManager.runOnUi(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPhoneNumber.setText(null);
                    } catch (Throwable e) {

                    }
                }
            });
        } else {
            // Unlike callNumber, this path requests permission without checking for a "don't ask
            // again" refusal.
            NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(getActivity()), new String[]{android.Manifest.permission.CALL_PHONE}, 100, "full-screen-dialer");
        }
    }

    /**
     * On add contact click.
     */
    protected void onAddContactClick() {
        // Opens the system contact-insert screen prefilled with the field text as the phone
        // number.
        final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

        // resolveActivityInfo returns null when no installed activity handles the insert intent.
        // Then the request is only logged.
        if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null) {

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mPhoneNumber.getText().toString());
            startActivity(intent);

        } else {
            Logger.e(LOGTAG, "Activity not found for the intent: " + intent.getDataString());
        }
    }

    private void setEmergencyCallButtonVisibility(int visibility) {
        // Privileged-call-capable devices always hide both emergency buttons, whatever visibility
        // was requested.
        if (ICPlusInitImpl.getDeviceCapsUtils().isCallPrivilegedCapable()) {
            mVbdEmergencyCallBtn.setVisibility(View.GONE);
            mEmergencyCallBtn.setVisibility(View.GONE);
        } else {
            mVbdEmergencyCallBtn.setVisibility(visibility);
            mEmergencyCallBtn.setVisibility(visibility);
        }
    }

    private void startCallBtnExpandAnim() {
        if (mCallBtn != null) {
            // Does nothing while expanded. Otherwise it cancels any running shrink and builds a
            // fresh animation set from the button's current width.
            if (!mCallBtnExpanded) {
                if (mCallBtnShrinkAnimation != null) {
                    mCallBtnShrinkAnimation.cancel();
                }
                mCallBtnExpandAnimation = getButtonAnimations(mCallBtn, true);
                mCallBtnExpandAnimation.start();
            }
        }
    }

    /**
     * Start call btn shrink anim.
     */
    public void startCallBtnShrinkAnim() {
        if (mCallBtn != null) {
            if (mCallBtnExpanded) {
                if (mCallBtnExpandAnimation != null) {
                    mCallBtnExpandAnimation.cancel();
                }
                mCallBtnShrinkAnimation = getButtonAnimations(mCallBtn, false);
                mCallBtnShrinkAnimation.start();
            }
        }
    }

    private AnimatorSet getButtonAnimations(View callBtn, final boolean expand) {

        // Builds an AnimatorSet that animates only the width. On expand, the label fade starts
        // when the set ends. On shrink, the label is hidden at the start and its fade is never
        // run.
        final View expandableCallButton = callBtn.findViewById(R.id.expandable_call_btn);
        final View callBtnText = callBtn.findViewById(R.id.call_btn_text);

        int finalWidth;
        if (expand) {
            finalWidth = mCallButtonExpandedWidth;
        } else {
            finalWidth = mCallButtonStartingSize;
        }

        // Starts from the measured width rather than a fixed size, so a reversal mid-animation
        // continues from where the button is. For example, a shrink started at 150 px runs from
        // 150 px down to the starting size.
        ValueAnimator btnWidthSizeValueAnimator = ValueAnimator.ofInt(expandableCallButton.getWidth(), finalWidth);
        btnWidthSizeValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                // The expandable button's layout params are cast to FrameLayout.LayoutParams, so
                // its parent must be a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) expandableCallButton.getLayoutParams();
                layoutParams.width = val;
                expandableCallButton.setLayoutParams(layoutParams);
            }
        });
        btnWidthSizeValueAnimator.setDuration(CALL_BTN_ANIMATION_DURATION);

        ValueAnimator callBtnAlphaAnimator;
        if (expand) {
            callBtnAlphaAnimator = ValueAnimator.ofFloat(0f, 1f);
        } else {
            callBtnAlphaAnimator = ValueAnimator.ofFloat(1f, 0f);
        }
        callBtnAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                callBtnText.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });

        // Half of 200 ms, so the fade lasts 100 ms. This animator is never added to the set.
        callBtnAlphaAnimator.setDuration(CALL_BTN_ANIMATION_DURATION / 2);

        AnimatorSet set = new AnimatorSet();
        // AnimatorSet.setDuration applies to its child animators, so the width animation runs for
        // 200 ms.
        set.setDuration(CALL_BTN_ANIMATION_DURATION);

        set.playTogether(btnWidthSizeValueAnimator);

        final ValueAnimator secondAnim = callBtnAlphaAnimator;

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The state flips as soon as the set starts. This lets a reverse request issued
                // during the animation pass the mCallBtnExpanded check.
                mCallBtnExpanded = expand;
                if (!expand) {
                    callBtnText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Android also calls onAnimationEnd after a cancel, so an expansion cancelled by a
                // shrink still makes the label visible before the shrink's start hides it again.
                if (expand) {
                    callBtnText.setVisibility(View.VISIBLE);
                    callBtnText.setAlpha(0f);
                    secondAnim.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return set;
    }

    /**
     * Sets digit click listeners.
     *
     * @param view the view
     */
    private void setDigitClickListeners(final View view) {
        View dialZeroKey = view.findViewById(R.id.zero);
        dialZeroKey.setOnClickListener(new DigitClickListener());
        // The system click sound is turned off on every key. Audible feedback comes only from the
        // DTMF tone in DigitClickListener.
        dialZeroKey.setSoundEffectsEnabled(false);
        view.findViewById(R.id.zero).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // Long-pressing zero replaces the selection, or inserts at the caret, with
                    // '+'. Returning true stops the click from also inserting '0'.
                    mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "+", 0, 1);
                    return true;
                } catch (Exception ex) {
                    Logger.e(LOGTAG, "setDigitClickListeners: ", ex);
                    return false;
                }
            }
        });

        View dialOneKey = view.findViewById(R.id.one);
        dialOneKey.setSoundEffectsEnabled(false);
        dialOneKey.setOnClickListener(new DigitClickListener());
        // Keys one to nine get LongDigitClickListener. Key one calls voicemail, and keys two to
        // nine use speed dial.
        dialOneKey.setOnLongClickListener(new LongDigitClickListener());

        View dialTwoKey = view.findViewById(R.id.two);
        dialTwoKey.setOnClickListener(new DigitClickListener());
        dialTwoKey.setSoundEffectsEnabled(false);
        dialTwoKey.setOnLongClickListener(new LongDigitClickListener());

        View dialThreeKey = view.findViewById(R.id.three);
        dialThreeKey.setOnClickListener(new DigitClickListener());

        dialThreeKey.setSoundEffectsEnabled(false);
        dialThreeKey.setOnLongClickListener(new LongDigitClickListener());

        View dialFourKey = view.findViewById(R.id.four);
        dialFourKey.setOnClickListener(new DigitClickListener());
        dialFourKey.setSoundEffectsEnabled(false);
        dialFourKey.setOnLongClickListener(new LongDigitClickListener());

        View dialFiveKey = view.findViewById(R.id.five);
        dialFiveKey.setOnClickListener(new DigitClickListener());
        dialFiveKey.setSoundEffectsEnabled(false);
        dialFiveKey.setOnLongClickListener(new LongDigitClickListener());

        View dialSixKey = view.findViewById(R.id.six);
        dialSixKey.setOnClickListener(new DigitClickListener());
        dialSixKey.setSoundEffectsEnabled(false);
        dialSixKey.setOnLongClickListener(new LongDigitClickListener());

        View dialSevenKey = view.findViewById(R.id.seven);
        dialSevenKey.setOnClickListener(new DigitClickListener());
        dialSevenKey.setSoundEffectsEnabled(false);
        dialSevenKey.setOnLongClickListener(new LongDigitClickListener());

        View dialEightKey = view.findViewById(R.id.eight);
        dialEightKey.setOnClickListener(new DigitClickListener());
        dialEightKey.setSoundEffectsEnabled(false);
        dialEightKey.setOnLongClickListener(new LongDigitClickListener());

        View dialNineKey = view.findViewById(R.id.nine);
        dialNineKey.setOnClickListener(new DigitClickListener());
        dialNineKey.setSoundEffectsEnabled(false);
        dialNineKey.setOnLongClickListener(new LongDigitClickListener());

        View dialStarKey = view.findViewById(R.id.star);
        dialStarKey.setOnClickListener(new DigitClickListener());
        // Star and pound have no long-press handler, so a long press on them falls through to a
        // normal click.
        dialStarKey.setSoundEffectsEnabled(false);

        View dialPoundKey = view.findViewById(R.id.pound);
        dialPoundKey.setOnClickListener(new DigitClickListener());

        dialPoundKey.setSoundEffectsEnabled(false);
    }

    /**
     * Start speed dial activity.
     *
     * @param sCtx the speed dial context
     */
    public void startSpeedDialActivity(Context sCtx) {
        // Public, and mirrored in ComInterface, so hosts can open the speed-dial screen without
        // picking a slot.
        Intent settingsIntent = new Intent(sCtx, SpeedDialActivity.class);
        sCtx.startActivity(settingsIntent);
    }

    private void startSpeedDialPickerActivity(Context ctx, int entry) {
        Intent settingsIntent = new Intent(ctx, SpeedDialActivity.class);
        // The "SPEED_DIAL_ENTRY" extra carries the slot (1 to 8) so the screen opens on that
        // entry.
        settingsIntent.putExtra("SPEED_DIAL_ENTRY", entry);
        ctx.startActivity(settingsIntent);
    }

    private void checkIfContactExist() {
        // The field text is captured in onPreExecute on the UI thread. The contacts query runs in
        // doInBackground, and the result toggles the add-contact button in onPostExecute.
        new android.os.AsyncTask<Void, Void, Boolean>() {

            public String phoneNumber;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                phoneNumber = mPhoneNumber.getText().toString();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ret = false;

                Logger.d(LOGTAG,
                        "Starting checkIfContactExist for number " + phoneNumber);

                final String[] PROJECTION = {

                        ContactsContract.Data._ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.RawContacts.ACCOUNT_TYPE
                };

                // Matches phone rows whose number ends with the typed text, limited to one fixed
                // account type. For example, typed "12345" matches a stored "+4412345".
                final String SELECTION =
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1 AND " +
                                ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? AND " +
                                ContactsContract.RawContacts.ACCOUNT_TYPE + "='com.ixvoza.callplus.sync'";

                String[] mSelectionArgs = new String[]{"%" + phoneNumber};

                Cursor cursor = getActivity().getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        SELECTION,
                        mSelectionArgs,
                        null);

                // Any matching row counts as an existing contact. Only the first row is logged.
                if (cursor.moveToFirst()) {

                    Logger.d(LOGTAG, "Typed number " + phoneNumber + "seems to be a call+ entry: " + cursor.getString(cursor.getColumnIndex("data1")));
                    ret = true;
                }

                DBUtils.closeCursor(cursor);

                return ret;


            }

            @Override
            protected void onPostExecute(final Boolean aBoolean) {
                CallbackManager.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Without write-contacts permission, or before the button exists, nothing
                        // changes. A match uses INVISIBLE, which keeps the button's space in the
                        // layout.
                        if (NewPermissionModelUtils.checkWriteContactsPermission(getActivity()) && mAddContactBtn != null) {
                            if (aBoolean) {
                                mAddContactBtn.setVisibility(View.INVISIBLE);

                            } else {
                                mAddContactBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * Sets phone number.
     *
     * @param number the number
     */
    public void setPhoneNumber(String number) {

        // Safe to call before onCreateView, when the field is still null. setText fires the
        // watcher, and the caret is then moved to the end.
        if (mPhoneNumber != null) {
            mPhoneNumber.setText(number);
            mPhoneNumber.setSelection(mPhoneNumber.length());
        }
    }

    /**
     * Gets call btn.
     *
     * @return the call btn
     */
    public View getCallBtn() {
        // Exposes the call button container through ComInterface.
        return mCallBtn;
    }

    /**
     * The interface Com interface.
     */
    public interface ComInterface {
        /**
         * Start call btn shrink anim.
         */
        void startCallBtnShrinkAnim();

        /**
         * Set phone number.
         *
         * @param number the number
         */
        void setPhoneNumber(String number);

        /**
         * Start speed dial activity.
         *
         * @param sCtx the speed dial context
         */
        void startSpeedDialActivity(Context sCtx);

        /**
         * Gets call btn.
         *
         * @return the call btn
         */
        View getCallBtn();

        /**
         * On phone number changed.
         *
         * @param phoneNumber the phone number
         */
        void onPhoneNumberChanged(CharSequence phoneNumber);
    }

    /**
     * One instance per key. The view id selects both the DTMF tone and the character inserted.
     */
    private class DigitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (mToneGenerator != null) {
                // Stop any tone still playing before starting the new one.
                mToneGenerator.stopTone();
            }

            // Evaluated per tap. A tone plays only when the ringer is normal and the system DTMF
            // setting is 1.
            boolean shouldPlaySound = isSoundOn && mDtmfToneEnable == 1;

            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Each branch replaces the selection with one character. For example, "123" with 2
            // selected, followed by a tap on five, becomes "153".
            if (view.getId() == R.id.zero) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "0", 0, 1);
            } else if (view.getId() == R.id.one) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_1, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "1", 0, 1);
            } else if (view.getId() == R.id.two) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_2, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "2", 0, 1);
            } else if (view.getId() == R.id.three) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_3, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "3", 0, 1);
            } else if (view.getId() == R.id.four) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_4, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "4", 0, 1);
            } else if (view.getId() == R.id.five) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_5, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "5", 0, 1);
            } else if (view.getId() == R.id.six) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_6, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "6", 0, 1);
            } else if (view.getId() == R.id.seven) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_7, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "7", 0, 1);
            } else if (view.getId() == R.id.eight) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_8, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "8", 0, 1);
            } else if (view.getId() == R.id.nine) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_9, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "9", 0, 1);
            } else if (view.getId() == R.id.star) {
                if (mToneGenerator != null && shouldPlaySound) {
                    // Star plays TONE_DTMF_S and pound plays TONE_DTMF_P.
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_S, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "*", 0, 1);
            } else if (view.getId() == R.id.pound) {
                if (mToneGenerator != null && shouldPlaySound) {
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_P, TONE_DURATION);
                }
                // Replace the selection with the character
                mPhoneNumber.getText().replace(mPhoneNumber.getSelectionStart(), mPhoneNumber.getSelectionEnd(), "#", 0, 1);
            }
        }
    }

    private class LongDigitClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            try {
                Cursor cursor = null;

                String number = null;

                // Reset on every long press, so a key with no mapping never queries a stale slot.
                mSpeedDialEntry = -1;

                if (view.getId() == R.id.one) {
                    // Key one reads the voicemail number from TelephonyManager. When it is empty,
                    // an OK-only dialog is shown instead of a call.
                    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    String voiceMailNumber = tm.getVoiceMailNumber();
                    if (!TextUtils.isEmpty(voiceMailNumber)) {
                        Logger.d(LOGTAG, "Calling Voicemail. Number: " + voiceMailNumber);

                        callNumber(voiceMailNumber);
                    } else {
                        GenericDialog.newInstanceOkButtonOnly(-1, R.string.c_speeddial_voicemail_dialog_message, null, null, true).show(getActivity().getSupportFragmentManager(), GenericDialog.class.getName() + "_VOICEMAIL");
                    }
                    // Returns before any cursor is opened, so there is nothing to close on this
                    // path.
                    return true;
                }

                if (view.getId() == R.id.two) {
                    // The slot is the key digit minus one. For example, key five maps to slot 4
                    // and queries SPEED_DIAL_URI/4.
                    mSpeedDialEntry = 1;
                } else if (view.getId() == R.id.three) {
                    mSpeedDialEntry = 2;
                } else if (view.getId() == R.id.four) {
                    mSpeedDialEntry = 3;
                } else if (view.getId() == R.id.five) {
                    mSpeedDialEntry = 4;
                } else if (view.getId() == R.id.six) {
                    mSpeedDialEntry = 5;
                } else if (view.getId() == R.id.seven) {
                    mSpeedDialEntry = 6;
                } else if (view.getId() == R.id.eight) {
                    mSpeedDialEntry = 7;
                } else if (view.getId() == R.id.nine) {
                    mSpeedDialEntry = 8;
                }

                if (mSpeedDialEntry != -1) {
                    // Only keys two to nine reach this query. Any other key leaves the cursor
                    // null, and the not-assigned dialog is shown.
                    cursor = getActivity().getContentResolver().query(
                            Uri.withAppendedPath(CallPlusProvider.SPEED_DIAL_URI, Integer.toString(mSpeedDialEntry)),
                            null,
                            null,
                            null,
                            null);
                }

                if (cursor != null && cursor.moveToFirst()) {
                    // Reads the "speed_dial_phone_number" column of the slot's first row. Missing
                    // or empty values lead to the dialog.
                    number = cursor.getString(cursor.getColumnIndex("speed_dial_phone_number"));
                }
                if (!TextUtils.isEmpty(number)) {
                    // Goes through callNumber, so a missing CALL_PHONE permission is handled the
                    // same way as a normal dial.
                    callNumber(number);
                } else {
                    GenericDialog.newInstance(new GenericDialog.GenericDialogCallback() {
                        @Override
                        public void performOkBtnClick() {
                            if (NewPermissionModelUtils.checkReadContactsPermission(getActivity())) {
                                // OK opens the picker for the slot stored in mSpeedDialEntry when
                                // it is tapped. Without read-contacts permission it requests read
                                // and write contacts with code 100 instead.
                                startSpeedDialPickerActivity(getActivity(), mSpeedDialEntry);
                            } else {
                                NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(getActivity()), new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS}, 100, "full-screen-dialer");
                            }
                        }
                    }, -1, R.string.c_speeddial_no_assigned_message, R.string.c_speeddial_assign_now, true).show(getActivity().getSupportFragmentManager(), GenericDialog.class.getName() + "_SPEED_DIAL");

                }
                // Closes the slot cursor after the call or dialog has been started.
                DBUtils.closeCursor(cursor);
                return true;
            } catch (Exception e) {
                Logger.e(LOGTAG, "setDigitClickListeners: ", e);
                // Any failure is logged and false is returned, which leaves the long press
                // unconsumed.
                return false;
            }
        }
    }
}
