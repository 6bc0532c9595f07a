/*
 * Holds a mutable snapshot of one SIM slot: identifiers, country and network codes, SIM type and
 * state, carrier name, radio type and a metadata map. Setters store values as given, with no
 * validation. Equality and hashing use the same set of fields, so an instance held as a map key or
 * set member must not be changed while stored. The nested enums turn integer codes into constants
 * through fromInt and return null for unknown codes.
 */
package com.dortatra.wcl.sdk.platform.device.data;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashMap;

public class SIMSlotInfo {

	public static final int INVALID_SLOT_ID = -1;
	/**
	 * Negative like INVALID_SLOT_ID but distinct from it, so the two sentinels can be told apart.
	 */
	public static final int USER_PROMPTED_SLOT_ID = -2;

	/**
	 * The defaults describe an empty slot: invalid id, unknown type, absent state, no radio and an
	 * empty metadata map.
	 */
	private int mSlotId = INVALID_SLOT_ID;
	private String mId = null;
	private String mMCC = null; // SIM Country
	private String mMNC = null;
	private String mIMEI = null;
	private String mIMSI = null;
	private SIMType mType = SIMType.TYPE_UNKNOWN;
	private String mMSISDN = null;
	private String mNetworkMCC = null; // Network Country
	private SIMState mState = SIMState.STATE_ABSENT;
	private String mCarrierName = null;
	private @RadioType int mRadioType = RadioType.NONE;
	/**
	 * Never null, because setMetadata replaces null with a new empty map, and equals and hashCode
	 * rely on that.
	 */
	private HashMap<MetadataType, String> mMetadata = new HashMap<SIMSlotInfo.MetadataType, String>();

	public static enum SIMState {
		STATE_ABSENT, STATE_READY, STATE_NOT_READY;

		/**
		 * Codes 0 to 2 map to the constants in order, and any other value yields null.
		 */
		public static SIMState fromInt(int i) {
			switch (i) {
			case 0:
				return STATE_ABSENT;
			case 1:
				return STATE_READY;
			case 2:
				return STATE_NOT_READY;
			}
			return null;
		}
	}

	public static enum SIMType {
		TYPE_UNKNOWN,
		TYPE_HARD_SIM,
		TYPE_SOFT_SIM,
		TYPE_GHOST_SIM;

		/**
		 * Codes 0 to 3 map in declaration order; other values yield null, not TYPE_UNKNOWN.
		 */
		public static SIMType fromInt(int i) {
			switch (i) {
			case 0:
				return TYPE_UNKNOWN;
			case 1:
				return TYPE_HARD_SIM;
			case 2:
				return TYPE_SOFT_SIM;
			case 3:
				return TYPE_GHOST_SIM;
			}
			return null;
		}
	}

	public static enum MetadataType {
		METADATA_TYPE_SERVICE;

		private static MetadataType fromInt(int i) {
			switch (i) {
			case 0:
				return METADATA_TYPE_SERVICE;
			}
			return null;
		}
	}

	/**
	 * Int constants used in place of an enum. The annotation marks int fields and parameters that
	 * should hold one of them, and it is kept only in class files, not at runtime.
	 */
	@Retention(RetentionPolicy.CLASS)
	public @interface RadioType {
		int NONE = 0;
		int GSM = 1;
		int CDMA = 2;
		int SIP = 3;
		int UNKNOWN = 4;
	}

	public SIMSlotInfo() {
	}

	public int getSlotId() {
		return mSlotId;
	}

	public void setSlotId(int slot) {
		this.mSlotId = slot;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getMCC() {
		return mMCC;
	}

	public void setMCC(String mcc) {
		this.mMCC = mcc;
	}

	public String getMNC() {
		return mMNC;
	}

	public void setMNC(String mnc) {
		this.mMNC = mnc;
	}

	public String getIMEI() {
		return mIMEI;
	}

	public void setIMEI(String imei) {
		this.mIMEI = imei;
	}

	public String getIMSI() {
		return mIMSI;
	}

	public void setIMSI(String imsi) {
		this.mIMSI = imsi;
	}

	public SIMType getType() {
		return mType;
	}

	public void setType(SIMType type) {
		this.mType = type;
	}

	public String getMSISDN() {
		return mMSISDN;
	}

	public void setMSISDN(String msisdn) {
		this.mMSISDN = msisdn;
	}

	public String getNetworkMCC() {
		return mNetworkMCC;
	}

	public void setNetworkMCC(String mcc) {
		this.mNetworkMCC = mcc;
	}

	public @RadioType int getRadioType() {
		return mRadioType;
	}

	public void setRadioType(@RadioType int radioType) {
		this.mRadioType = radioType;
	}

	public SIMState getState() {
		return mState;
	}

	public void setState(SIMState state) {
		this.mState = state;
	}

	public String getCarrierName() {
		return mCarrierName;
	}

	public void setCarrierName(String carrierName) {
		this.mCarrierName = carrierName;
	}

	/**
	 * Returns the live map, so changes made through it alter this object's equality and hash.
	 */
	public HashMap<MetadataType, String> getMetadata() {
		return mMetadata;
	}

	/**
	 * Stores the caller's map itself rather than a copy; null resets the field to an empty map.
	 */
	public void setMetadata(HashMap<MetadataType, String> metadata) {
		if (metadata != null) {
			this.mMetadata = metadata;
		} else {
			this.mMetadata = new HashMap<SIMSlotInfo.MetadataType, String>();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Routes to the typed overload. A null argument fails instanceof and returns false.
		if (obj instanceof SIMSlotInfo) {
			return equals((SIMSlotInfo) obj);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { mSlotId, mId, mMCC, mNetworkMCC, mMNC, mIMEI, mIMSI,
				mType, mMSISDN, mState, mCarrierName, mMetadata });
	}

	public boolean equals(SIMSlotInfo simSlotInfo) {
		if (simSlotInfo == null) {
			return false;
		}

		// TextUtils.equals treats two null strings as equal, so fields that are unset on both
		// sides match; the enums compare by identity.
		return mSlotId == simSlotInfo.mSlotId
				&& TextUtils.equals(mId, simSlotInfo.mId)
				&& TextUtils.equals(mMCC, simSlotInfo.mMCC)
				&& TextUtils.equals(mNetworkMCC, simSlotInfo.mNetworkMCC)
				&& TextUtils.equals(mMNC, simSlotInfo.mMNC)
				&& TextUtils.equals(mIMEI, simSlotInfo.mIMEI)
				&& TextUtils.equals(mIMSI, simSlotInfo.mIMSI)
				&& mType == simSlotInfo.mType
				&& TextUtils.equals(mMSISDN, simSlotInfo.mMSISDN)
				&& mState == simSlotInfo.mState
				&& TextUtils.equals(mCarrierName, simSlotInfo.mCarrierName)
				&& mMetadata.equals(simSlotInfo.mMetadata);
	}

	@Override
	public String toString() {

		// Prints only the slot id, id, MCC, MNC, IMEI, IMSI, network MCC, type and state; MSISDN,
		// carrier name, radio type and metadata are left out.
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("slotId").append("=").append(mSlotId);
		builder.append("; id").append("=").append(mId);
		builder.append("; mcc").append("=").append(mMCC);
		builder.append("; mnc").append("=").append(mMNC);
		builder.append("; imei").append("=").append(mIMEI);
		builder.append("; imsi").append("=").append(mIMSI);
		builder.append("; networkMcc").append("=").append(mNetworkMCC);
		builder.append("; type").append("=").append(mType);
		builder.append("; state").append("=").append(mState);
		builder.append("]");
		return builder.toString();
	}
}
