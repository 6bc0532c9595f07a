/*
 * Declares read-only global SMS, MMS, call-sync and file-path settings. AppSettingsInterface calls
 * getMmsMaxSize and isSmsDeliveryReportsEnabled by these names through
 * COMLibApp.getGlobalSettings().
 */
package com.dortatra.wcl.api.settings;

public interface GlobalSettingsInterface
{
	boolean isSmsDeliveryReportsEnabled();

	boolean isSmsQueuedSyncEnabled();

	boolean isCallSynchronizationActive();

	int getMmsConfigType();

	boolean isMmsUserSettingsActive();

	int getMmsMaxSize();

	long getMmsAutoAcceptCfgTimeMillis();

	long getMmsRoamingAutoAcceptCfgTimeMillis();

	boolean isMmsSendDeliveryReportActive();

	boolean isMmsRequestDeliveryReportActive();

	boolean isMmsRequestReadReportActive();

	boolean isMmsSendReadReportActive();

	String getMmscUrl();

	String getMmsProxyHost();

	int getMmsProxyPort();

	String getReceivedFilesPath();

	String getTemporaryFilesPath();
}
