package com.calmetra.wmc.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to track the velocity of two-dimensional motion.
 */
public class VelocityTracker2 {

    /**
     * Each entry pairs an (x, y) point with its capture time in milliseconds.
     */
    private List<Pair<Pair<Integer, Integer>, Long>> points;
    private int capacity;

    /**
     * Create a velocity tracker instance specifying the maximum number of points to store
     *
     * @param capacity maximum number of points to store
     */
    public VelocityTracker2(int capacity) {
        this.capacity = capacity;
        this.points = new ArrayList<>(capacity);
    }

    /**
     * Add new point to track
     *
     * @param point new point to track
     */
    public void addPoint(Pair<Integer, Integer> point) {
        // Keeps at most capacity points by dropping the oldest before adding.
        if (points.size() > capacity - 1) {
            points.remove(0); // Remove oldest point
        }
        // nanoTime is monotonic, so wall-clock changes do not skew intervals. Velocities come out
        // in units per millisecond.
        points.add(new Pair<>(point, System.nanoTime() / 1000000)); // Add new point
    }

    /**
     * @return the average velocity through all the tracked points
     */
    public Pair<Float, Float> getAverageVelocity() {
        float vX = 0;
        float vY = 0;
        // Get the sum of all the velocities between each pair of points
        if (points.size() > 1) {
            float vSumX = 0;
            float vSumY = 0;
            int segments = 0;
            // This averages the per-segment velocities, not total distance over total time. For
            // example, (0,0)@0, (10,0)@10 and (30,0)@20 give segments 1 and 2, so vX = 1.5. Fewer
            // than two points return (0, 0). Segments with no elapsed time are skipped.
            for (int i = 0; i < points.size() - 1; i++) {
                long dt = points.get(i + 1).second - points.get(i).second;
                if (dt == 0) {
                    continue;
                }
                vSumX += ((float) (points.get(i + 1).first.first - points.get(i).first.first) /
                        dt);
                vSumY += ((float) (points.get(i + 1).first.second - points.get(i).first.second) /
                        dt);
                segments++;
            }
            // Calculate the average velocity
            if (segments > 0) {
                vX = vSumX / segments;
                vY = vSumY / segments;
            }
        }
        return new Pair<>(vX, vY);
    }

    /**
     * Clear all stacked points
     */
    public void clear() {
        points.clear();
    }
}
