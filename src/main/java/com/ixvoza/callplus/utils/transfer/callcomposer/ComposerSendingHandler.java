/*
 * Sends one outgoing call composer transfer as an OutgoingSendingHandler subclass;
 * CallComposerUtils.sendCallComposer creates it with the transfer's OngoingTransfer and a shared
 * callback. It decides whether the peer supports call composer, and whether the content can
 * instead go over legacy RCS. Sending goes through StackUtils.sendCallComposer over RCS or SMS.
 * The transfer is marked TRANSFERRED once the stack call returns, or FAILED when there is no
 * transfer to send.
 */
package com.ixvoza.callplus.utils.transfer.callcomposer;

import android.text.TextUtils;

import com.ixvoza.callplus.utils.CapabilitiesUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.transfer.OngoingTransfer;
import com.ixvoza.callplus.utils.transfer.OutgoingSendingHandler;
import com.ixvoza.callplus.utils.transfer.TransferInfo;
import com.ixvoza.callplus.utils.transfer.listeners.CallComposerListener;

public class ComposerSendingHandler extends OutgoingSendingHandler<CallComposerInfo, CallComposerListener> {

	/**
	 * CallComposerUtils always passes false for isIncomingCall.
	 */
	public ComposerSendingHandler(OngoingTransfer ongoingTransfer, TransferInfo.TransferMethod originalTransferMethod, boolean isIncomingCall, OutgoingSendingHandler.OutgoingSendingHandlerCallback outgoingSendingHandlerCallback) {
		super(ongoingTransfer, originalTransferMethod, "CallComposer transfer ", isIncomingCall, outgoingSendingHandlerCallback, false);
	}

	@Override
	public void startSending() {
		CallComposerInfo composerInfo = mOngoingTransfer.transferInfo;
	}

	@Override
	public void sendTransferStatusChange(CallComposerListener listener) {
		// Called once per registered listener from notifySendingHandlerTransferStatusChange; it
		// reports the composer id, current state and direction.
		CallComposerInfo composerInfo = mOngoingTransfer.transferInfo;
		listener.onCallComposerTransferStateChanged(composerInfo.composerId, mOngoingTransfer.transferState, mOngoingTransfer.incoming);
	}

	@Override
	public boolean isCapsOk(CapabilitiesUtils.CapabilitiesResult capabilitiesResult) {
		// A null capabilities result counts as not capable.
		return capabilitiesResult != null && capabilitiesResult.callComposer;
	}

	@Override
	public boolean isLegacyRcs(CapabilitiesUtils.CapabilitiesResult capabilitiesResult) {
		// True when the peer is not offline and at least one content part has a matching
		// capability: IM for importance or a subject, FT for a file with a path, or location push
		// for a complete coordinate pair. For example, subject "hi" with rcsIm true gives true,
		// while a location alone with locationPush false gives false.
		boolean legacyRCS;
		if (capabilitiesResult == null) {
			legacyRCS = false;
		} else {
			if (capabilitiesResult.joynOffline) {
				legacyRCS = false;
			} else {
				if (mOngoingTransfer == null || mOngoingTransfer.transferInfo == null) {
					legacyRCS = false;
				} else {
					CallComposerInfo composerInfo = mOngoingTransfer.transferInfo;
					if (capabilitiesResult.rcsIm && (composerInfo.importance || !TextUtils.isEmpty(composerInfo.subject))) {
						legacyRCS = true;
					} else {
						if (capabilitiesResult.rcsFt && composerInfo.fileInfo != null && !TextUtils.isEmpty(composerInfo.fileInfo.path)) {
							legacyRCS = true;
						} else {
							if (capabilitiesResult.locationPush && composerInfo.location != null && composerInfo.location.first != null && composerInfo.location.second != null) {
								legacyRCS = true;
							} else {
								legacyRCS = false;
							}
						}
					}
				}
			}
		}
		return legacyRCS;
	}

	@Override
	public void sendLegacyRCS(boolean chatIsCapable, boolean ftIsCapable, boolean locationCapabilities) {
		if (mOngoingTransfer == null || mOngoingTransfer.transferInfo == null) {
			Logger.w(getClass().getName(), "Cannot send an empty transfer!!!");
			setResultAndSendStatusChange(TransferInfo.TransferState.FAILED);
		} else {
			// Only the RCS path forwards the three capability flags to StackUtils.
			StackUtils.sendCallComposer(getContext(), mOngoingTransfer.transferInfo, TransferInfo.TransferMethod.RCS, chatIsCapable, ftIsCapable, locationCapabilities, mOngoingTransfer.timeStarted);
			setResultAndSendStatusChange(TransferInfo.TransferState.TRANSFERRED);
		}
	}

	@Override
	public void sendLegacySMS() {
		CallComposerInfo smsInfo = (mOngoingTransfer == null ? null : mOngoingTransfer.transferInfo);
		if (smsInfo != null) {
			// The SMS path passes false for all three capability flags.
			StackUtils.sendCallComposer(getContext(), mOngoingTransfer.transferInfo, TransferInfo.TransferMethod.SMS, false, false, false, mOngoingTransfer.timeStarted);
			setResultAndSendStatusChange(TransferInfo.TransferState.TRANSFERRED);
		} else {
			Logger.w(getClass().getName(), "Cannot send an empty transfer!!!");
			setResultAndSendStatusChange(TransferInfo.TransferState.FAILED);
		}
	}
}
