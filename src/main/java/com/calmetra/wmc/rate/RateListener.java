package com.calmetra.wmc.rate;

/**
 * Interface that specifies the callback for the Rate Manager
 *
 */
public interface RateListener {

    /**
     * Trigger the application rating process
     */
    void triggerRate();
}
