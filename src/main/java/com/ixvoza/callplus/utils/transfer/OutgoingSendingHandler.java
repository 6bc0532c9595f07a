/*
 * Sends one outgoing transfer by choosing among the call-plus path, legacy RCS and SMS. The choice
 * is made either after a capability check on the recipient or straight from the original transfer
 * method. The call-plus path wraps the work in a Sendable whose send calls the subclass's
 * startSending. The result comes back through setTransferState, which forwards TRANSFERRED or
 * FAILED to that Sendable and from there to setResultAndSendStatusChange. Subclasses supply the
 * capability tests and the actual sending.
 */
package com.ixvoza.callplus.utils.transfer;

import android.content.Context;

import com.ixvoza.callplus.utils.CapabilitiesUtils;
import com.ixvoza.callplus.utils.CheckCallPlusCaps;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.common_library.COMLibImpl;

/**
 * This handler manages the sending of a transfer by checking if sending should go with callplus, legacy rcs or sms
 * 
 *
 * @param <T1> class that implements TransferInfo
 * @param <T2> type of the transfer status passed to sendTransferStatusChange
 */
public abstract class OutgoingSendingHandler<T1 extends TransferInfo, T2> {
	public final User mUser;
	public final OngoingTransfer<T1> mOngoingTransfer;            
	public final String mLogPrefix;
	public final TransferInfo.TransferMethod mOriginalTransferMethod;
	/**
	 * Start budget. It begins at 1, the first start uses it, and later starts do nothing until
	 * restart adds one back.
	 */
	private int mRetries;
	private boolean mIsIncomingCall; 
	private final boolean mCheckCapsWhenStarting;
	
	private Sendable mSendable;
	/**
	 * Guards mSendable, which is created on the call-plus path and read when a state is forwarded
	 * to it.
	 */
	private final Object mSendableLock = new Object();
	
	private final OutgoingSendingHandlerCallback mOutgoingSendingHandlerCallback;

	public OutgoingSendingHandler(OngoingTransfer ongoingTransfer, TransferInfo.TransferMethod originalTransferMethod, String logPrefix, boolean isIncomingCall,
			OutgoingSendingHandlerCallback outgoingSendingHandlerCallback, boolean checkCapsWhenStarting) {
		mUser = User.createWitUser(ongoingTransfer.user);
		mOngoingTransfer = ongoingTransfer;
		mLogPrefix = logPrefix;
		mOriginalTransferMethod = originalTransferMethod;
		mRetries = 1;
		mIsIncomingCall = isIncomingCall;
		mOutgoingSendingHandlerCallback = outgoingSendingHandlerCallback;
		mCheckCapsWhenStarting = checkCapsWhenStarting;
	}
	
	/**
	 * Decrements before checking. With mRetries at 1, the first call runs (1 to 0) and a second
	 * call is skipped (0 to -1).
	 */
	public synchronized void start() {
		mRetries--;
		if (mRetries >= 0) {
			if (mCheckCapsWhenStarting) {
				startWithCaps();
			} else {
				startWithNoCaps();
			}
		}
	}
	
	protected synchronized void startWithCaps() {
		Logger.d(mLogPrefix, "Starting capability check from sending handler with transfer " + mOngoingTransfer);
		// The check answers through a callback, so the branch inside runs later. Call-plus
		// capability wins first, then legacy RCS, then the original method, and a null method
		// gives FAILED.
		new CheckCallPlusCaps(getContext(), new CheckCallPlusCaps.CheckCallPlusCapCallback() {
			@Override
			public void onCapResult(final CapabilitiesUtils.CapabilitiesResult result, boolean isLocalPresenceResult, String e164User, CheckCallPlusCaps.Error error) {
						if (isCapsOk(result)) {
							startOnCapsOkTransfer();
						} else if (isLegacyRcs(result)) {
							startOnLegacyRcsTransfer(result.rcsIm, result.rcsFt, result.locationPush);
						} else if (mOriginalTransferMethod == null) {
							Logger.w(mLogPrefix, "Capability checked from sending handler, no transfer method selected, set to failed");
							setResultAndSendStatusChange(TransferInfo.TransferState.FAILED);
						} else {
							// Any method other than SMS falls back to legacy RCS with the reported
							// capabilities. If no result came back, it gives FAILED instead.
							switch (mOriginalTransferMethod) {
							case SMS:
								startOnLegacySmsTransfer();
								break;
							default:
								mOngoingTransfer.legacy = true;
								if (result == null) {
									// we have an error here
									Logger.v(mLogPrefix, "Capability checked from sending handler, no result, setting to FAILED");
									setResultAndSendStatusChange(TransferInfo.TransferState.FAILED);
								} else {
									// default to rcs
									Logger.v(mLogPrefix, "Capability checked from sending handler, no SMS, sending via chat");
									sendLegacyRCS(result.rcsIm, result.rcsFt, result.locationPush);
									setResultAndSendStatusChange(TransferInfo.TransferState.TRANSFERRED);
								}
								break;
							}
						}
			}
		}, mUser.getUsername(), null, mIsIncomingCall);
	}
	
	protected synchronized void startWithNoCaps() {
		if (mOriginalTransferMethod == null) {
			Logger.w(mLogPrefix, "Sending handler with no caps selected and no transfer method selected, set to failed");
			setResultAndSendStatusChange(TransferInfo.TransferState.FAILED);
		} else {
			switch (mOriginalTransferMethod) {
			case SMS:
				startOnLegacySmsTransfer();
				break;
			case CALL_PLUS:
				startOnCapsOkTransfer();
				break;
			case RCS:
				// Without a capability check, all three RCS features are taken as present.
				startOnLegacyRcsTransfer(true, true, true);
				break;
			default:
				Logger.d(mLogPrefix, "Sending handler with no caps selected and unknown transfer method selected, set to failed");
				setResultAndSendStatusChange(TransferInfo.TransferState.FAILED);
				break;
			}
		}
	}
	
	/**
	 * Only this path creates mSendable, so only transfers started here react to setTransferState.
	 * The sendable's onSuccess and onFailed produce the final result.
	 */
	protected void startOnCapsOkTransfer() {
		Logger.v(mLogPrefix, "Capability checked from sending handler, resulted callplus");
		synchronized (mSendableLock) {
			mSendable = new Sendable() {
				@Override
				public TransferInfo.TransferState getTransferState() {
					return mOngoingTransfer.transferState;
				}
				
				@Override
				public void send() {
					Logger.v(mLogPrefix, "Starting to send transfer " + mOngoingTransfer);
					startSending();
				}
				
				@Override
				public void onSuccess() {
					Logger.v(mLogPrefix, "Succesfully sent " + mOngoingTransfer);
					setResultAndSendStatusChange(TransferInfo.TransferState.TRANSFERRED);
				}
				
				@Override
				public void onFailed() {
					Logger.v(mLogPrefix, "Failed sending " + mOngoingTransfer);
					setResultAndSendStatusChange(TransferInfo.TransferState.FAILED);
				}
			};
			mSendable.start();
		}
	}
	
	protected void startOnLegacyRcsTransfer(boolean rcsIm, boolean rcsFt, boolean rcsLocationPush) {
		Logger.v(mLogPrefix, "Capability checked from sending handler, resulted legacy rcs");
		sendLegacyRCS(rcsIm, rcsFt, rcsLocationPush);
		mOngoingTransfer.legacy = true;
	}
	
	protected void startOnLegacySmsTransfer() {
		Logger.v(mLogPrefix, "Capability checked from sending handler, sending as SMS");
		sendLegacySMS();
		mOngoingTransfer.legacy = true;
		// SMS is reported as TRANSFERRED right after sendLegacySMS returns.
		setResultAndSendStatusChange(TransferInfo.TransferState.TRANSFERRED);
	}
	
	/**
	 * After a first start has left mRetries at 0, this raises it to 1 so the nested start runs
	 * once more.
	 */
	protected synchronized void restart() {
		mRetries++;
		start();
	}
	
	/**
	 * set the transfer result and notify the callback about the state change
	 *
	 * @param transferState the new state
	 */
	protected void setResultAndSendStatusChange(TransferInfo.TransferState transferState) {
		// The handler is removed from the callback before the state changes, so the notification
		// below always comes after the removal.
		if (mOutgoingSendingHandlerCallback != null) {
			mOutgoingSendingHandlerCallback.removeSendingHandler(this);
		}
		mOngoingTransfer.transferState = transferState;
		if (mOngoingTransfer.legacy) {
			mOngoingTransfer.transferId = TransferInfo.FT_INVALID_ID;
		}
		if (mOutgoingSendingHandlerCallback != null) {
			mOutgoingSendingHandlerCallback.notifySendingHandlerTransferStatusChange(this);
		}
	}

	/**
	 * set the current state of this transfer
	 * changes the ongoing transfer state to the specified one and passes
	 * a transferred or failed state on to the sendable
	 *
	 * @param transferState the new state
	 */
	public void setTransferState(TransferInfo.TransferState transferState) {
		// A state equal to the current one is ignored. TRANSFERRED and FAILED are passed to the
		// Sendable, which calls back into setResultAndSendStatusChange. Other states only update
		// the transfer.
		if (mOngoingTransfer != null && mOngoingTransfer.transferState != transferState) {
			mOngoingTransfer.transferState = transferState;
			synchronized (mSendableLock) {
				if (mSendable != null) {
					switch (transferState) {
					case TRANSFERRED:
						mSendable.sendTransferredState(mUser);
						break;
					case FAILED:
						mSendable.sendFailedState(mUser);
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Overridable source of the Context passed to the capability check.
	 */
	protected Context getContext() {
		return COMLibImpl.getContext();
	}
	
	public abstract boolean isCapsOk(CapabilitiesUtils.CapabilitiesResult result);
	
	public abstract boolean isLegacyRcs(CapabilitiesUtils.CapabilitiesResult result);

	public abstract void sendLegacyRCS(boolean rcsIm, boolean rcsFt, boolean rcsLocationPush);

	public abstract void sendLegacySMS();

	public abstract void startSending();

	public abstract void sendTransferStatusChange(T2 transferStatus);

	/**
	 * Owner of the handler. From setResultAndSendStatusChange it is first told to drop the handler
	 * and then told of the new state.
	 */
	public interface OutgoingSendingHandlerCallback {
		
		void notifySendingHandlerTransferStatusChange(OutgoingSendingHandler outgoingSendingHandler);
		
		void removeSendingHandler(OutgoingSendingHandler outgoingSendingHandler);
	}
}
