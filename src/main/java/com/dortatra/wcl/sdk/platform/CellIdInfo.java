/*
 * Mutable holder for one cell's identity: cell id, radio technology, LAC, MCC, MNC and TAC. Each
 * integer starts at -1 and the technology at CELLTECH_UNKNOWN until a setter fills it in.
 */
package com.dortatra.wcl.sdk.platform;

public class CellIdInfo {
	private int mCellId = -1;
	private CellTech mCellTech = CellTech.CELLTECH_UNKNOWN;
	private int mLac = -1;
	private int mMcc = -1;
	private int mMnc = -1;
	private int mTac = -1;

	public CellIdInfo() {
	}

	public int getCellId() {
		return mCellId;
	}
	public void setCellId(int cellId) {
		mCellId = cellId;
	}
	
	public CellTech getCellTech() {
		return mCellTech;
	}
	public void setCellTech(CellTech cellTech) {
		mCellTech = cellTech;
	}
	
	public int getLac() {
		return mLac;
	}
	public void setLac(int lac) {
		mLac = lac;
	}
	
	public int getMcc() {
		return mMcc;
	}
	public void setMcc(int mcc) {
		mMcc = mcc;
	}
	
	public int getMnc() {
		return mMnc;
	}
	public void setMnc(int mnc) {
		mMnc = mnc;
	}
	
	public int getTac() {
		return mTac;
	}
	public void setTac(int tac) {
		mTac = tac;
	}

	/**
	 * Declaration order matters, as each constant's ordinal equals its listed native value.
	 */
	public enum CellTech {

		/**
		 * Long term evolution.
		 * <p>
		 * Native value: {@code 0}
		 * </p>
		 **/
		CELLTECH_LTE,

		/**
		 * GSM/EDGE.
		 * <p>
		 * Native value: {@code 1}
		 * </p>
		 **/
		CELLTECH_GSM,

		/**
		 * UMTS/HSPA.
		 * <p>
		 * Native value: {@code 2}
		 * </p>
		 **/
		CELLTECH_WCDMA,

		/**
		 * Unknown cellular technology.
		 * <p>
		 * Native value: {@code 3}
		 * </p>
		 **/
		CELLTECH_UNKNOWN;

		/**
		 * Maps a native integer to its constant; anything outside 0 to 3, such as 4 or -1, returns
		 * null rather than CELLTECH_UNKNOWN, so a caller must check for null.
		 */
		private static CellTech fromInt(int cellTech) {
			CellTech result = null;

			switch (cellTech) {
			case 0:
				result = CELLTECH_LTE;
				break;
			case 1:
				result = CELLTECH_GSM;
				break;
			case 2:
				result = CELLTECH_WCDMA;
				break;
			case 3:
				result = CELLTECH_UNKNOWN;
				break;
			default:
				result = null;
				break;
			}

			return result;
		}
	}
}
