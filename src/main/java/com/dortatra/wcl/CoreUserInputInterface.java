package com.dortatra.wcl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Callback interface for com-lib requests for background time and attention
 */
public interface CoreUserInputInterface {
    /**
     * Source retention only: the annotation is checked at compile time, and callers receive a
     * plain int from 0 to 2.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Reason {
        /**
         * Request temporary background time.
         */
        int REQUEST_TEMPORARY = 0;
        /**
         * Request attention to bring the app back into the foreground
         */
        int REQUEST_ATTENTION = 1;
        /**
         * Cancel requests for background time
         */
        int CANCEL = 2;
    }

    /**
     * Process requests from the com-lib for background time and attention requests
     * @param reason The reason the com-lib wants extra processing, @see{Reason}
     */
    void processPushBackgroundTimeAction(@Reason int reason);
}
