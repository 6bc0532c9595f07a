package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.MmsConfig;
import com.dortatra.wcl.sdk.mms.entities.MmsSettings;
import com.dortatra.wcl.sdk.mms.module.MmsModule;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.database.sqlite.SqliteWrapper;
import wit.android.provider.Telephony;

/**
 * Connection settings for one MMS transaction, resolved once at construction and passed between
 * components as a Parcelable.
 */
public class TransactionSettings implements Parcelable
{

	//----------------------------------------------------------------------
	// CONSTANTS
	//----------------------------------------------------------------------

	private static final boolean DEBUG = true;

	private static final boolean LOCAL_LOGV = true;

	private static final String TAG = "COMLib.TransactionSettings";

	/**
	 * Columns read from the APN table.
	 */
	private static final String[] APN_PROJECTION = { "type", // 0
			"mmsc", // 1
			"mmsproxy", // 2
			"mmsport", // 3
	};

	/**
	 * These indexes must follow the order of APN_PROJECTION; reordering the projection without
	 * updating them reads the wrong columns.
	 */
	private static final int COLUMN_TYPE = 0;
	private static final int COLUMN_MMSC = 1;
	private static final int COLUMN_MMSPROXY = 2;
	private static final int COLUMN_MMSPORT = 3;

	private static final String APN_TYPE_ALL = "*";
	private static final String APN_TYPE_DEFAULT = "default";
	private static final String APN_TYPE_MMS = "mms";

	/**
	 * Creator of the Parcelable
	 */
	public final static Parcelable.Creator<TransactionSettings> CREATOR = new Parcelable.Creator<TransactionSettings>()
	{
		@Override
		public TransactionSettings createFromParcel(Parcel source)
		{
			return new TransactionSettings(source);
		}

		@Override
		public TransactionSettings[] newArray(int size)
		{
			return new TransactionSettings[size];
		}
	};

	//----------------------------------------------------------------------
	// MEMBERS
	//----------------------------------------------------------------------

	/**
	 * The SQLite wrapper instance
	 */
	private final ISqliteWrapper mSqliteWrapper;

	/**
	 * The MMS service center to use.
	 */
	private String mServiceCenter;

	/**
	 * The MMS proxy to use.
	 */
	private String mProxyAddress;

	/**
	 * The MMSC proxy port to use.
	 */
	private int mProxyPort = -1;

	/**
	 * MMSC proxy user
	 */
	private String mProxyUsr;

	/**
	 * MMSC proxy password
	 */
	private String mProxyPwd;

	/**
	 * The URL prefix to replace in notifications.
	 */
	private String mNotificationIndUrlPrefixToReplace;

	/**
	 * The URL prefix replacement value.
	 */
	private String mNotificationIndUrlReplacementPrefix;

	/**
	 * Create a TransactionSettings object taking the options from the user
	 * settings, the module settings or the database.
	 * 
	 * @param context
	 *            The context
	 */
	public TransactionSettings(Context context, MmsModule module, String apnName, int subId)
	{
		// Sources are tried in a fixed order: user settings, then valid module settings for subId,
		// then the current APN table, then the global settings as the last fallback.
		mSqliteWrapper = new SqliteWrapper();

		// check use of user settings
		if (COMLibApp.getGlobalSettings().isMmsUserSettingsActive()) {

			mServiceCenter = COMLibApp.getGlobalSettings().getMmscUrl();
			mProxyAddress = COMLibApp.getGlobalSettings().getMmsProxyHost();
			mProxyPort = COMLibApp.getGlobalSettings().getMmsProxyPort();

			ReportManagerAPI.info(TAG, "TransactionSettings | using user defined mms settings | mmsc="
					+ mServiceCenter + " | proxy=" + mProxyAddress + " | proxyport=" + mProxyPort);

		}
		else { // try to use remote settings

			// try module settings
			MmsSettings mmsSettings = module.getMmscSettings(subId);
			// Only valid module settings supply proxy credentials and the notification URL
			// prefixes; every other path leaves them null and mProxyPort may stay -1.
			if (mmsSettings.isValid()) {

				mServiceCenter = mmsSettings.getUrl();
				mProxyAddress = mmsSettings.getProxyHost();
				mProxyPort = mmsSettings.getProxyPort();
				mProxyUsr = mmsSettings.getProxyUsr();
				mProxyPwd = mmsSettings.getProxyPwd();
				mNotificationIndUrlPrefixToReplace = mmsSettings.getNotificationIndUrlPrefixToReplace();
				mNotificationIndUrlReplacementPrefix = mmsSettings.getNotificationIndUrlReplacementPrefix();

				ReportManagerAPI.info(TAG, "TransactionSettings | using remote mms settings | mmsc="
						+ mServiceCenter + " | proxy=" + mProxyAddress + " | proxyport=" + mProxyPort
						+ " | proxyusr=" + mProxyUsr + " | notificationIndUrlTextToReplace="
						+ mNotificationIndUrlPrefixToReplace + " | notificationIndUrlReplacementText="
						+ mNotificationIndUrlReplacementPrefix);
			}
			else { // try to use local settings

				// The APN search runs only while mServiceCenter is still null, which the loop
				// inside depends on.
				boolean foundApn = getSettingsFromPhone(context, apnName);

				if (!foundApn) {
					// On false, all three values are overwritten, so any partial values read from
					// an APN row with an empty mmsc are discarded.
					mServiceCenter = COMLibApp.getGlobalSettings().getMmscUrl();
					mProxyAddress = COMLibApp.getGlobalSettings().getMmsProxyHost();
					mProxyPort = COMLibApp.getGlobalSettings().getMmsProxyPort();
				}

				ReportManagerAPI.info(TAG, "TransactionSettings | using local mms settings | foundApn="
						+ foundApn + " | mmsc=" + mServiceCenter + " | proxy=" + mProxyAddress
						+ " | proxyport=" + mProxyPort);
			}
		}

	}

	/**
	 * Create a single TransactionSettings object taking the options from
	 * parameters
	 * 
	 * @param mmscUrl
	 *            the mmsc of the mms service
	 * @param proxyAddr
	 *            the proxy address to use
	 * @param proxyPort
	 *            the proxy port to use
	 */
	public TransactionSettings(String mmscUrl, String proxyAddr, int proxyPort)
	{
		// Credentials and URL prefixes stay null with this constructor.
		mProxyPort = proxyPort;
		mServiceCenter = mmscUrl;
		mProxyAddress = proxyAddr;
		mSqliteWrapper = new SqliteWrapper();
	}

	/**
	 * Construct the object from a parcel.
	 * 
	 * @param in
	 *            the source parcel
	 */
	protected TransactionSettings(Parcel in)
	{
		mSqliteWrapper = new SqliteWrapper();
		// Fields must be read in exactly the order writeToParcel writes them; a mismatch shifts
		// every later value.
		mProxyPort = in.readInt();
		mProxyUsr = in.readString();
		mProxyPwd = in.readString();
		mServiceCenter = in.readString();
		mProxyAddress = in.readString();
		mNotificationIndUrlPrefixToReplace = in.readString();
		mNotificationIndUrlReplacementPrefix = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Keep this order in step with the Parcel constructor.
		dest.writeInt(mProxyPort);
		dest.writeString(mProxyUsr);
		dest.writeString(mProxyPwd);
		dest.writeString(mServiceCenter);
		dest.writeString(mProxyAddress);
		dest.writeString(mNotificationIndUrlPrefixToReplace);
		dest.writeString(mNotificationIndUrlReplacementPrefix);
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	/**
	 * Load the recommended settings from the database.
	 */
	private boolean getSettingsFromPhone(Context context, String apnName)
	{

		boolean result = false;

		// check config type
		if (MmsConfig.getMmsConfigType() == 1) {
			// Config type 1 skips the APN table entirely; the caller then falls back to the global
			// settings.
			return result;
		}

		String where = null;
		String[] whereArgs = null;

		// With a null apnName there is no filter, so every row of the current carrier is scanned.
		if (apnName != null) {
			where = "apn=?";
			whereArgs = new String[] { apnName };
		}

		Cursor apnCursor = null;
		try {
			apnCursor = mSqliteWrapper.query(context, context.getContentResolver(),
					Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), APN_PROJECTION,
					where, whereArgs, null);
		}
		catch (Exception e) {
		}

		// A failed query is swallowed and reported the same way as finding no APN.
		if (apnCursor == null) {
			return result;
		}

		try {

			boolean foundValidApn = false;

			// Stops at the first MMS-capable row with a non-empty mmsc. Rows with an empty mmsc
			// still mark foundValidApn, and later rows overwrite their proxy values.
			while (apnCursor.moveToNext() && TextUtils.isEmpty(mServiceCenter)) {

				String type = apnCursor.getString(COLUMN_TYPE);

				// Rows typed empty, "default" or "*" also qualify.
				if (isValidApnType(type, APN_TYPE_MMS)) {

					foundValidApn = true;

					mServiceCenter = apnCursor.getString(COLUMN_MMSC);
					mProxyAddress = apnCursor.getString(COLUMN_MMSPROXY);

					// The port is read only when a proxy is present. Otherwise mProxyPort keeps
					// -1, or the value from an earlier row.
					if (isProxySet()) {
						String portString = apnCursor.getString(COLUMN_MMSPORT);
						try {
							mProxyPort = Integer.parseInt(portString);
						}
						catch (NumberFormatException nfe) {
							// An unparsable port is only logged, and the previous port value is
							// kept.
							ReportManagerAPI.error(TAG, "MMS | Bad port number format: " + portString, nfe);
						}
					}
				}

			}

			// A matching row whose mmsc is blank or whitespace-only still yields false.
			result = (foundValidApn && (mServiceCenter != null) && (mServiceCenter.trim().length() != 0));

		}
		finally {
			// Closed in finally so the cursor is released even if a column read throws.
			apnCursor.close();
		}

		return result;
	}

	/**
	 * Get the MMS service center to use.
	 * 
	 * @return the url of the MMS server
	 */
	public String getMmscUrl()
	{
		return mServiceCenter;
	}

	/**
	 * Get the proxy address to use.
	 * 
	 * @return the proxy address
	 */
	public String getProxyAddress()
	{
		return mProxyAddress;
	}

	/**
	 * Get the proxy port to use.
	 * 
	 * @return the proxy port
	 */
	public int getProxyPort()
	{
		return mProxyPort;
	}

	/**
	 * Check whether a proxy is set up.
	 * 
	 * @return <code>true</code> if a proxy has been defined
	 */
	public boolean isProxySet()
	{
		// A whitespace-only address counts as no proxy.
		return mProxyAddress != null && mProxyAddress.trim().length() != 0;
	}

	/**
	 * @return the mmsc proxy user
	 */
	String getProxyUsr()
	{
		return mProxyUsr;
	}

	/**
	 * @return the mmsc proxy password
	 */
	String getProxyPwd()
	{
		return mProxyPwd;
	}

	/**
	 * Check whether the APN type matches the request type.
	 * 
	 * @param types
	 *            the APN types from the APN database table
	 * @param requestType
	 *            the requested APN type
	 * @return <code>true</code> if there is a match
	 */
	private static boolean isValidApnType(String types, String requestType)
	{
		// If APN type is unspecified, assume APN_TYPE_ALL.
		if (TextUtils.isEmpty(types)) {
			// A null or empty type list matches any requested type.
			return true;
		}

		for (String t : types.split(",")) {
			// Tokens are lowercased but requestType is not, so it must be given in lowercase. For
			// example, "MMS,supl" matches "mms".
			if (t.trim().toLowerCase().equals(requestType)) {
				return true;
			}
		}

		// These types also serve MMS. For example, "default,supl" is accepted for "mms".
		for (String t : types.split(",")) {

			t = t.trim().toLowerCase();

			if (t.equals(APN_TYPE_DEFAULT)) {
				return true;
			}
			else if (t.equals(APN_TYPE_ALL)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the URL prefix to replace in notifications
	 * 
	 * @return the prefix of the urls to replace
	 */
	String getNotificationIndUrlPrefixToReplace()
	{
		return mNotificationIndUrlPrefixToReplace;
	}

	/**
	 * Get the replacement prefix
	 * 
	 * @return the replacement prefix
	 */
	String getNotificationIndUrlReplacementPrefix()
	{
		return mNotificationIndUrlReplacementPrefix;
	}

	@Override
	public String toString()
	{
		// The proxy user and password are left out, so this string can be logged.
		final StringBuilder sb = new StringBuilder("TransactionSettings{");
		sb.append("mServiceCenter='").append(mServiceCenter).append('\'');
		sb.append(", mProxyAddress='").append(mProxyAddress).append('\'');
		sb.append(", mProxyPort=").append(mProxyPort);
		sb.append(", mNotificationIndUrlPrefixToReplace=").append(mNotificationIndUrlPrefixToReplace);
		sb.append(", mNotificationIndUrlReplacementPrefix=").append(mNotificationIndUrlReplacementPrefix);
		sb.append('}');
		return sb.toString();
	}
}
