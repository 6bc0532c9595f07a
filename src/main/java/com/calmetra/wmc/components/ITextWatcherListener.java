package com.calmetra.wmc.components;

/**
 * Callbacks from text editing; text is passed as a String.
 */
public interface ITextWatcherListener {

    /**
     * Called when an invalid paste is detected
     */
    void onInvalidPasteDetected();

    void applyChanges(String text);

    void onTextChanged(String text);
}
