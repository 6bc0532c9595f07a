/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui.service;

/**
 * A look-up service for numbers that are not in the contacts; the plug-in has none.
 */
public interface PhoneNumberService {
}
