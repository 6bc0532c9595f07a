package com.ixvoza.common_library.clientsettings.exceptions;

/**
 * An exception thrown by {@link com.ixvoza.common_library.clientsettings.IClientSettingsAPI}
 * when a {@link com.ixvoza.common_library.clientsettings.IClientSettingsAPI} tries to access Settings, but the settings are not initialized yet
 */
public class SettingsNotInitializedException extends RuntimeException {

	/**
	 * Unchecked, so callers need not catch it even though the API lists it in throws clauses.
	 */
	public SettingsNotInitializedException(final String message) {
		super(message);
	}
}
