package com.dortatra.wcl.sdk.mms.transaction;

/**
 * Told when an observed transaction has finished.
 */
public interface Observer {
    void update(Observable observable);
}
