/*
 * Wraps the messaging stack's chat, file transfer, geolocation and enriched-calling APIs in static
 * helpers that send text, files, locations and call composer data to a User, reporting outcomes
 * through DeliveryListener. Sending a call composer picks one of three routes from the
 * capabilities in StackAndRcsState: one composer payload, separate RCS chat, file and location
 * sends, or SMS-mode location and file sends. The image pre-upload and the composer send share one
 * CallComposerInfo and synchronize on it, so whichever finishes second carries the uploaded file
 * id. The class also forwards activity lifecycle status and app initialization to the common
 * library once stack setup is done.
 */
package com.ixvoza.callplus.utils.stack;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.FileTransferUtils;
import com.ixvoza.callplus.utils.LocationUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StackAndRcsState;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.TransferInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileData;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

public class StackUtils {

	private static final String LOGTAG = StackUtils.class.getName();

	private static final long CALL_SMS_DELAY = 3000;
	
	private static final String MESSAGE_ENCODING = "utf-8";
	private static final String MESSAGE_MIMETYPE = "text/plain";
	
	/**
	 * Marks a composer picture with no uploaded file id; it is compared against both the local
	 * fileId and the incoming pre-call file id.
	 */
	public final static int FILE_INVALID_ID = -1;
	
	public static enum DeliveryError {
		GENERIC_ERROR
	};

	/**
	 * Receives the user and either the message text, the file path or a status string. Every
	 * sender here accepts a null listener, and some call onError synchronously before any send
	 * starts.
	 */
	public interface DeliveryListener {
		public void onSuccess(@SuppressWarnings("rawtypes") User user, String msg);
		public void onError(@SuppressWarnings("rawtypes") User user, String msg, DeliveryError error);
	}

	/**
	 * Sends the UTF-8 bytes of message as text/plain to the SMS-mode address when useSms is true,
	 * otherwise to the chat address. The outcome is known only after the stack's sent callback
	 * registers an update subscription. Any Throwable thrown while starting the send is logged and
	 * reported as GENERIC_ERROR.
	 */
	private static void sendWitMessage(final User<URI> user, final String message, final boolean useSms, final DeliveryListener deliveryListener) {
		try {
			Logger.d(LOGTAG, "Trying to send " + (useSms ? "SMS" : "Chat")
					+ " message: " + message + " to user "
					+ user.getUsername());
			COMLibApp.comLibInstance().apis().chat().sendMessage(new ChatAPI.SendMessageCallback() {

				@Override
				public void onMessageSent(final ChatMessage chatMessage) {

					Logger.d(LOGTAG, "Message sending callback: onEventMessageUpdated to "
							+ user
							+ " message = "
							+ message
							+ " state = "
							+ (chatMessage == null ? null : chatMessage.getState()));						

					// We just sent the message. Registering a listener to be notified when the state changes.
					COMLibApp.comLibInstance().apis().chat()
							.subscribeFilteredEventMessageUpdated(
									new ChatAPI.EventMessageUpdatedCallback() {
										@Override
										public void onEventMessageUpdated(
												final ChatMessage updatedChatMessage) {
											
											// Kept so the inner Runnable can unsubscribe this
											// exact callback, because inside the Runnable, this
											// refers to the Runnable.
											final ChatAPI.EventMessageUpdatedCallback selfCallback = this;
											// Handling goes through CallbackManager.runCallback
											// instead of running inline in the stack callback.
											CallbackManager.runCallback(new Runnable() {
												@Override
												public void run() {
													// The subscription is made per peer address, not per
													// message, so updates for other messages to that
													// peer can arrive. Only an update whose id equals
													// the sent message's id is handled.
													if(chatMessage!=null && updatedChatMessage!=null && chatMessage.getId()==updatedChatMessage.getId())
													{
														final ChatMessage.State state = (updatedChatMessage != null
																&& updatedChatMessage.getState() != null) ? updatedChatMessage
																.getState()
																: null;
														Logger.d(LOGTAG, "Message sending callback: subscribeFilteredEventMessageUpdated to "
																+ user
																+ " message = "
																+ message
																+ " state = "
																+ state);
														// The subscription is removed on a terminal state
														// even when there is no listener.
														if(state!=null)
														{
															// STATE_SENT maps to success, and STATE_FAILED and
															// STATE_NONE map to GENERIC_ERROR. Any other state
															// keeps the subscription so a later update can still
															// finish it.
															switch (state) {
															case STATE_SENT:
																if(deliveryListener!=null)
																	deliveryListener.onSuccess(user, message);
																COMLibApp.comLibInstance().apis().chat().unsubscribeFilteredEventMessageUpdated(selfCallback);
																break;
		
															case STATE_FAILED:
															case STATE_NONE:
																if(deliveryListener!=null)
																	deliveryListener.onError(user, message, DeliveryError.GENERIC_ERROR );		
																COMLibApp.comLibInstance().apis().chat().unsubscribeFilteredEventMessageUpdated(selfCallback);
																break;
		
															default:
																break;
															}
														}
													}
													else
														Logger.w(LOGTAG, "Expecting update from message with id " + (updatedChatMessage == null ? null : updatedChatMessage.getId()) + ", instead received " + (chatMessage == null ? null : chatMessage.getId()));
												}});
										}
									},
									useSms ? user.getSmsModeUser() : user.getUser());
				}
			}, useSms ? user.getSmsModeUser() : user.getUser(), message.getBytes(MESSAGE_ENCODING), new MediaType(MESSAGE_MIMETYPE));

		} catch (Throwable t) {
			Logger.e(LOGTAG, "Error sending message '" + message + "' to user "+ user.getUsername(), t);
			if(deliveryListener!=null)
				deliveryListener.onError(user, message, DeliveryError.GENERIC_ERROR);
		}
	}

	/**
	 * Only users whose chat address is a URI are supported. Any other user throws
	 * UnsupportedOperationException to the caller before anything is sent, unlike delivery
	 * failures, which go to the listener.
	 */
	public static <T> void sendChatMessage(final User<T> user, final String message, final DeliveryListener deliveryListener) {
		if(!(user.getUser() instanceof URI)) {
			throw new UnsupportedOperationException("User " + user + " not supported");
		}

		sendWitMessage((User<URI>)user, message, false, deliveryListener);
	}

	/**
	 * Checks the SMS-mode address instead, since sendWitMessage uses that address when useSms is
	 * true.
	 */
	public static <T> void sendSmsMessage(final User<T> user, final String message, final DeliveryListener deliveryListener) {
		if(!(user.getSmsModeUser() instanceof URI)) {
			throw new UnsupportedOperationException("User " + user + " not supported");
		}

		sendWitMessage((User<URI>)user, message, true, deliveryListener);
	}

	/**
	 * A null FileInfo or an empty path is reported through onError without throwing. Otherwise the
	 * original path and type are forwarded, and resizedFilePath and resizedFileType become the
	 * thumbnail.
	 */
	public static <T> void sendFileTransfer(final User<T> user, FileInfo fileInfo,
			boolean useSms, final DeliveryListener deliveryListener) {
		
		if (fileInfo==null || TextUtils.isEmpty(fileInfo.path))
		{
			Logger.d(LOGTAG, "Cannot send empty picture " + fileInfo);
			if(deliveryListener!=null)
				deliveryListener.onError(user, "Cannot send empty picture", DeliveryError.GENERIC_ERROR);
			return;
		}

		sendFileTransfer(user, fileInfo.path, fileInfo.mimetype, 
				fileInfo.resizedFilePath, fileInfo.resizedFileType, useSms, deliveryListener);
	}

	/**
	 * Wraps the path as the ORIGINAL view and the optional thumbnail as the THUMBNAIL view in one
	 * FileData with the given media type, then starts the transfer. Exceptions from starting it
	 * propagate to the caller.
	 */
	public static <T> void sendFileTransfer(final User<T> user, final String path, final String mimetype, 
			String thumbnail, String thumbnailMimetype, final boolean useSms, final DeliveryListener deliveryListener) {

		if(!(user.getUser() instanceof URI)) {
			throw new UnsupportedOperationException("User " + user + " not supported");
		}
		
		FileStorePath fsPath = new FileStorePath(path, FileStorePath.View.ORIGINAL);
		FileStorePath fsThumb = thumbnail==null ? null : new FileStorePath(thumbnail, FileStorePath.View.THUMBNAIL);
		
		final URI userURI = (useSms ? (URI)user.getSmsModeUser() : (URI)user.getUser());

		Logger.d(LOGTAG, "Trying to send file via FT: " + path + " to user " + userURI + " via " + (useSms ? "SMS" : "RCS"));
		
		FileData fileData = new FileData();
		fileData.setFilePath(fsPath);
		fileData.setThumbPath(fsThumb);
		fileData.setFileMediaType(new MediaType(mimetype));

		COMLibApp.comLibInstance().apis().fileTransfer().startFileTransfer(new FileTransferAPI.SendFileTransferCallback() {
			
			@Override
			public void onFileTransferSent(FileTransferInfo fileTransferInfo) {

				FileTransferInfo.State state = fileTransferInfo==null ? null : fileTransferInfo.getState();
				Logger.d(LOGTAG, "FileTransfer callback: onMessageSent to " + user + " file = "
						+ path + " state = " + state);
				
				// Only FT_STATE_TRANSFERRED and FT_STATE_FAILED are reported. Other states, a null
				// transfer info or a null listener produce no listener call.
				if(deliveryListener!=null && state!=null)
				{
					switch (state)
					{
					case FT_STATE_TRANSFERRED:
						deliveryListener.onSuccess(user, path);
						break;
					case FT_STATE_FAILED:
						deliveryListener.onError(user, path, DeliveryError.GENERIC_ERROR);
						break;
					default:
						break;
					}
				}
			}
		}, userURI, fileData);

	}

	/**
	 * Doesn't call the enriched-calling API directly; it raises an app event with the peer URI as
	 * a string. closeCallComposerSession raises the matching cancel event the same way.
	 */
	public static <T> void openCallComposerSession(final User<T> user) {
		if(!(user.getUser() instanceof URI)) {
			throw new UnsupportedOperationException("User " + user + " not supported");
		}

		Logger.d(LOGTAG, "Starting call composer session with user " + user.getUsername());
		COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/enrichedcalling/callcomposer/startcallcomposer", 
				((URI)user.getUser()).toString(0));
	}

	public static <T> void closeCallComposerSession(final User<T> user) {
		if(!(user.getUser() instanceof URI)) {
			throw new UnsupportedOperationException("User " + user + " not supported");
		}

		Logger.d(LOGTAG, "Stopping call composer session with user " + user.getUsername());
		COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/enrichedcalling/callcomposer/cancelcallcomposer", 
				((URI)user.getUser()).toString(0));
	}

	public static String generateComposerId()
	{
		// Hashes the wall-clock and uptime strings joined by a dash, giving a signed int that is
		// widened to long.
		long hashValue = (System.currentTimeMillis() + "-" + SystemClock.elapsedRealtime()).hashCode();
		// The mask turns the signed hash into its unsigned 32-bit value, so the id is never
		// negative. For example, a hash of -1 becomes 4294967295.
		long unsignedHashValue = hashValue & 0xFFFFFFFFL;
		return Long.toString(unsignedHashValue);
	}

	public static void sendCallComposer(Context context, CallComposerInfo composerInfo, StackAndRcsState stackAndRcsState)
	{
		long timeStarted = System.currentTimeMillis();

		TransferInfo.TransferMethod method;
	
		// Routing order: call composer capability selects CALL_PLUS; otherwise rcsIm with
		// joynOffline false selects RCS; anything else, including missing state or caps, falls
		// back to SMS.
		if(stackAndRcsState!=null && stackAndRcsState.mCaps!=null && stackAndRcsState.mCaps.callComposer)
		{
			method = TransferInfo.TransferMethod.CALL_PLUS;
		}
		else if (stackAndRcsState!=null && stackAndRcsState.mCaps!=null && stackAndRcsState.mCaps.rcsIm && !stackAndRcsState.mCaps.joynOffline) 
		{
			method = TransferInfo.TransferMethod.RCS;
		}
		else
		{
			method = TransferInfo.TransferMethod.SMS;
		}
		
		// When caps are missing, all three flags stay false, but the method is then SMS, which
		// ignores them.
		boolean rcsIm = false;
		boolean rcsFt = false;
		boolean rcsLocationPush = false;
		
		if(stackAndRcsState!=null && stackAndRcsState.mCaps!=null)
		{
			rcsIm = stackAndRcsState.mCaps.rcsIm;
			rcsFt = stackAndRcsState.mCaps.rcsFt;
			rcsLocationPush = stackAndRcsState.mCaps.locationPush;
		}
		
		sendCallComposer(context, composerInfo, method, rcsIm, rcsFt, rcsLocationPush, timeStarted);
	}
	
	/**
	 * Forces the given method and assumes every RCS capability, so the RCS route attempts chat,
	 * file and location sends.
	 */
	public static void sendCallComposer(Context context, CallComposerInfo composerInfo, TransferInfo.TransferMethod method)
	{
		long timeStarted = System.currentTimeMillis();

		sendCallComposer(context, composerInfo, method, true, true, true, timeStarted);
	}

	public static void sendCallComposer(Context context, CallComposerInfo composerInfo, TransferInfo.TransferMethod method, boolean rcsIm, boolean rcsFt, boolean rcsLocationPush, long timeStarted)
	{
		// Null or unsendable composers are dropped with only a verbose log. A null method falls
		// through to the SMS route.
		if(composerInfo==null || !composerInfo.isSendable())
		{
			Logger.v(LOGTAG, "Not sending empty call composer " + composerInfo);
			return;
		}

		if(method != null && method == TransferInfo.TransferMethod.CALL_PLUS)
		{
			sendCallComposerViaCallPlus(composerInfo);		
		}
		else if (method != null && method == TransferInfo.TransferMethod.RCS)
			sendCallComposerViaRcs(context, composerInfo, rcsIm, rcsFt, rcsLocationPush);
		else
		{
			sendLegacyCallComposerViaSms(context, composerInfo, timeStarted);
		}
	}

	private static void sendCallComposerViaCallPlus(final CallComposerInfo composerInfo)
	{
		if(composerInfo==null || !composerInfo.isSendable())
			return;

		// Locks the same object as onCallComposerPictureUploaded, making the fileId check and the
		// setting of sent atomic against upload completion. Either the id is included here, or the
		// callback sees sent as true and sends it late.
		synchronized(composerInfo)
		{
			EnrichedCallingCallComposer data = new EnrichedCallingCallComposer();
			data.setImportant(composerInfo.importance);
			data.setSubject(composerInfo.subject);

			if(composerInfo.location!=null)
			{
				// Pair.first is latitude and second is longitude, the same convention
				// sendLocationShare uses.
				data.setLocation(new GeoURI(composerInfo.location.first, composerInfo.location.second));
			}

			// Only attach the picture id if it has been pre-uploaded
			if(composerInfo.fileInfo!=null && composerInfo.fileInfo.fileId!=null && composerInfo.fileInfo.fileId!=FILE_INVALID_ID)
			{
				data.setPreCallFileId(composerInfo.fileInfo.fileId);
			}

			// Set before the send but still under the lock, so an upload that completes afterwards
			// takes the late-info path.
			composerInfo.sent = true;

			Logger.d(LOGTAG, "Trying to send CallComposer data via call+ " + composerInfo);

			sendCallComposerData(composerInfo.user, composerInfo.composerId, data);
		}
	}

	/**
	 * Stamps the composer id and the peer URI onto the payload before handing it to the
	 * enriched-calling API. A non-URI user throws UnsupportedOperationException.
	 */
	private static void sendCallComposerData(final User user, final String callComposerId, final EnrichedCallingCallComposer callComposerData) {
		if (!(user.getUser() instanceof URI)) {
			throw new UnsupportedOperationException("User " + user + " not supported");
		}

		Logger.d(LOGTAG, "Sending call composer data to user " + user.getUsername());
		
		callComposerData.setComposerId(callComposerId);
		callComposerData.setPeer((URI)user.getUser());

		Logger.d(LOGTAG, "Trying to send CallComposer data to " + user.getUser() + ": "

				+ " Composer id: " + callComposerId

				+ " Importance: "+ callComposerData.isImportant()

				+ " Subject: "+ callComposerData.getSubject()

				+ " Location: "
				+ (callComposerData.getLocation() != null ? "(" + callComposerData.getLocation().getLatitude() + "," +
						callComposerData.getLocation().getLongitude() + ")" : "null")

				+ " Picture ftId: "+ callComposerData.getPreCallFileId());

		COMLibApp.comLibInstance().apis().enrichedCalling().sendCallComposerInfo(callComposerData);
	}	

	/**
	 * Sends only the changed importance flag for a composer id that was already sent, without
	 * rebuilding the payload.
	 */
	public static void sendCallComposerImportanceChange(final User user, final String composerId, boolean importance)
	{
		COMLibApp.comLibInstance().apis().enrichedCalling().sendLateCallComposerInfo((URI)user.getUser(), composerId, importance);
	}
	
	/**
	 * Each capability flag enables one part on its own, so a composer can go out as up to three
	 * separate sends, and any of them can be skipped.
	 */
	private static void sendCallComposerViaRcs(final Context context, final CallComposerInfo info, boolean rcsChat, boolean rcsFileTransfer, boolean rcsLocationPush)
	{
		Logger.d(LOGTAG, "Trying to send call composer via RCS " + info);
		
		if(rcsChat)
		{
			// Builds the text from the important-call string and the subject. With importance and
			// subject "Lunch" it is that string plus ": Lunch"; without importance it is just
			// "Lunch"; with neither, no message is sent.
			String importanceString = info.importance ? context.getResources().getString(R.string.c_important_call) : null;

			String importanceAndSubject = "";
			if(!TextUtils.isEmpty(importanceString))
				importanceAndSubject += importanceString;

			if(!TextUtils.isEmpty(info.subject))
				importanceAndSubject += (TextUtils.isEmpty(importanceString) ? info.subject : (": " + info.subject));

			if(!TextUtils.isEmpty(importanceAndSubject))
				TransferInfo.sendLegacyTextMessage(info.user, importanceAndSubject, false);			
		}

		if(rcsFileTransfer)
		{
			if(info.fileInfo!=null)
			{
				if (info.fileInfo.path != null)
				{
					// A local picture goes as a plain chat file transfer, with no listener, only
					// if read-storage permission is granted; otherwise it is only logged.
					if(NewPermissionModelUtils.checkReadStoragePermission(context))
						sendFileTransfer(info.user, info.fileInfo, false, null);
					else
						Logger.w(LOGTAG, "Should send via FT but there's no storage permission available");
				}

				else if (!TextUtils.isEmpty(info.fileInfo.fileUrl))
				{
					Logger.w(LOGTAG, "Sending via FT even if we had a result of a FU!!!");
				}
			}
		}

		if(rcsLocationPush)
		{
			// Both coordinates must be non-null; a partial location is skipped silently.
			if (info.location != null && info.location.first!=null && info.location.second!=null)
			{
				sendLocationShare(info.user, info.location, false);
			}
		}
	}

	private static void sendLegacyCallComposerViaSms(final Context context, final CallComposerInfo info, long timeStarted)
	{
		if(info!=null){
			// Without SEND_SMS permission nothing is sent on this route, not even the location.
			if(NewPermissionModelUtils.checkSendSMSPermission(context)){

				Logger.d(LOGTAG, "Trying to send call composer via SMS " + info);

				// sendLocationShare returns early on a null location, so no check is needed here.
				sendLocationShare(info.user, info.location, true);

				if(info.fileInfo != null)
				{
					// The SMS route sends only the location and the file, both to the SMS-mode
					// address.
					sendFileTransfer(info.user, info.fileInfo, true, null);
				}
			}else{
				Logger.d(LOGTAG, "SMS will not be sent since the user denied the sendSMS permission");
			}
		}else{
			Logger.v(LOGTAG, "Skipping sendLegacySMS, CallComposerInfo=" + info);
		}	
	}

	@SuppressWarnings("unused")
	private static long timeToWaitBeforeSending(long timeStarted){
		long currentTime =System.currentTimeMillis();
		long passedTime = (currentTime-timeStarted);
		long delay = 0;

		if(passedTime<CALL_SMS_DELAY)
		{
			delay = CALL_SMS_DELAY - passedTime;
		}

		Logger.v(LOGTAG, "timeToWaitBeforeSending: passedTime="+passedTime+ " Delay before sending the SMS: "+delay);
		return delay;
	}

	public static void sendLocationShare(User user, Pair<Double, Double> location, boolean useSmsMode)
	{
		// A null location or either null coordinate ends with a log only. A non-URI chat address
		// throws, even when useSmsMode selects the SMS-mode address.
		if(location==null || location.first==null || location.second==null)
		{
			Logger.d(LOGTAG, "No location to share");
			return;
		}
		
		if ((user.getUser() instanceof URI))
		{
			Logger.d(LOGTAG, "Sending location share " + location + " to user " + user.getUsername());
			
			Location loc = new Location();
			loc.setLatitude(location.first);
			loc.setLongitude(location.second);

			COMLibApp.comLibInstance().apis().geolocation().startMyLocationShare(new GeolocationAPI.SendLocationCallback() {
				@Override
				public void onLocationSent(Location location) {
					Logger.d(LOGTAG, "Location sent, state " + (location == null ? null : location.getState()));
				}
			}, (useSmsMode ? (URI)user.getSmsModeUser() : (URI)user.getUser()), loc, 1);
		}
		else
			throw new UnsupportedOperationException("User " + user + " not supported");		
	}

	public static void updateCallComposerInfoFromIncomingData(CallComposerInfo callComposerInfo, Context context, EnrichedCallingCallComposer data, boolean copyBackgroundUrl)
	{	
		// A null payload leaves the info untouched; otherwise subject and importance are always
		// overwritten, even with null or false.
		if(data==null)
			return;

		callComposerInfo.subject = data.getSubject();
		callComposerInfo.importance = data.isImportant();

		GeoURI geo = data.getLocation();
		// A location is accepted only if DBUtils validates it and neither coordinate is exactly 0.
		// For example, (0, 12.5) is rejected and clears any previous location.
		if(geo != null && DBUtils.isValidLocation(geo.getLatitude(), geo.getLongitude()) && geo.getLatitude()!=0 && geo.getLongitude()!=0)
		{
			Logger.d(LOGTAG, "----> Latitude: " + geo.getLatitude() + " Longitude: " + geo.getLongitude());
			callComposerInfo.location = new Pair<Double,Double>(geo.getLatitude(), geo.getLongitude());
			// The map image URL and the address lookup are derived from the newly stored location
			// only.
			callComposerInfo.locationUrl = LocationUtils.getImageUrlForTheLocation(callComposerInfo.location);
			DBUtils.getAndSaveLocationAddress(context, null, callComposerInfo);
		}
		else
		{
			Logger.d(LOGTAG, "----> Location " + (geo==null ? "is NULL!" : "is not valid:(" + geo.getLatitude() + "," + geo.getLongitude() + ")"));
			callComposerInfo.location = null;
		}

		// Check that the incoming picture id matches the local one
		int preCallPictureId = data.getPreCallFileId();
		// A missing local FileInfo counts as FILE_INVALID_ID for the comparison below.
		int picId = callComposerInfo.fileInfo==null ? FILE_INVALID_ID : callComposerInfo.fileInfo.fileId ;

		// Traced cases: incoming 7 with local -1 or 7 matches; incoming 7 with local 9 does not,
		// and fileInfo stays unchanged; incoming -1 with local 9 matches, so the local id becomes
		// -1.
		if((preCallPictureId!=FILE_INVALID_ID && (picId==FILE_INVALID_ID || picId==preCallPictureId)) || (preCallPictureId==FILE_INVALID_ID && picId!=FILE_INVALID_ID)) 
		{
			// Only with copyBackgroundUrl is the id copied. The local path and mimetype are
			// cleared, so the picture is referenced by file id alone.
			if(copyBackgroundUrl){
				if(callComposerInfo.fileInfo == null) {
					callComposerInfo.fileInfo = new FileInfo(null, null);
				} else {
					callComposerInfo.fileInfo.path = null;
					callComposerInfo.fileInfo.mimetype = null;					
				}
				callComposerInfo.fileInfo.fileId = preCallPictureId;
			}
		}
	}
	
	public static void sendCallComposerImage(CallComposerInfo composerInfo, StackAndRcsState stackAndRcsState, final DeliveryListener deliveryListener)
	{
		// Pre-upload happens only when the peer supports call composer. Without that support it
		// returns without calling the listener, unlike the invalid-input case below.
		if(stackAndRcsState==null|| stackAndRcsState.mCaps==null || !stackAndRcsState.mCaps.callComposer)
		{
			Logger.d(LOGTAG, "Not pre-uploading image as stack state is " + stackAndRcsState);
			return;
		}

		if(composerInfo==null || composerInfo.fileInfo==null || composerInfo.fileInfo.path==null)
		{
			Logger.w(LOGTAG, "Cannot start call composer upload: " + composerInfo);
			if(deliveryListener!=null)
				deliveryListener.onError(composerInfo == null ? null : composerInfo.user, "Cannot start Call composer upload, invalid path or infos " + composerInfo, DeliveryError.GENERIC_ERROR);
			
			return;
		}

		final CallComposerInfo fComposerInfo = composerInfo;
		// Set before the asynchronous upload starts. On error it is cleared only if the failing
		// file is still the composer's current path, so an error from a replaced picture leaves
		// the flag alone.
		composerInfo.fileInfo.uploadStarted = true;
		FileTransferUtils.uploadFile(composerInfo.user,false,composerInfo.fileInfo.path, composerInfo.fileInfo.mimetype, null, null, new FileTransferUtils.OnFileUploadListener() {
			@Override
			public void onUploadStart(int ftId, String uploadId, String path) {
				Logger.d(LOGTAG, "Starting upload of call composer image " + path + "... ");
			}

			@Override
			public void onUploadSuccess(int ftId, String uploadId, String path, String fileUrl, String fileValidity) 
			{
				Logger.d(LOGTAG, "Upload of call composer image " + path + " completed! id = " + ftId);
				if(deliveryListener != null)
					deliveryListener.onSuccess(fComposerInfo.user, "Call composer image upload completed");
				// The listener is told about success before the file id is attached to the
				// composer.
				onCallComposerPictureUploaded(fComposerInfo, path, ftId);
			}

			@Override
			public void onUploadProgress(int ftId, String session, String file, long transferred, long total) {
				Logger.v(LOGTAG, "Uploading call composer image " + file + "... "  + transferred + "/" + total);
			}

			@Override
			public void onUploadError(int ftId, String session, String file) {
				Logger.w(LOGTAG, "Upload error during upload of call composer image " + file + "... ");
				if(fComposerInfo != null && fComposerInfo.fileInfo != null && fComposerInfo.fileInfo.path != null && fComposerInfo.fileInfo.path.equals(file))
					fComposerInfo.fileInfo.uploadStarted = false;
				if(deliveryListener != null)
					deliveryListener.onError(fComposerInfo.user, "Cannot complete upload of call composer image " + file, DeliveryError.GENERIC_ERROR);
			}
		});
	}

	private static void onCallComposerPictureUploaded(CallComposerInfo info, String path, int filetransferId)
	{
		// Returns without doing anything when info or its user is null, since the id can't be sent
		// without a peer.
		if(info==null)
			return;

		if(info.user==null)
			return;

		synchronized(info)
		{
			// Check if the picture uploaded is the same path!
			if(info.fileInfo!=null && path!=null && path.equals(info.fileInfo.path))
			{
				info.fileInfo.fileId = filetransferId;
				sendCallComposerPictureWithId(info.user, info.sent, info.composerId, filetransferId);
			}
		}
	}

	public final static void sendCallComposerPictureWithId(final User user, boolean sent, String composerId, int filetransferId)
	{
		// If the composer was already sent, the file id goes as late info tied to composerId.
		// Otherwise it is sent as a pre-call file without a composer id.
		if(sent)
			COMLibApp.comLibInstance().apis().enrichedCalling().sendLateCallComposerInfoFile((URI)user.getUser(), composerId, filetransferId);
		else
			COMLibApp.comLibInstance().apis().enrichedCalling().sendCallComposerFile((URI)user.getUser(), filetransferId);

	}

	public static enum ActivityStatus {
		CREATED, PAUSED, RESUMED
	}
	
	public static void initializeApp()
	{
		// Marks the CallPlus app as initialized at most once, and only after stack setup has
		// completed.
		if(StackUtils.isStackSetupCompleted() &&
				!CommonActivityUtils.isAppInitialized(CommonActivityUtils.AppType.CallPlus))
		{
 			CommonActivityUtils.appInitialized(CommonActivityUtils.AppType.CallPlus);
		}
	}
	
	public static boolean isStackSetupCompleted()
	{
		// Asks the common library's shared app API whether setup is complete, so the answer comes
		// from the shared library, not from this class.
		IMPlus messagePlus = COMLibImpl.getMPlusCommonApp();
		IMPlusAPI mplusApi = messagePlus.getAppAPIInterface();
		return mplusApi.isCOMLibSetupCompleted();
	}
	
	public static void setActivityStatus(ActivityStatus activityStatus)
	{
		// Lifecycle changes that arrive before stack setup completes are dropped, not queued.
		if(StackUtils.isStackSetupCompleted())
		{
			CommonActivityUtils.ActivityStatus status = null;
			// Maps each local ActivityStatus to its CommonActivityUtils counterpart one to one.
			switch(activityStatus)
			{
				case CREATED:
					status = CommonActivityUtils.ActivityStatus.Created;
					break;
				case PAUSED:
					status = CommonActivityUtils.ActivityStatus.Paused;
					break;
				case RESUMED:
					status = CommonActivityUtils.ActivityStatus.Resumed;
					break;
			}
			CommonActivityUtils.setActivityStatus(status);
		}
	}

}
