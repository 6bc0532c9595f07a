/*
 * A checked exception that carries an optional detail message.
 */
package com.calmetra.wmc.config;

public class CryptoException extends Exception {

	public CryptoException() {
	}

	public CryptoException(String message) {
		super(message);
	}

}
