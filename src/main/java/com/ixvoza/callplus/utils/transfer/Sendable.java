/*
 * Represents one piece of work to send, with its own State and a list of listeners told when it
 * ends. start marks it TRANSFERRING and calls send. sendTransferredState and sendFailedState each
 * fire onSuccess or onFailed, and then the listeners, only when the State actually changes, so a
 * repeated call with the same outcome does nothing.
 */
package com.ixvoza.callplus.utils.transfer;

import com.ixvoza.callplus.utils.stack.User;

import java.util.LinkedList;

public abstract class Sendable {
	
	public enum State {
		IDLE, TRANSFERRING, TRANSFERRED, FAILED;
	}
	
	private State mState = State.IDLE;
	
	/**
	 * Adding, removing and iterating in this class all lock on this list, so listeners are called
	 * while the lock is held.
	 */
	public final LinkedList<OnSendableStateListener> mListeners = new LinkedList<Sendable.OnSendableStateListener>();
	
	public interface OnSendableStateListener {
		void onTransferred(User user, Sendable segment);
		
		void onFailed(User user, Sendable segment);
	}
	
	public abstract void onSuccess();
	
	public abstract void onFailed();
	
	public void sendFailedState(User user) {
		if (mState != State.FAILED) {
			mState = State.FAILED;
			onFailed();
			synchronized (mListeners) {
				for (OnSendableStateListener onSendableStateListener : mListeners) {
					onSendableStateListener.onFailed(user, this);
				}
			}
		}
	}
	
	public void sendTransferredState(User user) {
		if (mState != State.TRANSFERRED) {
			mState = State.TRANSFERRED;
			onSuccess();
			synchronized (mListeners) {
				for (OnSendableStateListener onSendableStateListener : mListeners) {
					onSendableStateListener.onTransferred(user, this);
				}
			}
		}
	}

	public void addOnSendableStateListener(OnSendableStateListener onSegmentStateListener) {
		synchronized (mListeners) {
			mListeners.add(onSegmentStateListener);
		}
	}
	
	public void removeOnSendableStateListener(OnSendableStateListener onSegmentStateListener) {
		synchronized (mListeners) {
			mListeners.remove(onSegmentStateListener);
		}
	}
	
	public void start() {
		mState = State.TRANSFERRING;
		send();
	}

	public abstract void send();
	
	public State getState() {
		return mState;
	}
	
	/**
	 * Separate from getState: it reports the state of the wider transfer, as supplied by the
	 * subclass.
	 */
	public abstract TransferInfo.TransferState getTransferState();
}
