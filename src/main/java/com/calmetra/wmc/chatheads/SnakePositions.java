package com.calmetra.wmc.chatheads;

import java.util.Vector;

/**
 * Stores element positions and moves all elements smoothly, to achieve a snake movement
 */
public class SnakePositions {
    /**
     * Element coordinates class
     */
    private static class Position {
		/**
		 * Element x coordinate
		 */
        int posx = 0;
		/**
		 * Element y coordinate
		 */
        int posy = 0;

        public Position() {
        }

        public int getPosx() {
            return posx;
        }

        public void setPosx(int posx) {
            this.posx = posx;
        }

        public int getPosy() {
            return posy;
        }

        public void setPosy(int posy) {
            this.posy = posy;
        }
    }

    /**
     * Vector with coordinates
     */
    private Vector<Position> positionvec;
    /**
     * Vector size
     */
    int vecsize = 0;
    private int element_distance;
    private int[] idx_element;
    private int nrelements;

    /**
     * Instantiates a new snake animation, with a defined number of elements and distance between
     * them
     *
     * @param elements        Number of elements to be used for the snake animation
     * @param elementdistance Distance among the elements
     */
    public SnakePositions(int elements, int elementdistance) {
        element_distance = elementdistance;
        // One slot per step of distance for each element, e.g. 4 elements at distance 8 give 32
        // slots.
        vecsize = element_distance * elements;
        positionvec = new Vector<Position>(vecsize);
        // setSize fills the vector with nulls, so the loop below must create every Position.
        positionvec.setSize(vecsize);
        for (int c = 0; c < vecsize; c++) {
            positionvec.set(c, new Position());
        }
        nrelements = elements;
        idx_element = new int[nrelements];
        for (int idx = 0; idx < nrelements; idx++) {
            idx_element[idx] = 0;
        }

    }

    /**
     * Sets all the elements to a same starting position
     *
     * @param startx Starting horizontal coordinate
     * @param starty Starting vertical coordinate
     */
    public void setStartPos(int startx, int starty) {
        // Every slot gets the same point, so followers stay at the start until the head has moved
        // far enough away.
        for (Position cursor : positionvec) {
            cursor.setPosx(startx);
            cursor.setPosy(starty);
        }
    }

    /**
     * Smoothly moves the entire snake to a new position (given by newx and newy coordinates).<br>
     * Before move to new position, left to right elements will execute a one step toward the
     * leftmost element
     *
     * @param newx Snake new horizontal coordinate
     * @param newy Snake new vertical coordinate
     */
    public void smoothMove(int newx, int newy) {
        // With no elements, moving does nothing.
        if (idx_element.length != 0) {
            // Set leftmost element before moving
            idx_element[0]--;
            // Index 0 is the head. It walks backwards round the ring, wrapping from 0 to vecsize -
            // 1, and each step writes the newest point into a fresh slot.
            if (idx_element[0] < 0) {
                idx_element[0] = vecsize - 1;
            }
            // A follower steps only once it trails its predecessor by at least element_distance
            // slots, so when spread out the gaps stay fixed and each one replays the head's path.
            for (int idx = 1; idx < nrelements; idx++) {
                // Move element one step toward the previous one
                if (leftDistance(idx_element[idx], idx_element[idx - 1], vecsize) >= element_distance) {
                    idx_element[idx]--;
                    if (idx_element[idx] < 0) {
                        idx_element[idx] = vecsize - 1;
                    }
                }
            }
            // Set new position to leftmost element
            positionvec.get(idx_element[0]).setPosx(newx);
            positionvec.get(idx_element[0]).setPosy(newy);
        }
    }

    /**
     * Returns the left distance between two items in a ring where the left element does not exceed
     * the right element (e.g. a left distance between items 1 and 4 in a ring of 5 items is 2)
     *
     * @param a    Left element
     * @param b    Right element
     * @param size Ring size
     * @return The left distance between the two provided elements
     */
    public static int leftDistance(int a, int b, int size) {
        // Counts the steps from a back to b going down the ring. For a=1, b=4, size=5 it gives
        // 1+5-4=2; for a=4, b=1 it gives 3. It returns 0 when a equals b.
        int leftdistance = 0;
        if (b > a) {
            leftdistance = a + size - b;
        } else {
            leftdistance = a - b;
        }
        return leftdistance;
    }

    /**
     * Brakes smoothly the snake.<br>
     * Elements on the right tend to get closer to the ones on the left
     *
     * @return True if snake has reached destination (all elements are grouped in the same place (no
     * elements separation)), False otherwise
     */
    public boolean smoothBrake() {
        // Each call closes every gap by one slot. It returns true only when all followers share
        // their predecessor's slot, and at once when there is at most one element.
        boolean finished = true;
        for (int i = 1; i < nrelements; i++) {
            if (leftDistance(idx_element[i], idx_element[i - 1], vecsize) > 0) {
                idx_element[i]--;
                if (idx_element[i] < 0) {
                    idx_element[i] = vecsize - 1;
                }
                finished = false;
            }
        }
        return finished;
    }

    /**
     * Returns the horizontal coordinate of the element in the requested index.<br>
     * This element is within the snake body
     *
     * @param element Element index
     * @return The horizontal coordinate of the requested element
     */
    public int getElementX(int element) {
        // Indices past the last element return the tail's position. Negative indices are not
        // clamped.
        if (element > idx_element.length - 1) {
            return positionvec.get(idx_element[idx_element.length - 1]).getPosx();
        }
        return positionvec.get(idx_element[element]).getPosx();
    }

    /**
     * Returns the vertical coordinate of the element in the requested index.<br>
     * This element is within the snake body
     *
     * @param element Element index
     * @return The vertical coordinate of the requested element
     */
    public int getElementY(int element) {
        if (element > idx_element.length - 1) {
            return positionvec.get(idx_element[idx_element.length - 1]).getPosy();
        }
        return positionvec.get(idx_element[element]).getPosy();
    }
}
