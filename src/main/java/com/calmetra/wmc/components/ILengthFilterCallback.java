package com.calmetra.wmc.components;

/**
 * Receives InteractiveLengthFilter's warning once each time the byte limit is crossed.
 */
public interface ILengthFilterCallback {

    /**
     * Callback called by the {@link InteractiveLengthFilter} when the length of the text inserted
     * by the user in the EditText field it's watching is higher than the available max length.
     */
    void onLengthExceeded();
}
