/*
 * Static helpers for the chat extension. They convert dp to pixels, build the pending intent that
 * opens a ticket full screen, match a live ticket to a locally stored entry by invite code, and
 * format hour:minute times. They also resolve display names from the device profile, stored
 * aliases, contacts and Google accounts. The methods share no state, and the ones that read
 * contacts or accounts check the runtime permission first and return null when it is missing.
 */
package com.ixvoza.glympseextension.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.fullscreenglympse.FullScreenBrirotoActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class ChatUtils {

    private final static String logTag = ChatUtils.class.getSimpleName();

    /**
     * Multiplies by the screen density and rounds to the nearest integer; for example, 10 dp at
     * density 1.5 gives 15 px.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    @Nullable
    public static PendingIntent buildOpenPendingIntent(Context context, TicketEntry ticketEntry, boolean incoming) {
        if (ticketEntry == null) {
            return null;
        } else {
            // Time plus hash makes the data URI differ on each call, so PendingIntents built for
            // different entries do not match each other, and FLAG_UPDATE_CURRENT cannot overwrite
            // the extras of an earlier one.
            String uriFull = "mapfull://" + System.currentTimeMillis() + "_" + ticketEntry.hashCode();

            Intent _activity = new Intent(context, FullScreenBrirotoActivity.class);
            _activity.setData(Uri.parse(uriFull));

            _activity.putExtra("object_id", ticketEntry.getObjectId());
            _activity.putExtra("action_extra_sender", ticketEntry.getSender());
            _activity.putExtra("action_extra_receiver", ticketEntry.getReceiver());

            // Needed so the activity can start from a context outside any existing task.
            _activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, 0, _activity,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    @Nullable
    public static TicketEntry findLocalEntry(Context context, GBriroto briroto, GTicket brirotoTicket) {
        TicketEntry targetTicketEntry = null;

        // Pending entries are loaded before the code is chosen, and the loop below compares
        // against each of them in order.
        ArrayList<TicketEntry> incomingTickets = BrirotoDao.getPendingEntries(context.getContentResolver());

        String inviteCode;
        // The first invite's code is preferred; with no invites the ticket's own code is used, and
        // a warning is logged at a level that AppLog discards.
        GArray<GInvite> invites = brirotoTicket.getInvites();
        if (invites != null && invites.length() != 0) {
            GInvite invite = invites.at(0);
            inviteCode = invite.getCode();
        } else {
            AppLog.logWarning(logTag, "Can't check OUTGOING ticket, can't find invite", false);
            inviteCode = brirotoTicket.getCode();
        }

        // An empty code or an empty pending list returns null without scanning.
        if (TextUtils.isEmpty(inviteCode) || incomingTickets.size() <= 0) {
            return targetTicketEntry;
        } else {
            for (TicketEntry incomingEntry : incomingTickets) {
                // Each stored URI is reduced by cleanupInviteCode before comparison, and the first
                // equal entry wins even if later ones also match.
                String parsedInvite = briroto.cleanupInviteCode(incomingEntry.getUri());
                if (inviteCode.equals(parsedInvite)) {
                    targetTicketEntry = incomingEntry;
                    break;
                }
            }
            if (targetTicketEntry == null) {
                AppLog.logWarning(logTag, "Can't find local entry to check for arrived status", false);
            }
            return targetTicketEntry;
        }
    }

    /**
     * Adds a zero only to one-character text: 7 gives "07" and 12 gives "12". A negative value
     * such as -5 stays "-5" because its text already has two characters.
     */
    public static String padTwoDigits(int value) {
        String hourStr = String.valueOf(value);
        if (hourStr.length() == 1) {
            hourStr = "0" + hourStr;
        }
        return hourStr;
    }

    /**
     * Calendar.getInstance uses the default time zone and HOUR_OF_DAY is 24-hour, so 9:05 in the
     * evening gives "21:05".
     */
    public static String formatTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        return padTwoDigits(hours) + ":" + padTwoDigits(minutes);
    }

    /**
     * Returns the device owner's profile display name only on API 14 or later with READ_CONTACTS
     * granted. Otherwise, or when no row or only an empty name is found, it returns null.
     */
    public static String getProfileDisplayName(Context context) {
        String profileName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Check if permission is granted
            int permissionStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                String[] PROJECTION = new String[]{
                        ContactsContract.Profile.DISPLAY_NAME};
                Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, PROJECTION, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (!TextUtils.isEmpty(name)) {
                        profileName = name;
                    }
                }
                // Closed outside the moveToFirst check, so the cursor is released whether or not a
                // row was read.
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                AppLog.logWarning(logTag, "READ_CONTACTS permission not granted", false);
            }
        } else {
            AppLog.logWarning(logTag, "Can't use ContactsContract.Profile on API < 14", true);
        }

        return profileName;
    }

    /**
     * Tries the stored alias first, then the contact display name, then keeps the number itself.
     * Every "tel:" substring is then removed, so "tel:+15550100" with no alias or contact returns
     * "+15550100". Empty or null input is returned unchanged.
     */
    public static String resolveUserName(Context context, String userNumber) {
        if (!TextUtils.isEmpty(userNumber)) {
            //1. alias
            final String alias = BrirotoDao.getUserAlias(context, userNumber);
            AppLog.logDebug(logTag, "getUserName-getAlias-->" + alias, false);
            if (TextUtils.isEmpty(alias)) {
                //2. contacts
                final String contactName = BrirotoDao.getContactDisplayName(context, userNumber);
                userNumber = !TextUtils.isEmpty(contactName) ? contactName : userNumber;
                AppLog.logDebug(logTag, "getUserName-getNameByContacts-->" + userNumber, false);
            } else {
                userNumber = alias;
            }
        }
        if (!TextUtils.isEmpty(userNumber) && userNumber.contains("tel:")) {
            userNumber = userNumber.replace("tel:", "");
        }
        return userNumber;
    }

    /**
     * Receivers starting with "rcs-chat:" are always returned as is. Otherwise status 0 selects
     * the receiver and any other status the sender, and a null entry gives null.
     */
    public final static String getEntryDisplayName(TicketEntry ticketEntry) {
        if (ticketEntry != null) {
            if (!TextUtils.isEmpty(ticketEntry.getReceiver()) && ticketEntry.getReceiver().startsWith("rcs-chat:")) {
                return ticketEntry.getReceiver();
            } else {
                if (ticketEntry.getStatus() == 0) {
                    return ticketEntry.getReceiver();
                } else {
                    return ticketEntry.getSender();
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same "rcs-chat:" prefix test as getEntryDisplayName.
     */
    public static boolean isRcsChat(String phoneNumber) {
        return (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("rcs-chat:"));
    }

    /**
     * Returns the name of the first account whose type is exactly "com.google". It returns null
     * without GET_ACCOUNTS, or when no such account exists.
     */
    public static String getGoogleAccountName(Context context) {
        AccountManager manager = AccountManager.get(context);
        String gmail = null;
        // Check if permission is granted
        final int permissionStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            Account[] accounts = manager.getAccounts();
            for (Account account : accounts) {
                if (account != null && account.type.compareTo("com.google") == 0) {
                    gmail = account.name;
                    break;
                }
            }
        } else {
            AppLog.logWarning(logTag, "GET_ACCOUNTS permission not granted", false);
        }
        return gmail;
    }

}
