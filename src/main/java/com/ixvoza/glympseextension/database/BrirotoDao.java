/*
 * Reads and writes the ticket, destination and user rows behind BrirotoContentProvider, and looks
 * up contact names and photos through the platform phone lookup. Recipient strings may carry a
 * query after a '?', and resolveRecipient strips it before a value is stored or matched. When
 * asked, it also records any alias= part, plus the group chat id for users= lists, in the users
 * table. createEntry upserts tickets by URI, saveDestination upserts destinations by coordinates
 * and saveUser upserts users by users_id, each trying an update first and inserting only when no
 * row changed. Chat queries pair buildReceiverSelection with getChatRecipients, whose placeholder
 * counts must agree, and queryEntryCursor hands its open cursor to queryEntries, which closes it
 * after readEntries.
 */
package com.ixvoza.glympseextension.database;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.ixvoza.glympseextension.model.SharePoint;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers over the tickets, destinations and users tables reached through
 * BrirotoContentProvider. markEntrySent writes status 2. The pending, unseen and per-user queries
 * all exclude status 2, and the new and active queries match status 0 only.
 */
public class BrirotoDao {
    private static final String LOG_TAG = BrirotoDao.class.getName();

    /**
     * Sets status 2 on every row whose entry_object_id equals the entry's id and returns the
     * provider's updated-row count, so 0 means no row had that id. An entry with a null or empty
     * id returns -1 without touching the provider.
     */
    public static int markEntrySent(ContentResolver cr, @NonNull TicketEntry entry) {
        ContentValues cv = new ContentValues();
        int result;
        if (!TextUtils.isEmpty(entry.getObjectId())) {
            cv.put("entry_status", 2);
            result = cr.update(BrirotoContentProvider.TICKETS_URI, cv, "entry_object_id=?", new String[]{entry.getObjectId()});
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Hashes the URI and time joined as text: for uri "t/1" and time 1000 it hashes the string
     * "t/11000". The int can be negative, and the TEXT entry_object_id column stores it as decimal
     * text, the same form Integer.toString gives the returned entry.
     */
    private static int computeObjectId(String uri, long insertionTime) {
        return (uri + insertionTime).hashCode();
    }

    // get ticket entry by object id
    public static TicketEntry getEntryByObjectId(ContentResolver cr, String objectId) {
        // The id is compared as text. The first matching row wins, and null comes back when the
        // provider gives no cursor or no row.
        Cursor cursor = cr.query(BrirotoContentProvider.TICKETS_URI, null, "entry_object_id=?", new String[]{objectId}, null);
        TicketEntry entryByObjectId = null;
        if (cursor != null && cursor.moveToFirst()) {
            entryByObjectId = readEntry(cursor);
        }
        closeCursor(cursor);
        return entryByObjectId;
    }

    /**
     * Creates entry object and updates or inserts it in DB.
     *
     * @param uri    URI of the ticket
     * @param status status of the entry
     * @return entry for given uri and insertion time
     */
    public static TicketEntry createEntry(ContentResolver cr, String uri, int status, String sender, String receiver, boolean expireOnArrival) {
        TicketEntry ticketEntry = new TicketEntry();
        // A single timestamp feeds both the insertion time column and the id, so calling
        // createEntry again for the same uri yields a new id.
        long insertionTime = System.currentTimeMillis();
        int objectId = computeObjectId(uri, insertionTime);
        ContentValues cv = new ContentValues();
        cv.put("entry_uri", uri);
        cv.put("entry_status", status);
        cv.put("entry_object_id", objectId);
        cv.put("entry_insertion_time", insertionTime);
        // Because the update below writes every column put here, re-creating an entry also resets
        // its expire time to 0 and replaces its status, id, sender and receiver.
        cv.put("entry_expire_time", 0);
        cv.put("entry_expire_on_arrival", expireOnArrival ? 1 : 0);

        // With alias true, any alias= query on the receiver or sender is saved to the users table
        // before the stripped ids are stored.
        receiver = resolveRecipient(cr, receiver, true);
        sender = resolveRecipient(cr, sender, true);

        cv.put("entry_sender", sender);
        cv.put("entry_receiver", receiver);

        // This is an upsert by exact entry_uri: every matching row is overwritten, and a row is
        // inserted only when none matched. Columns not set above, such as entry_code, keep their
        // old values on update.
        int updatedRows = cr.update(BrirotoContentProvider.TICKETS_URI, cv, "entry_uri=?", new String[]{uri});
        if (updatedRows <= 0) {
            cr.insert(BrirotoContentProvider.TICKETS_URI, cv);
        }
        // Only uri, status, insertion time, id, sender and receiver are set on the returned
        // object. Its other fields keep their Java defaults.
        ticketEntry.setUri(uri);
        ticketEntry.setStatus(status);
        ticketEntry.setInsertionTime(insertionTime);
        ticketEntry.setObjectId(Integer.toString(objectId));
        ticketEntry.setSender(sender);
        ticketEntry.setReceiver(receiver);
        return ticketEntry;
    }

    /**
     * Reads the row the cursor is on without moving it, so callers must position it first. The
     * cursor must include every column named here, which the null projections in this class
     * provide. entry_uri goes through Uri.decode, so an encoded stored value comes back in plain
     * form.
     */
    public static TicketEntry readEntry(Cursor cursor) {
        TicketEntry ticketEntry = new TicketEntry();
        String encodedUri = cursor.getString(cursor.getColumnIndex("entry_uri"));
        String decodedUri = Uri.decode(encodedUri);
        ticketEntry.setUri(decodedUri);
        ticketEntry.setStatus(cursor.getInt(cursor.getColumnIndex("entry_status")));
        ticketEntry.setInsertionTime(cursor.getLong(cursor.getColumnIndex("entry_insertion_time")));
        ticketEntry.setExpireTime(cursor.getLong(cursor.getColumnIndex("entry_expire_time")));
        ticketEntry.setObjectId(cursor.getString(cursor.getColumnIndex("entry_object_id")));
        ticketEntry.setSender(cursor.getString(cursor.getColumnIndex("entry_sender")));
        ticketEntry.setReceiver(cursor.getString(cursor.getColumnIndex("entry_receiver")));
        ticketEntry.setCode(cursor.getString(cursor.getColumnIndex("entry_code")));
        ticketEntry.setExpireOnArrival(cursor.getInt(cursor.getColumnIndex("entry_expire_on_arrival")));
        return ticketEntry;
    }

    // eliminate everything beginning with a question mark
    public static String resolveRecipient(ContentResolver cr, String recipient, boolean alias) {
        // Null or empty values, and values without a '?', are returned unchanged. For a non-group
        // value the part after the first '?' is dropped: "a?alias=B" becomes "a", and when alias
        // is true B is saved as a's alias.
        String checkedRecipient = recipient;
        if (!TextUtils.isEmpty(checkedRecipient) && checkedRecipient.contains("?")) {
            if (!ChatUtils.isRcsChat(checkedRecipient)) {
                checkedRecipient = stripQueryAndSave(cr, checkedRecipient, alias, null);
            } else {
                // For a group chat, the text before the first '?' is the chat id that is returned,
                // and only the next token is read as its query.
                StringTokenizer tokenizer = new StringTokenizer(recipient, "?");
                checkedRecipient = tokenizer.nextToken();
                String users = tokenizer.nextToken();
                if (!TextUtils.isEmpty(users)) {
                    if (users.startsWith("users=")) {
                        // Every "users=" is removed. The rest is URL-decoded as a whole, split on
                        // commas, and each member is decoded again before its own query is
                        // stripped and, with alias true, saved under this chat id. Example:
                        // "c?users=a%3Falias%3DB" decodes to "a?alias=B", so user a gets alias B
                        // with users_groupid c.
                        String replaceUsers = users.replace("users=", "");
                        String userList = Uri.decode(replaceUsers);
                        StringTokenizer listTokenizer = new StringTokenizer(userList, ",");
                        while (listTokenizer.hasMoreTokens()) {
                            String user = listTokenizer.nextToken();
                            stripQueryAndSave(cr, Uri.decode(user), alias, checkedRecipient);
                        }
                    } else {
                        stripQueryAndSave(cr, users, alias, null);
                    }
                }
            }
        }
        return checkedRecipient;
    }

    // given a recipient (with question marks or not), strip everything from the first question mark on
    private static String stripQueryAndSave(ContentResolver cr, String recipient, boolean save, String chatId) {
        String checkedRecipient = recipient;
        if (!TextUtils.isEmpty(checkedRecipient) && checkedRecipient.contains("?")) {
            // Only the first two '?'-separated tokens are used: the id and one query. For "a?"
            // there is no query token, so "a" is returned and nothing is saved.
            StringTokenizer tokenizer = new StringTokenizer(checkedRecipient, "?");
            checkedRecipient = tokenizer.nextToken();

            if (tokenizer.hasMoreTokens()) {
                String query = tokenizer.nextToken();
                // save is the caller's alias flag. When it is false the recipient is only stripped
                // and the users table is not touched.
                if (save) {
                    saveUser(cr, query, checkedRecipient, chatId);
                }
            }
        }
        return checkedRecipient;
    }

    /**
     * Returns users_alias from the first users_table row with this exact id. It returns null when
     * the id is null or empty, when no row matches, or when the alias column is absent or null.
     */
    public static String getUserAlias(Context context, String userId) {
        String alias = null;
        if (!TextUtils.isEmpty(userId)) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(BrirotoContentProvider.USERS_URI,
                    null,
                    "users_id = ? ",
                    new String[]{userId},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int aliasIndex = cursor.getColumnIndex("users_alias");
                if (aliasIndex >= 0) {
                    alias = cursor.getString(aliasIndex);
                }
            }
            closeCursor(cursor);
        }
        return alias;
    }

    /**
     * The placeholders line up with getChatRecipients: one for a group chat, and three for a
     * single chat (receiver, receiver again for the sender column, and the NOT LIKE pattern).
     * getActive keeps status 0 only; otherwise any status except 2 is kept. Both methods test
     * isRcsChat on the unresolved receiver, so they pick the same branch for a given receiver.
     */
    public static String buildReceiverSelection(String receiver, boolean getActive) {
        boolean isGroupChat = ChatUtils.isRcsChat(receiver);
        String activeQuery;
        String selection;
        if (getActive) {
            activeQuery = "entry_status = 0 AND ";
        } else {
            activeQuery = "entry_status != 2 AND ";
        }
        if (isGroupChat) {
            selection = activeQuery + "entry_receiver = ?";
        } else {
            selection = activeQuery + "((entry_receiver = ? OR entry_sender = ? ) AND entry_receiver NOT LIKE ? )";
        }
        return selection;
    }

    /**
     * Returns every ticket whose status is not 2, in provider order. The list is empty, not null,
     * when nothing matches or the cursor is null.
     */
    public static ArrayList<TicketEntry> getPendingEntries(ContentResolver cr) {
        String selection = "entry_status != ?";
        String selectionArgs[] = {String.valueOf(2)};
        Cursor cursor = cr.query(BrirotoContentProvider.TICKETS_URI, null, selection, selectionArgs, null);

        ArrayList<TicketEntry> ticketEntries = new ArrayList<TicketEntry>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ticketEntries.add(readEntry(cursor));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return ticketEntries;
    }

    /**
     * Gives chat entries of any status except 2, with lower statuses first. The list is empty when
     * sender or receiver is null.
     */
    public static ArrayList<TicketEntry> getEntriesForReceivers(ContentResolver cr, String sender,
                                                                String receiver) {
        return queryEntries(cr, sender, receiver, false);
    }

    /**
     * Writes the expire time to every row with this object id. The updated-row count is discarded,
     * so an unknown id changes nothing and reports nothing.
     */
    public static void updateExpireTime(ContentResolver cr, long expireTime, String objectId) {
        ContentValues cv = new ContentValues();
        cv.put("entry_expire_time", expireTime);
        cr.update(BrirotoContentProvider.TICKETS_URI, cv, "entry_object_id=?", new String[]{objectId});
    }

    /**
     * Upserts by coordinates: the update matches rows whose TEXT latitude and longitude equal
     * String.valueOf of the doubles, and a row is inserted only when none match. The receiver is
     * stripped of any '?' query without saving users. An empty kind leaves destination_address
     * out, so an update keeps the earlier address and an insert leaves it null.
     */
    public static void saveDestination(ContentResolver cr, String recipient, SharePoint sharePoint) {
        ContentValues cv = new ContentValues();
        double latitude = sharePoint.getLatitude();
        double longitude = sharePoint.getLongitude();
        cv.put("destination_place", sharePoint.getLabel());
        cv.put("destination_latitude", latitude);
        cv.put("destination_longitude", longitude);
        recipient = resolveRecipient(cr, recipient, false);
        cv.put("destination_receiver", recipient);
        cv.put("destination_insertion_time", System.currentTimeMillis());
        if (!TextUtils.isEmpty(sharePoint.getKind())) {
            cv.put("destination_address", sharePoint.getKind());
        }
        int updatedRows = cr.update(BrirotoContentProvider.DESTINATIONS_URI, cv, "destination_latitude=? AND destination_longitude=?",
                new String[]{String.valueOf(latitude), String.valueOf(longitude)});
        if (updatedRows <= 0) {
            cr.insert(BrirotoContentProvider.DESTINATIONS_URI, cv);
        }
    }


    /**
     * Acts only on a query starting with "alias="; any other query saves nothing. The rest is
     * URL-decoded as the alias. The row is upserted by users_id, and an empty alias or chat id
     * leaves that column untouched on update. As a result, users_groupid holds only the last chat
     * the user was saved with.
     */
    private static void saveUser(ContentResolver cr, String users, String recipient, String chatId) {
        if (!TextUtils.isEmpty(users) && users.startsWith("alias=")) {
            String alias = Uri.decode(users.replace("alias=", ""));
            ContentValues cv = new ContentValues();
            cv.put("users_id", recipient);
            if (!TextUtils.isEmpty(alias)) {
                cv.put("users_alias", alias);
            }
            if (!TextUtils.isEmpty(chatId)) {
                cv.put("users_groupid", chatId);
            }
            int updatedRows = cr.update(BrirotoContentProvider.USERS_URI, cv, "users_id=?", new String[]{recipient});
            if (updatedRows <= 0) {
                cr.insert(BrirotoContentProvider.USERS_URI, cv);
            }
        }
    }

    /**
     * Returns array of selection arguments to match entries against. If the receiver is a group chat, an array of one -
     * the receiver id - is returned.
     * For a single chat the receiver id is matched against both the receiver and the sender column,
     * and entries whose receiver is an rcs-chat id are excluded.
     */
    public static String[] getChatRecipients(ContentResolver cr, String sender, String receiver, boolean getUnseen) {
        String[] selectionArgs;
        // Both values are resolved with alias false, so building selection arguments never writes
        // to the users table.
        boolean isGroupChat = ChatUtils.isRcsChat(receiver);
        receiver = resolveRecipient(cr, receiver, false);
        sender = resolveRecipient(cr, sender, false);
        if (isGroupChat) {
            AppLog.logDebug(LOG_TAG, "GroupChat", false);
            selectionArgs = new String[]{receiver};
        } else {
            AppLog.logDebug(LOG_TAG, "SingleChat with " + receiver + " and " + sender, false);
            selectionArgs = new String[]{receiver, receiver, "rcs-chat:%"};
        }

        return selectionArgs;
    }

    /**
     * Matches destinations against the value ChatUtils.getEntryDisplayName returns for the entry.
     * It returns only the most recently inserted match, or null when none match.
     */
    public static Destination getDestinationForReceiver(ContentResolver cr, TicketEntry entry) {
        Destination destination = null;
        String receiver = ChatUtils.getEntryDisplayName(entry);
        Cursor destinationCursor =
                cr.query(BrirotoContentProvider.DESTINATIONS_URI,
                        null,
                        "destination_receiver =? ",
                        new String[]{receiver},
                        "destination_insertion_time DESC");
        AppLog.logDebug(LOG_TAG, "destination receiver: " + receiver, false);
        if (destinationCursor != null && destinationCursor.moveToFirst()) {
            destination = readDestination(destinationCursor);
        }
        closeCursor(destinationCursor);
        return destination;

    }

    public static TicketEntry getEntryByUri(ContentResolver cr, String uri) {
        // The lookup value is the Uri.encode form of uri, so a row matches only when its entry_uri
        // holds that encoded text. readEntry decodes the stored value on the way out.
        Cursor cursor = cr.query(BrirotoContentProvider.TICKETS_URI, null, "entry_uri=?", new String[]{Uri.encode(uri)}, null);
        TicketEntry entry = null;
        if (cursor != null && cursor.moveToFirst()) {
            entry = readEntry(cursor);
        }
        closeCursor(cursor);
        return entry;
    }

    /**
     * Falls back to the recipient itself when the phone lookup finds no contact or READ_CONTACTS
     * is denied; in the denied case the SecurityException is logged rather than thrown. A leading
     * "tel:" is removed last, so "tel:123" with no contact match returns "123".
     */
    public static String getContactDisplayName(Context context, String recipient) {
        String displayName = recipient;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(displayName)),
                    new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
        } catch (SecurityException se) {
            AppLog.logDebug(LOG_TAG, "READ_CONTACTS permission is required to fetch display name for contacts", false);
        } finally {
            // The finally block closes the cursor on both the normal path and the
            // permission-denied path.
            closeCursor(cursor);
        }

        if (!TextUtils.isEmpty(displayName) && displayName.startsWith("tel:")) {
            displayName = displayName.replaceFirst("tel:", "");
        }
        return displayName;
    }

    /**
     * Returns up to 20 destinations, newest _id first, with the LIMIT carried on the sort-order
     * argument. Unlike the ticket lists, it returns null rather than an empty list when there are
     * no rows.
     */
    public static ArrayList<Destination> getRecentDestinations(ContentResolver cr) {
        Cursor destinationCursor = cr.query(BrirotoContentProvider.DESTINATIONS_URI, null, null, null, "_id DESC LIMIT 20");
        ArrayList<Destination> destinations = null;
        if (destinationCursor != null && destinationCursor.moveToFirst()) {
            destinations = new ArrayList<Destination>();

            do {
                Destination destination = readDestination(destinationCursor);
                destinations.add(destination);
            } while (destinationCursor.moveToNext());
        }
        closeCursor(destinationCursor);
        return destinations;
    }

    // get active entries for the given sender and receiver
    public static ArrayList<TicketEntry> getActiveEntries(ContentResolver cr, String sender, String receiver) {
        return queryEntries(cr, sender, receiver, true);
    }

    /**
     * Copies all rows and then closes the cursor. The null cursor produced by a missing sender or
     * receiver gives an empty list.
     */
    private static ArrayList<TicketEntry> queryEntries(ContentResolver cr, String sender,
                                                       String receiver, boolean getActive) {
        Cursor ticketCursor = queryEntryCursor(cr, sender, receiver, getActive);
        ArrayList<TicketEntry> entries = readEntries(ticketCursor);
        closeCursor(ticketCursor);
        return entries;
    }

    /**
     * Sets 1 or 0 on every ticket whose receiver equals the given string. The string is compared
     * as given, without resolveRecipient, against the stripped ids that createEntry stores. A miss
     * is only logged.
     */
    public static void setExpireOnArrival(ContentResolver cr, String receiver, boolean expireOnArrival) {
        ContentValues cv = new ContentValues();
        cv.put("entry_expire_on_arrival", expireOnArrival ? 1 : 0);
        int updatedRows = cr.update(BrirotoContentProvider.TICKETS_URI, cv, "entry_receiver=?", new String[]{receiver});
        if (updatedRows <= 0) {
            AppLog.logDebug(LOG_TAG, "ERROR! Didn't find local entry to update XoA", false);
        }
    }

    /**
     * Accepts null because provider queries can return no cursor.
     */
    private static void closeCursor(Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }

    // get tickets cursor for a certain sender and receiver
    private static Cursor queryEntryCursor(ContentResolver cr, String sender,
                                           String receiver, boolean getActive) {
        Cursor cursor = null;
        // Returns null without querying when sender or receiver is null. Rows are sorted by status
        // ascending, so lower statuses come first.
        if (sender != null && receiver != null) {
            String selection = buildReceiverSelection(receiver, getActive);
            String[] selectionArgs = BrirotoDao.getChatRecipients(cr, sender, receiver, getActive);
            cursor = cr.query(BrirotoContentProvider.TICKETS_URI, null, selection, selectionArgs, "entry_status ASC");
        }
        return cursor;
    }

    /**
     * Reads the current row only. Latitude and longitude are TEXT columns read with getDouble,
     * which SQLite converts to a number.
     */
    private static Destination readDestination(Cursor cursor) {
        Destination destination = new Destination();
        destination.setPlace(cursor.getString(cursor.getColumnIndex("destination_place")));
        destination.setAddress(cursor.getString(cursor.getColumnIndex("destination_address")));
        destination.setInsertionTime(cursor.getLong(cursor.getColumnIndex("destination_insertion_time")));
        destination.setReceiver(cursor.getString(cursor.getColumnIndex("destination_receiver")));
        destination.setLatitude(cursor.getDouble(cursor.getColumnIndex("destination_latitude")));
        destination.setLongitude(cursor.getDouble(cursor.getColumnIndex("destination_longitude")));
        return destination;
    }

    /**
     * Checks READ_CONTACTS up front instead of catching SecurityException. It returns null when
     * the permission is missing, no contact matches, or the contact has no photo URI.
     */
    public static String getContactPhotoUri(Context context, String ticketSender) {
        String photo = null;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ticketSender)),
                    new String[]{PhoneLookup.PHOTO_URI},
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                photo = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_URI));
            }
            closeCursor(cursor);
        }

        return photo;
    }

    public static ArrayList<TicketEntry> getEntriesForUser(ContentResolver cr, String objectId) {
        ArrayList<TicketEntry> ticketEntries = new ArrayList<>();
        String selection;
        String selectionArgs[];
        if (ChatUtils.isRcsChat(objectId)) {
            selection = "entry_receiver = ? AND entry_status != ?";
            selectionArgs = new String[]{objectId, String.valueOf(2)};
        } else {
            // SQL binds AND tighter than OR, so this reads as: status 0 with this receiver, OR
            // status 1 with this sender whose receiver is not an rcs-chat id and whose status is
            // not 2. The four arguments fill the placeholders in that order.
            selection = "(entry_status = 0 AND entry_receiver = ? ) OR (entry_status = 1 AND entry_sender = ? ) AND entry_receiver NOT LIKE ? AND entry_status != ?";
            selectionArgs = new String[]{objectId, objectId, "rcs-chat:%", String.valueOf(2)};
        }
        Cursor enryCursor = cr.query(BrirotoContentProvider.TICKETS_URI, null, selection, selectionArgs, null);
        if (enryCursor != null && enryCursor.moveToFirst()) {
            do {
                TicketEntry ticketEntry = readEntry(enryCursor);
                ticketEntries.add(ticketEntry);
            } while (enryCursor.moveToNext());
        }
        closeCursor(enryCursor);
        return ticketEntries;
    }

    @NonNull
    public static List<TicketEntry> getNewEntries(ContentResolver cr) {
        // Holds every status-0 ticket, and stays empty rather than null when none exist or the
        // cursor is null.
        List<TicketEntry> newEntries = new ArrayList<>();
        Cursor newEntryCursor = cr.query(BrirotoContentProvider.TICKETS_URI, null, "entry_status = ?", new String[]{String.valueOf(0)}, null);
        if (newEntryCursor != null && newEntryCursor.moveToFirst()) {
            do {
                TicketEntry newEntry = readEntry(newEntryCursor);
                newEntries.add(newEntry);
            } while (newEntryCursor.moveToNext());
        }
        closeCursor(newEntryCursor);
        return newEntries;
    }

    /**
     * Copies every row from the first onward but leaves the cursor open for the caller to close. A
     * null or empty cursor yields an empty list.
     */
    private static ArrayList<TicketEntry> readEntries(Cursor ticketCursor) {
        ArrayList<TicketEntry> ticketEntries = new ArrayList<TicketEntry>();

        if (ticketCursor != null && ticketCursor.moveToFirst()) {
            do {
                TicketEntry ticketEntry = readEntry(ticketCursor);
                ticketEntries.add(ticketEntry);
            } while (ticketCursor.moveToNext());
        }
        return ticketEntries;
    }
}
