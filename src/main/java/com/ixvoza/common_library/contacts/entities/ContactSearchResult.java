package com.ixvoza.common_library.contacts.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.regex.MatchResult;

/**
 * The outcome of matching a search text against a contact: the status, the matched text and a
 * snippet of it with each matched range in &lt;b&gt;&lt;/b&gt; tags.
 */
public class ContactSearchResult {

    public enum ContactSearchStatus {
        MATCH_NAME,
        MATCH_NUMBER,
        NO_MATCH,
        NO_CRITERIA;

        /**
         * @return false for NO_MATCH only: with no criteria every contact matches.
         */
        public boolean match() {
            return this != NO_MATCH;
        }
    }

    private final ContactSearchStatus mMatchStatus;

    private final String mSource;

    private final Contact mContact;

    /**
     * Highlighted ranges of mSource as start/end pairs, in the order they were added.
     */
    private int[] mRanges = new int[0];

    public ContactSearchResult(@NonNull final ContactSearchStatus status, @Nullable final Contact contact) {
        this(status, null, contact);
    }

    public ContactSearchResult(@NonNull final ContactSearchStatus status, @Nullable final String source,
                               @Nullable final Contact contact) {
        mMatchStatus = status;
        mSource = source;
        mContact = contact;
    }

    @NonNull public ContactSearchStatus getMatchStatus() {
        return mMatchStatus;
    }

    @Nullable public String getSource() {
        return mSource;
    }

    /**
     * Adds the range of the given match (on the matched text) to the highlighted ones.
     */
    public void updateSnippet(@NonNull final MatchResult match) {
        if (mSource == null || match.start() < 0 || match.end() > mSource.length()
                || match.end() <= match.start()) {
            return;
        }
        final int[] ranges = new int[mRanges.length + 2];
        System.arraycopy(mRanges, 0, ranges, 0, mRanges.length);
        ranges[mRanges.length] = match.start();
        ranges[mRanges.length + 1] = match.end();
        mRanges = ranges;
    }

    /**
     * @return The matched text with each highlighted range in &lt;b&gt;&lt;/b&gt; tags (overlapping
     * ranges joined), or "" when nothing matched.
     */
    @NonNull public String getSnippet() {
        if (mSource == null) {
            return "";
        }
        final boolean[] bold = new boolean[mSource.length()];
        for (int i = 0; i < mRanges.length; i += 2) {
            for (int j = mRanges[i]; j < mRanges[i + 1]; j++) {
                bold[j] = true;
            }
        }
        final StringBuilder snippet = new StringBuilder();
        for (int i = 0; i < bold.length; i++) {
            if (bold[i] && (i == 0 || !bold[i - 1])) {
                snippet.append("<b>");
            }
            snippet.append(mSource.charAt(i));
            if (bold[i] && (i == bold.length - 1 || !bold[i + 1])) {
                snippet.append("</b>");
            }
        }
        return snippet.toString();
    }
}
