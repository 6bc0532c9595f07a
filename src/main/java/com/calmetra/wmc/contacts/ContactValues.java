package com.calmetra.wmc.contacts;

import java.util.LinkedHashSet;

public class ContactValues {

    /**
     * How a name is displayed; ContactsSortMode sets the sort order separately, so the two can
     * differ.
     */
    public enum ContactsViewMode {
        FIRST_NAME_FIRST,
        SURNAME_FIRST
    }

    public enum ContactsSortMode {
        FIRST_NAME,
        SURNAME
    }

    /**
     * Kept private; callers learn the source only through fromAndroid and fromFacebook, and since
     * each filter has exactly one source, exactly one of them is true.
     */
    private enum ContactsSource {
        ANDROID,
        FACEBOOK
    }

    /**
     * Contacts list filters, each tied to the source its contacts come from
     */
    public enum ContactsListFilter {
        ANDROID_JOYN(ContactsSource.ANDROID),
        ANDROID_ALL(ContactsSource.ANDROID),
        ANDROID_FAVORITES(ContactsSource.ANDROID),
        ANDROID_BLOCKED(ContactsSource.ANDROID),
        ANDROID_EMAIL(ContactsSource.ANDROID),
        FACEBOOK_ALL(ContactsSource.FACEBOOK),
        ANDROID_MOST_CONTACTED(ContactsSource.ANDROID),
        ANDROID_MOST_CONTACTED_RCS(ContactsSource.ANDROID),
        ANDROID_RECENT_RCS(ContactsSource.ANDROID),
        ANDROID_INVITE_AVAILABLE(ContactsSource.ANDROID);

        private ContactsSource mSource;

        ContactsListFilter(ContactsSource source) {
            this.mSource = source;
        }

        public boolean fromAndroid() {
            return mSource == ContactsSource.ANDROID;
        }

        public boolean fromFacebook() {
            return mSource == ContactsSource.FACEBOOK;
        }

        /**
         * Nulls are skipped and duplicates kept once, in first-given order: toSet(ANDROID_ALL,
         * null, FACEBOOK_ALL, ANDROID_ALL) yields [ANDROID_ALL, FACEBOOK_ALL]. No arguments give
         * an empty set.
         */
        public static LinkedHashSet<ContactsListFilter> toSet(ContactsListFilter... filters) {
            LinkedHashSet<ContactsListFilter> pages =
                    new LinkedHashSet<ContactsListFilter>(filters.length);
            for (ContactsListFilter filter : filters) {
                if (filter != null) pages.add(filter);
            }
            return pages;
        }
    }

    public enum ContactsListMode {
        /**
         * View for selecting a single contact between the address book
         */
        ADDRESS_BOOK,
        /**
         * View for selecting a single phone number
         */
        PICK_PHONE_NUMBER,
        /**
         * View for selecting multiple phone numbers
         */
        PICK_MULTI_PHONE_NUMBER,
        /**
         * View for picking a contact
         */
        PICK_CONTACT,
        /**
         * View for inviting friends
         */
        INVITE_FRIENDS,
        /**
         * View for selecting a phone number from most contacted
         */
        PICK_MOST_CONTACTED
    }

    /**
     * Invite friends mode
     */
    public enum InviteFriendsMode {
        SMS, EMAIL, FACEBOOK
    }

    /**
     * Enumerator to indicate whether Raw Contacts are disabled, all displayed or only joyn Raw Contacts displayed.
     */
    public enum RawContactsMode {
        DISABLED,
        ALL,
        JOYN
    }

    /**
     * The result of matching a contact against a search criteria
     */
    public enum ContactSearchStatus {
        /**
         * No filtering performed due to not providing any criteria
         */
        NO_CRITERIA(true),
        /**
         * Contact matches due to contact name match
         */
        MATCH_NAME(true),
        /**
         * Contact matches due to contact number match
         */
        MATCH_NUMBER(true),
        /**
         * Contact matches due to contact email match
         */
        MATCH_EMAIL(true),
        /**
         * No match found
         */
        NO_MATCH(false);

        private boolean mMatch;

        ContactSearchStatus(boolean match) {
            this.mMatch = match;
        }

        /**
         * Every status except NO_MATCH counts as a match, so NO_CRITERIA keeps every contact when
         * no criteria are given.
         */
        public boolean match() {
            return mMatch;
        }
    }
}
