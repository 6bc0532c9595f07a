/*
 * Checked exception carrying only an optional message string.
 */
package com.ixvoza.glympseextension.exceptions;

public class SharingException extends Exception {

    public SharingException() {
        super();
    }

    public SharingException(String message) {
        super(message);
    }
}
