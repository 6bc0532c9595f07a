package com.calmetra.wmc.settings;

/**
 * Callers implement this to receive the xml produced by an asynchronous process as a string.
 */
public interface XmlChangedListener {

    /**
     * Callback function to the caller to notify the finish of assync xml process
     */
    void onChangedXml(String xml);
}
