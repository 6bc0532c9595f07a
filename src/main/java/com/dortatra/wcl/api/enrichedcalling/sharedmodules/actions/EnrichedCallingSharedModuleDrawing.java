package com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions;

import android.util.Pair;

import com.dortatra.wcl.api.enrichedcalling.sharedmodules.EnrichedCallingSharedModulesColor;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a shared map or share sketch draw object
 * @see EnrichedCallingSharedModuleDrawAction
 */
public class EnrichedCallingSharedModuleDrawing extends EnrichedCallingSharedModuleDrawAction {

    /**
     * There is no toString override here, so printing a drawing shows only its encoding.
     */
    private final List<Pair<Double, Double>> mPoints;
    private final boolean mErase;
    private final float mWidth;
    private final EnrichedCallingSharedModulesColor mColor;

    /**
     * Creates a shared draw map or share sketch draw instance
     * @param width Width of the shared map or share sketch stroke
     * @param color Enriched calling shared module stroke color
     * @param points Points for the shared module stroke where each stroke can consist of several points
     */
    public EnrichedCallingSharedModuleDrawing(final float width, final EnrichedCallingSharedModulesColor color,
                                              final List<Pair<Double, Double>> points) {
        // Builds a normal stroke, with erase set to false.
        this(width, color, points, false);
    }

    /**
     * Creates a shared draw map or share sketch draw instance
     * @param width Width of the shared map or share sketch stroke
     * @param color Enriched calling shared module stroke color
     * @param points Points for the shared module stroke where each stroke can consist of several points
     * @param erase true to erase this draw object otherwise false
     */
    public EnrichedCallingSharedModuleDrawing(final float width, final EnrichedCallingSharedModulesColor color,
                                              final List<Pair<Double, Double>> points, final boolean erase) {
        // A drawing is always TYPE_DRAWING with BASE64 encoding and is always undoable, whichever
        // constructor is used.
        super(Type.TYPE_DRAWING, BASE64, true);

        // Copies the list, so later changes to the caller's list do not alter this stroke. A null
        // list throws NullPointerException here.
        mPoints = new ArrayList<>(points);
        mErase = erase;
        mWidth = width;
        // Keeps the given color object, whose components are final.
        mColor = color;
    }

    /**
     * Gets the width of the shared map or share sketch stroke
     * @return Width of the shared map or share sketch stroke
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * Gets the enriched calling shared modules color associated with the shared map or share sketch draw instance
     * @return Enriched calling shared module stroke color for the shared map or share sketch draw instance
     */
    public EnrichedCallingSharedModulesColor getColor() {
        return mColor;
    }

    /**
     * Gets a copy of the points associated with this enriched calling shared modules draw instance
     * @return Points for the shared module stroke
     */
    public List<Pair<Double, Double>> getPoints() {
        // Returns a new list on each call, so callers can modify the result without affecting the
        // stored points.
        return new ArrayList<>(mPoints);
    }

    /**
     * Whether or not this enriched calling shared module draw instance is being used as an eraser or not
     * @return true if this enriched calling shared module draw instance is being used as an eraser otherwise false
     */
    public boolean isErase() {
        return mErase;
    }
}
