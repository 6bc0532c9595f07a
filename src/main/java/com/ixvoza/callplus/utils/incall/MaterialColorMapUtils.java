package com.ixvoza.callplus.utils.incall;

import android.content.res.Resources;

/**
 * Accepts Resources but keeps nothing; calculatePrimaryAndSecondaryColor returns null for every
 * color passed.
 */
public class MaterialColorMapUtils {

    public MaterialColorMapUtils(Resources resources) {

    }

    public MaterialPalette calculatePrimaryAndSecondaryColor(int color) {
return null;
    }
}
