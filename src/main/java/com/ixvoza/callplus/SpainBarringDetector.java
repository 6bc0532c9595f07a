/*
 * Detects when a finished telecom call was ended by barring and, when the configuration's mobile
 * country code is Spain's, shows a long toast. It also logs the full disconnect cause of removed
 * calls. Both public entry points first run checkPreconditions, so the call, its details and its
 * disconnect cause are non-null before they are read. Only showToastBarringForSpain applies the
 * country check and the barring test.
 */
package com.ixvoza.callplus;

import android.annotation.TargetApi;
import android.content.Context;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvoza.callplus.utils.Logger;

/**
 * android.telecom Call and DisconnectCause require API level 23.
 */
@TargetApi(23)
public class SpainBarringDetector {
    private static final String LOGTAG = SpainBarringDetector.class.getSimpleName();

    // mobile country code of Spain
    private static final int SPAIN_MCC = 214;
    private static final String BARRING = "barring";

    public static void showToastBarringForSpain(Context context, Call call) {
        // The && short-circuits, so the country code is read only when a disconnect cause exists,
        // and the getters below cannot return null.
        if (checkPreconditions(call) && isSpain(context)) {
            final Call.Details details = call.getDetails();
            final DisconnectCause disconnectCause = details.getDisconnectCause();
            int code = disconnectCause.getCode();
            String reason = disconnectCause.getReason();
            if (isCallBarring(code, reason)) {
                Toast.makeText(context, context.getString(R.string.c_barring_toast), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void trackOnCallRemoved(Call call) {
        if (checkPreconditions(call)) {
            final Call.Details details = call.getDetails();
            final DisconnectCause disconnectCause = details.getDisconnectCause();
            // Logs the cause's toString and then each field separately; nothing else happens,
            // whatever the country or cause.
            final String disconnectCauseString = disconnectCause.toString();
            Logger.d(LOGTAG, "trackOnCallRemoved: disconnectCause to string: " + disconnectCauseString);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("code:").append(disconnectCause.getCode())
                    .append(" label:").append(disconnectCause.getLabel())
                    .append(" description:").append(disconnectCause.getDescription())
                    .append(" reason:").append(disconnectCause.getReason())
                    .append(" tone:").append(disconnectCause.getTone());
            Logger.d(LOGTAG, "DisconnectCause: " + stringBuilder.toString());
        }
    }

    private static boolean isSpain(Context context) {
        // Configuration.mcc is the SIM's mobile country code, or 0 when it is undefined, so a
        // device without one never matches.
        final int sim_mcc = context.getResources().getConfiguration().mcc;
        return SPAIN_MCC == sim_mcc;
    }

    /**
     * Example: code OTHER with reason "Call Barring active" is lowercased, contains "barring" and
     * matches. The same reason with code ERROR does not match, and neither does an empty reason.
     */
    private static boolean isCallBarring(int code, String reason) {
        // barring is reported as an OTHER disconnect whose reason mentions barring
        return code == DisconnectCause.OTHER &&
                !TextUtils.isEmpty(reason) &&
                reason.toLowerCase().contains(BARRING);
    }

    /**
     * Returns true only when the call, its details and its disconnect cause are all non-null; each
     * failing step is logged and leaves the result false. The logged call state does not affect
     * the result.
     */
    private static boolean checkPreconditions(Call call) {
        boolean canProceed = false;
        if (call == null) {
            Logger.d(LOGTAG, "checkPreconditions: call is null");
        } else {
            final int state = call.getState();
            Logger.d(LOGTAG, "call state is " + state);

            final Call.Details details = call.getDetails();

            if (details == null) {
                Logger.d(LOGTAG, "checkPreconditions: details is null");
            } else {
                final DisconnectCause disconnectCause = details.getDisconnectCause();
                if (disconnectCause == null) {
                    Logger.d(LOGTAG, "checkPreconditions: disconnectCause is null, returning");
                } else {
                    canProceed = true;
                }
            }
        }
        return canProceed;
    }
}
