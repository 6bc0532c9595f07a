/*
 * Java handle on a native contact address made of a label, an AddrType and a value, all read and
 * written through native accessors. The two factories build phone or email addresses from Android
 * ContactsContract type codes and convert those codes to AddrType. getAndroidType converts back
 * using the phone or email table chosen by m_contactType, a field held only on the Java side. The
 * conversion loses detail: a phone of Phone.TYPE_FAX_HOME is stored as ADDR_TYPE_OTHER and comes
 * back as Phone.TYPE_OTHER, while Phone.TYPE_FAX_WORK round-trips through ADDR_TYPE_FAX.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

public class NABContactAddr extends Native
{
	public static NABContactAddr makeNumberContactAddr(int type, String number, String label)
	{
		NABContactAddr addr = new NABContactAddr();
		// The native setters do not record whether this is a phone or an email address; setting
		// this field is what later makes getAndroidType use the phone table.
		addr.m_contactType = ContactType.CONTACT_PHONE;
		addr.setLabel(label);
		// Unknown Android codes fall to ADDR_TYPE_OTHER rather than being rejected, so any int is
		// accepted here.
		addr.setType(androidToNABPhoneType(type));
		addr.setValue(number);
		return addr;
	}

	public static NABContactAddr makeEmailContactAddr(int type, String email, String label)
	{
		NABContactAddr addr = new NABContactAddr();
		addr.m_contactType = ContactType.CONTACT_EMAIL;
		addr.setLabel(label);
		addr.setType(androidToNABEmailType(type));
		addr.setValue(email);
		return addr;
	}
	
	private static AddrType androidToNABPhoneType(int type)
	{
		AddrType ret;
		switch (type)
		{
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			ret = AddrType.ADDR_TYPE_HOME;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			ret = AddrType.ADDR_TYPE_MOBILE;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			ret = AddrType.ADDR_TYPE_WORK;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			ret = AddrType.ADDR_TYPE_FAX;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			ret = AddrType.ADDR_TYPE_OTHER;
			break;
		default:
			ret = AddrType.ADDR_TYPE_OTHER;
			break;
		}

		return ret;
	}
	
	private static AddrType androidToNABEmailType(int type)
	{
		AddrType ret;
		switch (type)
		{
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME:
			ret = AddrType.ADDR_TYPE_HOME;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK:
			ret = AddrType.ADDR_TYPE_WORK;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
			ret = AddrType.ADDR_TYPE_OTHER;
			break;
		case android.provider.ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
			ret = AddrType.ADDR_TYPE_MOBILE;
			break;
		default:
			ret = AddrType.ADDR_TYPE_OTHER;
			break;
		}
		return ret;
	}

	/**
	 * Starts from Phone.TYPE_OTHER, so ADDR_TYPE_FIXED and ADDR_TYPE_OTHER both end up there; a
	 * null type makes the switch throw NullPointerException.
	 */
	private static int nabToAndroidPhoneType(AddrType type)
	{
		int ret = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		switch (type)
		{
		case ADDR_TYPE_HOME:
			ret = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			break;
		case ADDR_TYPE_MOBILE:
			ret = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			break;
		case ADDR_TYPE_WORK:
			ret = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			break;
		case ADDR_TYPE_FAX:
			ret = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
			break;
		}
		return ret;
	}

	/**
	 * ADDR_TYPE_FAX is not listed, so a fax-typed email address reads back as Email.TYPE_OTHER, as
	 * do FIXED and OTHER.
	 */
	private static int nabToAndroidEmailType(AddrType type)
	{
		int ret = android.provider.ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
		switch (type)
		{
		case ADDR_TYPE_HOME:
			ret = android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			break;
		case ADDR_TYPE_MOBILE:
			ret = android.provider.ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			break;
		case ADDR_TYPE_WORK:
			ret = android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			break;
		}
		return ret;
	}

	public static enum AddrType
	{
		ADDR_TYPE_WORK,
		ADDR_TYPE_HOME,
		ADDR_TYPE_FAX,
		ADDR_TYPE_MOBILE,
		ADDR_TYPE_FIXED,
		ADDR_TYPE_OTHER;
		/**
		 * Maps 0 to 5 to the constants in declaration order, so the index equals ordinal(); any
		 * other value returns null instead of throwing.
		 */
		private static AddrType fromInt(int i)
		{
			AddrType ret;
			switch (i)
			{
			case 0:
				ret = AddrType.ADDR_TYPE_WORK;
				break;
			case 1:
				ret = AddrType.ADDR_TYPE_HOME;
				break;
			case 2:
				ret = AddrType.ADDR_TYPE_FAX;
				break;
			case 3:
				ret = AddrType.ADDR_TYPE_MOBILE;
				break;
			case 4:
				ret = AddrType.ADDR_TYPE_FIXED;
				break;
			case 5:
				ret = AddrType.ADDR_TYPE_OTHER;
				break;
			default:
				ret = null;
				break;
			}
			return ret;
		}
	}

	public static enum ContactType
	{
		CONTACT_PHONE, CONTACT_EMAIL;
		private static ContactType fromInt(int i)
		{
			ContactType ret;
			switch (i)
			{
			case 0:
				ret = ContactType.CONTACT_PHONE;
				break;
			case 1:
				ret = ContactType.CONTACT_EMAIL;
				break;
			default:
				ret = null;
				break;
			}
			return ret;

		}
	}

	/**
	 * Stays null for instances made by the private constructors, because only the two factories
	 * set it.
	 */
	private ContactType m_contactType;
	
	// For JNI:
	private NABContactAddr()
	{
	}
	
	// For JNI:
	private NABContactAddr(long jniRef)
	{
		super(jniRef);
	}
	
	public int getAndroidType()
	{
		int type;
		if (m_contactType == NABContactAddr.ContactType.CONTACT_PHONE)
		{
			type = nabToAndroidPhoneType(getType());
		}
		else if (m_contactType == NABContactAddr.ContactType.CONTACT_EMAIL)
		{
			type = nabToAndroidEmailType(getType());
		}
		else
		{
			// A null kind, as on instances not built by a factory, is treated as a phone address.
			type = nabToAndroidPhoneType(getType());
		}
		return type;
	}

	public int getTypeOrdinal()
	{
		// Ordinal follows declaration order, the same numbering fromInt reads: ADDR_TYPE_MOBILE
		// gives 3. A null getType result throws NullPointerException.
		return getType().ordinal();
	}

	public native String getLabel();

	public native NABContactAddr.AddrType getType();

	public native String getValue();

	/**
	 * Overrides of hooks declared by Native; both are implemented in native code.
	 */
	@Override
	protected native long jniCtor();
	@Override
	protected native void jniDtor(long instance);

	public native void setLabel(String label);

	public native void setType(NABContactAddr.AddrType type);

	public native void setValue(String value);
}
