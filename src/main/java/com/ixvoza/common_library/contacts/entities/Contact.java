package com.ixvoza.common_library.contacts.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixvoza.common_library.CommonActivityUtils;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardParam;
import com.dortatra.wcl.vcard.VCardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device contact's representation.
 */
public class Contact implements Parcelable, Comparable<Contact> {

    /**
     * Charset name attached to the formatted-name vCard property.
     */
    private final static String UTF_8 = "UTF-8";

    private long mId;

    private String mLookupKey;

    private boolean mStarred = false;

    private String mDisplayName;

    /**
     * The first name of the contact that will be used for the vCard
     */
    private String mFirstName;

    /**
     * The surname of the contact that will be used for the vCard
     */
    private String mSurname;

    /**
     * The phone numbers linked to this contact.
     */
    private List<PhoneNumber> mNumbers;

    /**
     * The emails linked to this contact.
     */
    private List<Email> mEmails;

    /**
     * The organizations linked to this contact.
     */
    private List<String> mOrganizations;
    /**
     * The custom ringtone linked to the contact.
     */
    private Uri mCustomRingtone;

    /**
     * The contact's structured name data.
     */
    private String mNamePrefix, mGivenName, mMiddleName, mFamilyName, mNameSuffix;

    /**
     * Constructor.
     */
    public Contact() {
        // No id given, so it defaults to -1. Lookup key and all name fields stay null.
        mId = -1L;
        // Copy-on-write lists can be iterated while another thread adds entries; iterators see a
        // snapshot and never throw ConcurrentModificationException.
        mNumbers = new CopyOnWriteArrayList<>();
        mEmails = new CopyOnWriteArrayList<>();
        mOrganizations = new CopyOnWriteArrayList<>();
    }

    /**
     * Constructor.
     */
    public Contact(final long id) {
        mId = id;
        mNumbers = new CopyOnWriteArrayList<>();
        mEmails = new CopyOnWriteArrayList<>();
        mOrganizations = new CopyOnWriteArrayList<>();
    }

    /**
     * Constructor.
     *
     * @param id                         The contact's id.
     * @param lookupKey                  The contact's lookup key.
     * @param displayName                The contact's display name.
     * @param numbers                    The contact's numbers.
     * @param emails                     The contact's emails.
     * @param organizations              The contact's organizations.
     */
    public Contact(final long id, @NonNull final String lookupKey, @NonNull final String displayName,
                   @NonNull final List<PhoneNumber> numbers, @NonNull final List<Email> emails, @NonNull final List<String> organizations) {
        // setNames runs before mNumbers is assigned. An empty display name therefore cannot fall
        // back to a number here and yields empty names.
        mId = id;
        mLookupKey = lookupKey;
        setNames(displayName);
        // The caller's lists are stored as given, not copied, so later changes on either side are
        // shared.
        mNumbers = numbers;
        mEmails = emails;
        mOrganizations = organizations;
    }

    /**
     * Constructor.
     *
     * @param id                         The contact's id.
     * @param lookupKey                  The contact's lookup key.
     * @param displayName                The contact's display name.
     * @param starred                    Is the contact's starred.
     */
    public Contact(final long id, @NonNull final String lookupKey, @NonNull final String displayName, final boolean starred) {
        // setNames again runs while mNumbers is still null, so an empty display name gives empty
        // names rather than the first number.
        mId = id;
        mLookupKey = lookupKey;
        setNames(displayName);
        mStarred = starred;
        mNumbers = new CopyOnWriteArrayList<>();
        mEmails = new CopyOnWriteArrayList<>();
        mOrganizations = new CopyOnWriteArrayList<>();
    }

    /**
     * Constructor.
     *
     * @param id                         The contact's id.
     * @param lookupKey                  The contact's lookup key.
     * @param displayName                The contact's display name.
     * @param starred                    Is the contact starred.
     * @param customRingtone             The contact custom ringtone.
     *
     */
    public Contact(final long id, @NonNull final String lookupKey, @NonNull final String displayName, final boolean starred, @NonNull final Uri customRingtone) {
        this(id, lookupKey, displayName, starred);
        mCustomRingtone = customRingtone;
    }

    /**
     * Constructor.
     *
     * @param in                          The Parcel.
     */
    public Contact(@NonNull final Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them. Starred is never
        // parcelled and comes back false. First name and surname are re-derived from the display
        // name.
        mId = in.readLong();
        mLookupKey = in.readString();
        setNames(in.readString());
        // The class loader of this class is needed to recreate the PhoneNumber and Email entries.
        // Each element is cast, so the array must hold only PhoneNumber objects.
        final Parcelable[] numbersTemp = in.readParcelableArray(getClass().getClassLoader());
        mNumbers = new CopyOnWriteArrayList<>();
        for (final Parcelable numberTemp : numbersTemp) {
            mNumbers.add((PhoneNumber) numberTemp);
        }
        final Parcelable[] emailsTemp = in.readParcelableArray(getClass().getClassLoader());
        mEmails = new CopyOnWriteArrayList<>();
        for (final Parcelable emailTemp : emailsTemp) {
            mEmails.add((Email) emailTemp);
        }
        mOrganizations = new CopyOnWriteArrayList<>();
        // Fills the list created just above instead of allocating a new one.
        in.readStringList(mOrganizations);
        // The ringtone may be null; writeParcelable and readParcelable carry null through.
        mCustomRingtone = in.readParcelable(Uri.class.getClassLoader());
        mNamePrefix = in.readString();
        mGivenName = in.readString();
        mMiddleName = in.readString();
        mFamilyName = in.readString();
        mNameSuffix = in.readString();
    }

    /**
     * Converts to a vCard representation.
     *
     * @return                           The vCard representation.
     * @see VCard
     */
    public VCard toVCard() {
        final VCard vCard = new VCard();

        // Missing parts count as empty and the result is trimmed. For example, first name "Ann"
        // with a null surname gives "Ann " and then "Ann".
        final String vCardName = (mFirstName != null ? mFirstName : "") + " " + (mSurname != null ? mSurname : "");
        vCard.setName(vCardName.trim());

        // Structured name parts may be null when their setters were never called.
        vCard.addProperty(VCardProperty.createName(mGivenName, mFamilyName, mMiddleName, mNamePrefix, mNameSuffix, null));

        // Store the display name too
        vCard.addProperty(new VCardProperty(VCardProperty.VCARD_FORMATTED_NAME, mDisplayName,
            Collections.singletonList(getStringFieldParam())));

        // Null entries are skipped and produce no TEL property.
        for (int i = 0; i < mNumbers.size(); i++) {
            final PhoneNumber phoneNumber = mNumbers.get(i);
            if (phoneNumber != null) {
                final List<VCardParam> params = new ArrayList<>();
                // Phone type codes map 1 to HOME, 2 to MOBILE and 3 to WORK. The email mapping
                // below uses different codes, with 2 as WORK and 4 as MOBILE, so the two switches
                // must not be merged.
                switch(phoneNumber.getType()) {
                case 1:
                    params.add(new VCardParam("HOME", VCardParam.VCardParamGroup.Type));
                    break;
                case 2:
                    params.add(new VCardParam("MOBILE", VCardParam.VCardParamGroup.Type));
                    break;
                case 3:
                    params.add(new VCardParam("WORK", VCardParam.VCardParamGroup.Type));
                    break;
                default:
                    params.add(new VCardParam("OTHER", VCardParam.VCardParamGroup.Type));
                    break;
                }
                final VCardProperty number = new VCardProperty(VCardProperty.VCARD_TELEPHONE,
                        mNumbers.get(i).getValue(), params);
                vCard.addProperty(number);
            }
        }

        // Null entries are skipped and produce no EMAIL property.
        for (int i = 0; i < mEmails.size(); i++) {
            final Email emailValue = mEmails.get(i);
            if (emailValue != null) {
                final List<VCardParam> params = new ArrayList<>();
                switch (emailValue.getType()) {
                    case 1:
                        params.add(new VCardParam("HOME", VCardParam.VCardParamGroup.Type));
                        break;
                    case 2:
                        params.add(new VCardParam("WORK", VCardParam.VCardParamGroup.Type));
                        break;
                    case 4:
                        params.add(new VCardParam("MOBILE", VCardParam.VCardParamGroup.Type));
                        break;
                    default:
                        params.add(new VCardParam("OTHER", VCardParam.VCardParamGroup.Type));
                        break;
                }
                final VCardProperty email = new VCardProperty(VCardProperty.VCARD_EMAIL,
                        emailValue.getValue(), params);
                vCard.addProperty(email);
            }
        }

        // A null first entry exports no organization, even when later entries are set.
        if (mOrganizations.size() > 0) {
            final String organization = mOrganizations.get(0);
            if (organization != null) {
                // Only the first organization is exported, without units or titles
                vCard.addProperty(VCardProperty.createOrganization(organization, new ArrayList<String>(), new ArrayList<VCardParam>()));
            }
        }

        return vCard;
    }

    /**
     * Builds a VCard parameter for a UTF-8 string field.
     */
    private VCardParam getStringFieldParam() {
        // Used only for the formatted-name property.
        return new VCardParam(UTF_8, VCardParam.VCardParamGroup.Charset);
    }

    /**
     * Getter.
     *
     * @return                           The reference to this Contact.
     */
    @NonNull public ContactReference getReference() {
        // A new reference is built from the current id and lookup key on each call, so it does not
        // follow later setId or setLookupKey calls.
        return new ContactReference(mId, mLookupKey);
    }

    /**
     * Getter.
     *
     * @return                           The contact's id.
     */
    public long getId() {
        return mId;
    }

    /**
     * Setter.
     *
     * @param id                         The contact's id.
     */
    public void setId(final long id) {
        mId = id;
    }

    /**
     * Getter.
     *
     * @return                           The contact's lookup key.
     */
    @NonNull public String getLookupKey() {
        return mLookupKey;
    }

    /**
     * Setter.
     *
     * @param lookupKey                  The contact's lookup key.
     */
    public void setLookupKey(@NonNull final String lookupKey) {
        mLookupKey = lookupKey;
    }

    /**
     * Getter.
     *
     * @return                            The contact starred boolean.
     */
    public boolean isStarred() {
        return mStarred;
    }

    /**
     * Setter.
     *
     * @param starred                  The contact's starred.
     */
    public void setStarred(final boolean starred) {
        mStarred = starred;
    }

    /**
     * Getter.
     *
     * @return                           The contact's display name.
     */
    @NonNull public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Getter.
     *
     * @return                           The contact's first name.
     */
    @NonNull public String getFirstName() {
        return mFirstName;
    }

    /**
     * Getter.
     *
     * @return                           The contact's surname.
     */
    @NonNull public String getSurname() {
        return mSurname;
    }

    /**
     * Setter.
     *
     * @param displayName                The contact's display name.
     */
    public void setDisplayName(@NonNull final String displayName) {
        // Also re-derives first name and surname, and may fall back to the first number when the
        // name is empty.
        setNames(displayName);
    }

    /**
     * Getter.
     *
     * @return                           The contact's numbers (modifiable list with corresponding types).
     */
    @NonNull public List<PhoneNumber> getNumbers() {
        return mNumbers;
    }

    /**
     * Setter.
     *
     * @param numbers                    The contact's numbers to set.
     */
    public void setNumbers(@NonNull final List<PhoneNumber> numbers) {
        // The list is stored as given. addNumber and setNumbersFromValues later add to that same
        // list.
        mNumbers = numbers;
    }

    /**
     * Adds the given phone numbers to the contact.
     *
     * @param numbers                    The list of phone numbers
     */
    public void setNumbersFromValues(@NonNull final List<String> numbers) {
        // Appends to the existing numbers rather than replacing them. Null values are skipped, and
        // duplicates are not checked here, unlike in addNumber.
        for (final String number : numbers) {
            if (number != null) {
                mNumbers.add(new PhoneNumber(number));
            }
        }
    }

    /**
     * Adds a phone number to the contact.
     *
     * @param number The phone number to add.
     */
    public void addNumber(@Nullable PhoneNumber number) {
        // Duplicates, as judged by PhoneNumber.equals, are ignored.
        if ((number != null) && !mNumbers.contains(number)) {
            mNumbers.add(number);
        }
    }

    /**
     * Getter.
     *
     * @return                           The contact's number count.
     */
    public int getNumbersCount() {
        // Guards the constructor window in which mNumbers is still null.
        return mNumbers == null ? 0 : mNumbers.size();
    }

    /**
     * Getter of the list of contact's numbers in string format (i.e. list of raw numbers without type descriptors).
     *
     * @param normalize                  Boolean indicating whether the contact's numbers should be returned in their international form.
     *
     * @return                           Contact's numbers as a list of raw strings.
     */
    @NonNull public List<String> getNumberValues(final boolean normalize) {

        // Generate a unique list of numbers and if a number is found more than once, we just pick one of them.
        final List<IContactPoint> numbers = new ArrayList<>();
        // mNumbers is still null when setNames runs from some constructors. This guard keeps those
        // constructors from throwing.
        if (mNumbers != null) {
            for (final IContactPoint number : mNumbers) {
                if (number != null) {
                    // The first occurrence is kept and order is preserved. For example, [A, B, A]
                    // becomes [A, B].
                    if (!numbers.contains(number)) { // Number not yet present in the list, add it.
                        numbers.add(number);
                    }
                }
            }
        }

        final List<String> numberValues = new ArrayList<>();
        for (final IContactPoint number : numbers) {
            numberValues.add(normalize ? number.getInternationalValue() : number.getValue());
        }

        return numberValues;
    }

    /**
     * Check if a phone number is present in the contact numbers or not
     *
     * @param number    The phone number we look for
     * @return true if the given number is present in the contact numbers
     */
    public boolean hasNumber(@NonNull final String number) {
        // Matching uses sameAs, not equals, and returns on the first hit.
        for (final IContactPoint phoneNumber : getNumbers()) {
            if (phoneNumber.sameAs(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter.
     *
     * @return                           The contact's emails (modifiable list with corresponding types).
     */
    @NonNull public List<Email> getEmails() {
        return mEmails;
    }

    /**
     * Getter.
     *
     * @return                           The contact's email values.
     */
    @NonNull public List<String> getEmailValues() {
        final List<String> emails = new ArrayList<>();
        if (mEmails != null) {
            for (final IContactPoint email : mEmails) {
                if (email != null) {
                    emails.add(email.getValue());
                }
            }
        }
        return emails;
    }

    /**
     * Setter.
     *
     * @param emails                     The contact's emails to set.
     */
    public void setEmails(@NonNull final List<Email> emails) {
        mEmails = emails;
    }

    /**
     * Adds an email to the contact.
     *
     * @param email                      The email of the contact.
     */
    public void addEmail(@Nullable final Email email) {
        // Unlike addNumber, duplicates are not filtered.
        if (email != null) {
            mEmails.add(email);
        }
    }

    /**
     * Getter.
     *
     * @return                           The contact's email count.
     */
    public int getEmailsCount() {
        return mEmails == null ? 0 : mEmails.size();
    }

    /**
     * Getter.
     *
     * @return                           The contact's organizations (modifiable list).
     */
    @NonNull public List<String> getOrganizations() {
        return mOrganizations;
    }

    /**
     * Setter.
     *
     * @param organizations              The contact's organizations to set.
     */
    public void setOrganizations(@NonNull final List<String> organizations) {
        mOrganizations = organizations;
    }

    /**
     * Adds an organization to the contact.
     *
     * @param organization                      The organization of the contact.
     */
    public void addOrganization(@Nullable final String organization) {
        // Unlike addNumber, duplicates are not filtered.
        if (organization != null) {
            mOrganizations.add(organization);
        }
    }

    /**
     * Getter.
     *
     * @return                           The contact's ringtone.
     */
    @Nullable public Uri getCustomRingtone() {
        return mCustomRingtone;
    }

    /**
     * Setter.
     *
     * @param customRingtone                The contact's ringtone.
     */
    public void setCustomRingtone(@Nullable final Uri customRingtone) {
        this.mCustomRingtone = customRingtone;
    }

    /**
     * Sets the prefix name of the contact.
     *
     * @param prefix  The prefix to set.
     */
    public void setNamePrefix(@Nullable final String prefix) {
        mNamePrefix = prefix;
    }

    /**
     * Sets the given name of the contact.
     *
     * @param givenName  The given name to set.
     */
    public void setGivenName(@Nullable final String givenName) {
        mGivenName = givenName;
    }

    /**
     * Sets the name of the middle name of the contact.
     *
     * @param middleName  The middle name to set.
     */
    public void setMiddleName(@Nullable final String middleName) {
        mMiddleName = middleName;
    }

    /**
     * Sets the name of the family name of the contact.
     *
     * @param familyName  The family name to set.
     */
    public void setFamilyName(@Nullable final String familyName) {
        mFamilyName = familyName;
    }

    /**
     * Sets the suffix name of the contact.
     *
     * @param suffix  The suffix to set.
     */
    public void setNameSuffix(@Nullable final String suffix) {
        mNameSuffix = suffix;
    }

    /**
     * Sets up the name fields, in case there is a number as a name we presume it's first name is that number and the contact's surname is empty.
     *
     * @param displayName                The display name.
     */
    private void setNames(@NonNull final String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            mDisplayName = displayName;

            // A name that is a valid number becomes the whole first name, with an empty surname.
            if (PhoneNumberUtils.isValidNumber(displayName)) {
               mFirstName = displayName;
               mSurname = "";
            } else {
                // Whitespace runs are collapsed before splitting. "  Mary  Ann Smith " becomes
                // "Mary Ann Smith", with first name "Mary" and surname "Ann Smith". A
                // whitespace-only name keeps the raw display name but gives empty first name and
                // surname.
                final String normalizedName = displayName.replaceAll("\\s+", " ").trim();
                final String[] names = normalizedName.split(" ");
                mFirstName = names.length > 0 ? names[0] : "";
                // The surname is everything after the first space, so it can hold several words.
                mSurname = names.length > 1 ? normalizedName.substring(normalizedName.indexOf(' ') + 1) : "";
            }
        } else {
            // With no display name, the first unnormalized number is used as the name and goes
            // through the same rules.
            final List<String> numbers = getNumberValues(false);
            if (!numbers.isEmpty()) {  //we have no display name set but we have at least one number
                setNames(numbers.get(0));
            } else {
                mDisplayName = "";
                mFirstName = "";
                mSurname = "";
            }
        }
    }

    /**
     * Checks if this contact is RCS or not
     *
     * @return true if this contact is RCS, false otherwise;
     */
    public boolean isRcs() {
        // Depends on the contacts API from CommonActivityUtils being available at call time.
        return CommonActivityUtils.getContactsAPI().isRcs(this);
    }


    /**
     * Checks if this contact is registered or not
     *
     * @return true if this contact is registered, false otherwise;
     */
    public boolean isRegistered() {
        return CommonActivityUtils.getContactsAPI().isRegistered(this);
    }


    @Override public String toString() {
        return "id: " + mId
                + ", lookupKey: " + mLookupKey
                + ", displayName: " + mDisplayName
                + ", numbers: " + mNumbers
                + ", emails: " + mEmails
                + ", organizations: " + mOrganizations;
    }

    @Override protected Object clone() throws CloneNotSupportedException {
        // Shallow: the clone shares the same number, email and organization lists. Starred,
        // ringtone and structured name parts are not carried over. Since super.clone() is never
        // called, this never throws CloneNotSupportedException.
        return new Contact(mId, mLookupKey, mDisplayName, mNumbers, mEmails, mOrganizations);
    }

    /**
     * Compares id, lookup key, display name, and the number, email and organization lists by size
     * and membership, ignoring order. Starred, ringtone and name parts are not compared.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        final Contact other = (Contact) obj;
        if (other.getId() != mId) {
            return false;
        }

        if (((other.getLookupKey() == null) && (mLookupKey != null))
                || ((mLookupKey == null) && (other.getLookupKey() != null))
                || ((other.getLookupKey() != null) && !other.getLookupKey().equals(mLookupKey))) {
            return false;
        }

        if (((other.getDisplayName() == null) && (mDisplayName != null))
            || ((mDisplayName == null) && (other.getDisplayName() != null))
            || ((other.getDisplayName() != null) && !other.getDisplayName().equals(mDisplayName))) {
            return false;
        }

        if(other.getNumbers().size() != mNumbers.size()) {
            return false;
        }

        for (final IContactPoint pn : mNumbers) {
            boolean same = false;
            // A null entry on this side never matches, so the contacts compare unequal.
            if (pn != null) {
                for (final IContactPoint onePn : other.getNumbers()) {
                    if ((onePn != null) && pn.equals(onePn)) {
                        same = true;
                        break;
                    }
                }
            }
            if (!same) {
                return false;
            }
        }

        if(other.getEmails().size() != mEmails.size()) {
            return false;
        }

        for (final IContactPoint email : mEmails) {
            boolean same = false;
            if (email != null) {
                for (final IContactPoint oneEmail : other.getEmails()) {
                    if ((oneEmail != null) && email.equals(oneEmail)) {
                        same = true;
                        break;
                    }
                }
            }
            if (!same) {
                return false;
            }
        }

        if(other.getOrganizations().size() != mOrganizations.size()) {
            return false;
        }

        for (final String organization : mOrganizations) {
            boolean same = false;
            if (organization != null) {
                for (final String oneOrganization : other.getOrganizations()) {
                    if ((oneOrganization != null) && organization.equals(oneOrganization)) {
                        same = true;
                        break;
                    }
                }
            }
            if (!same) {
                return false;
            }
        }
        return true;
    }

    @Override public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does. For id 5 this gives 5,
        // and the starting value is 31 + 5 = 36.
        int hashCode = 31 + (int)(mId ^ (mId >>> 32));
        hashCode = 31 * hashCode + (mDisplayName == null ? 0 : mDisplayName.hashCode());
        hashCode = 31 * hashCode + (mLookupKey != null ? mLookupKey.hashCode() : 0);
        // Iterates over a set copy of the list rather than the field itself, summing so order is ignored.
        final Set<PhoneNumber> numbers = new HashSet<>(mNumbers);
        for (final IContactPoint pn : numbers) {
            if (pn != null) {
                hashCode += pn.hashCode();
            }
        }
        final Set<Email> emails = new HashSet<>(mEmails);
        for (final IContactPoint email : emails) {
            if (email != null) {
                hashCode += email.hashCode();
            }
        }
        final Set<String> organizations = new HashSet<>(mOrganizations);
        for (final String organization : organizations) {
            if (organization != null) {
                hashCode += organization.hashCode();
            }
        }
        return hashCode;
    }

    // Implementation of java.lang.Comparable

    @Override public int compareTo(@NonNull final Contact contact) {
        // Ordering is defined by the contacts API's compare, not by the fields of this class.
        return CommonActivityUtils.getContactsAPI().compare(this, contact);
    }

    // Implementation of Creator interface

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    // Implementation of android.os.Parcelable

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor. Starred, first name and surname are not
     * written.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mLookupKey);
        dest.writeString(mDisplayName);
        final Parcelable[] numbersArray = new Parcelable[mNumbers.size()];
        final Parcelable[] numbersArray1 = mNumbers.toArray(numbersArray);
        dest.writeParcelableArray(numbersArray1, 1);
        final Parcelable[] emailsArray = new Parcelable[mEmails.size()];
        final Parcelable[] emailsArray1 = mEmails.toArray(emailsArray);
        dest.writeParcelableArray(emailsArray1, 1);
        dest.writeStringList(mOrganizations);
        dest.writeParcelable(mCustomRingtone, flags);
        dest.writeString(mNamePrefix);
        dest.writeString(mGivenName);
        dest.writeString(mMiddleName);
        dest.writeString(mFamilyName);
        dest.writeString(mNameSuffix);
    }
}
