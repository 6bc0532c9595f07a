/*
 * Groups three enums for cellular data state, call state and call direction, each with a fromInt
 * that maps the codes 0 upward onto its constants in declaration order.
 */
package com.dortatra.wcl.sdk.platform.device.data;

public class CellularData {

	private CellularData() {
	}

	public static enum CellularDataState {
		DISCONNECTED,
		CONNECTING,
		CONNECTED,
		SUSPENDED;

		/**
		 * Returns null for any code outside 0 to 3, so callers must check the result before use.
		 */
		public static CellularDataState fromInt(int i) {
			switch (i) {
			case 0:
				return DISCONNECTED;
			case 1:
				return CONNECTING;
			case 2:
				return CONNECTED;
			case 3:
				return SUSPENDED;
			}
			return null;
		}
	}

	public static enum CellularCallState {
		IDLE,
		RINGING,
		OFFHOOK;

		public static CellularCallState fromInt(int i) {
			switch (i) {
			case 0:
				return IDLE;
			case 1:
				return RINGING;
			case 2:
				return OFFHOOK;
			}
			return null;
		}
	}

	public static enum CellularCallDirection {
		INCOMING,
		OUTGOING,
		MULTIPLE,
		UNKNOWN;

		public static CellularCallDirection fromInt(int i) {
			switch (i) {
			case 0:
				return INCOMING;
			case 1:
				return OUTGOING;
			case 2:
				return MULTIPLE;
			case 3:
				return UNKNOWN;
			}
			return null;
		}
	}
}
