/*
 * Helpers for building, storing and inspecting MMS PDUs. A send flow checks a media file with
 * mediaSourceValid and fills a SendReq's headers with setupSendReq. It then attaches a single-part
 * body with addBodyToSendRequest, addTextBodyToSendRequest or generateRequest, and persists the
 * request as a draft with storeSendReq. Other methods read headers off PDUs by switching on the
 * message type to cast to the matching subclass, map retrieve and delivery statuses to numeric
 * states, and load stored PDU bytes from the file store. All methods are static and share no
 * mutable state; the only shared values are constants and MmsConfig's maximum message size.
 */
package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.mms.MmsConfig;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sync.NativeMMS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.android.provider.Telephony;
import wit.com.android.mms.ui.UriImage;
import wit.com.google.android.mms.MmsException;
import wit.com.google.android.mms.pdu.DeliveryInd;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduBody;
import wit.com.google.android.mms.pdu.PduPart;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.ReadOrigInd;
import wit.com.google.android.mms.pdu.ReadRecInd;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

public class Utils {

	private static final String TAG = "COMLib.Sync.MMSModule.Utils";
	
	/**
	 * Major-type strings compared case-insensitively against MediaType.getMajortype() to choose
	 * the validation and body-building paths.
	 */
	private static final String MMS_TYPE_IMAGE = "image";
	private static final String MMS_TYPE_TEXT = "text";
	private static final String MMS_TYPE_VIDEO = "video";
	private static final String MMS_TYPE_AUDIO= "audio";

	/**
	 * Bounds passed to UriImage when an image file exceeds the maximum message size.
	 */
	private static final int IMAGE_WIDTH_LIMIT = 640;
	private static final int IMAGE_HEIGHT_LIMIT = 480;
	
	/**
	 * Message class written by setupSendReq only when the request has none yet.
	 */
	private static final String DEFAULT_MESSAGE_CLASS = "personal";
	
	/**
	 * Checks run in order and the first failure wins: existence, then size, then extension. Images
	 * skip the size check because addBodyToSendRequest resizes oversized images instead of
	 * rejecting them. Example: a video file over the configured limit yields ERROR_FILE_TOO_BIG
	 * before its extension is looked at.
	 */
	public static MmsModule.SEND_MMS_RESULTS mediaSourceValid(final String mediaSource, MediaType type) {
		MmsModule.SEND_MMS_RESULTS result = MmsModule.SEND_MMS_RESULTS.SUCCESS;
		if (fileDoesNotExists(mediaSource)) {
			ReportManagerAPI.warn(TAG, "File does not exist.");
			result = MmsModule.SEND_MMS_RESULTS.ERROR_FILE_NOT_FOUND;
		} else if (!MMS_TYPE_IMAGE.equalsIgnoreCase(type.getMajortype())
				&& fileIsBiggerThanAllowed(mediaSource)) {
			result = MmsModule.SEND_MMS_RESULTS.ERROR_FILE_TOO_BIG;
		} else if (mediaSourceDoesNotMatchMediaType(mediaSource, type)) {
			ReportManagerAPI.warn(TAG, "Media source file does mot match with MediaType");
			result = MmsModule.SEND_MMS_RESULTS.ERROR_FILE_NOT_MATCH_MEDIA_TYPE;
		}
		return result;
	}
	
	/**
	 * Starts from true and clears it only for recognised cases, so an unknown major type counts as
	 * a mismatch. Images need one of the listed extensions, compared with the lowercased
	 * extension; audio, video, text and the mms-message type pass without looking at the file.
	 * Example: an image type with "photo.PNG" gives "png", which is listed, so the result is
	 * false.
	 */
	public static boolean mediaSourceDoesNotMatchMediaType(final String mediaSource, MediaType type) {
		boolean result = true;
		
		String mediaSourceType = getMediaTypeFromMediaSource(mediaSource);
		
		if (MMS_TYPE_AUDIO.equalsIgnoreCase(type.getMajortype())
				|| MMS_TYPE_VIDEO.equalsIgnoreCase(type.getMajortype())){
			result = false; // no check for audio nor video.
			
		} else if (MMS_TYPE_IMAGE.equalsIgnoreCase(type.getMajortype())){
			String[] imgTypes = {"jpeg", "bmp", "jpg", "gif", "png"};
			for (String it : imgTypes) {
				if (it.equals(mediaSourceType)) {
					result = false;
					break;
				}
			}
			
		} else if (MMS_TYPE_TEXT.equalsIgnoreCase(type.getMajortype())
					|| "application/vnd.wap.mms-message".equalsIgnoreCase(type.toString())) {
			// Do not check
			result = false;
		}
		
		return result;
	}
	
	private static boolean fileDoesNotExists(final String fileSrc) {
		return !(new File(fileSrc).exists());
	}
	
	/**
	 * Asks UriImage for a resized part only when the file's byte length exceeds MmsConfig's
	 * maximum message size, otherwise for the image as is; addBodyToSendRequest treats a null
	 * result as failure.
	 */
	private static PduPart checkImageSizeAndGeneratePduPart(Context context, final String imageSrc) {
		File file = new File(imageSrc);
		PduPart pduPart = null;
		
		UriImage image = new UriImage(context, Uri.fromFile(file));
		
		int maxSize = MmsConfig.getMaxMessageSize();
		
		ReportManagerAPI.debug(TAG, "checkImageSizeAndGeneratePduPart | imageSrc=" + imageSrc
				+ " | size=" + file.length()
				+ " | maxSize=" + maxSize);
		
		if (file.length() > maxSize) {
			pduPart = image.getResizedImageAsPart(IMAGE_WIDTH_LIMIT, IMAGE_HEIGHT_LIMIT, maxSize);
		} else {
			pduPart = image.getNotResizedImageAsPart();
		}
		
		return pduPart;
	}
	
	/**
	 * File.length() is 0 for a missing file, so a missing path never counts as too big;
	 * mediaSourceValid checks existence first.
	 */
	private static boolean fileIsBiggerThanAllowed(final String fileSrc) {
		boolean result = false;
		long size = new File(fileSrc).length();
		
		int maxSize = MmsConfig.getMaxMessageSize();
		
		if (size > maxSize) {
			ReportManagerAPI.warn(TAG, "fileIsBiggerThanAllowed | file is too big | size=" + size);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns the lowercased text after the last dot, or null when the source is null or has no
	 * dot. Example: "/sdcard/Clip.MP4" gives "mp4"; "name." gives an empty string.
	 */
	public static String getMediaTypeFromMediaSource(final String mediaSource) {
		String result = null;
		
		if(mediaSource == null) {
			ReportManagerAPI.warn(TAG, "getMediaTypeFromMediaSource | "
					+ "The media source url '" + mediaSource + "' must have the extension of the file.");
		} else {
			// Gets the extension of the media source
			int pos = mediaSource.lastIndexOf(".");
			if (pos != -1 && pos+1 <= mediaSource.length()) {
				result = mediaSource.substring(pos+1).toLowerCase();
			} else {
				ReportManagerAPI.warn(TAG, "getMediaTypeFromMediaSource | "
						+ "The media source url '" + mediaSource + "' must have the extension of the file.");
			}
		}
		
		return result;
	}
	
	/**
	 * Fills the headers of sendReq in place and returns false without touching it when mmsId is
	 * null or empty. Recipients and sender are always overwritten, while date and message class
	 * are set only if still unset, so values already on the request are kept. The id's
	 * default-charset bytes become the transaction id.
	 */
	public static boolean setupSendReq(final String mmsId, final String from, final String[] to, SendReq sendReq) {
		boolean result = false;
		if (mmsId != null && !mmsId.isEmpty()) {
			// Set the recipients
			setPduTo(sendReq, Arrays.asList(to));
			
			// Sets the from field based on whether or not we have a sender number;
			// without one an empty string is used.
			if (from == null) {
				sendReq.setFrom(new EncodedStringValue(""));
			} else {
				sendReq.setFrom(new EncodedStringValue(from));
			}
			
			// A date of -1 counts as unset; the current time is divided by 1000 to get whole
			// seconds, e.g. 12,345 ms becomes 12.
			if (sendReq.getDate() == -1) {
				sendReq.setDate(System.currentTimeMillis() / 1000L);
			}
			
			if (sendReq.getMessageClass() == null) {
				sendReq.setMessageClass(DEFAULT_MESSAGE_CLASS.getBytes());
			}
			
			ReportManagerAPI.info(TAG, "setting transactionId: " + mmsId);
			sendReq.setTransactionId(mmsId.getBytes());
			
			result = true;
		} else {
			ReportManagerAPI.debug(TAG, "mmsId is invalid");
		}
		return result;
	}
	
	/**
	 * Overload that passes null for isLowPriority.
	 */
	public static Uri storeSendReq(
			Context context,
			DeviceController deviceController,
			ISqliteWrapper sqlite,
			SendReq sendReq,
			int subId) {
		return storeSendReq(context, deviceController, sqlite, sendReq, subId, null);
	}
	
	/**
	 * Persists the request under the MMS draft content URI and returns the new row's URI, or null
	 * when PduPersister throws MmsException; that error is logged, not rethrown.
	 */
	public static Uri storeSendReq(
			Context context,
			DeviceController deviceController,
			ISqliteWrapper sqlite,
			SendReq sendReq,
			int subId,
			Boolean isLowPriority) {
		Uri result = null;
		try {
			PduPersister p = PduPersister.getPduPersister(context, deviceController, sqlite);
			result = p.persist(sendReq, Telephony.Mms.Draft.CONTENT_URI, subId, true, isLowPriority);
		} catch (MmsException e) {
			ReportManagerAPI.error(TAG, "Unable to persist Mms.", e);
		}
		return result;
	}
	
	/**
	 * Returns false for a null or empty path, a path with no extension, a text major type, or an
	 * image whose part could not be built. Images go through the size check and may be resized.
	 * Every other type gets a part that points at the file by URI rather than holding its bytes,
	 * named after the file and typed with the full MediaType string.
	 */
	public static boolean addBodyToSendRequest(
			Context context,
			SendReq pduReq,
			String filePath,
			MediaType type) {
		boolean result = false;
		
		if (filePath != null && !filePath.isEmpty()) {
			String typeOfFile = getMediaTypeFromMediaSource(filePath);
			
			if (typeOfFile == null) {
				ReportManagerAPI.debug(TAG, "getMediaTypeFromMediaSource is null");
			} else if (!MMS_TYPE_TEXT.equalsIgnoreCase(type.getMajortype())) {
				ReportManagerAPI.debug(TAG, "MMS filePath: " + filePath+ " contentType:" + type.toString());
				// Will check size and resize the image
				PduPart photo = null;
				
				if (MMS_TYPE_IMAGE.equalsIgnoreCase(type.getMajortype())) {
					photo = checkImageSizeAndGeneratePduPart(context, filePath);
					if (photo == null) {
						return result;
					}
				}else {
					File file = new File(filePath);
					photo = new PduPart();
					photo.setCharset(4);
					photo.setName(file.getName().getBytes());
					photo.setContentType(type.toString().getBytes());
					photo.setDataUri(Uri.fromFile(file));
				}
				// A fresh body replaces any existing one, so the request carries only this part,
				// marked multipart/mixed.
				PduBody body = new PduBody();
				body.addPart(photo);
				pduReq.setBody(body);
				pduReq.setContentType("application/vnd.wap.multipart.mixed".getBytes());
				
				result = true;
			}
		} else {
			ReportManagerAPI.debug(TAG, "file path is invalid");
		}
		
		return result;
	}
	
	/**
	 * Replaces the body with one text/plain part holding the content's bytes in the platform
	 * default charset; null or empty content leaves the request unchanged and returns false.
	 */
	public static boolean addTextBodyToSendRequest(
			Context context,
			SendReq pduReq,
			String content) {
		boolean result = false;
		
		if (content != null && !content.isEmpty()) {
			PduPart part = new PduPart();
			part.setCharset(106);
			MediaType type = new MediaType(MMS_TYPE_TEXT + "/plain");
			part.setContentType(type.toString().getBytes());
			part.setData(content.getBytes());
			PduBody body = new PduBody();
			body.addPart(part);
			pduReq.setBody(body);
			pduReq.setContentType("application/vnd.wap.multipart.mixed".getBytes());
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Builds the send request of one media file: one body part with the file's data (a text file's
	 * bytes, an image scaled to the size limit if needed), the given content location as the
	 * part's location and name.
	 *
	 * @return the request, or null when the file can't be used
	 */
	public static SendReq generateRequest(Context context, String filePath, MediaType mediaType, String contentLocation) {
		SendReq sendReq = new SendReq();
		// Text files are read into memory and embedded as part data, because addBodyToSendRequest
		// returns false for text; every other type is delegated there.
		if (MMS_TYPE_TEXT.equalsIgnoreCase(mediaType.getMajortype())) {
			File file = new File(filePath);
			byte[] data = new byte[(int) file.length()];
			try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
				int read = 0;
				// read can return fewer bytes than asked, so it loops until the array is full or
				// the stream ends.
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			} catch (java.io.IOException e) {
				ReportManagerAPI.warn(TAG, "generateRequest | cannot read " + filePath, e);
				return null;
			}
			PduPart part = new PduPart();
			part.setCharset(106);
			part.setContentType(mediaType.toString().getBytes());
			part.setData(data);
			PduBody body = new PduBody();
			body.addPart(part);
			sendReq.setBody(body);
			sendReq.setContentType("application/vnd.wap.multipart.mixed".getBytes());
		} else if (!addBodyToSendRequest(context, sendReq, filePath, mediaType)) {
			return null;
		}
		// Both branches leave one part, so part 0 is the one just built; its name comes from
		// contentLocation's last path segment and overrides any name taken from filePath, e.g.
		// "dir/pic.jpg" gives "pic.jpg".
		PduPart part = sendReq.getBody().getPart(0);
		part.setContentLocation(contentLocation.getBytes());
		part.setName(new File(contentLocation).getName().getBytes());
		return sendReq;
	}

	/**
	 * Builds a path in the temporary files directory from the database id and the current time in
	 * milliseconds, adding a slash only if the directory lacks one. Example: directory "/tmp" and
	 * id 7 give "/tmp/7_<millis>.mms".
	 */
	public static String generateMmsName(int dbId) {
		String temporaryFilesPath = COMLibApp.getGlobalSettings().getTemporaryFilesPath();
		StringBuilder sb = new StringBuilder(temporaryFilesPath);
		if (!temporaryFilesPath.endsWith("/")) {
			sb.append('/');
		}
		sb.append(dbId);
		sb.append("_");
		sb.append(System.currentTimeMillis());
		sb.append(".mms");
		return sb.toString();
	}
	
	/**
	 * Joins the elements' toString values with the delimiter between them and none trailing; an
	 * empty collection gives an empty string. Example: [a, b, c] with ", " gives "a, b, c".
	 */
	public static String join(Collection aList, String delimiter) {
        StringBuilder buffer = new StringBuilder();
        Iterator<?> iter = aList.iterator();
        while (iter.hasNext()) {
            buffer.append(iter.next());
            if (iter.hasNext()) {
                buffer.append(delimiter);
            }
        }
        return buffer.toString();
    }
	
	/**
	 * Reads the stored PDU file into an array sized from FileStore.size. A negative size or any
	 * exception while opening or reading yields an empty array, so the result is never null and
	 * callers must check its length.
	 */
	public static byte[] getPduFromNativeMms(NativeMMS mms) {
		byte[] data;
		FileStorePath mmsPath = new FileStorePath(mms.getFilePath());
		int dataSize = (int) FileStore.size(mmsPath);
		if (dataSize < 0) {
			ReportManagerAPI.warn(TAG, "getPduFromNativeMms | invalid mms size=" + dataSize);
			data = new byte[0];
		} else {
			data = new byte[dataSize];
			
			FileStoreInputStream fsis = null;
			try {
				fsis = new FileStoreInputStream(mmsPath);
				int result = 0;
				// read may return fewer bytes than requested, so it loops until dataSize bytes are
				// read or the stream ends.
				while (result < dataSize) {
					int n = fsis.read(data, result, dataSize - result);
					if (n < 0) {
						break;
					}
					result += n;
				}
				ReportManagerAPI.debug(TAG, "getPduFromNativeMms | result=" + result);
			} catch (Exception e) {
				ReportManagerAPI.error(TAG, "getPduFromNativeMms | open stream", e);
				data = new byte[0];
			} finally {
				if (fsis != null) {
					try {
						fsis.close();
					} catch (IOException e) {
						ReportManagerAPI.error(TAG, "getPduFromNativeMms | close stream", e);
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * Returns null for a null PDU or a PDU without a From header.
	 */
	public static String getPduFrom(final GenericPdu pdu) {
		String from = null;
		if (pdu != null) {
			EncodedStringValue encodedFrom = pdu.getFrom();
			if (encodedFrom != null) {
				from = encodedFrom.getString();
			}
		}
		return from;
	}
	
	public static void setPduFrom(final GenericPdu pdu, final String from) {
		// A null PDU is ignored; otherwise the From value is replaced.
		if (pdu != null) {
			EncodedStringValue encodedFrom = new EncodedStringValue(from);
			pdu.setFrom(encodedFrom);
		}
	}
	
	/**
	 * Only the listed message types get a To header, each cast to the subclass matching its type
	 * code; other types are left untouched. Types 136 and 135 reject an empty list with a logged
	 * error and keep their existing To, while the rest accept an empty array.
	 */
	public static void setPduTo(final GenericPdu pdu, final List<String> toList) {
		if (pdu != null && toList != null) {
			EncodedStringValue[] to = new EncodedStringValue[toList.size()];
			for (int i = 0; i < toList.size(); i++) {
				to[i] = new EncodedStringValue(toList.get(i));
			}
			
			switch (pdu.getMessageType()) {
			case 128:
				((SendReq) pdu).setTo(to);
				break;
			case 132:
				((RetrieveConf) pdu).setTo(to);
				break;
			case 136:
				if (toList.isEmpty()) {
					ReportManagerAPI.error(TAG, "empty list not acceptable for this pdu type");
				} else {
					((ReadOrigInd) pdu).setTo(to);
				}
				break;
			case 135:
				if (toList.isEmpty()) {
					ReportManagerAPI.error(TAG, "empty list not acceptable for this pdu type");
				} else {
					((ReadRecInd) pdu).setTo(to);
				}
				break;
			case 134:
				((DeliveryInd) pdu).setTo(to);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Uses the same type-to-subclass casts as setPduTo. Returns null for a null PDU, an unlisted
	 * type or a missing header; null entries are skipped, so the list can be shorter than the
	 * header array.
	 */
	public static ArrayList<String> getPduTo(final GenericPdu pdu) {
		ArrayList<String> toList = null;
		if (pdu != null) {
			EncodedStringValue[] to = null;
			switch (pdu.getMessageType()) {
			case 128:
				to = ((SendReq) pdu).getTo();
				break;
			case 132:
				to = ((RetrieveConf) pdu).getTo();
				break;
			case 136:
				to = ((ReadOrigInd) pdu).getTo();
				break;
			case 135:
				to = ((ReadRecInd) pdu).getTo();
				break;
			case 134:
				to = ((DeliveryInd) pdu).getTo();
				break;
			}
			if (to != null) {
				toList = new ArrayList<String>();
				for (EncodedStringValue encodedTo : to) {
					if (encodedTo != null) {
						toList.add(encodedTo.getString());
					}
				}
			}
		}
		return toList;
	}
	
	/**
	 * Returns -1 for a null PDU or an unlisted type, otherwise whatever the subclass reports.
	 */
	public static long getPduDate(final GenericPdu pdu) {
		long date = -1;
		if (pdu != null) {
			switch (pdu.getMessageType()) {
			case 128:
				date = ((SendReq) pdu).getDate();
				break;
			case 132:
				date = ((RetrieveConf) pdu).getDate();
				break;
			case 136:
				date = ((ReadOrigInd) pdu).getDate();
				break;
			case 135:
				date = ((ReadRecInd) pdu).getDate();
				break;
			case 134:
				date = ((DeliveryInd) pdu).getDate();
				break;
			}
		}
		return date;
	}
	
	/**
	 * Status 0 or 128 gives 2, 224 to 227 give 3, any other value 4, and a null confirmation 0.
	 * Example: status 225 gives 3.
	 */
	public static int getMmsStateFromRetrieveConf(final RetrieveConf rc) {
		int mmsState = 0;
		if (rc == null) {
			ReportManagerAPI.warn(TAG, "getMmsStateFromRetrieveConf | invalid retrieveConf");
		} else {
			int retrieveStatus = rc.getRetrieveStatus();
			ReportManagerAPI.debug(TAG, "getMmsStateFromRetrieveConf | retrieveStatus=" + retrieveStatus);
			switch (retrieveStatus) {
			case 0:
			case 128:
				mmsState = 2;
				break;
			case 224:
			case 225:
			case 226:
			case 227:
				mmsState = 3;
				break;
			default:
				mmsState = 4;
				break;
			}
		}
		return mmsState;
	}
	
	/**
	 * A null indication yields 0; otherwise the X-Mms-Status value is mapped by the int overload.
	 */
	public static int getMmsStateFromDeliveryInd(final DeliveryInd di) {
		int state = 0;
		if (di == null) {
			ReportManagerAPI.warn(TAG, "getMmsStateFromDeliveryInd | invalid deliveryInd");
		} else {
			state = getMmsStateFromDeliveryInd(di.getStatus());
		}
		return state;
	}
	
	/**
	 * Any unlisted value, like 132, falls to the default and yields 4, the same as 130, 133 and
	 * 135; only 128, 129, 131 and 134 give other states.
	 */
	public static int getMmsStateFromDeliveryInd(final int xMmsStatus) {
		int state = 0;
		ReportManagerAPI.debug(TAG, "getMmsStateFromDeliveryInd | x-mms-status=" + xMmsStatus);
		// Maps the X-Mms-Status value to a message state
		switch (xMmsStatus) {
		case 128:
			state = 3;
			break;
		case 131:
		case 134:
			state = 2;
			break;
		case 129:
			state = 5;
			break;
		case 130:
		case 133:
		case 135:
			state = 4;
			break;
		default:
			state = 4;
			break;
		}
		return state;
	}
	
	/**
	 * Both public overloads format only the charset of each body part, for logging.
	 */
	public static String printMmsPartCharset(final SendReq req) {
		return printMmsPartCharset(req.getBody());
	}
	
	public static String printMmsPartCharset(final RetrieveConf req) {
		return printMmsPartCharset(req.getBody());
	}
	
	/**
	 * Produces text like "[{part=0, charset=106}]". Any exception, including one from a null body,
	 * is caught after partial output, so the closing bracket is always appended.
	 */
	private static String printMmsPartCharset(final PduBody body) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		try {
			int partNums = body.getPartsNum();
			for (int i = 0; i < partNums; i++) {
				sb.append("{");
				sb.append("part=").append(i);
				sb.append(", ");
				sb.append("charset=").append(body.getPart(i).getCharset());
				sb.append("}");
			}
		} catch (Exception e) {
			ReportManagerAPI.warn(TAG, "unable to print mms charsets", e);
		}
		sb.append("]");
		return sb.toString();
	}
	
	public static class HeaderFormatter {
		/**
		 * Translate expiration header into absolute time.
		 * @param expiry the expiration header (format token, value)
		 * @param fromTimestamp base time in milliseconds
		 * @return absolute expiration in seconds
		 */
		public static long expiryToAbsolute(Pair<Integer, Long> expiry, long fromTimestamp) {
			// Only format token 129 is shifted by the base time; any other token returns the value
			// unchanged. Example: token 129, value 3600 and base 1,000,000 ms give 1000 + 3600 =
			// 4600 seconds.
			int formatId = expiry.first;
			long timeInS = expiry.second;
			if (formatId == 129) {
				// Relative value: add the base time in seconds.
				timeInS += TimeUnit.MILLISECONDS.toSeconds(fromTimestamp);
			}
			return timeInS;
		}
	}
}
