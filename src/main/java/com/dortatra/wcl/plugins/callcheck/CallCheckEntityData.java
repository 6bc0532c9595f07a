/*
 * Read-only holder of a call entity: call id, entity URI and a state kept as an int and turned
 * into an enum on read.
 */
package com.dortatra.wcl.plugins.callcheck;

import com.dortatra.wcl.URI;

public class CallCheckEntityData {
	private int mCallId;
	private URI mEntity;
	private int mState;

	public int getCallId() {
		return mCallId;
	}

	public URI getEntity() {
		return mEntity;
	}

	public State getState() {
		return State.fromInt(mState);
	}

	public enum State {
		STATE_CONFIRMED;

		/**
		 * Only 0 maps to STATE_CONFIRMED; any other value gives null.
		 */
		private static State fromInt(int field) {
			switch (field) {
				case 0 : return STATE_CONFIRMED;
				default: return null;
			}
		}
	}
}
