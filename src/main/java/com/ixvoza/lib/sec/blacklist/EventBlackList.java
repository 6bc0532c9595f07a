package com.ixvoza.lib.sec.blacklist;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the black list for the application.
 */
public class EventBlackList {

    //------------------------------------------------
    // members
    private LinkedList<EventBlackListItem> mBlackListedItems;

    //------------------------------------------------
    // constructor

    public EventBlackList(String blacklist) {
        // A null blacklist leaves the item list null, so isEventBlacklisted always returns false
        // and getBlacklistedItems returns null.
        if (blacklist != null) {
            try {
                JSONArray itemArray = new JSONArray(blacklist);
                // The list is created only after the whole string parses as a JSON array, so
                // malformed JSON also leaves it null.
                mBlackListedItems = new LinkedList<>();

                LogUtils.i("[Client Setting] Blacklist:");
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject itemObject = itemArray.getJSONObject(i);
                    if (itemObject != null) {
                        // fetch members
                        String action = null;
                        String context = null;
                        String tags = null;
                        try {
                            action = itemObject.getString("event-action");
                        } catch (JSONException e) {
                            // NO-OP
                        }
                        try {
                            context = itemObject.getString("event-context");
                        } catch (JSONException e) {
                            // NO-OP
                        }
                        try {
                            tags = itemObject.getString("event-tags");
                        } catch (JSONException e) {
                            // NO-OP
                        }

                        // create new blacklist-item
                        EventBlackListItem blackListItem = new EventBlackListItem(action, context, tags);
                        mBlackListedItems.add(blackListItem);
                        LogUtils.i("    +---" + blackListItem.toString());
                    }
                }
            } catch (JSONException e) {
                LogUtils.e("Failed creating blacklist.", e);
            } catch (Exception exp) {
                LogUtils.e("Failed creating blacklist.", exp);
            }
        }
    }

    //------------------------------------------------
    // public methods
    /**
     * Checks if the given Event is blacklisted. An event is blacklisted if there is
     * at least one entry in the blacklist which matches the given Event.
     *
     * @param event the {@link Event} to check for
     * @return true if the single event matches one or more entries of the blacklist, false otherwise
     */
    public boolean isEventBlacklisted(Event event) {
        boolean isBlacklisted = false;
        // A null or empty list, or a null event, is never blacklisted.
        if (mBlackListedItems != null && mBlackListedItems.size() != 0 && event != null) {
            for (EventBlackListItem blacklistItem : mBlackListedItems) {
                if (blacklistItem != null && blacklistItem.isBlacklisted(event)) {
                    isBlacklisted = true;
                    // One matching item is enough, so the remaining items are not checked.
                    break;
                }
            }
        }
        return isBlacklisted;
    }

    /**
     * @return the currently contained blacklisted items, may be null on error
     */
    public List<EventBlackListItem> getBlacklistedItems() {
        return mBlackListedItems;
    }

}
