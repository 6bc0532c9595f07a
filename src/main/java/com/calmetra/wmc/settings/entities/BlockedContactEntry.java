package com.calmetra.wmc.settings.entities;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;

import java.util.Date;

/**
 * An entry in the blocked contacts list: a contact URI plus an optional date set by the
 * two-argument constructor or setDate.
 */
public class BlockedContactEntry {

    /**
     * Uri.
     */
    private URI mUri;
    /**
     * Date.
     */
    private Date mDate;

    /**
     * Constructor.
     */
    public BlockedContactEntry() {
    }

    /**
     * Constructor.
     *
     * @param uri URI.
     */
    public BlockedContactEntry(URI uri) {
        this.mUri = uri;
    }

    /**
     * Constructor.
     *
     * @param uri  URI.
     * @param date Date.
     */
    public BlockedContactEntry(URI uri, Date date) {
        this.mUri = uri;
        this.mDate = date;
    }

    /**
     * Gets URI.
     *
     * @return URI.
     */
    public URI getUri() {
        return mUri;
    }

    /**
     * Sets URI.
     *
     * @param uri URI.
     */
    public void setUri(URI uri) {
        this.mUri = uri;
    }

    /**
     * Gets date.
     *
     * @return Date.
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Sets date.
     *
     * @param date Date.
     */
    public void setDate(Date date) {
        this.mDate = date;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the URI, compared through URIUtils.compare; the date is ignored,
        // so entries for the same URI with different dates are equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlockedContactEntry)) {
            return false;
        }
        return URIUtils.compare(((BlockedContactEntry) o).getUri(), mUri);
    }

    @Override
    public int hashCode() {
        // URIs that URIUtils.compare treats as equal may differ in their own hash codes,
        // so a single shared value keeps hashCode consistent with equals.
        return 0;
    }
}
