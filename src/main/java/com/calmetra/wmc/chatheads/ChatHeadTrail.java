/*
 * Keeps a chain of points trailing a leader through a ring of size × minSpacing recorded
 * positions. smoothMove steps the leader's slot backwards and writes the new position there. Each
 * follower steps back only once it is at least minSpacing slots behind the one before it, so
 * followers replay the leader's path with a delay. smoothBrake lets followers keep stepping until
 * each one reaches its predecessor. setStartPos fills every slot so followers read a real position
 * before the leader's path reaches them.
 */
package com.calmetra.wmc.chatheads;

import java.util.Vector;

/**
 * Ring buffer of recent positions; each element follows the previous one
 * at a distance of at least {@code minSpacing} slots.
 */
public class ChatHeadTrail {

    private int minSpacing;
    private Vector<TrailPoint> positions;
    private int[] indices;
    private int count;
    /**
     * Ring length, for example 4 elements with spacing 3 give 12 slots.
     */
    int capacity = 0;

    public ChatHeadTrail(int size, int minSpacing) {
        this.minSpacing = minSpacing;
        capacity = (this.minSpacing * size);
        positions = new Vector<TrailPoint>(capacity);
        positions.setSize(capacity);
        for (int i = 0; i < capacity; ++i) {
            positions.set(i, new TrailPoint());
        }
        count = size;
        // Every element starts at slot 0, so all of them begin at the same point.
        indices = new int[count];
        for (int i = 0; i < count; ++i) {
            indices[i] = 0;
        }
    }

    public void setStartPos(int x, int y) {
        for (TrailPoint point : positions) {
            point.setPosx(x);
            point.setPosy(y);
        }
    }

    public void smoothMove(int newX, int newY) {
        // A trail built with size 0 has nothing to move.
        if (indices.length == 0) {
            return;
        }

        // The leader walks backwards around the ring, wrapping from 0 to capacity - 1.
        indices[0]--;
        if (indices[0] < 0) {
            indices[0] = capacity - 1;
        }

        for (int i = 1; i < count; ++i) {
            // Uses the predecessor's index as already updated in this call, so the gap is measured
            // after the one ahead has moved.
            if (leftDistance(indices[i], indices[i - 1], capacity) >= minSpacing) {
                indices[i]--;
                if (indices[i] < 0) {
                    indices[i] = capacity - 1;
                }
            }
        }

        positions.get(indices[0]).setPosx(newX);
        positions.get(indices[0]).setPosy(newY);
    }

    /**
     * Counts the slots walked backwards from `from` to reach `to`, wrapping once. With capacity
     * 12, from 2 and to 10: 2 + 12 - 10 = 4.
     */
    public static int leftDistance(int from, int to, int capacity) {
        if (to > from) {
            from += capacity;
        }
        return (from - to);
    }

    public boolean smoothBrake() {
        boolean stopped = true;
        for (int i = 1; i < count; ++i) {
            // Moves each follower one slot towards its predecessor; the method returns true only
            // when no follower moved.
            if (leftDistance(indices[i], indices[i - 1], capacity) > 0) {
                indices[i]--;
                if (indices[i] < 0) {
                    indices[i] = capacity - 1;
                }
                stopped = false;
            }
        }
        return stopped;
    }

    public int getElementX(int i) {
        // Indices past the last element return the last element's position.
        return i > indices.length - 1 ? positions.get(indices[indices.length - 1]).getPosx() : positions.get(indices[i]).getPosx();
    }

    public int getElementY(int i) {
        return i > indices.length - 1 ? positions.get(indices[indices.length - 1]).getPosy() : positions.get(indices[i]).getPosy();
    }

    private static class TrailPoint {

        int posX = 0;
        int posY = 0;

        public TrailPoint() {
        }

        public int getPosx() {
            return posX;
        }

        public void setPosx(int posx) {
            this.posX = posx;
        }

        public int getPosy() {
            return posY;
        }

        public void setPosy(int posy) {
            this.posY = posy;
        }

    }
}
