/*
 * Receives seek updates carrying the current rotation and a done flag.
 */
package com.calmetra.wmc.components;

public interface IRoundProgressCallback {

    void onSeek(double currentRotation, boolean done);
}
