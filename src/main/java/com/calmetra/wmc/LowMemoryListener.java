/*
 * Contract for objects that must react when the system reports low memory.
 */
package com.calmetra.wmc;

public interface LowMemoryListener {

    void onLowMemory();
}
