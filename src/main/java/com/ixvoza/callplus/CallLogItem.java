/*
 * Holds one call log entry's extras (subject, reason, voice message, picture, shared content,
 * location, date) and its group membership as a plain mutable bean whose setters assign without
 * checks. The no-argument constructor sets empty defaults. The nine-argument constructor also
 * derives callLogMessageType from which message is present. The fourteen-argument constructor
 * copies stored values such as IDs and voice-message length.
 */
package com.ixvoza.callplus;

import android.text.TextUtils;

import java.util.ArrayList;

public class CallLogItem {

	/**
	 * These are the values callLogMessageType takes; the nine-argument constructor picks one of
	 * them by precedence.
	 */
	public static final int MESSAGE_TYPE_NONE = -1;
	public static final int MESSAGE_TYPE_REASON = 0;
	public static final int MESSAGE_TYPE_VOICE = 1;
	public static final int MESSAGE_TYPE_SUBJECT = 2;

	private int callLogID;
	private int internalID;
	private boolean importanceLevel;
	private String callSubject;
	/**
	 * Latitude and longitude keep 200 only with the no-argument constructor; both other
	 * constructors overwrite them.
	 */
	private double longitude = 200;
	private double latitude = 200;
	private boolean havePictureBlob;
	private String picturePath;
	private boolean haveContentShare;
	private String reason;
	private boolean haveVoiceMessage;
	private String locationAddress;
	private long date;
	
	private boolean isGroup = false;
	private boolean groupHaveContentsShared = false;

	/**
	 * Starts null and no constructor sets it, so setAllGroupIDs must run before
	 * addIdIntoAllGroupIDs or the add throws NullPointerException.
	 */
	private ArrayList<String> allGroupIDs;

	private int callLogMessageType;
	private long voiceMessageSeconds;
	private String voiceMessageFormatted;
	

	/**
	 * Leaves callLogID, internalID and date at 0, and leaves locationAddress, the voice-message
	 * text and the group IDs null. The subject is null while reason and picture path are empty
	 * strings.
	 */
	public CallLogItem() {
		super();
		
		setImportanceLevel(false);
		setCallSubject(null);
		setPictureBlob(false);
		setPicturePath("");
		setReason("");
		setVoiceMessage(false);
		setContentShare(false);
		setCallLogMessageType(MESSAGE_TYPE_NONE);

	}

	/**
	 * haveVoiceMessage and haveContentShare are boxed, so null for either throws
	 * NullPointerException when the setters unbox it.
	 */
	public CallLogItem(boolean importanceLevel, String subject, double latitude, double longitude, boolean havePictureBlob, String pictureBlobPath, String reason, Boolean haveVoiceMessage, Boolean haveContentShare) {

		setImportanceLevel(importanceLevel);
		setCallSubject(subject);
		setLongitude(longitude);
		setLatitude(latitude);
		setPictureBlob(havePictureBlob);
		setReason(reason);
		setVoiceMessage(haveVoiceMessage);
		setContentShare(haveContentShare);
		setPicturePath(pictureBlobPath);

		// Precedence is voice, then reason, then subject: with no voice message, reason "" and
		// subject "Hi", the type is MESSAGE_TYPE_SUBJECT. TextUtils.isEmpty treats null like an
		// empty string.
		if (haveVoiceMessage) {
			setCallLogMessageType(MESSAGE_TYPE_VOICE);
		} else if (!TextUtils.isEmpty(reason)) {
			setCallLogMessageType(MESSAGE_TYPE_REASON);
		} else if (!TextUtils.isEmpty(subject)) {
			setCallLogMessageType(MESSAGE_TYPE_SUBJECT);
		} else {
			setCallLogMessageType(MESSAGE_TYPE_NONE);
		}
	}

	/**
	 * Does not set callLogMessageType, so it keeps the int default 0, which equals
	 * MESSAGE_TYPE_REASON, until a caller sets it. internalID is set to -1 here, while the other
	 * constructors leave it at 0.
	 */
	public CallLogItem(int callLogID, boolean importanceLevel, String subject, double latitude,
			double longitude, boolean havePictureBlob, String pictureBlobPath, String locationAddress,
			long date, boolean haveContentShare, String reason, boolean haveVoiceMessage, long voiceMessageSeconds, String voiceMessageFormatted) {

		setCallLogID(callLogID);
		setImportanceLevel(importanceLevel);
		setCallSubject(subject);
		setLongitude(longitude);
		setLatitude(latitude);
		setPictureBlob(havePictureBlob);
		setLocationAddress(locationAddress);
		setDate(date);
		setContentShare(haveContentShare);
		setReason(reason);
		setVoiceMessage(haveVoiceMessage);
		setVoiceMessageSeconds(voiceMessageSeconds);
		setVoiceMessageFormatted(voiceMessageFormatted);
		setInternalID(-1);
		setPicturePath(pictureBlobPath);
	}

	public int getCallLogID() {
		return callLogID;
	}

	public void setCallLogID(int callLogID) {
		this.callLogID = callLogID;
	}

	public boolean getImportanceLevel() {
		return importanceLevel;
	}

	public void setImportanceLevel(boolean importanceLevel) {
		this.importanceLevel = importanceLevel;
	}

	public String getCallSubject() {
		return callSubject;
	}

	public void setCallSubject(String callSubject) {
		this.callSubject = callSubject;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getLocationAddress() {
		return locationAddress;
	}

	public void setLocationAddress(String locationAddress) {
		this.locationAddress = locationAddress;
	}

	public boolean havePictureBlob() {
		return havePictureBlob;
	}

	public void setPictureBlob(boolean havePictureBlob) {
		this.havePictureBlob = havePictureBlob;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean haveContentShare() {
		return haveContentShare;
	}

	public void setContentShare(boolean haveContentShare) {
		this.haveContentShare = haveContentShare;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean haveVoiceMessage() {
		return haveVoiceMessage;
	}

	public void setVoiceMessage(boolean haveVoiceMessage) {
		this.haveVoiceMessage = haveVoiceMessage;
	}

	public int getInternalID() {
		return internalID;
	}

	public void setInternalID(int internalID) {
		this.internalID = internalID;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setIfGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public boolean groupHaveContentsShared() {
		return groupHaveContentsShared;
	}

	public void setIfGroupHaveContentsShared(boolean theGroupHaveContentsShared) {
		this.groupHaveContentsShared = theGroupHaveContentsShared;
	}

	public ArrayList<String> getAllGroupIDs() {
		return allGroupIDs;
	}

	public void setAllGroupIDs(ArrayList<String> allGroupIDs) {
		this.allGroupIDs = allGroupIDs;
	}

	/**
	 * Adds to the list object stored by setAllGroupIDs, so the caller's own list gains the ID as
	 * well.
	 */
	public void addIdIntoAllGroupIDs(String id) {
		allGroupIDs.add(id);
	}

	public int getCallLogMessageType() {
		return callLogMessageType;
	}

	public void setCallLogMessageType(int callLogMessageType) {
		this.callLogMessageType = callLogMessageType;
	}

	public long getVoiceMessageSeconds() {
		return voiceMessageSeconds;
	}

	public void setVoiceMessageSeconds(long voiceMessageSeconds) {
		this.voiceMessageSeconds = voiceMessageSeconds;
	}

	public String getVoiceMessageFormatted() {
		return voiceMessageFormatted;
	}

	public void setVoiceMessageFormatted(final String voiceMessageFormatted) {
		this.voiceMessageFormatted = voiceMessageFormatted;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}

	/**
	 * True when either a picture path is set or the blob flag is on: path "" with the blob flag
	 * true gives true, and path null with the flag false gives false.
	 */
	public boolean havePicture() {
		return !TextUtils.isEmpty(getPicturePath()) || havePictureBlob;
	}

}
