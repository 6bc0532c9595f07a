/*
 * Tracks outgoing call composer transfers and relays their events to registered listeners, using
 * three static lists that are each guarded by synchronizing on the list itself.
 * sendCallComposerInfo or sendCallComposer builds an OngoingTransfer, records it, then creates and
 * starts a ComposerSendingHandler for it. Stack delivery updates reach ON_STATE_CHANGE_LISTENER,
 * are mapped to a TransferState and matched against the pending handlers. The matching handler
 * then receives the stack's timestamps, id and state, and FAILED or TRANSFERRED transfers leave
 * the ongoing list. Download events are passed on unchanged to every listener, and helper methods
 * turn stack objects into CallComposerInfo and FileInfo, with empty strings stored as null.
 */
package com.ixvoza.callplus.utils.transfer.callcomposer;

import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.CallPlusFileTransferInfo;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.FileTransferUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.OngoingTransfer;
import com.ixvoza.callplus.utils.transfer.OutgoingSendingHandler;
import com.ixvoza.callplus.utils.transfer.TransferInfo;
import com.ixvoza.callplus.utils.transfer.listeners.CallComposerListener;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;

import java.util.LinkedList;

public class CallComposerUtils {

	private static final String LOGTAG = CallComposerUtils.class.getName();

	/**
	 * Filled by registerCallComposerListener and emptied by unregisterCallComposerListener; every
	 * download event and status change iterates it while holding its lock.
	 */
	private static final LinkedList<CallComposerListener> sCallComposerListeners = new LinkedList<CallComposerListener>();

	/**
	 * Added to by sendCallComposer; an entry is removed when a delivery update for it maps to
	 * FAILED or TRANSFERRED.
	 */
	private static final LinkedList<OngoingTransfer<CallComposerInfo>> sCallComposerOngoingTransfers = new LinkedList<OngoingTransfer<CallComposerInfo>>();

	/**
	 * Each handler is added and started by sendCallComposer, and removed only through
	 * sOutgoingSendingHandlerCallback.removeSendingHandler.
	 */
	private static final LinkedList<OutgoingSendingHandler> sOutgoingSendingHandlers = new LinkedList<OutgoingSendingHandler>();

	public static final FileTransferUtils.OnFileUploadListener ON_FILE_UPLOAD_LISTENER = new FileTransferUtils.OnFileUploadListener() {

		@Override
		public void onUploadProgress(int ftId, String user, String path, long readfile, long totalFile) {
		}

		/**
		 * Called when the upload of a file is started
		 */
		@Override
		public void onUploadStart(int ftId, String user, String path) {
		}

		/**
		 * Called when the upload of a file is correctly finished
		 */
		@Override
		public void onUploadSuccess(int ftId, String user, String path, String fileUrl, String fileValidity) {
		}

		/**
		 * Called when the upload of a file returns an error
		 */
		@Override
		public void onUploadError(int ftId, String user, String path) {
		}
	};

	/**
	 * Each callback forwards its arguments unchanged to every registered listener while holding
	 * the listener lock. A listener must not register or unregister from inside a callback: the
	 * lock is reentrant, so the list would change mid-iteration and throw
	 * ConcurrentModificationException.
	 */
	public static final FileTransferUtils.OnDownloadListener ON_FILE_DOWNLOAD_LISTENER = new FileTransferUtils.OnDownloadListener() {

		@Override
		public void onDownloadStart(long ftId, String user, String filePath, String metaType, String thumbPath, String thumbType, long fileSize, long finalInBytes) {
			synchronized (sCallComposerListeners) {
				for (CallComposerListener callComposerListener : sCallComposerListeners) {
					callComposerListener.onDownloadStart(ftId, user, filePath, metaType, thumbPath, thumbType, fileSize, finalInBytes);
				}
			}
		}

		@Override
		public void onDownloadProgress(long ftId, String filePath, String metaType, String thumbPath, String thumbType, long cumulativeBytesReceived, long bytesReceivedInInstant) {
			synchronized (sCallComposerListeners) {
				for (CallComposerListener callComposerListener : sCallComposerListeners) {
					callComposerListener.onDownloadProgress(ftId, filePath, metaType, thumbPath, thumbType, cumulativeBytesReceived, bytesReceivedInInstant);
				}
			}
		}

		@Override
		public void onDownloadSuccess(long ftId, String filePath, String metaType, String thumbPath, String thumbType) {
			synchronized (sCallComposerListeners) {
				for (CallComposerListener callComposerListener : sCallComposerListeners) {
					callComposerListener.onDownloadSuccess(ftId, filePath, metaType, thumbPath, thumbType);
				}
			}
		}

		@Override
		public void onDownloadError(long ftId, String filePath, String metaType, String thumbPath, String thumbType) {
			synchronized (sCallComposerListeners) {
				for (CallComposerListener callComposerListener : sCallComposerListeners) {
					callComposerListener.onDownloadError(ftId, filePath, metaType, thumbPath, thumbType);
				}
			}
		}

		@Override
		public void onDownloadPendingAccept(long ftId, String user, String filePath, String metaType, String thumbPath, String thumbType, long fileSize, long finalInBytes) {
			synchronized (sCallComposerListeners) {
				for (CallComposerListener callComposerListener : sCallComposerListeners) {
					callComposerListener.onDownloadPendingAccept(ftId, user, filePath, metaType, thumbPath, thumbType, fileSize, finalInBytes);
				}
			}
		}
	};

	/**
	 * Handles delivery updates for outgoing call composers; the parameters are final so the
	 * Runnable passed to CallbackManager.runCallback can capture them.
	 */
	public static final EnrichedCallingAPI.EventCallComposerStateChangeCallback ON_STATE_CHANGE_LISTENER = new EnrichedCallingAPI.EventCallComposerStateChangeCallback() {

		@Override
		public void onCallComposerStateChanged(final EnrichedCallingCallComposer callComposerData, final FileTransferInfo fileTransferInfo) {
			CallbackManager.runCallback(new Runnable() {
				@Override
				public void run() {
					if (callComposerData != null) {
						EnrichedCallingCallComposer.State state = callComposerData.getState();
						if (state == null) {
							Logger.d(LOGTAG, "onDeliveryUpdate reached but no state available");
						} else {
							TransferInfo.TransferState transferState;
							// STATE_IDLE and STATE_READY both become IDLE, and STATE_PENDING
							// counts as TRANSFERRING. STATE_RECEIVED is not listed here, so it
							// falls to UNKNOWN; for example, STATE_SENT becomes TRANSFERRED while
							// STATE_RECEIVED is only logged.
							switch (state) {
							case STATE_FAILED:
								transferState = TransferInfo.TransferState.FAILED;
								break;
							case STATE_IDLE:
							case STATE_READY:
								transferState = TransferInfo.TransferState.IDLE;
								break;
							case STATE_SENT:
								transferState = TransferInfo.TransferState.TRANSFERRED;
								break;
							case STATE_TRANSFERRING:
							case STATE_PENDING:
								transferState = TransferInfo.TransferState.TRANSFERRING;
								break;
							default:
								transferState = TransferInfo.TransferState.UNKNOWN;
								break;
							}
							// An UNKNOWN state only produces a log line; no handler or listener is
							// touched.
							if (transferState != TransferInfo.TransferState.UNKNOWN) {
								OutgoingSendingHandler handler = null;
								// Locks are taken in the order sCallComposerOngoingTransfers,
								// sOutgoingSendingHandlers then sCallComposerListeners.
								// sendCallComposer takes sCallComposerOngoingTransfers then
								// sOutgoingSendingHandlers. New nested locks should follow the same order.
								synchronized (sCallComposerOngoingTransfers) {
								synchronized (sOutgoingSendingHandlers) {
									// This is null when the stack data has no peer or no peer
									// username, and then no handler can match.
									CallComposerInfo deliveredinfo = createCallComposerInfo(callComposerData, fileTransferInfo);
									// Match the delivery update against the pending outgoing call composer transfers
									for (OutgoingSendingHandler sendingHandler : sOutgoingSendingHandlers) {
										// The first handler whose info equals the delivered info
										// under sameInfo, with incoming passed as false, is
										// chosen. Listeners hear the new state, with incoming
										// false, before the handler's own fields are updated.
										OngoingTransfer ongoingTransfer = sendingHandler.mOngoingTransfer;
										if (ongoingTransfer.transferInfo instanceof CallComposerInfo) {
											Logger.v(LOGTAG, "Checking transfer " + ongoingTransfer.transferInfo + " against " + deliveredinfo);
											if (deliveredinfo != null && deliveredinfo.sameInfo((CallComposerInfo) ongoingTransfer.transferInfo, false)) {
												handler = sendingHandler;
												synchronized (sCallComposerListeners) {
													for (CallComposerListener callComposerListener : sCallComposerListeners) {
														callComposerListener.onCallComposerTransferStateChanged(deliveredinfo.composerId, transferState, false);
													}
												}
												break;
											}
										}
									}
									if (handler == null) {
										Logger.d(LOGTAG, "No pending upload found for this onDeliveryUpdate");
									} else {
										Logger.v(LOGTAG, "Pending transfer found " + handler.mOngoingTransfer.transferInfo + " and updating status to " + transferState);
										// getTimestamp() and getHistoryTimestamp() must be
										// non-null here, because both are dereferenced without a
										// check.
										handler.mOngoingTransfer.transferStarted = callComposerData.getTimestamp().getTime();
										handler.mOngoingTransfer.historyTimestamp = callComposerData.getHistoryTimestamp().getTime();
										handler.mOngoingTransfer.transferId = callComposerData.getId();
										handler.setTransferState(transferState);
										// Only terminal states drop the transfer from
										// sCallComposerOngoingTransfers. The handler itself stays
										// in sOutgoingSendingHandlers until its callback removes
										// it, so later updates can still match it.
										switch (transferState) {
										case FAILED:
										case TRANSFERRED:
											sCallComposerOngoingTransfers.remove(handler.mOngoingTransfer);
											break;
										default:
											break;
										}
									}
								}
								}
							} else {
								Logger.d(LOGTAG, "onDeliveryUpdate reached but state not recognized (" + state.name() + ")");
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Maps incoming stack states the same way as delivery updates, except that STATE_RECEIVED also
	 * counts as TRANSFERRED. The mapped value is used only to log states that are not recognised.
	 */
	public static final EnrichedCallingAPI.EventIncomingCallComposerCallback ON_INCOMING_LISTENER = new EnrichedCallingAPI.EventIncomingCallComposerCallback() {

		@Override
		public void onIncomingCallComposer(EnrichedCallingCallComposer incomingData, FileTransferInfo ftInfo) {
			if (incomingData != null) {
				TransferInfo.TransferState transferState;
				EnrichedCallingCallComposer.State state = incomingData.getState();
				if (state == null) {
					Logger.d(LOGTAG, "onIncomingData reached but no state available");
					return;
				}
				switch (state) {
				case STATE_FAILED:
					transferState = TransferInfo.TransferState.FAILED;
					break;
				case STATE_IDLE:
				case STATE_READY:
					transferState = TransferInfo.TransferState.IDLE;
					break;
				case STATE_SENT:
				case STATE_RECEIVED:
					transferState = TransferInfo.TransferState.TRANSFERRED;
					break;
				case STATE_TRANSFERRING:
				case STATE_PENDING:
					transferState = TransferInfo.TransferState.TRANSFERRING;
					break;
				default:
					transferState = TransferInfo.TransferState.UNKNOWN;
					break;
				}

				if (transferState == TransferInfo.TransferState.UNKNOWN) {
					Logger.d(LOGTAG, "onIncomingData reached but state not recognized (" + state.name() + ")");
				}
			}
		}
	};

	/**
	 * Passed to every ComposerSendingHandler so the handler can remove itself from
	 * sOutgoingSendingHandlers and broadcast its status.
	 */
	private static final OutgoingSendingHandler.OutgoingSendingHandlerCallback sOutgoingSendingHandlerCallback = new OutgoingSendingHandler.OutgoingSendingHandlerCallback() {

		@Override
		public void removeSendingHandler(OutgoingSendingHandler sendingHandler) {
			synchronized (sOutgoingSendingHandlers) {
				// Removal uses equals(); the log records whether the handler was present, and a
				// null handler is logged as "null".
				boolean result = sOutgoingSendingHandlers.remove(sendingHandler);
				Logger.v(LOGTAG, (sendingHandler == null ? null : sendingHandler.getClass().getSimpleName()) + (result ? "" : " NOT") + " removed from outgoing sending hadlers");
			}
		}

		@Override
		public void notifySendingHandlerTransferStatusChange(OutgoingSendingHandler sendingHandler) {
			// Each listener receives the handler's current state through the handler's own
			// sendTransferStatusChange; only the listener lock is held.
			synchronized (sCallComposerListeners) {
				for (CallComposerListener listener : sCallComposerListeners) {
					sendingHandler.sendTransferStatusChange(listener);
				}
			}
		}
	};

	/**
	 * A null info is ignored. The new transfer gets a clone of fileInfo, not the caller's
	 * instance, so changes to one FileInfo object do not reach the other.
	 */
	static void sendCallComposerInfo(CallComposerInfo info, long timeStarted, TransferInfo.TransferMethod transferMethod) {
		if (info != null) {
			FileInfo fileInfo = (info.fileInfo == null ? null : (FileInfo) info.fileInfo.clone());
			sendCallComposer(info.user, info.composerId, info.subject, info.importance, info.location, fileInfo, timeStarted, transferMethod);
		}
	}

	/**
	 * The transfer is recorded and the handler added and started while both locks are held, in the
	 * same order as the delivery callback. A delivery update therefore cannot run between these
	 * steps and miss the new handler.
	 */
	static void sendCallComposer(User user, String composerId, String subject, boolean importance, Pair<Double, Double> location, FileInfo fileInfo, long timeStarted, TransferInfo.TransferMethod transferMethod) {
		synchronized (sCallComposerOngoingTransfers) {
			Logger.d(LOGTAG, "Starting call composer transfer to user " + user + " with image " + fileInfo + " and transfermethod " + transferMethod);
			OngoingTransfer<CallComposerInfo> ongoingTransfer = createCallComposerTransfer(user, transferMethod, timeStarted, false, composerId, subject, importance, location, fileInfo);
			sCallComposerOngoingTransfers.add(ongoingTransfer);
			synchronized (sOutgoingSendingHandlers) {
				ComposerSendingHandler composerSendingHandler = new ComposerSendingHandler(ongoingTransfer, transferMethod, false, sOutgoingSendingHandlerCallback);
				sOutgoingSendingHandlers.add(composerSendingHandler);
				composerSendingHandler.start();
			}
		}
	}

	public static void registerCallComposerListener(CallComposerListener callComposerListener) {
		synchronized (sCallComposerListeners) {
			sCallComposerListeners.add(callComposerListener);
		}
	}

	public static void unregisterCallComposerListener(CallComposerListener callComposerListener) {
		synchronized (sCallComposerListeners) {
			sCallComposerListeners.remove(callComposerListener);
		}
	}

	/**
	 * user must be non-null because its username keys the transfer; isIncoming is stored on both
	 * the OngoingTransfer and its CallComposerInfo.
	 */
	public static OngoingTransfer<CallComposerInfo> createCallComposerTransfer(User user, TransferInfo.TransferMethod originalTransferMethod, long timeStarted, boolean isIncoming, String composerId, String subject, boolean importance, Pair<Double, Double> location, FileInfo fileInfo) {
		return new OngoingTransfer<CallComposerInfo>(user.getUsername(), originalTransferMethod, isIncoming, timeStarted, new CallComposerInfo(user, composerId, subject, importance, location, fileInfo, isIncoming));
	}

	/**
	 * Linear search that returns the first ongoing transfer whose info matches under sameInfo with
	 * the given direction. user is only logged, and a null incomingInfo yields null.
	 */
	protected static OngoingTransfer findCallComposerOngoingTransfer(String user, CallComposerInfo incomingInfo, boolean isIncoming) {
		Logger.v(LOGTAG, "Searching for an ongoingTransfer with user " + user + " info " + incomingInfo + "...");
		OngoingTransfer toReturn = null;
		if (incomingInfo != null) {
			for (OngoingTransfer<CallComposerInfo> currentOngoingTransfer : sCallComposerOngoingTransfers) {
				if (currentOngoingTransfer.transferInfo instanceof CallComposerInfo) {
					if (incomingInfo.sameInfo(currentOngoingTransfer.transferInfo, isIncoming)) {
						toReturn = currentOngoingTransfer;
						break;
					}
				}
			}
		}
		Logger.v(LOGTAG, "Searching for an ongoingTransfer with user " + user + " info " + incomingInfo + " " + (toReturn == null ? "NOT " : "") + "found");
		return toReturn;
	}

	/**
	 * Returns null when data, its peer or the peer's username is null. Empty composer id and
	 * subject are stored as null, and the final flag comes from isDisplayed().
	 */
	public static CallComposerInfo createCallComposerInfo(EnrichedCallingCallComposer data, FileTransferInfo ftInfo) {
		CallComposerInfo info = null;
		if (data != null) {
			URI userURI = data.getPeer();
			if (userURI != null) {
				String user = userURI.getUsername();
				if (user != null) {
					GeoURI geoUri = data.getLocation();
					Pair<Double, Double> location;
					// A missing or invalid GeoURI leaves location null; otherwise the pair is
					// (latitude, longitude).
					if (geoUri != null && geoUri.isValid()) {
						location = new Pair<Double, Double>(geoUri.getLatitude(), geoUri.getLongitude());
					} else {
						location = null;
					}
					info = new CallComposerInfo(User.createWitUser(user), getCleanParameter(data.getComposerId()), getCleanParameter(data.getSubject()), data.isImportant(), location, createImageInfo(ftInfo), data.isDisplayed());
				}
			}
		}
		return info;
	}

	public static FileInfo createImageInfo(FileTransferInfo ftInfo) {
		FileInfo fileInfo = null;
		// A null ftInfo or an id of -1 gives no FileInfo. Path and mime type are read through the
		// CallPlusFileTransferInfo wrapper, while size and id come from ftInfo directly.
		if (ftInfo != null && ftInfo.getId() != -1) {
			CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
			String filePath = cpfti.getFilePath();
			String fileMimetype = cpfti.getFileType();
			fileInfo = new FileInfo();
			fileInfo.path = getCleanParameter(filePath);
			fileInfo.mimetype = getCleanParameter(fileMimetype);
			fileInfo.fileSize = ftInfo.getFileSize();
			fileInfo.fileId = ftInfo.getId();
		}
		return fileInfo;
	}

	/**
	 * Turns both null and "" into null, so later checks only need to test for null.
	 */
	private static String getCleanParameter(String par) {
		return (TextUtils.isEmpty(par) ? null : par);
	}

}
