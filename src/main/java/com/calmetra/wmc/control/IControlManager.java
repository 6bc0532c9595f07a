package com.calmetra.wmc.control;

import android.app.Activity;

import com.dortatra.wcl.SessionAPI;

/**
 * Defines a contract to expose the events referring to different states of the rcse client
 */
public interface IControlManager {

	/**
	 * Initializes the ControlManager. This method is required in order to prevent
	 * additional ControlManager behaviour to be invoked elsewhere than in an application
	 * scope.
	 */
	void initialize();

	/**
	 * Initializes the COMLib protocol stack, this call is asynchronous.
	 */
	void initializeComLib();

	/**
	 * Returns the indication, whether COMLib was successfully initialized
	 *
	 * @return Initialization status, where true refers to a successful initialization flow and false otherwise
	 */
	boolean isInitialized();

	/**
	 * Checks whether the SIM card is ready to be used
	 *
	 * @return State of the currently mounted SIM card
	 */
	boolean simCardIsReady();

	/**
	 * Reloads the local configuration
	 *
	 * @param mode New reload mode
	 */
	void reloadLocalConfig(String mode);

	/**
	 * Launches the process to register the session
	 */
	void registerSession();

	/**
	 * Unregisters the session, if required
	 */
	void unregisterSession();

	/**
	 * Checks if a user is currently registered
	 * @return true if the user is registered, false otherwise
	 */
	boolean isRegistered();

	/**
	 * Checks if ControlManager must be initialised
	 * @return true if left the activity group and have never re-initialized the com lib, otherwise return false.
	 */
	boolean requiresInit();

	/**
	 * Switches the state of the session registration
	 */
	void changeSessionState();

	/**
	 * Checks if the control manager has the service running.
	 *
	 * @return true if running false otherwise.
	 */
	boolean hasSMS();

	/**
	 * Subscribes listeners for session events
	 *
	 * @param callback callback used to listen for session events
	 */
	void subscribeSessionEvents(SessionAPI.EventRegistrationCallback callback);

	/**
	 * Sets the indication if the mConfig is being reloaded to content of application_config file
	 *
	 * @param flag True if the mConfig is being reloaded to content of application_config file, False otherwise
	 */
	void setForceConfig(boolean flag);

	/**
	 * Gets the indication if the mConfig is being reloaded to content of application_config file
	 *
	 * @return Boolean
	 */
	boolean getForceConfig();

	/**
	 * Starts RCS Service
	 *
	 * @param activity Activity
	 */
	void activateService(Activity activity);
}
