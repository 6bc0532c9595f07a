/*
 * Shows a missed-call count as a launcher icon badge through ShortcutBadger and stores the same
 * count in the missed-call provider. A positive count is refused when the app is neither the
 * default dialer nor RCS registered. The stored count is written by updating the existing row,
 * with an insert only when no row was updated. Any exception is logged and reported as false.
 */
package com.ixvoza.callplus.shortcutbadger;

import android.content.ContentValues;
import android.content.Context;

import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.provider.CallPlusMissedCallProvider;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

public class IconBadgeHelper {
    private static final String LOGTAG = IconBadgeHelper.class.getName();

    public static boolean set(Context context, int messageCount) {
        try {
            // A count of zero never meets this condition, so clearing the badge is never blocked.
            // A count of 3 on a non-default dialer whose session is not REGISTERED returns false
            // and leaves the badge and provider untouched.
            if (messageCount > 0 && !PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context)
                && RCSConnectionStateHelper.getSessionState() != RCSConnectionStateHelper.SessionState.REGISTERED) {
                Logger.v(LOGTAG, "Badge not set because not default phone app and not RCS registered");
                return false;
            } else {
                ShortcutBadger.setBadge(context, messageCount);
                Logger.d(LOGTAG, "set --> Icon badge set at: " + messageCount);
                // Update launcher icon count database table in case the number of
                // unread Missed Calls has changed
                ContentValues values = new ContentValues();
                values.put("count", messageCount);
                // The returned number of updated rows decides below whether an insert is needed.
                int updatedRowsCount = context.getContentResolver().update(CallPlusMissedCallProvider.MISSED_CALL_UNREAD_URI, values, null, null);
                // Insert entry with the updated count into the database if not already present
                if (updatedRowsCount == 0) {
                    Logger.d(LOGTAG, "CallPlusMissedCallProvider -> insert count: " + messageCount);
                    context.getContentResolver().insert(CallPlusMissedCallProvider.MISSED_CALL_UNREAD_URI, values);
                }
                return true;
            }
        } catch (Exception e) {
            // Exceptions from the badger or the content resolver end up here, and the method then
            // falls through to return false.
            Logger.e(IconBadgeHelper.class.getName(), e.getMessage());
        }
        return false;
    }
}
