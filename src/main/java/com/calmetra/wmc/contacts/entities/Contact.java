/*
 * Holds one address-book contact in memory: id, lookup key, display name split into first name and
 * surname, phone numbers, emails, organizations, ringtone and structured name parts. setNames
 * derives the first name and surname each time a display name is set, and falls back to the first
 * phone number when the name is empty. The contact can be written to and read from a Parcel,
 * exported as a VCard, ordered by collated display name, and checked for RCS or registration state
 * by asking the capabilities manager about each number. Lists that the class creates itself are
 * copy-on-write, so they can be iterated while another thread appends.
 */
package com.calmetra.wmc.contacts.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardParam;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Contact implements Parcelable, Comparable<Contact> {
    /**
     * Is -1 when the no-argument constructor builds the contact.
     */
    private long mId;
    private String mLookupKey;
    /**
     * Set only through setNames, so it stays null for the two constructors that never call it.
     */
    private String mDisplayName;
    /**
     * Neither written to nor read from a Parcel, so an unparcelled contact is never starred.
     */
    private boolean mStarred = false;

    /**
     * Derived from the display name by setNames; toVCard joins this field and mSurname into the
     * VCard's plain name.
     */
    private String mFirstName;
    private String mSurname;
    /**
     * The setters replace this list and the getters return the same object, so callers share it;
     * getNumbersCount and getNumberValues tolerate a null list.
     */
    private List<PhoneNumber> mNumbers;
    private List<Email> mEmails;
    /**
     * toVCard exports only the first entry.
     */
    private List<String> mOrganizations;
    private Uri mCustomRingtone;

    /**
     * Structured name parts are set only by their setters or from a Parcel, are never derived from
     * the display name, and are used only for the VCard name property.
     */
    private String mNamePrefix;
    private String mGivenName;
    private String mMiddleName;
    private String mFamilyName;
    private String mNameSuffix;

    /**
     * Display name, first name and surname stay null because setNames is not called.
     */
    public Contact() {
        mId = -1;
        mNumbers = new CopyOnWriteArrayList<PhoneNumber>();
        mEmails = new CopyOnWriteArrayList<Email>();
        mOrganizations = new CopyOnWriteArrayList<String>();
    }

    /**
     * Like the no-argument constructor but with a known id; the names also stay null.
     */
    public Contact(long id) {
        mId = id;
        mNumbers = new CopyOnWriteArrayList<PhoneNumber>();
        mEmails = new CopyOnWriteArrayList<Email>();
        mOrganizations = new CopyOnWriteArrayList<String>();
    }

    /**
     * The lists are kept without copying, so later changes by the caller show up here. setNames
     * runs after the lists are assigned, so an empty display name falls back to the first number.
     */
    public Contact(long id, String lookupKey, String displayName, List<PhoneNumber> numbers,
                   List<Email> emails, List<String> organizations) {
        mId = id;
        mLookupKey = lookupKey;
        mNumbers = numbers;
        mEmails = emails;
        mOrganizations = organizations;
        setNames(displayName);
    }

    /**
     * setNames runs before the lists exist, so mNumbers is still null and an empty display name
     * gives empty names instead of falling back to a number.
     */
    public Contact(long id, String lookupKey, String displayName, boolean starred) {
        mId = id;
        mLookupKey = lookupKey;
        setNames(displayName);
        mStarred = starred;
        mNumbers = new CopyOnWriteArrayList<PhoneNumber>();
        mEmails = new CopyOnWriteArrayList<Email>();
        mOrganizations = new CopyOnWriteArrayList<String>();
    }

    public Contact(long id, String lookupKey, String displayName, boolean starred, Uri customRingtone) {
        this(id, lookupKey, displayName, starred);
        mCustomRingtone = customRingtone;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either side must
     * be mirrored on the other or every later field is misread; starred is not read and stays
     * false.
     */
    public Contact(Parcel in) {
        mId = in.readLong();
        mLookupKey = in.readString();
        // Runs while mNumbers is still null, so an empty parcelled display name gives empty names;
        // first name and surname are recomputed here instead of being carried in the Parcel.
        setNames(in.readString());

        // The class loader lets the Parcel instantiate the entries, and each element is cast back
        // to PhoneNumber or Email.
        Parcelable[] tmp = in.readParcelableArray(getClass().getClassLoader());
        mNumbers = new CopyOnWriteArrayList<PhoneNumber>();
        for (int i = 0; i < tmp.length; i++) {
            mNumbers.add((PhoneNumber) tmp[i]);
        }

        tmp = in.readParcelableArray(getClass().getClassLoader());
        mEmails = new CopyOnWriteArrayList<Email>();
        for (int i = 0; i < tmp.length; i++) {
            mEmails.add((Email) tmp[i]);
        }

        mOrganizations = new CopyOnWriteArrayList<String>();
        // Fills the new list in place.
        in.readStringList(mOrganizations);

        mCustomRingtone = in.readParcelable(Uri.class.getClassLoader());

        mNamePrefix = in.readString();
        mGivenName = in.readString();
        mMiddleName = in.readString();
        mFamilyName = in.readString();
        mNameSuffix = in.readString();

    }

    /**
     * @return Contact's VCard
     */
    public VCard toVCard() {
        VCard vCard = new VCard();

        // Joins first name and surname with a space, using empty text for null, then trims; for
        // example first "Ana" with surname "" gives "Ana", and both null give "".
        String vCardName = (mFirstName != null ? mFirstName : "") + " " + (mSurname != null ? mSurname : "");
        vCard.setName(vCardName.trim());

        // The structured parts are added separately and may all be null for a contact whose parts
        // were never set.
        vCard.addProperty(VCardProperty.createName(mGivenName, mFamilyName, mMiddleName, mNamePrefix, mNameSuffix, null));

        // Null entries are skipped; the Android home, mobile and work phone types map to matching
        // type parameters, and any other type maps to OTHER.
        for (int i = 0; i < mNumbers.size(); i++) {
            PhoneNumber phoneNumber = mNumbers.get(i);
            if (phoneNumber != null) {
                List<VCardParam> params = new ArrayList<>();
                switch (phoneNumber.getType()) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                        params.add(new VCardParam("HOME", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                        params.add(new VCardParam("MOBILE", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                        params.add(new VCardParam("WORK", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                    default: {
                        params.add(new VCardParam("OTHER", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                }
                VCardProperty number = new VCardProperty(VCardProperty.VCARD_TELEPHONE, mNumbers.get(i).getValue(), params);
                vCard.addProperty(number);
            }
        }

        // Emails use the same mapping, based on the Android email type constants.
        for (int i = 0; i < mEmails.size(); i++) {
            Email emailValue = mEmails.get(i);
            if (emailValue != null) {
                List<VCardParam> params = new ArrayList<>();
                switch (emailValue.getType()) {
                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME: {
                        params.add(new VCardParam("HOME", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE: {
                        params.add(new VCardParam("MOBILE", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK: {
                        params.add(new VCardParam("WORK", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                    default: {
                        params.add(new VCardParam("OTHER", VCardParam.VCardParamGroup.Type));
                        break;
                    }
                }

                VCardProperty email = new VCardProperty(VCardProperty.VCARD_EMAIL, emailValue.getValue(), params);
                vCard.addProperty(email);
            }
        }

        // Exports only the first organization, and only when it is not null.
        if (mOrganizations.size() > 0) {
            String organization = mOrganizations.get(0);
            if (organization != null) {
                vCard.addProperty(VCardProperty.createOrganization(organization, new ArrayList<>(), new ArrayList<>()));
            }
        }

        return vCard;
    }

    /**
     * Builds a new reference from the current id and lookup key on each call.
     */
    public ContactReference getReference() {
        return new ContactReference(mId, mLookupKey);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public void setLookupKey(String lookupKey) {
        mLookupKey = lookupKey;
    }

    public boolean isStarred() {
        return mStarred;
    }

    public void setStarred(boolean starred) {
        mStarred = starred;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setDisplayName(String displayName) {
        this.setNames(displayName);
    }

    /**
     * Returns the live list, so changes made through it change this contact.
     */
    public List<PhoneNumber> getNumbers() {
        return mNumbers;
    }

    /**
     * Replaces the list reference without recomputing names, so a display name that fell back to a
     * number keeps its old value.
     */
    public void setNumbers(List<PhoneNumber> numbers) {
        mNumbers = numbers;
    }

    /**
     * Appends to the current list instead of replacing it; null values are skipped.
     */
    public void setNumbersFromValues(List<String> numbers) {
        for (String number : numbers) {
            if (number != null) {
                mNumbers.add(new PhoneNumber(number));
            }
        }
    }

    public void addNumber(PhoneNumber number) {
        if (number != null) {
            mNumbers.add(number);
        }
    }

    public int getNumbersCount() {
        return mNumbers == null ? 0 : mNumbers.size();
    }

    /**
     * Drops null entries and duplicates by the entries' equals, keeping first-seen order; with
     * normalize true each value is the international form, which relies on every entry being a
     * PhoneNumber.
     */
    public List<String> getNumberValues(boolean normalize) {
        List<IContactPoint> numbers = new ArrayList<IContactPoint>();
        if (mNumbers != null) {
            for (IContactPoint number : mNumbers) {
                if (number != null && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }

        List<String> numberValues = new ArrayList<String>();
        for (IContactPoint number : numbers) {
            numberValues.add(normalize ? ((PhoneNumber) number).getInternationalValue() : number.getValue());
        }

        return numberValues;
    }

    /**
     * Returns true at the first number that PhoneNumber.sameAs matches against the given text, and
     * false if none does.
     */
    public boolean hasNumber(String number) {
       boolean found = false;

        // Compares phone numbers
        for (PhoneNumber phoneNumber : getNumbers()) {
            if(phoneNumber.sameAs(number)){
                found = true;
                break;
            }
        }

        return found;
    }

    public List<Email> getEmails() {
        return mEmails;
    }

    /**
     * Unlike getNumberValues, keeps duplicates and drops only null entries.
     */
    public List<String> getEmailValues() {
        List<String> emails = new ArrayList<String>();
        if (mEmails != null) {
            for (IContactPoint email : mEmails) {
                if (email != null) {
                    emails.add(email.getValue());
                }
            }
        }

        return emails;
    }

    public void setEmails(List<Email> emails) {
        mEmails = emails;
    }

    public void addEmail(Email email) {
        if (email != null) {
            mEmails.add(email);
        }
    }

    public int getEmailsCount() {
        return mEmails == null ? 0 : mEmails.size();
    }

    /**
     * Returns the live list, as getNumbers does.
     */
    public List<String> getOrganizations() {
        return mOrganizations;
    }

    public void setOrganizations(List<String> organizations) {
        mOrganizations = organizations;
    }

    public void addOrganization(String organization) {
        if (organization != null) {
            mOrganizations.add(organization);
        }
    }

    public Uri getCustomRingtone() {
        return mCustomRingtone;
    }

    public void setCustomRingtone(Uri customRingtone) {
        mCustomRingtone = customRingtone;
    }

    public void setNamePrefix(String prefix) {
        mNamePrefix = prefix;
    }

    public void setGivenName(String givenName) {
        mGivenName = givenName;
    }

    public void setMiddleName(String middleName) {
        mMiddleName = middleName;
    }

    public void setFamilyName(String familyName) {
        mFamilyName = familyName;
    }

    public void setNameSuffix(String suffix) {
        mNameSuffix = suffix;
    }

    /**
     * Sets display name, first name and surname together; a non-empty name is kept verbatim as the
     * display name, while the split works on a copy with collapsed whitespace.
     */
    private void setNames(String displayName) {
        // To avoid making actions with null parameters
        if (!TextUtils.isEmpty(displayName)) {
            mDisplayName = displayName;
            // A display name that is a phone number is kept whole
            boolean isNumber = PhoneNumberUtils.isValidNumber(displayName);
            if (isNumber) {
                mFirstName = displayName;
                mSurname = "";
            } else {
                // Replaces any number of whitespaces with a single one
                String normalizedName = displayName.replaceAll("\\s+", " ").trim();
                // The split only decides whether a second word exists, and the surname is
                // everything after the first space: "  Mary   Ann  Lee " gives first name "Mary"
                // and surname "Ann Lee", while a single word gives an empty surname.
                String[] names = normalizedName.split(" ");
                mFirstName = names.length > 0 ? names[0] : "";
                mSurname = names.length > 1 ? normalizedName.substring(normalizedName.indexOf(' ') + 1) : "";
            }
        } else {
            // Falls back to the raw value of the first distinct number and recurses, so a number
            // that passes isValidNumber becomes the first name with an empty surname; with no
            // numbers, or a null list, all three names become empty.
            List<String> numbers = getNumberValues(false);
            if (!numbers.isEmpty()) {
                setNames(numbers.get(0));
            } else {
                mDisplayName = "";
                mFirstName = "";
                mSurname = "";
            }
        }
    }

    /**
     * Returns true as soon as one number's capabilities report RCS; a number with no capabilities
     * counts as not RCS, and an empty list gives false.
     */
    public boolean isRcs() {
        boolean found = false;

        // Checks the cached capabilities of each phone number
        for (PhoneNumber pn : mNumbers) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(pn, false, null);
            if (capabilities != null && capabilities.isRCSe()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Same scan as isRcs, but tests the registered flag.
     */
    public boolean isRegistered() {
        boolean found = false;

        // Checks the cached capabilities of each phone number
        for (PhoneNumber pn : mNumbers) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(pn, false, null);
            if (capabilities != null && capabilities.isRegistered()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Gets the known supported native features, ie, the user knows to have a
     * capability and not the service.
     *
     * @return supported features.
     */
    public Map<String, Boolean> getNativeFeaturesSupported() {
        // Only true entries are added, so a missing key means not supported; call and SMS need at
        // least one number and a ready SIM according to ControlManager, and email needs at least
        // one address.
        Map<String, Boolean> features = new HashMap<String, Boolean>();

        if (getNumbersCount() > 0 && ControlManager.getInstance().simCardIsReady()) {
            features.put("cscall", true);
            features.put("sms", true);
        }
        if (getEmailsCount() > 0) {
            features.put("email", true);
        }

        return features;
    }

    @Override
    public String toString() {
        // Leaves out starred state, ringtone and structured name parts.
        return "id: " + mId + ", "
                + "lookupKey: " + mLookupKey + ", "
                + "displayName: " + mDisplayName + ", "
                + "numbers: " + mNumbers + ", "
                + "emails: " + mEmails + ", "
                + "organizations: " + mOrganizations;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Does not use super.clone, and the copy shares the same list objects, so a number added
        // to either contact shows in both; names are recomputed from the display name, so an empty
        // one may now fall back to a number added since.
        Contact copy = new Contact(mId, mLookupKey, mDisplayName, mNumbers, mEmails, mOrganizations);
        copy.mStarred = mStarred;
        copy.mCustomRingtone = mCustomRingtone;
        copy.mNamePrefix = mNamePrefix;
        copy.mGivenName = mGivenName;
        copy.mMiddleName = mMiddleName;
        copy.mFamilyName = mFamilyName;
        copy.mNameSuffix = mNameSuffix;
        return copy;
    }

    /**
     * Compares id, lookup key and display name with null handling, then each list by size and
     * membership in any order; starred state, ringtone and structured name parts are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Contact other = (Contact) obj;
        if (other.getId() != mId)
            return false;

        if (((other.getLookupKey() == null) && (mLookupKey != null))
                || ((mLookupKey == null) && (other.getLookupKey() != null)))
            return false;

        if (((other.getLookupKey() != null) && !other.getLookupKey().equals(mLookupKey)))
            return false;

        if (((other.getDisplayName() == null) && (mDisplayName != null))
                || ((mDisplayName == null) && (other.getDisplayName() != null)))
            return false;

        if (((other.getDisplayName() != null) && !other.getDisplayName().equals(mDisplayName)))
            return false;

        if (other.getNumbers().size() != mNumbers.size()) {
            return false;
        }
        // A null entry in this contact's list never finds a match, so it makes the contacts
        // unequal.
        for (IContactPoint pn : mNumbers) {
            // Checks if the same number is in the other contact.
            boolean hasEqual = false;
            if (pn != null) {
                for (IContactPoint pn2 : other.getNumbers()) {
                    if (pn2 != null) {
                        if (pn.equals(pn2)) {
                            hasEqual = true;
                            break;
                        }
                    }
                }
            }
            if (!hasEqual) {
                return false;
            }
        }

        if (other.getEmails().size() != mEmails.size()) {
            return false;
        }
        for (IContactPoint email : mEmails) {
            // Checks if the same email is in the other contact.
            boolean hasEqual = false;
            if (email != null) {
                for (IContactPoint email2 : other.getEmails()) {
                    if (email2 != null) {
                        if (email.equals(email2)) {
                            hasEqual = true;
                            break;
                        }
                    }
                }
            }
            if (!hasEqual) {
                return false;
            }
        }

        if (other.getOrganizations().size() != mOrganizations.size()) {
            return false;
        }
        // Organizations go through the same size-then-membership check as numbers and emails.
        for (String organizations : mOrganizations) {
            boolean hasEqual = false;
            if (organizations != null) {
                for (String organizations2 : other.getOrganizations()) {
                    if (organizations2 != null) {
                        if (organizations.equals(organizations2)) {
                            hasEqual = true;
                            break;
                        }
                    }
                }
            }
            if (!hasEqual) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR of its high and low halves, then mixes in display
        // name and lookup key with the multiplier 31.
        result = prime * result
                + (int) (mId ^ (mId >>> 32));
        result = prime * result
                + ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
        result = prime * result
                + ((mLookupKey == null) ? 0 : mLookupKey.hashCode());

        // Iterates over a copy, so entries added meanwhile don't change this pass; null entries
        // are skipped. List entries are summed, so their order doesn't count, as in equals.
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>(mNumbers);
        for (IContactPoint pn : numbers) {
            if (pn != null) {
                result += pn.hashCode();
            }
        }

        List<Email> emails = new ArrayList<Email>(mEmails);
        for (IContactPoint email : emails) {
            if (email != null) {
                result += email.hashCode();
            }
        }

        List<String> organizations = new ArrayList<String>(mOrganizations);
        for (String organization : organizations) {
            if (organization != null) {
                result += organization.hashCode();
            }
        }

        return result;
    }

    public int compareTo(Contact arg0) {
        // The comparison is made according to the contact display name.
        return ContactManager.getInstanceInternal().getCollator().compare(this.getDisplayName(), arg0.getDisplayName());
    }

    /**
     * Parcelable requires this field; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * This field order is what the Parcel constructor reads; first name and surname are not
     * written because reading recomputes them, and starred is not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mLookupKey);
        dest.writeString(mDisplayName);

        // Lists are copied into arrays so they can be written as Parcelable arrays, so each entry
        // must be Parcelable.
        Parcelable[] numbersArray = new Parcelable[mNumbers.size()];
        numbersArray = mNumbers.toArray(numbersArray);
        dest.writeParcelableArray(numbersArray, 1);

        Parcelable[] emailsArray = new Parcelable[mEmails.size()];
        emailsArray = mEmails.toArray(emailsArray);
        dest.writeParcelableArray(emailsArray, 1);

        dest.writeStringList(mOrganizations);
        dest.writeParcelable(mCustomRingtone, flags);

        dest.writeString(mNamePrefix);
        dest.writeString(mGivenName);
        dest.writeString(mMiddleName);
        dest.writeString(mFamilyName);
        dest.writeString(mNameSuffix);
    }
}
