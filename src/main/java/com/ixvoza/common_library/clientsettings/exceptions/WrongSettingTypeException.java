package com.ixvoza.common_library.clientsettings.exceptions;

/**
 * An exception thrown via {@link com.ixvoza.common_library.clientsettings.IClientSettingsAPI}
 * when a {@link com.ixvoza.common_library.clientsettings.IClientSettingsAPI} tries to return a setting with the wrong type
 */
public class WrongSettingTypeException extends RuntimeException {

	/**
	 * Unchecked like the other settings exceptions; the throws clauses only document it.
	 */
	public WrongSettingTypeException(final String message) {
		super(message);
	}
}
