/*
 * Callback that reports whether something exists and whether a finished download's zip was
 * extracted.
 */
package com.calmetra.wmc.emoticons;

public interface IOnDownloadComplete {

    void exists(boolean exists);
    void onDownloadComplete(boolean zipExtracted);

}
