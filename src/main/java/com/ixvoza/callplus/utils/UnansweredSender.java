/*
 * Sends an unanswered-call reason, either a text message or an audio file, to one phone number and
 * reports the outcome through UnansweredSenderResult. startSend first checks the data connection
 * and then the peer's capabilities. With the call-unanswered capability, the text or the uploaded
 * file goes through the enriched-calling post-call API. Otherwise it falls back to RCS file
 * transfer, chat or SMS, with SMS chosen from the state passed in at construction. An audio file
 * is uploaded first, and the upload callback stores the URL and transfer id and calls startSend
 * again.
 */
package com.ixvoza.callplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.smapi.EventUnanswered;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.stack.User;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnansweredSender implements Runnable {

	/**
	 * Channel a result is reported with; NO_CONNECTION is handled only in uploadFile.
	 */
	public enum TransferMethod {
		CALL_UNANSWERED, RCS_IM, RCS_FT, SMS, NO_CONNECTION
	}

	/**
	 * onSuccess carries the uploaded file URL, which stays null when nothing was uploaded.
	 */
	public static interface UnansweredSenderResult {
		void onSuccess(String text, File file, String actualFileLocation, TransferMethod transferMethod);

		void onError(String text, File file, TransferMethod transferMethod);
	}

	private final String LOGTAG = UnansweredSender.class.getName();

	private User mUser;
	private final String mMessage;
	private File mAudioFile;
	/**
	 * Set by a successful upload; a non-null value skips a second upload and marks the recorded
	 * event as audio.
	 */
	private String mFileUrl;
	private final Context mContext;
	/**
	 * True when the message is null or empty, making the file the payload.
	 */
	private final boolean mIsFile;
	/**
	 * State from before the send; only isSmsMode reads it, to choose SMS for the fallback paths.
	 */
	private StackAndRcsState mOldState;
	private final UnansweredSenderResult mResultListener;
	/**
	 * Upload transfer id passed to sendVoiceNote; -1 until an upload succeeds.
	 */
	private int mFileTransferId = -1;

	public UnansweredSender(final Context context, final String user, final String message, final File file,
			final StackAndRcsState state, final UnansweredSenderResult resultListener) {
		// Holds the application context when there is one, falling back to the given context.
		final Context ctx = context.getApplicationContext();
		if (ctx == null) {
			mContext = context;
		} else {
			mContext = ctx;
		}

		mMessage = message;
		mAudioFile = file;
		// The number is stripped by PhoneNumberUtilsWrapper before being wrapped in a User.
		mUser = User.createWitUser(PhoneNumberUtilsWrapper.stripNumber(user));
		mOldState = state;		
		mIsFile = TextUtils.isEmpty(message);
		// An empty message with no file leaves nothing to send, so construction fails.
		if (mIsFile && file == null) {
			throw new IllegalArgumentException("Cannot send unanswered with both message and file null");
		}

		mResultListener = resultListener;
	}

	@Override
	public void run() {
		startSend();
	}

	/**
	 * Entry point and re-entry point: after an upload succeeds, this runs again with mFileUrl set
	 * and repeats the capability check before sending.
	 */
	public void startSend() {
		if (isDataConnected(mContext)) {
			final CheckCallPlusCaps.CheckCallPlusCapCallback checkCallPlusCapCallback = new CheckCallPlusCaps.CheckCallPlusCapCallback() {
				@Override
				public void onCapResult(final CapabilitiesUtils.CapabilitiesResult capabilitiesResult, final boolean dataSession,
						final String userNumber, final CheckCallPlusCaps.Error error) {
					// A null capability result is treated like a missing capability and takes the
					// fallback.
					if (capabilitiesResult != null && capabilitiesResult.callUnanswered) {
						if (mIsFile) {
							if (TextUtils.isEmpty(mFileUrl)) {
								uploadFile(TransferMethod.CALL_UNANSWERED);
							} else { // File already uploaded
								sendCallPlus();
							}
						} else { // Only sending message
							sendCallPlus();
						}
					} else { // User has no call unanswered capability.
						if (mIsFile) {
							sendFileViaFileTransfer(wasSmsMode());
						} else {
							sendLegacyText(wasSmsMode());
						}
					}
				}
			};

			// The instance is not kept; the outcome arrives only through the callback.
			new CheckCallPlusCaps(mContext, checkCallPlusCapCallback, mUser.getUsername(), null, false);
		} else {
			// Without a data connection, the capability check is skipped and the fallback runs
			// directly.
			if (mIsFile) {
				sendFileViaFileTransfer(wasSmsMode());
			} else {
				sendLegacyText(wasSmsMode());
			}
		}
	}

	public static boolean isSmsMode(final StackAndRcsState state) {
		// True with no state, no capabilities, or none of call-unanswered, RCS file transfer and
		// RCS chat; any one of the three keeps the fallback on RCS.
		return state == null|| state.mCaps == null || (state.mCaps != null && !state.mCaps.callUnanswered && !state.mCaps.rcsFt && !state.mCaps.rcsIm);
	}

	public boolean wasSmsMode() {
		return isSmsMode(mOldState);
	}

	private void uploadFile(final TransferMethod transferMethod) {
		switch (transferMethod) {
		case NO_CONNECTION: {
			if (mResultListener != null) {
				mResultListener.onError(mMessage, mAudioFile, transferMethod);
			}
		}
			break;
		default: {

			// The second argument is true only for SMS; startSend passes CALL_UNANSWERED, so it is
			// false on that path. The file is uploaded as audio/m4a.
			FileTransferUtils.uploadFile(mUser, transferMethod == TransferMethod.SMS, mAudioFile.getAbsolutePath(), "audio/m4a", null,
					null, new FileTransferUtils.OnFileUploadListener() {
						@Override
						public void onUploadError(int ftId, String user, String path) {
							Logger.d(LOGTAG, "onUploadError uploading the audio file. user[" + user + "] path[" + path + "]]");

							if (mResultListener != null) {
								// An upload failure reports a null text, since only the file was
								// being sent.
								mResultListener.onError(null, mAudioFile, transferMethod);
							}
						}

						@Override
						public void onUploadStart(int ftId, String user, String path) {
						}

						@Override
						public void onUploadSuccess(int ftId, String user, String filePath, String url, String validityDate) {
							Logger.d(LOGTAG, "onUploadSuccess uploading the audio file, url = " + url + ", ftId = " + ftId);
							mFileUrl = url;
							mFileTransferId = ftId;

							// startSend is posted through CallbackManager instead of being called
							// inside the upload callback.
							CallbackManager.runCallback(new Runnable() {
								@Override
								public void run() {
									startSend();
								}
							});
						}

						@Override
						public void onUploadProgress(int ftId, String user, String path, long numBytesSent, long totalData) {
							Logger.d(LOGTAG, "Audio upload... " + numBytesSent + "/" + totalData);
						}
					});
			break;
		}
		}
	}

	private void sendFileViaFileTransfer(final boolean useSms) {
		// Sends the raw file as audio/3gp; useSms comes from the state passed in at construction.
		StackUtils.sendFileTransfer(mUser, mAudioFile.getAbsolutePath(), "audio/3gp", null, null, useSms, new StackUtils.DeliveryListener() {

			@Override
			public void onSuccess(final User user, final String message) {
				// Done.
				if (mResultListener != null) {
					// Success is reported as RCS_FT in both modes, while the event still records
					// sms or rcs.
					mResultListener.onSuccess(mMessage, mAudioFile, mFileUrl, TransferMethod.RCS_FT);
				}

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				final String reasonSource = prefs.getString("SMAPI_ADD_REASON_SOURCE", "not-set");
				final EventUnanswered event = new EventUnanswered("audio", reasonSource,
						useSms ? "sms" : "rcs", useSms);

				SmapiManager.addEvent(event);
				
				// The reason source is read once and then removed, so the next event starts from
				// not-set.
				prefs.edit().remove("SMAPI_ADD_REASON_SOURCE").commit();
				
			}

			@Override
			public void onError(final User user, final String message, final StackUtils.DeliveryError reason) {
				if (mResultListener != null) {
					mResultListener.onError(mMessage, mAudioFile, TransferMethod.RCS_FT);
				}
			}

		});

		// When not using SMS, also send the legacy text as a chat message
		if (!useSms) {
			// The companion chat message's outcome is only logged and never reaches
			// mResultListener.
			final String message = mContext.getString(R.string.c_unanswered_legacy_text);
			StackUtils.sendChatMessage(mUser, message, new StackUtils.DeliveryListener() {
				@Override
				public void onSuccess(final User user, final String message) {
					Logger.d(LOGTAG, "Chat message " + message + " sent.");
				}

				@Override
				public void onError(final User user, final String message, final StackUtils.DeliveryError reason) {
					Logger.d(LOGTAG, "Cannot send chat message " + message);
				}
			});
		}
	}

	/**
	 * Sends through enriched calling. The send is stored first, and only then is a state-change
	 * subscription opened and kept in the wrapper, so that the FAILED or SENT handler can
	 * unsubscribe it.
	 */
	private void sendCallPlus() {

		final AtomicBoolean isDeliveryUpdateRegistered = new AtomicBoolean(false);
		final AtomicBoolean errorOnSessionClosed = new AtomicBoolean(true);
		final EventSubscriptionWrapper eventSubscriptionWrapper = new EventSubscriptionWrapper();

		final EnrichedCallingAPI.EventPostCallStateChangeCallback postCallStateChangeCallback = new EnrichedCallingAPI.EventPostCallStateChangeCallback() {

			@Override
			public void onPostCallStateChange(final EnrichedCallingPostCall enrichedCallingPostCall,
					final FileTransferInfo fileTransferInfo) {

				// Only FAILED and SENT end the send; other states are ignored while the
				// subscription stays open.
				switch (enrichedCallingPostCall.getState()) {

				case STATE_FAILED:
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// Unsubscribes only if a subscription has been stored in the wrapper.
							final EventSubscription eventSubscription = eventSubscriptionWrapper.getEventSubscription();
							if (eventSubscription != null) {
								COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(eventSubscription);
							}

							isDeliveryUpdateRegistered.set(false);
							errorOnSessionClosed.set(false);

							if (mResultListener != null) {
								mResultListener.onError(mMessage, mAudioFile, TransferMethod.CALL_UNANSWERED);
							}
						}
					};
					CallbackManager.runCallback(runnable);
					break;

				case STATE_SENT:
					Runnable runnableSent = new Runnable() {
						@Override
						public void run() {
							final EventSubscription eventSubscription = eventSubscriptionWrapper.getEventSubscription();
							if (eventSubscription != null) {
								COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(eventSubscription);
							}

							isDeliveryUpdateRegistered.set(false);
							errorOnSessionClosed.set(false);

							if (mResultListener != null) {
								mResultListener.onSuccess(mMessage, mAudioFile, mFileUrl, TransferMethod.CALL_UNANSWERED);
							}


							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
							final String reasonSource = prefs.getString("SMAPI_ADD_REASON_SOURCE", "not-set");
							
							// Recorded as audio when an upload URL exists, otherwise as chat.
							final String reasonType = (mFileUrl != null) ? "audio" : "chat";
							final EventUnanswered event = new EventUnanswered(reasonType, reasonSource, "cplus", false);

							prefs.edit().remove("SMAPI_ADD_REASON_SOURCE").commit();
							
							SmapiManager.addEvent(event);
							
						}
					};
					CallbackManager.runCallback(runnableSent);
					break;

				default:
					break;

				}
			}
		};

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Logger.d(LOGTAG, "Sending unanswered objects, reason=" + mMessage + " or voice (id) =" + mFileTransferId);

				EnrichedCallingPostCall enrichedCallingPostCall = new EnrichedCallingPostCall();

				final EnrichedCallingAPI.PostCallStoredCallback postCallStoredCallback = new EnrichedCallingAPI.PostCallStoredCallback() {

					@Override
					public void onPostCallStored(final EnrichedCallingPostCall enrichedCallingPostCall,
							final FileTransferInfo fileTransferInfo) {

						// The state subscription starts only after the post-call object is stored.
						eventSubscriptionWrapper.setEventSubscription(COMLibApp.comLibInstance().apis().enrichedCalling()
								.subscribePostCallStateChangedEvent(postCallStateChangeCallback));
					}
				};

				// A file send uses the transfer id from the upload; a text send uses the message.
				if(mIsFile){
					COMLibApp.comLibInstance().apis().enrichedCalling().sendVoiceNote(postCallStoredCallback, (URI) mUser.getUser(), mFileTransferId);
				}
				else{
					COMLibApp.comLibInstance().apis().enrichedCalling().sendTextReason(postCallStoredCallback, (URI) mUser.getUser(), mMessage);
				}

				Logger.d(LOGTAG, "Sending data to " + mUser.getUsername() + ", reason = " + enrichedCallingPostCall.getReason() + " voice = " + enrichedCallingPostCall.getVoiceNoteFileId());
			}
		};

		CallbackManager.runCallback(runnable);
	}

	/**
	 * Sends the message as SMS or chat; both listener callbacks report SMS or RCS_IM to match.
	 */
	private void sendLegacyText(final boolean useSms) {
		try {
			boolean isVoiceMessage = false;

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			final StackUtils.DeliveryListener deliveryListener = new StackUtils.DeliveryListener() {

				@Override
				public void onSuccess(final User user, final String message) {
					// Done.
					if (mResultListener != null) {
						mResultListener.onSuccess(mMessage, mAudioFile, mFileUrl, useSms ? TransferMethod.SMS : TransferMethod.RCS_IM);
					}
				}

				@Override
				public void onError(final User user, final String message, final StackUtils.DeliveryError reason) {
					if (mResultListener != null) {
						mResultListener.onError(mMessage, mAudioFile, useSms ? TransferMethod.SMS : TransferMethod.RCS_IM);
					}
				}
			};
			// The preference defaults to true, so the legacy text is appended on a new line unless
			// it is turned off.
			final boolean isSentViaCallPlusEnabled = prefs.getBoolean("SETTINGS_CALL_SENT_VIA", true); 

			final String sentViaCallPlus = isSentViaCallPlusEnabled ? "\n" + mContext.getString(R.string.c_unanswered_legacy_text) : "";
			final String message = mMessage + sentViaCallPlus;
			if (useSms) {
				StackUtils.sendSmsMessage(mUser, message, deliveryListener);
				
			} else {
				StackUtils.sendChatMessage(mUser, message, deliveryListener);
			}
			
			// The event is recorded as soon as sending is requested, before the delivery listener
			// reports success or failure.
			final String reasonSource = prefs.getString("SMAPI_ADD_REASON_SOURCE", "not-set");
			isVoiceMessage = (mFileUrl != null);
			
			final String reasonType = isVoiceMessage ? "audio" : "chat";
			final EventUnanswered event = new EventUnanswered(reasonType, reasonSource, useSms ? "sms" : "rcs", useSms);
			
			prefs.edit().remove("SMAPI_ADD_REASON_SOURCE").commit();
			
			SmapiManager.addEvent(event);
			
		} catch (final Throwable t) {
			// Any Throwable raised while sending or recording the event is reported as an error
			// for the chosen channel.
			Logger.d(LOGTAG, "Error sending unanswered", t);
			
			if (mResultListener != null) {
				mResultListener.onError(mMessage, mAudioFile, useSms ? TransferMethod.SMS : TransferMethod.RCS_IM);
			}
		}
	}



	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private static boolean isDataConnected(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}




	/**
	 * Mutable holder that lets the anonymous callbacks, which can only capture effectively final
	 * locals, share a subscription that is assigned later.
	 */
	public static class EventSubscriptionWrapper {
	    private EventSubscription mSubscription;

	    EventSubscription getEventSubscription() {
	        return mSubscription;
	    }

	    void setEventSubscription(final EventSubscription subscription) {
	        mSubscription = subscription;
	    }
	}

}
