/*
 * Checked exception with an optional message and no extra state.
 */
package com.ixvoza.glympseextension.exceptions;

public class BrirotoException extends Exception {

    public BrirotoException() {
        super();
    }

    public BrirotoException(String message) {
        super(message);
    }
}
