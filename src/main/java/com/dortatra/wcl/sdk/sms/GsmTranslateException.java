package com.dortatra.wcl.sdk.sms;

/**
 * The GsmTranslateException is thrown whenever there is error during encoding or
 * decoding
 *
 */
public class GsmTranslateException extends RuntimeException {

	/**
	 * Unchecked, so encode and decode callers need no throws clause.
	 */
	private static final long serialVersionUID = 1L;
}
