package com.ixvoza.callplus.utils.transfer;

import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.common_library.COMLibImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Class that stores information about the different transfers
 *  
 *  contains common flow for sending data as sms or in chat message
 *  and a method to generate the text message for a downloadable file
 *
 */
public abstract class TransferInfo {
	public static final String LOGTAG = TransferInfo.class.getName();
	
	/**
	 * Binary units: 1 KB = 1024 bytes, 1 MB = 1,048,576, 1 GB = 1,073,741,824.
	 */
	public static final long KILOBYTES = 1024;
	public static final long MEGABYTES = KILOBYTES * 1024;
	public static final long GIGABYTES = MEGABYTES * 1024;
	
	public static final String KILOBYTES_LABEL = "KB";
	public static final String MEGABYTES_LABEL = "MB";
	public static final String GIGABYTES_LABEL = "GB";
	
	/**
	 * Marks a transfer without a usable id. Legacy transfers are reset to it when their state is
	 * reported.
	 */
	public static final long FT_INVALID_ID = -1;
	
	public enum TransferMethod {
		CALL_PLUS, RCS, SMS
	}

	public enum TransferState {
		IDLE, TRANSFERRING, TRANSFERRED, FAILED, UNKNOWN
	}

	/**
	 * send a text message with the specified text to the user using the specified channel(sms or chat)
	 * receives feedback when sending text message succeeded or failed
	 * 
	 * @param user User to send the message to
	 * @param textMessage The text message to send
	 * @param isSend do this via SMS instead of chat
	 */
	public static void sendLegacyTextMessage(User user, String textMessage, boolean isSend) {
		StackUtils.DeliveryListener deliveryListener = new StackUtils.DeliveryListener() {
			@Override
			public void onSuccess(User u, String msg) {
				Logger.d(LOGTAG, "Message \"" + msg + "\" sent");
			}
			
			@Override
			public void onError(User u, String msg, StackUtils.DeliveryError reason) {
				Logger.d(LOGTAG, "Message \"" + msg + "\" not sent");
			}
		};
		// The delivery result is only logged and never reaches the caller.
		if (isSend) {
			StackUtils.sendSmsMessage(user, textMessage, deliveryListener);
		} else {
			StackUtils.sendChatMessage(user, textMessage, deliveryListener);
		}
	}
	
	/**
	 * generates the text message that is send to the user with the downloadable file
	 * 
	 * @param logPrefix Prefix that is used for logging messages inside this method
	 * @param messagePrefix Text message that is used as a prefix
	 * @param fileUrl Url to file
	 * @param fileSize Filesize of file
	 * @param mimetype Type to the file
	 * @param validity Expiration date of the file
	 * @return Generated text message
	 */
	public static String getFileTransferTextMessage(String logPrefix, String messagePrefix, String fileUrl, long fileSize, String mimetype, String validity) {
		StringBuilder builder = new StringBuilder(messagePrefix);
				
		// The layout is the prefix, a blank line, the URL, a blank line, then size and type such
		// as "1.5MB png", then an optional expiry line.
		builder.append('\n').append('\n').append(fileUrl).append('\n').append('\n');
		
		Pair<Double, String> shortFileSize = getShortFilesize(fileSize);
		// The format uses the default locale, so 1,572,864 bytes may come out as "1.5MB" or
		// "1,5MB".
		builder.append(String.format("%.1f", shortFileSize.first)).append(shortFileSize.second).append(' ');
		
		// Only image subtypes are shown, e.g. "image/png" becomes "png". Any other or empty
		// mimetype shows as "jpeg".
		builder.append(TextUtils.isEmpty(mimetype) ? "jpeg" : (mimetype.startsWith("image/") ? mimetype.substring(6) : "jpeg"));

		if (validity != null) {
			Date expDate = null;
			// Three formats are tried in order: the locale default, then minutes, then seconds
			// with a literal Z. parse stops at the first unparsed character, so a value with
			// seconds already matches the minutes pattern and its seconds are ignored. Z is
			// matched as text, so the time is read in the device time zone.
			try {
				expDate = SimpleDateFormat.getInstance().parse(validity);
			} catch (ParseException pe) {
				try {
					expDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(validity);
				} catch (ParseException pe3) {
					try {
						expDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(validity);
					} catch (ParseException pe2) {						
						Logger.w(logPrefix, "Cannot parse date " + validity, pe2);
					}
				}
			}
			
			// When no format parses, the expiry line is left out. Only day and month are printed.
			if (expDate != null) {
				builder.append('\n');
				builder.append(COMLibImpl.getContext().getResources().getString(R.string.c_picture_sms_expires));
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
				builder.append(sdf.format(expDate));
			}
		} else {
			Logger.d(logPrefix, "Filevalidity is null!!!");
		}

		return builder.toString();
	}
	
	/**
	 * converts a filesize into a shorter value with its unit label
	 * 
	 * @param fileSize The size of the file
	 * @return The converted size and the label of its unit
	 */
	public static Pair<Double, String> getShortFilesize(double fileSize) {
		Pair<Double, String> shortSizeResult = null;
		// Below 1 MB the size is shown in KB, so 100 bytes gives 0.1KB. Below 1 GB it is in MB,
		// e.g. 5,242,880 gives 5.0MB; otherwise it is in GB.
		if (fileSize < MEGABYTES) {
			shortSizeResult = new Pair<Double, String>(fileSize / KILOBYTES, KILOBYTES_LABEL);
		} else if (fileSize < GIGABYTES) {
			shortSizeResult = new Pair<Double, String>(fileSize / MEGABYTES, MEGABYTES_LABEL);
		} else {
			shortSizeResult = new Pair<Double, String>(fileSize / GIGABYTES, GIGABYTES_LABEL);
		}
		return shortSizeResult;
	}
	
	
}
