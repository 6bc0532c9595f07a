package com.ixvoza.lib.sec.interfaces;

/**
 * The wall clock the library reads, in milliseconds since the epoch.
 */
public final class SystemTime {

    private SystemTime() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
