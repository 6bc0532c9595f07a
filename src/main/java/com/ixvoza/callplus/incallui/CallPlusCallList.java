package com.ixvoza.callplus.incallui;

import android.telecom.Call;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.android.incallui.CallList;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.listeners.CallComposerEventListener;
import com.ixvoza.common_library.COMLibImpl;

import java.util.HashMap;
import java.util.Map;

public class CallPlusCallList extends CallList {

    private static final String LOGTAG = CallPlusCallList.class.getName();

    /** Hands the composer content and capabilities broadcast for a number on to its call. */
    private final CallComposerEventListener mCallComposerListener = new CallComposerEventListener() {
        @Override
        public void onCallComposerEvent(String user, boolean incoming, boolean importance, String subject, Pair<Double, Double> location, String photo, Integer ftId, String locationAddress) {
            updateCallComposerInfo(user, incoming, importance, subject, location, photo, ftId != null ? ftId : -1, locationAddress);
        }

        @Override
        public void onCapabilitiesEvent(String user, boolean isCallComposerCapable, boolean isIncallSharingCapable) {
            updateCallComposerCapability(user, isCallComposerCapable, isIncallSharingCapable);
        }
    };

    protected CallPlusCallList(){
        mCallComposerListener.register(null);
    }

    /**
     * Returns the parent's live map itself, so callers iterate the same data the list modifies.
     */
    protected HashMap<Call,com.android.incallui.Call> getTelecommCalls(){
        return mCallByTelecommCall;
    }

    private static CallPlusCallList sInstance;

    /**
     * Static singleton accessor method.
     */
    public static synchronized CallPlusCallList getInstance() {
        // Lazily created under the class lock; the protected constructor leaves subclassing
        // possible.
        if (sInstance == null) {
            sInstance = new CallPlusCallList();
        }
        return sInstance;
    }

    /**
     * Updates the call composer information of the call matching the given user and direction,
     * then notifies the listeners.
     *
     * @param user          user who sent the content
     * @param incoming      to check if it's meant for incoming or outgoing call
     * @param importance    important mode value
     * @param subject       user provided subject
     * @param location      location coordinates
     * @param photo         content path
     * @param ftId          ft id
     * @param locationAddress location's address name
     */
    public void updateCallComposerInfo(String user, boolean incoming, boolean importance, String subject, Pair<Double, Double> location, String photo, int ftId, String locationAddress) {
        // Only the first call matching both number and direction is updated. Numbers are compared
        // with PhoneNumberUtils, so different formats of one number can match.
        for(com.android.incallui.Call n:mCallById.values()) {
            //if user doesnt match the call we are looping, skip it'
            if(!PhoneNumberUtils.compare(COMLibImpl.getContext(), n.getNumber(),user)){
                Logger.e(LOGTAG,"Found a call with number "+n.getNumber()+ " while searching for user "+user);
                continue;
            }
                Logger.e(LOGTAG,"call.getState():"+n.getState());
                //the direction of the call must match the requested one
                final CallPlusCall ccall = (CallPlusCall) n;
                final Boolean isIncoming = ccall.hasBeenIncomingCall();

                // A null direction means unknown and is skipped; the null check comes first so
                // unboxing cannot throw.
                if(isIncoming == null || isIncoming != incoming){
                    Logger.e(LOGTAG, "Call don't found: " +user+" incoming="+incoming+", notifying listeners");
                    continue;
                }

                Logger.e(LOGTAG, "Call found: " +user+" incoming="+incoming+", notifying listeners");

                ccall.mImportant = importance;
                ccall.mLocation = location;
                ccall.mPicturePath = photo;
                ccall.mFtId = ftId;
                ccall.mSubject = subject;
                ccall.setLocationAddress(locationAddress);

                ccall.mCallComposerUser = user;
                // Listeners are notified only when a match is found; no match means no UI refresh.
                notifyGenericListeners();
                break;
        }
    }

    /**
     * Updates the call composer and in call share capabilities of the call matching the given user
     * and notifies the listeners.
     * @param user the contact card that send us the update
     * @param isCallComposerCapable the cc capability
     * @param isInCallShareCapable the isc capability
     */
    public void updateCallComposerCapability(String user, boolean isCallComposerCapable, boolean isInCallShareCapable) {
        for(com.android.incallui.Call call :mCallById.values()) {
            // Unlike updateCallComposerInfo, non-CallPlusCall entries are skipped here instead of
            // cast.
            if(call instanceof CallPlusCall  &&
               PhoneNumberUtils.compare(COMLibImpl.getContext(),call.getNumber(),user)) {
                ((CallPlusCall)call).setCallComposerCapable(isCallComposerCapable);
                ((CallPlusCall)call).setInCallShareCapable(isInCallShareCapable);
                notifyGenericListeners();  //refresh the UI
                break;
            }
        }
    }

    /**
     * To notify UI about panic mode on/off and refreshing UI
     */
    public void refreshPanicMode() {
        notifyGenericListeners();
    }

    /**
     * Gets the number of remaining users (excluding conferences)
     * @return the users count
     */
    public int getRemainingUsersCount() {
        int count = 0;
        for(com.android.incallui.Call call:mCallById.values()) {
            // Conference calls are excluded, so a conference with two participants counts 2.
            if(!call.isConferenceCall()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of the remaining participant when exactly two non-conference calls are
     * present, otherwise null.
     */
    public String getLastManStanding(String currentCallNumber) {
        // Example: numbers "A" and "B" with current "A" returns "B"; with current "C" returns "A";
        // "A" twice returns "A". If phones[0] is null, phones[1] is returned. Any count other than
        // 2 returns null.
        String vtPhone = null;
        if(getRemainingUsersCount() == 2) { //if both calls have the same number, return it only once
            // Sized to all calls; exactly two non-conference entries fill slots 0 and 1.
            String[] phones = new String[mCallById.size()];
            int i=0;
            for(Map.Entry<String, com.android.incallui.Call> entry : mCallById.entrySet()) {
                com.android.incallui.Call call = entry.getValue();
                if(!call.isConferenceCall()) {
                    phones[i++] = call.getNumber();
                }
            }
            Logger.d(LOGTAG, "getLastManStanding, number1:" + phones[0] +
                    ", number2:" + phones[1]);
            if(TextUtils.equals(phones[0], phones[1])) {
                vtPhone = phones[0];
            }else if(phones[0]!=null  && !phones[0].equals(currentCallNumber)) {
                vtPhone = phones[0];
            }else {
                vtPhone = phones[1];
            }
        }
        return vtPhone;
    }
}
