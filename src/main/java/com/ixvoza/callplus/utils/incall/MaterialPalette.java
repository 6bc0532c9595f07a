package com.ixvoza.callplus.utils.incall;

/**
 * Holds a primary and a secondary color int, set by the constructor and publicly mutable
 * afterwards.
 */
public class MaterialPalette {

    public MaterialPalette(int primaryColor, int secondaryColor) {

        mPrimaryColor = primaryColor;
        mSecondaryColor = secondaryColor;
    }

    public int mPrimaryColor;
    public int mSecondaryColor;

}
