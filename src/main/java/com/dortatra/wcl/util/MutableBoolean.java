package com.dortatra.wcl.util;

/**
 * A boolean holder that can be handed to a method to receive a result, or shared and locked on
 * between threads.
 */
public class MutableBoolean {
    public boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }
}
