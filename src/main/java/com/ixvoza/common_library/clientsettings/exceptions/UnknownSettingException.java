package com.ixvoza.common_library.clientsettings.exceptions;

/**
 * An exception thrown via {@link com.ixvoza.common_library.clientsettings.IClientSettingsAPI}
 * when a {@link com.ixvoza.common_library.clientsettings.IClientSettingsAPI} tries to access an unknown setting
 */
public class UnknownSettingException extends RuntimeException {

	/**
	 * Unchecked like the other settings exceptions; the throws clauses only document it.
	 */
	public UnknownSettingException(final String message) {
		super(message);
	}
}
