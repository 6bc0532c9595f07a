package com.dortatra.wcl.api.enrichedcalling.sharedmodules;

/**
 * Provides an enriched calling shared modules color object with an associated ARGB values
 */
public class EnrichedCallingSharedModulesColor {
    /**
     * Components are kept exactly as passed. Nothing clamps them, so values outside 0 to 255 pass
     * through unchanged.
     */
    private final int mA;
    private final int mR;
    private final int mG;
    private final int mB;

    /**
     * Initialize an enriched calling shared modules color object with the associated ARGB values
     * @param a Alpha value
     * @param r Red value
     * @param g Green value
     * @param b Blue value
     */
    public EnrichedCallingSharedModulesColor(final int a, final int r, final int g, final int b) {
        // All four fields are final and there are no setters, so a color cannot change once built.
        mA = a;
        mR = r;
        mG = g;
        mB = b;
    }

    /**
     * Gets the A (Alpha) value
     * @return A (Alpha) value
     */
    public int getA() {
        return mA;
    }

    /**
     * Gets the R (Red) value
     * @return R (Red) value
     */
    public int getR() {
        return mR;
    }

    /**
     * Gets the G (Green) value
     * @return G (Green) value
     */
    public int getG() {
        return mG;
    }

    /**
     * Gets the B (Blue) value
     * @return B (Blue) value
     */
    public int getB() {
        return mB;
    }
}
