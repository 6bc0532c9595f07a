/*
 * Receives enriched-calling call composer events from COMLib and keeps the latest composer data
 * for each peer username in mIncomingComposerMap, so the incoming-call overlay can show it.
 * subscribe registers this object for incoming-composer and state-change events, and unsubscribe
 * releases those two handles, so the two calls belong in pairs. onIncomingCallComposer first
 * notifies CallComposerUtils, then merges the data into the map entry and, when needed, starts a
 * picture download. During an incoming call it also refreshes the RCS service overlay and sends
 * the composer helper. Every read or write of the map is synchronized on the map.
 * showIncomingOverlay drops entries older than HELPER_EXPIRY_TIME.
 */
package com.ixvoza.callplus.utils.stack;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixvoza.callplus.CallPlusFileTransferInfo;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.FileTransferUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.listeners.CallComposerEventListener;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;

import java.util.HashMap;
import java.util.Map;

public class CallComposerEventReceiver extends RCSServiceReceiver implements EnrichedCallingAPI.EventIncomingCallComposerCallback,
		EnrichedCallingAPI.EventCallComposerStateChangeCallback {
	static final String LOGTAG = CallComposerEventReceiver.class.getName();
	
	// A helper older than this is expired and not shown
	protected static final long HELPER_EXPIRY_TIME = 2 * 60 * 1000L; // 2 minutes
	/**
	 * Keyed by the username from the peer URI. Each entry is kept until it is removed, it expires
	 * in showIncomingOverlay, or it is replaced by an event with a different composer id.
	 */
	protected final HashMap<String, CallComposerInfo> mIncomingComposerMap = new HashMap<String, CallComposerInfo>();

	/**
	 * Handles returned by subscribe; unsubscribe needs them, so subscribe must run first.
	 */
	private EventSubscription mIncomingCallComposerEventSubrscription;
	private EventSubscription mCallComposerStateChangeEventSubrscription;
	
	public CallComposerEventReceiver(RCSService rcsService) {
		super(rcsService);
	}

	/**
	 * The event data is processed on a CallbackManager callback rather than inside the library
	 * callback itself.
	 */
	@Override
	public void onIncomingCallComposer(final EnrichedCallingCallComposer data, final FileTransferInfo ftInfo) {
		CallbackManager.runCallback(new Runnable() {
			
			@Override
			public void run() {
				// The shared listener is notified before the map is updated, so it sees the event
				// before any stored state changes.
				CallComposerUtils.ON_INCOMING_LISTENER.onIncomingCallComposer(data, ftInfo);
				
				URI uri = data.getPeer();
				// -1 marks an event without a file transfer and is stored as the fileId that
				// download callbacks compare against.
				int ftPictureId = ftInfo == null ? -1 : ftInfo.getId();
				CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
				final String picturePath = cpfti.getFilePath();
				String fileMimetype = cpfti.getFileType();
				final String thumbPath = cpfti.getThumbnailPath();
				cpfti.getThumbnailType();
				Logger.d(LOGTAG, "Incoming data from " + uri
						+ " importance = " + data.isImportant()
						+ " subject = " + data.getSubject()
						+ " location = " + (data.getLocation() == null ? "null" : "(" + data.getLocation().getLatitude() + "," + data.getLocation().getLongitude() + ")" )
						+ ", " + "Composer picture: ft id = " + ftPictureId
						+ (picturePath != null ? ", Picture path: " + picturePath : "") 
						+ (ftInfo != null ? ", Thumb path: " + thumbPath : ""));
				if (data != null) {
					// A null URI or empty username means nothing is stored and no overlay update
					// happens.
					String user = uri == null ? null : uri.getUsername();
					mRcsService.showDebugToast("Incoming callcomposer data from user " + user);
					if (!TextUtils.isEmpty(user)) {
						synchronized (mIncomingComposerMap) {
							CallComposerInfo composerInfo = mIncomingComposerMap.get(user);
							// An existing entry is reused only for the same composer id. For
							// example, if user "A" holds composer "c1" and an event arrives for
							// "c2", a fresh CallComposerInfo replaces it and earlier fields are
							// dropped.
							if (composerInfo == null || !composerInfo.composerId.equals(data.getComposerId())) {
								composerInfo = new CallComposerInfo(User.createWitUser(user), data.getComposerId(),
										null, false, null, null, true);
							} 
							// Uses elapsedRealtime so the expiry check in showIncomingOverlay is
							// not affected by wall-clock changes.
							composerInfo.lastReceivedEvent = SystemClock.elapsedRealtime();
							// update composer data 
							StackUtils.updateCallComposerInfoFromIncomingData(composerInfo, getContext(), data, false);
							mIncomingComposerMap.put(user, composerInfo);
							// manage composer picture
							if (picturePath == null) {
								// just reset the composer info
								composerInfo.fileInfo = null;
							} else {
								// A non-empty path means the picture is already on disk and can be
								// shown at once; an empty path means it still has to be
								// downloaded.
								if (!TextUtils.isEmpty(picturePath)) {
									composerInfo.fileInfo = new FileInfo(picturePath, fileMimetype);
									composerInfo.fileInfo.fileId = ftPictureId;
								} else {
									// no picture path yet, start the download and notify when it is done
									composerInfo.fileInfo = new FileInfo(picturePath, fileMimetype);
									composerInfo.fileInfo.fileId = ftPictureId;
									
									// Transfers still waiting for acceptance are not downloaded
									// here.
									if (ftInfo.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
										// Start download
										final String capturedUser = user;
										final int capturedFtId = ftPictureId;
										FileTransferUtils.handleIncomingDownload(ftInfo, user, new FileTransferUtils.OnDownloadListener() {
											
											@Override
											public void onDownloadSuccess(final long ftId, final String path, String mimetype, String thumb,
													String thumbType) {
												
												Logger.d(LOGTAG, "Composer picture: downloaded to " + path);
												
												// Two runnables are passed: the first stores the
												// downloaded path in the entry, and the second
												// refreshes the overlay and resends the helper
												// during an incoming call.
												CallbackManager.runCallback(new Runnable() {
													
													@Override
													public void run() {
														synchronized (mIncomingComposerMap) {
															CallComposerInfo newComposerInfo = mIncomingComposerMap.get(capturedUser);
															// The path is applied only if the entry still points
															// to the same transfer id. If a newer event has
															// replaced the entry or its picture, the finished
															// download is ignored.
															if (newComposerInfo != null && newComposerInfo.fileInfo != null && capturedFtId == newComposerInfo.fileInfo.fileId) {
																// update with correct file
																newComposerInfo.fileInfo.path = path;
																newComposerInfo.fileInfo.mimetype = mimetype;
															}
														}
													}
												}, new Runnable() {
													
													@Override
													public void run() {
														synchronized (mIncomingComposerMap) {
															CallComposerInfo newComposerInfo = mIncomingComposerMap.get(capturedUser);
															if (mRcsService.isIncomingCall()) {
																mRcsService.updateOverlayView(capturedUser, newComposerInfo);
																CallComposerEventListener.sendComposerHelper(getContext(), capturedUser, newComposerInfo);
															}
														}
													}
												});
											}
											
											@Override
											public void onDownloadProgress(long ftId, String path, String mimetype,
													String thumb, String thumbType, long transferred, long total) {
												Logger.d(LOGTAG, "Composer picture: progress " + transferred + "/" + total);
											}
											
											@Override
											public void onDownloadPendingAccept(long ftId, String user, String path,
													String mimetype, String thumb, String thumbType, long fileSize,
													long timestamp) {
												Logger.d(LOGTAG, "Composer picture: pending accept");
											}
											
											@Override
											public void onDownloadStart(long ftId, String user, String path,
													String mimetype, String thumb, String thumbType, long fileSize,
													long timestamp) {
												Logger.d(LOGTAG, "Composer picture: starting download to " + path);
											}
											
											@Override
											public void onDownloadError(long ftId, String path, String mimetype,
													String thumb, String thumbType) {
												Logger.d(LOGTAG, "Composer picture: download error");
												
												// On failure the overlay is refreshed with the entry
												// as it stands, without a picture path, and the
												// helper is not resent.
												CallbackManager.runOnUi(new Runnable() {
													
													@Override
													public void run() {
														synchronized (mIncomingComposerMap) {
															CallComposerInfo newComposerInfo = mIncomingComposerMap.get(capturedUser);
															if (mRcsService.isIncomingCall()) {
																mRcsService.updateOverlayView(capturedUser, newComposerInfo);
															}
														}
													}
												});
											}
										});
									}

								}
								
							}

							final CallComposerInfo finalInfo = composerInfo;
							Logger.d(LOGTAG, "finalHelper picture image info:" + finalInfo.fileInfo);

							final String capturedUser = user;
							// The overlay is updated straight away with the text fields even while
							// a picture download is running; a successful download triggers a
							// second refresh.
							CallbackManager.runOnUi(new Runnable() {

								@Override
								public void run() {
									if (mRcsService.isIncomingCall()) {
										mRcsService.updateOverlayView(capturedUser, finalInfo);
										CallComposerEventListener.sendComposerHelper(getContext(), capturedUser, finalInfo);
									}
								}
							});

						}
					}
				}
			}
		});
	}
	
	/**
	 * Only logs and forwards the event; delivery state changes do not touch mIncomingComposerMap.
	 */
	@Override
	public void onCallComposerStateChanged(EnrichedCallingCallComposer data, FileTransferInfo ftInfo) {
		Logger.d(LOGTAG, "CallComposerData delivery update from " + data.getPeer() + " state = " + data.getState());
		CallComposerUtils.ON_STATE_CHANGE_LISTENER.onCallComposerStateChanged(data, ftInfo);
	}
	
	/**
	 * Watches the transfer state of the composer's picture by fileId, or -1 when there is no file
	 * info. The callback unsubscribes itself once the transfer reaches a final state.
	 */
	public void subscribeComposerImageDownloadListener(final CallComposerInfo composerInfo) {
	GenericFileTransferAPI.StateChangedCallback callback = new GenericFileTransferAPI.StateChangedCallback() {
		
		@Override
		public void onFileTransferStateChanged(final FileTransferInfo ftInfo) {
			FileTransferInfo.State state = ftInfo.getState();
			Logger.d(LOGTAG, "Composer picture: filetransfer for picture:" + composerInfo.fileInfo + " state changed to " + state);
			// Unsubscribe the callback depending on the new composer file transfer state
			switch (state) {
				// On success the downloaded path replaces fileInfo when the path is non-null, the
				// helper is sent, and the callback then unsubscribes.
				case FT_STATE_TRANSFERRED: {
					CallbackManager.runCallback(new Runnable() {
						
						@Override
						public void run() {
							CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
							String path = cpfti.getFilePath();
							String mime = cpfti.getFileType();
							cpfti.getThumbnailPath();
							cpfti.getThumbnailType();
							if (path != null) {
								composerInfo.fileInfo = new FileInfo(path, mime);
							}
							CallComposerEventListener.sendComposerHelper(getContext(), composerInfo.user.getUsername(), composerInfo);
						}
					});
					// Inside the inner Runnable, this would mean the Runnable, so the state
					// callback is captured here for the unsubscribe call.
					final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
					CallbackManager.runCallback(new Runnable() {
						
						@Override
						public void run() {
							COMLibApp.comLibInstance().apis() //
									.genericFileTransfer() //
									.unsubscribeStateChangedEventById(stateCallback);
						}
					});
					break;
				}
				// Each of these final failure states stops listening and leaves composerInfo
				// unchanged.
				case FT_STATE_CANCELLED_LOCALLY:
				case FT_STATE_CANCELLED_REMOTELY:
				case FT_STATE_EXPIRED:
				case FT_STATE_FAILED: {
	                Logger.d(LOGTAG, "Composer picture: Aborting downloading");
					final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
					CallbackManager.runCallback(new Runnable() {
						
						@Override
						public void run() {
							COMLibApp.comLibInstance().apis() //
									.genericFileTransfer() //
									.unsubscribeStateChangedEventById(stateCallback);
						}
					});
					break;
				}
				// Any other state is not final, so the subscription stays active.
				default: {
					// Nothing, keep listening for state changes
					break;
				}
				
			}			
		}
	};
	
		COMLibApp.comLibInstance().apis() //
			.genericFileTransfer() //
			.subscribeStateChangedEventById(callback, composerInfo.fileInfo == null ? -1 : composerInfo.fileInfo.fileId);
	}
	
	@Override
	public void subscribe() {
		// Both subscriptions deliver events to this object through the two callback interfaces it
		// implements.
		mIncomingCallComposerEventSubrscription = COMLibApp.comLibInstance().apis().enrichedCalling().subscribeIncomingCallComposerEvent(this);
		mCallComposerStateChangeEventSubrscription = COMLibApp.comLibInstance().apis().enrichedCalling().subscribeCallComposerStateChangedEvent(this);
	}
	
	@Override
	public void unsubscribe() {
		COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(mIncomingCallComposerEventSubrscription);
		COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(mCallComposerStateChangeEventSubrscription);
	}

	// Sends every stored composer helper
	public void sendUpdatedComposerData() {
		// Resends every stored entry through CallComposerEventListener under the map lock; an
		// empty map sends nothing and only logs.
		CallbackManager.runCallback(new Runnable() {
			
			@Override
			public void run() {
				synchronized (mIncomingComposerMap) {
					Logger.d(LOGTAG, "Sending composer helper map content");
					for (Map.Entry<String,CallComposerInfo> entry : mIncomingComposerMap.entrySet()) {
						if (entry != null) {
							Logger.d(LOGTAG, "Trying to send composer data " + entry.getKey() + " -> " + entry.getValue());
							CallComposerEventListener.sendComposerHelper(getContext(), entry.getKey(), entry.getValue());
						} else {
							Logger.d(LOGTAG, "Composer map entry is null!!!");
						}
					}
					if (mIncomingComposerMap.isEmpty()) {
						Logger.d(LOGTAG, "Composer map EMPTY!!!");
					}
				}
			}
		});
	}

	/**
	 * Returns the removed entry, or null if the user had none.
	 */
	public CallComposerInfo removeCallComposerInfo(String user) {
		synchronized (mIncomingComposerMap) {
			return mIncomingComposerMap.remove(user);
		}
	}

	public CallComposerInfo getCallComposerInfo(String user) {
		synchronized (mIncomingComposerMap) {
			// A null or empty user returns null without looking in the map.
			return (!TextUtils.isEmpty(user)) ? mIncomingComposerMap.get(user) : null;
		}
	}
	
	/**
	 * The overlay user is reset before the lookup, so the reset happens even when no helper is
	 * shown.
	 */
	public void showIncomingOverlay(String user) {
		if (user != null) {
			synchronized (mIncomingComposerMap) {
				CallComposerInfo composerInfo = mIncomingComposerMap.get(user);
				
				// Reset the overlay user before showing the new one
				mRcsService.resetOverlayUser(user);
				
	            if (composerInfo == null) {
	                Logger.d(LOGTAG, "Helper not found in map, no data available at the beginning of the call");
	                // no info available, skip
	            } else if (!composerInfo.incoming) {
	                Logger.d(LOGTAG, "Helper NOT incoming??? user = " + user);
	            } else {
	                // The expiry is 120000 ms. For example, an entry stamped at 10000 and checked
	                // at 140001 is 130001 ms old, so it is removed and not shown.
	                if (SystemClock.elapsedRealtime() - composerInfo.lastReceivedEvent > HELPER_EXPIRY_TIME) {
	                    // Expired
	                    Logger.d(LOGTAG, "Helper EXPIRED, user = " + user);
	                    mIncomingComposerMap.remove(user);
	                } else {
	                    Logger.d(LOGTAG, "Helper found, show overlay user = " + user);
	                    mRcsService.updateOverlayView(user, composerInfo);
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                        KeyguardManager kgMgr = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
	                        if (kgMgr.inKeyguardRestrictedInputMode()) {
	                        }
	                    }
	                }
	            }

			}
		}
	}
	
}
