/*
 * Abstract base for the MMS connectivity managers, defining the three result codes that their
 * start and end calls return to callers.
 */
package com.dortatra.wcl.sdk.platform.device.mms;

import com.dortatra.wcl.sdk.platform.device.IMMSManager;

public abstract class MMSManagerBase implements IMMSManager {
    protected static final int CONNECTIVITY_RESULT_ACTIVE = 0;
    protected static final int CONNECTIVITY_RESULT_PENDING = 1;
    protected static final int CONNECTIVITY_RESULT_FAILED = -1;

    protected MMSManagerBase(String tag) {
    }
}
