/*
 * Contract that host code calls to launch call screens, place or prepare calls carrying extra
 * content, answer or hang up, and report activity lifecycle events. Only declarations are given
 * here, so the behavior depends on the implementing class.
 */
package com.ixvoza.common_library.callplus;

import android.content.Context;
import android.util.Pair;

public interface ICPlusAPI {

    /**
     * Passed as the last argument of prepareRichCall, placeCall and sendCallComposerImage.
     */
    enum TransferMethod {
        CALL_PLUS,
        RCS,
        SMS
    }

    void onLowMemory();

    void launchCallPlus(Context packageContext, boolean forceAutoLogin);

    boolean launchCallComposer(Context context, String targetNumber, String targetDisplayName);

    boolean launchCallComposer(Context context, String targetNumber, String targetDisplayName, String optionalText);

    boolean isDefaultPhoneDialer(Context ctx);

    boolean isCallComposerAvailable(Context context, String targetNumber);

    boolean isCallComposerAvailable(Context context, String targetNumber, String targetDisplayName);

    /**
     * isAnswerCapable and isHangUpCapable pair with answerCall and hangUpCall below.
     */
    boolean isAnswerCapable();

    void answerCall(String toastString);

    boolean isHangUpCapable();

    void hangUpCall(String toastString);

    void launchEmergencyCallScreen(Context packageContext);

    /**
     * Paired hooks for when the host starts an activity for result and when that result comes
     * back.
     */
    void signalOnActivityResult(Context packageContext);

    void signalStartActivityForResult(Context packageContext);

    /**
     * Passed to signalActivityState together with the SIP identifier of the ongoing call.
     */
    enum ActivityState {
        START,
        STOP,
        PAUSE,
        RESUME
    }

    void signalActivityState(ActivityState state, Context context, String ongoingCallSIP);

    /**
     * Deprecated, but takes the same twelve parameters, in the same order, as placeCall.
     */
    @Deprecated
    String prepareRichCall(String targetNumber,
                           String friendlyname,
                           String callPlusServiceId,
                           boolean addPreviewTimer,
                           Pair<Double, Double> coords,
                           String textToDisplay,
                           String textToDraw,
                           String imagePath,
                           long imageSize,
                           String imageMime,
                           int fallbackTimerSec,
                           TransferMethod transferMethod);

    String placeCall(String targetNumber,
                     String friendlyname,
                     String callPlusServiceId,
                     boolean addPreviewTimer,
                     Pair<Double, Double> coords,
                     String textToDisplay,
                     String textToDraw,
                     String imagePath,
                     long imageSize,
                     String imageMime,
                     int fallbackTimerSec,
                     TransferMethod transferMethod);

    /**
     * Argument order differs from placeCall: imageMime comes before imageSize here, and a sipUri
     * is taken instead of a friendly name and service id.
     */
    void sendCallComposerImage(String targetNumber,
                               boolean addPreviewTimer,
                               String textToDisplay,
                               String textToDraw,
                               String imagePath,
                               String imageMime,
                               long imageSize,
                               String sipUri,
                               int fallbackTimerSec,
                               TransferMethod transferMethod);

    String getVersionName(Context packageContext);
}
