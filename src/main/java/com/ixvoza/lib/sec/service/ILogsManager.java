/*
 * Declares the public logging operations that LogsManager implements: user and session state,
 * event logging, upload triggers and switches for which device identifiers are collected.
 */
package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;

public interface ILogsManager
{
	public void setConfiguration( Configuration configuration );
	public void setUser(String userType, String identifier);
	public void clearPreferences( boolean clearOnlyUseCaseCache );
	public String getUser();
	public void setRegion(String region);
	public void setComponent(String component);
	public void flush();
	public void logoutUser();
	public void setRoamingEnabled( boolean isEnabled );
	
	public void logEvent(Event event);
	public void setLogEnabled(boolean isEnabled);
	public void setDisabledFields( boolean isImeiDisabled, boolean isImsiDisabled, boolean isTacDisabled, boolean isAndroidIdDisabled);

	/**
	 * Uploads on the calling thread; LogsManager returns without uploading when no configuration
	 * is set, logging is disabled or uploads are sleeping.
	 */
	public void blockingLogUpload();
}
