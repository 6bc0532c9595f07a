package com.calmetra.wmc.utils;

/**
 * The application's shared preferences under the name some callers use; the members stand in
 * {@link PreferencesHelper}.
 */
public class Preferences extends PreferencesHelper {
}
