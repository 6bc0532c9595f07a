package com.ixvoza.lib.sec.blacklist;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implements blacklist items
 */
public class EventBlackListItem {

    //-----------------------------
    // internal enums
    /**
     * Helper-enum to determine the position of the wildcard in the blacklist-item
     */
    public enum WildcardPosition {
        NONE,
        WILDCARD_AT_BEGINNING,
        WILDCARD_AT_END,
        WILDCARD_AT_BEGINNING_AND_END,
        WILDCARD_INBETWEEN
    }


    //-----------------------------
    // members
    private String mActionPattern;
    private WildcardPosition mActionMatcher;
    private String mContextPattern;
    private WildcardPosition mContextMatcher;
    private ArrayList<String> mTagPatterns;
    private ArrayList<WildcardPosition> mTagMatchers;


    //-----------------------------
    // private methods
    private WildcardPosition findMatcherForString(String pattern) {
        WildcardPosition wildcardPosition;
        if (pattern == null || pattern.length() == 0) {
            // there is no pattern, no wildcard
            wildcardPosition = WildcardPosition.NONE;
        } else if (pattern.charAt(0) == '*' && pattern.charAt(pattern.length() - 1) == '*') {
            // wildcard at begin AND end
            wildcardPosition = WildcardPosition.WILDCARD_AT_BEGINNING_AND_END;
        } else if (pattern.charAt(0) == '*') {
            // wildcard at begin only
            wildcardPosition = WildcardPosition.WILDCARD_AT_BEGINNING;
        } else if (pattern.charAt(pattern.length() - 1) == '*') {
            // wildcard at end only
            wildcardPosition = WildcardPosition.WILDCARD_AT_END;
        } else if (pattern.indexOf('*') != -1) {
            // wildcard elsewhere
            wildcardPosition = WildcardPosition.WILDCARD_INBETWEEN;
        } else {
            // there is no wildcard...just compare the strings
            wildcardPosition = WildcardPosition.NONE;
        }
        return wildcardPosition;
    }


    //-----------------------------
    // constructor(s)

    /**
     * E.g.:
     * Blacklist-Item {
     * "action": "com.challange.event.*"
     * "context": "*onUiEvent"
     * }
     * <p/>
     * Blacklists ALL events with an action starting with 'com.challange.event.'
     * and a context ending with 'onUiEvent'.
     * Tags are parsed and stored, but an item with tags never matches an event.
     *
     * @param action  the action pattern, may be null
     * @param context the context pattern, may be null
     * @param tags    comma separated tag patterns, may be null
     */
    public EventBlackListItem(String action, String context, String tags) {
        // attributes
        mActionPattern = action;
        mActionMatcher = findMatcherForString(action);
        mContextPattern = context;
        mContextMatcher = findMatcherForString(context);

        // These lists run in parallel: the matcher at index i belongs to the tag pattern at index
        // i.
        mTagPatterns = new ArrayList<>();
        mTagMatchers = new ArrayList<>();
        if (tags != null) {
            // StringTokenizer skips empty tokens, so "a,,b" yields two tags. Tokens are trimmed
            // afterwards, so a token of only spaces becomes an empty pattern.
            StringTokenizer tokenizer = new StringTokenizer(tags, ",");
            while (tokenizer.hasMoreTokens()) {
                String tagVal = tokenizer.nextToken();
                if (tagVal != null) {
                    // get the tag
                    mTagPatterns.add(tagVal.trim());
                    // get the matching pattern for the tag
                    mTagMatchers.add(findMatcherForString(tagVal.trim()));
                }
            }
        }
    }

    //-----------------------------
    // public methods

    /**
     * Checks if the given {@link Event} is blacklisted by this item. The event is
     * blacklisted only if action and context match and this item has no tags.
     *
     * @param event the {@link Event} to check
     * @return true if the given {@link Event} is blocked, false otherwise
     */
    protected boolean isBlacklisted(Event event) {
        boolean isBlocked = false;

        if (event != null) {
            boolean actionBlacklisted = false;
            boolean catchLevelBlacklisted = false;
            boolean tagsBlacklisted = false;

            if (mActionPattern != null) {
                // The payload value must be a String or absent, because another type fails this
                // cast. An absent value is null and never matches a non-null pattern.
                String eventAction = event.getPayload().get("event-action");
                actionBlacklisted = isStringBlacklisted(eventAction, mActionPattern, mActionMatcher);
                if (actionBlacklisted) {
                    LogUtils.d("Action caught by blacklist-pattern: " + mActionPattern);
                }
            } else {
                // A null pattern matches every action, including events that have no action at
                // all.
                actionBlacklisted = true;
            }
            if (mContextPattern != null) {
                String eventCatchLevel = event.getPayload().get("event-context");
                catchLevelBlacklisted = isStringBlacklisted(eventCatchLevel, mContextPattern, mContextMatcher);
                if (catchLevelBlacklisted) {
                    LogUtils.d("Context caught by blacklist-pattern: " + mContextPattern);
                }
            } else {
                catchLevelBlacklisted = true;
            }
            // Tags are never compared with the event. Any tag pattern therefore makes this item
            // unable to match.
            if (mTagPatterns == null || mTagPatterns.size() == 0) {
                tagsBlacklisted = true;
            }

            if (actionBlacklisted == true && catchLevelBlacklisted == true && tagsBlacklisted == true) {
                isBlocked = true;
            }
        }
        return isBlocked;
    }

    private boolean isStringBlacklisted(String eventString, String blacklistedString, WildcardPosition wildcardPosition) {
        boolean isBlocked = false;
        if (wildcardPosition != null && eventString != null && blacklistedString != null) {
            switch (wildcardPosition) {
                case NONE:
                    if (eventString.equals(blacklistedString)) {
                        isBlocked = true;
                    }
                    break;
                case WILDCARD_AT_BEGINNING:
                    // The leading '*' is removed, so "*onUiEvent" matches any action or context
                    // ending in "onUiEvent".
                    String strippedString = blacklistedString.substring(1);
                    if (eventString.endsWith(strippedString) || eventString.equals(strippedString)) {
                        isBlocked = true;
                    }
                    break;
                case WILDCARD_AT_BEGINNING_AND_END:
                    strippedString = blacklistedString.length() > 1 ? blacklistedString.substring(1, blacklistedString.length() - 1) : "";
                    if (eventString.contains(strippedString) || eventString.equals(strippedString)) {
                        isBlocked = true;
                    }
                    break;
                case WILDCARD_AT_END:
                    strippedString = blacklistedString.substring(0, blacklistedString.length() - 1);
                    if (eventString.startsWith(strippedString) || eventString.equals(strippedString)) {
                        isBlocked = true;
                    }
                    break;
                case WILDCARD_INBETWEEN:
                    // the wildcard is escaped, an unescaped "*" is not a valid regular expression
                    String[] subStrings = blacklistedString.split("\\*");
                    if (subStrings.length == 2 && eventString.startsWith(subStrings[0]) && eventString.endsWith(subStrings[1])) {
                        isBlocked = true;
                    }
            }
        }
        return isBlocked;
    }

    @Override
    public String toString() {
        // Tag patterns are not included in this text.
        return "Action: " + mActionPattern + " (" + mActionMatcher.name() + "); Context: " + mContextPattern + " (" + mContextMatcher.name() + ")";
    }

}
