/*
 * Checked exception with an optional message; it adds nothing to Exception.
 */
package com.ixvoza.glympseextension.exceptions;

public class ConnectionException extends Exception {

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }
}
