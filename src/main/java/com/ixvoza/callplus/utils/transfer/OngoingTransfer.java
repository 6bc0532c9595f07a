/*
 * Tracks one transfer to or from a user: its original method, current state, payload, direction
 * and timing values. OutgoingSendingHandler reads and writes the public fields directly, so this
 * object is mutable state shared with whoever holds it.
 */
package com.ixvoza.callplus.utils.transfer;

/**
 * This class is used to store information about an ongoing transfer.
 *
 * @param <T> type of the transfer information
 */
public class OngoingTransfer <T extends TransferInfo> {
	public final String user;
	public final TransferInfo.TransferMethod originalTransferMethod;
	/**
	 * Starts at IDLE. OutgoingSendingHandler overwrites it when a state is set on it and when the
	 * transfer ends.
	 */
	public TransferInfo.TransferState transferState;
	public final T transferInfo;
	public final boolean incoming;
	public long timeStarted;
	/**
	 * Becomes true once the transfer goes by legacy RCS or SMS. After that, the handler resets
	 * transferId to FT_INVALID_ID when it reports a result.
	 */
	public boolean legacy;
	public long historyTimestamp;
	/**
	 * Holds FT_INVALID_ID (-1) until a real id is assigned.
	 */
	public long transferId;
	public long transferStarted;
	public boolean isIncomingCall;

	public OngoingTransfer(String user, TransferInfo.TransferMethod originalTransferMethod, boolean incoming, long timeStarted, T transferInfo) {
		this.user = user;
		this.originalTransferMethod = originalTransferMethod;
		this.transferState = TransferInfo.TransferState.IDLE;
		this.transferInfo = transferInfo;
		this.incoming = incoming;
		this.timeStarted = timeStarted;
		legacy = false;
		transferId = TransferInfo.FT_INVALID_ID;
	}

	@Override
	public String toString() {
		StringBuilder returnText = new StringBuilder(getClass().getSimpleName());
		returnText.append(": [");
		returnText.append(user).append(" - ");
		returnText.append("time:").append(timeStarted).append(", ");
		returnText.append("trState:").append(transferState).append(", ");
		returnText.append("origTrMet:").append(originalTransferMethod).append(", ");
		returnText.append("trInfo:").append(transferInfo).append(", ");
		returnText.append("inc:").append(incoming).append(", ");
		returnText.append("leg:").append(legacy).append(", ");
		returnText.append("histTs:").append(historyTimestamp).append(", ");
		returnText.append("trId:").append(transferId).append(", ");
		returnText.append("trStart:").append(transferStarted).append(", ");
		returnText.append("incCall:").append(isIncomingCall).append(" ]");
		return returnText.toString();
	}
}
