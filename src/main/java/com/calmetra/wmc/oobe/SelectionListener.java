/*
 * A single no-argument callback that ActionButton stores next to its text.
 */
package com.calmetra.wmc.oobe;

public interface SelectionListener
{
    /**
     * onSelection callback
     */
    public void onSelection();
}
