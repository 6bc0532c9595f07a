package com.calmetra.wmc.storage;

import android.content.Context;
import android.content.Intent;

/**
 * The class holding the parameters needed to perform the {@link VideoLoadingTask}.
 *
 * @see VideoLoadingTask
 *
 */

public class VideoLoadingParams {
    /**
     * Filled on the calling thread and read by VideoLoadingTask.doInBackground.
     */
    Context context;
    Intent intent;
    String photosVideosSentDirPath;
}
