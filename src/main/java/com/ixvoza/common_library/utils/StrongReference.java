/*
 * Mutable single-value holder that lets an anonymous callback pass a result back through a final
 * local.
 */
package com.ixvoza.common_library.utils;

/**
 * Strong reference wrapper
 */

public class StrongReference<T> {
    private T mObject = null;

    public StrongReference() {
    }

    public T get() {
        return mObject;
    }

    public void set(T object) {
        this.mObject = object;
    }
}
