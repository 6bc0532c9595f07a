/*
 * Exposes telephony queries per SIM slot, with slot-less overloads, covering network type and
 * operator, SIM state, roaming, phone type, identifiers such as IMEI, IMSI and MSISDN, MCC and
 * MNC, cell data, and call and data state. Callers can find a slot from an intent slot, an IMSI or
 * a SIM serial number. They can also register listeners for SIM slot changes and forward
 * PhoneStateListener registrations, optionally bound to a subscription id.
 */
package com.dortatra.wcl.sdk.platform.device;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.dortatra.wcl.sdk.platform.device.data.CellularData;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.List;

public interface ITelephonyManager {

	/**
	 * Receives the SIMSlotInfo of a slot when it changes; registered and removed through
	 * addSIMSlotChangedListener and removeSIMSlotChangedListener.
	 */
	public static interface SIMSlotChangedListener {
		void onSIMSlotChanged(SIMSlotInfo slotInfo);
	}

	int getNumberOfSIMs();

	int getNumberOfHardSIMs();

	@SIMSlotInfo.RadioType
	int getSIMRadioType(int slotId);

	int getNetworkType();

	int getNetworkType(int slotId);

	int getCellularNetworkType(int slotId);

	String getNetworkOperator();

	String getNetworkOperator(int slotId);

	CellLocation getCellLocation(int slotId);

	int getSlotIdFromIntentSlot(int intentSlotId);

	int getSlotIdByIMSI(String subscriberId);

	List<SIMSlotInfo> getSIMSlotInfoList();

	SIMSlotInfo.SIMState getSIMState();

	SIMSlotInfo.SIMState getSIMState(int slotId);

	boolean isNetworkRoaming();

	boolean isNetworkRoaming(int slotId);

	int getPhoneType();

	int getPhoneType(int slotId);

	boolean isMultiSIMDevice();

	boolean isVoiceCapable();

	String getIMEI(int slotId);

	void addSIMSlotChangedListener(SIMSlotChangedListener listener);

	void removeSIMSlotChangedListener(SIMSlotChangedListener listener);

	List<CellInfo> getAllCellInfo();

	boolean isAirplaneModeOn();

	String getIMSI(int slotId);

	String getMSISDN();

	String getMSISDN(int slotId);

	String getMNC(int slotId);

	String getMCC(int slotId);

	int getSlotIdBySIMSerialNumber(String simSerialNumber);

	int getSlotIdBySIMSerialNumberIMSI(String simSerialNumberIMSI);

	String getSIMSerialNumber(int slotId);

	void listen(PhoneStateListener listener, int events);

	void listen(PhoneStateListener listener, int events, int subscriptionId);

	SIMSlotInfo getSIMSlotInfo(int index);

	CellularData.CellularCallState getCallState();

	CellularData.CellularCallState getCallState(int slotId);

	CellularData.CellularDataState getDataState();

}
