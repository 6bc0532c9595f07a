/*
 * Lazily creates one shared CapabilitiesManager2 with double-checked locking on a volatile field
 * and returns it as CapabilitiesAPI. initialize and getInstance create it the same way, so calling
 * initialize first is optional, and repeated calls keep the first instance.
 */
package com.calmetra.wmc.capabilities;

public class CapabilitiesManager {

    private volatile static CapabilitiesManager2 instance = null;

    public static void initialize() {
        if (instance == null) {
            synchronized (CapabilitiesManager.class) {
                if (instance == null) {
                    instance = new CapabilitiesManager2();
                }
            }
        }
    }

    public static CapabilitiesAPI getInstance() {
        if (instance == null) {
            synchronized (CapabilitiesManager.class) {
                if (instance == null) {
                    instance = new CapabilitiesManager2();
                }
            }
        }
        return instance;
    }

}
