/*
 * Holds the identifiers of one mobile network cell, namely location area, country and network
 * codes, tracking area, cell id, and the radio technology. Each numeric field starts at -1 and the
 * technology starts at CELLTECH_UNKNOWN until a setter fills it in. The class is a plain holder
 * and does no validation.
 */
package com.dortatra.wcl.sdk.platform;

public class CellInfo
{
    private int mLac;
    private int mMcc;
    private int mMnc;
    private int mTac;
    private int mCellId;
    private CellTech mCellTech;

    public static enum CellTech
    {
        CELLTECH_LTE,
        CELLTECH_GSM,
        CELLTECH_WCDMA,
        CELLTECH_UNKNOWN;

        /**
         * Maps 0 to LTE, 1 to GSM, 2 to WCDMA and 3 to UNKNOWN. This follows the declaration order
         * of the constants, so reordering them without updating this switch would break the
         * mapping. Any other value returns null.
         */
        private static CellTech fromInt(int i)
        {
            CellTech res = null;

            switch (i) {
                case 0:
                    res = CELLTECH_LTE;
                    break;

                case 1:
                    res = CELLTECH_GSM;
                    break;

                case 2:
                    res = CELLTECH_WCDMA;
                    break;

                case 3:
                    res = CELLTECH_UNKNOWN;
                    break;
            }

            return res;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public CellInfo()
    {
        // -1 marks each field as not yet set, since the setters accept any int.
        mLac = -1;
        mMcc = -1;
        mMnc = -1;
        mTac = -1;
        mCellId = -1;
        mCellTech = CellTech.CELLTECH_UNKNOWN;
    }

    public int getCellId() {
        return mCellId;
    }

    public void setCellId(int cellId) {
        this.mCellId = cellId;
    }

    public CellTech getCellTech() {
        return mCellTech;
    }

    public void setCellTech(CellTech cellTech) {
        this.mCellTech = cellTech;
    }

    public int getLac() {
        return mLac;
    }

    public void setLac(int mLac) {
        this.mLac = mLac;
    }

    public int getMcc() {
        return mMcc;
    }

    public void setMcc(int mMcc) {
        this.mMcc = mMcc;
    }

    public int getMnc() {
        return mMnc;
    }

    public void setMnc(int mMnc) {
        this.mMnc = mMnc;
    }

    public int getTac() {
        return mTac;
    }

    public void setTac(int mTac) {
        this.mTac = mTac;
    }

}
