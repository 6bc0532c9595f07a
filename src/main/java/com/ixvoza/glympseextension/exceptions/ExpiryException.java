/*
 * Plain checked exception, built with or without a message.
 */
package com.ixvoza.glympseextension.exceptions;

public class ExpiryException extends Exception {

    public ExpiryException() {
        super();
    }

    public ExpiryException(String message) {
        super(message);
    }
}
