package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.JavaUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;

/**
 * This object contains the presence data of a contact
 */
@SuppressWarnings("PublicInnerClass")
public class PresenceData {

    /**
     * id: id if found in the database
     *
     * myAccId: account id from the account manager
     *
     * peer: the URI associated to the presence
     *
     * mood: the status the peer want to share
     *
     * name: the peer complete name
     *
     * version: the version of the presence
     *
     * timestamp: the last time the presence was updated
     *
     * QRCodeId: the id of the QRCode associated to this presence
     *
     * organization: the organization the peer is working for
     *
     * location: the location the peer wants to share
     *
     * picture: picture descriptor the peer wants to share to other peers
     *
     * modifiedFieldMask: which of name and picture were set
     *
     * emails: list of email addresses
     *
     * phones: list of phone numbers
     *
     * availability: the availability of the contact
     */
    private int mID = INVALID_ID;
    private int mAccID = 0;
    private URI mPeer;
    private String mMood;
    private String mName;
    private String mVersion;
    private Date mTimestamp;
    private String mQRCodeId;
    private String mOrganization;
    private Geolocation mLocation;
    private FileStorePath mPicture;
    /**
     * Bit set recording which of name and picture went through their setters: FIELD_NAME is 1 and
     * FIELD_PICTURE is 2, so setting both gives 3. A bit stays set even when the value passed was
     * null.
     */
    private int mModifiedFieldMask = 0;
    private ArrayList<Pair<Integer, String>> mEmails;
    private ArrayList<Pair<Integer, String>> mPhones;
    private int mAvailability = AvailabilityType.UNKNOWN;

    /**
     * Default for mID: the data did not come from the database.
     */
    public static final int INVALID_ID = -1;

    /** @exclude */
    @SuppressWarnings("PublicInnerClass")
    @Retention(RetentionPolicy.SOURCE)
    public @interface AvailabilityType {
        int WILLING = 0;
        int UNWILLING = 1;
        int UNKNOWN = 2;
    }

    /** @exclude */
    @SuppressWarnings("PublicInnerClass")
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContactType {
        int HOME = 0;
        int WORK = 1;
        int MOBILE = 2;
        int OTHER = 3;
        int FAX = 4;
    }

    /**
     * Each flag must be a distinct single bit so they can be OR-ed into mModifiedFieldMask without
     * overlapping.
     */
    private static final int FIELD_NAME = 1;
    private static final int FIELD_PICTURE = FIELD_NAME << 1; // 2

    public PresenceData() {
        // Default constructor
    }

    /**
     * Copies the date, location and picture into new objects so later changes to the source do not
     * reach this copy. The peer URI is shared by reference.
     */
    public PresenceData(PresenceData other) throws Exception {
        this.mID = other.getId();
        this.mPeer = other.getPeer();
        this.mAccID = other.getAccId();
        this.mMood = other.getMood();
        this.mName = other.getName();
        this.mVersion = other.getVersion();
        // Date is mutable, so sharing it would let a change to either object's timestamp show in
        // both.
        this.mTimestamp = other.getTimestamp() != null ? new Date(other.getTimestamp().getTime()) : null;
        this.mQRCodeId = other.getQRCodeId();
        this.mOrganization = other.getOrganization();
        this.mLocation = other.getLocation() != null ? new Geolocation(other.getLocation()) : null;
        this.mPicture = other.getPicture() != null ? new FileStorePath(other.getPicture()) : null;
        // Taken straight from the field rather than rebuilt through setName and setPicture. The
        // copy therefore records the same modified fields and stays equal to the source.
        this.mModifiedFieldMask = other.mModifiedFieldMask;
        // Only the lists are new. The Pair entries inside them are the same objects as in the
        // source.
        this.mEmails = other.getEmails() != null ? new ArrayList<>(other.getEmails()) : null;
        this.mPhones = other.getPhones() != null ? new ArrayList<>(other.getPhones()) : null;
        this.mAvailability = other.getAvailability();
    }

    /**
     * get name of the contact
     * @return name
     */
    public String getName() { return mName; }

    /**
     * Returns the availability of the contact.
     *
     * @return the availability
     * @see AvailabilityType
     */
    public @AvailabilityType
    int getAvailability() {
        return mAvailability;
    }

    /**
     * Returns the ID of the contact.
     *
     * @return the identifier
     */
    public int getId() {
        return mID;
    }

    /**
     * get accId of the contact
     * @return accId
     */
    public int getAccId() {
        return mAccID;
    }

    /**
     * get emails of the contact
     * @return emails
     */
    public ArrayList<Pair<Integer, String>> getEmails() { return mEmails; }

    /**
     * getLocation object that contains the contact's latitude, longitude and address
     * @return the Geolocation
     */
    public Geolocation getLocation() { return mLocation; }

    /**
     * get mood of the contact
     * @return mood
     */
    public String getMood() { return mMood; }

    /**
     * get organization of the contact
     * @return organization
     */
    public String getOrganization() { return mOrganization; }

    /**
     * get peer of the contact
     * @return peer
     */
    public URI getPeer() { return mPeer; }

    /**
     * get phones of the contact
     * @return phones
     */
    public ArrayList<Pair<Integer, String>> getPhones() { return mPhones; }

    /**
     * get picture of the contact
     * @return picture
     */
    public FileStorePath getPicture() { return mPicture; }

    /**
     * get timestamp of the contact
     * @return timestamp
     */
    public Date getTimestamp() { return mTimestamp; }

    /**
     * get QRCodeId of the contact
     * @return QRCodeId
     */
    public String getQRCodeId() { return mQRCodeId; }

    /**
     * get version of the contact
     * @return version
     */
    public String getVersion() { return mVersion; }

    /**
     * Sets the availability of the contact
     *
     * @param availability: the availability
     *
     */
    public void setAvailability(@AvailabilityType int availability)
    {
        mAvailability = availability;
    }

    /**
     * set emails of the contact
     * @param emails: emails
     *
     */
    public void setEmails(ArrayList<Pair<Integer, String>> emails) { mEmails = emails; }

    /**
     * setLocation the location of the contact
     *
     * @param location: the location
     *
     */
    public void setLocation(Geolocation location) { mLocation = location; }

    /**
     * set mood of the contact
     * @param mood: mood
     *
     */
    public void setMood(String mood) { this.mMood = mood; }

    /**
     * set name of the contact
     * @param name name
     */
    public void setName(String name) {
        // The bit records that a name was set, even a null one, not that a name is present.
        this.mModifiedFieldMask |= FIELD_NAME;
        this.mName = name;
    }

    /**
     * set organization of the contact
     * @param organization organization
     */
    public void setOrganization(String organization) { this.mOrganization = organization; }

    /**
     * set phones of the contact
     * @param phones phones
     */
    public void setPhones(ArrayList<Pair<Integer, String>> phones) { mPhones = phones; }

    /**
     * set picture descriptor of the contact
     * @param picture:  the picture descriptor
     *
     */
    public void setPicture(FileStorePath picture) {
        // Like setName, this marks the picture as set even when the argument is null.
        this.mModifiedFieldMask |= FIELD_PICTURE;
        this.mPicture = picture;
    }

    /**
     * Two objects holding the same values are still unequal if their modified-field masks differ,
     * for example when one had setName called and the other did not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PresenceData that = (PresenceData) o;

        if (mID != that.mID) {
            return false;
        }
        if (mAccID != that.mAccID) {
            return false;
        }
        if (mModifiedFieldMask != that.mModifiedFieldMask) {
            return false;
        }
        if (mAvailability != that.mAvailability) {
            return false;
        }
        if (mPeer != null ? !mPeer.equals(that.mPeer) : that.mPeer != null) {
            return false;
        }
        if (mMood != null ? !mMood.equals(that.mMood) : that.mMood != null) {
            return false;
        }
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }
        if (mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null) {
            return false;
        }
        if (mTimestamp != null ? !mTimestamp.equals(that.mTimestamp) : that.mTimestamp != null) {
            return false;
        }
        if (mQRCodeId != null ? !mQRCodeId.equals(that.mQRCodeId) : that.mQRCodeId != null) {
            return false;
        }
        if (mOrganization != null ? !mOrganization.equals(that.mOrganization) : that.mOrganization != null) {
            return false;
        }
        if (mLocation != null ? !mLocation.equals(that.mLocation) : that.mLocation != null) {
            return false;
        }
        if (mPicture != null ? !mPicture.equals(that.mPicture) : that.mPicture != null) {
            return false;
        }
        if (mEmails != null ? !mEmails.equals(that.mEmails) : that.mEmails != null) {
            return false;
        }
        return mPhones != null ? mPhones.equals(that.mPhones) : that.mPhones == null;

    }

    @Override
    public int hashCode() {
        // Must cover exactly the fields compared in equals, or equal objects could hash
        // differently in hash-based collections.
        return JavaUtils.hashCode(mID, mPeer, mAccID, mMood, mName, mVersion, mTimestamp, mQRCodeId, mOrganization,
                mLocation, mPicture, mModifiedFieldMask, mEmails, mPhones, mAvailability);
    }
}
