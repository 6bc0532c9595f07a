package com.calmetra.wmc.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Velocity tracker to obtain the average velocity using points in a certain interval
 * of time
 */
public class VelocityTracker {
    //Maximum of points to create a calculation
    private int mMaxPoints;
    //List of points with their timestamps in milliseconds
    private List<Pair<Pair<Integer, Integer>, Long>> mPointList;

    /**
     * Construtor
     *
     * @param maxPoints maximum number of points for calculation
     */
    public VelocityTracker(int maxPoints) {
        // Keeps a window of the newest maxPoints points. maxPoints must be at least 1: with 0, the
        // first addPoint would remove from an empty list.
        mMaxPoints = maxPoints;
        mPointList = new ArrayList<Pair<Pair<Integer, Integer>, Long>>(mMaxPoints);
    }

    /**
     * Add point to calculate the velocity
     *
     * @param point coordinate of point
     */
    public void addPoint(Pair<Integer, Integer> point) {
        //Remove first
        if (mPointList.size() > mMaxPoints - 1) {
            mPointList.remove(0);
        }

        //Add point with the current time in milliseconds
        mPointList.add(new Pair<Pair<Integer, Integer>, Long>(point, System.nanoTime() / 1000000));
    }

    /**
     * Get the average velocity
     *
     * @return average velocity
     */
    public Pair<Float, Float> getAverageVelocity() {
        float averageX = 0f;
        float averageY = 0f;

        // Averages each segment's velocity (px/ms) rather than total distance over total time.
        // With x=0@0ms, 10@10ms, 30@15ms the segments give 1 and 4, so the average is 2.5.
        if (mPointList.size() > 1) {
            for (int i = 0; i < mPointList.size() - 1; i++) {
                // Two points in the same millisecond divide by zero and give an infinite or NaN
                // component. Fewer than two points give (0, 0).
                averageX += (float) (mPointList.get(i + 1).first.first - mPointList.get(i).first.first) / (mPointList.get(i + 1).second - mPointList.get
                        (i).second);
                averageY += (float) (mPointList.get(i + 1).first.second - mPointList.get(i).first.second) / (mPointList.get(i + 1).second - mPointList.get
                        (i).second);
            }

            averageX = averageX / (mPointList.size() - 1);
            averageY = averageY / (mPointList.size() - 1);
        }

        return new Pair<Float, Float>(averageX, averageY);
    }

    /**
     * Clear the points
     */
    public void clear() {
        mPointList.clear();
    }
}
