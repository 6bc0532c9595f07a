package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.Date;
import java.util.List;

/**
 * The Network Address Book contact information (phone, provider address and details).
 */
@SuppressWarnings("JniMissingFunction")
public class NABContact extends Native
{
	/** @exclude */
	public NABContact()
	{
	}

	/**
	 * Wraps an existing handle instead of building a new object. Being private, it can only be
	 * reached from this class, through JNI, or by reflection.
	 */
	private NABContact(long handle)
	{
		super(handle);
	}

	/**
	 * Unique identifier corresponding to a particular Network Address Book contact.
	 */
	public native int getId();

	/**
	 * Sets the id.
	 * @param id The Network Address Book id.
	 */
	public native void setId(int id);

	/**
	 * Whether this contact is the user's own profile.
	 */
	public native boolean getIsMyProfile();

	/**
	 * Sets the isMyProfile flag.
	 * @param isMyProfile The isMyProfile flag.
	 */
	public native void setIsMyProfile(boolean isMyProfile);

	/**
	 * Gets the starred flag.
	 * @return Whether to star the contact or not.
	 */
	public native boolean getStarred();

	/**
	 * Sets the starred flag.
	 * @param starred The starred flag.
	 */
	public native void setStarred(boolean starred);

	/**
	 * Gets the first name of the contact.
	 * @return The contact's forename. See {@link #setFirstName(String)} for details.
	 */
	public native String getFirstName();

	/**
	 * Sets the forename of the contact.
	 * @param name The forename of the contact.
	 */
	public native void setFirstName(String name);

	/**
	 * Gets the surname of the contact.
	 * @return The contact's surname. See {@link #setSurname(String)} for details.
	 */
	public native String getSurname();

	/**
	 * Sets the surname of the contact.
	 * @param name The surname of the contact.
	 */
	public native void setSurname(String name);

	/**
	 * Gets the display name of the contact.
	 * @return The display name of the contact. See {@link #setDisplayName(String)} for details.
	 */
	public native String getDisplayName();

	/**
	 * Sets the display name of the contact, as returned by the method {@link #getDisplayName()}.
	 * @param name The display name of the contact.
	 */
	public native void setDisplayName(String name);

	/**
	 * Gets all the phone numbers of the contact.
	 * @return The list of the phone numbers associated to the contact.
	 */
	public native List<NABContactAddr> getNumbers();

	/**
	 * Sets all the phone numbers of the contact.
	 * @param numbers All the contact's numbers.
	 */
	public native void setNumbers(List<NABContactAddr> numbers);

	/**
	 * Gets all the email addresses of the contact.
	 * @return The list of email addresses related to the contact.
	 */
	public native List<NABContactAddr> getEmails();

	/**
	 * Sets all the email addresses of the contact.
	 * @param addresses The email addresses to set for the contact.
	 */
	public native void setEmails(List<NABContactAddr> addresses);

	/**
	 * Gets the account id of the contact.
	 * @return The account id.
	 */
	public native int getAccId();

	/**
	 * Gets all the organizations the contact belongs to.
	 * @return The list of organizations associated to the contact.
	 */
	public native List<String> getOrganizations();

	/**
	 * Sets all the organizations the contact belongs to.
	 * @param organizations All the contact's organizations to set.
	 */
	public native void setOrganizations(List<String> organizations);

	/**
	 * Gets the picture path for the contact.
	 * @return The path of the image to associate with the contact. See {@link #setPicturePath(FileStorePath)} for details.
	 */
	public native FileStorePath getPicturePath();

	/**
	 * Sets the picture path for the contact.
	 * @param path the address of the image AFTER it has been added to the FileStore.
	 */
	public native void setPicturePath(FileStorePath path);

	/**
	 * Gets the last update time of the contact.
	 *
	 * @return The last update time.
	 */
	public native Date getTimestamp();

	/** @exclude */
	public native void setTimestamp(Date ts);

	/** @exclude */
	@Override
	protected native long jniCtor();

	/** @exclude */
	@Override
	protected native void jniDtor(long handle);
}
