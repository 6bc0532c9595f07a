package com.calmetra.wmc.utils;

/**
 * Mutable holder for an int value.
 */
public class IntHolder {
    /**
     * Public and mutable. Anyone holding the reference can read or change the value directly, with
     * no synchronization.
     */
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
