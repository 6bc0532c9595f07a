/*
 * Contract for whatever triggers an app rating request.
 */
package com.calmetra.wmc.rate;

public interface IRateManager
{
    void triggerRate();
}
