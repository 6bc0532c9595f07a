/*
 * Answers the messaging library's configuration queries by implementing IAppSettings, mostly by
 * forwarding each call to a static getter on Preferences. Some answers are fixed constants rather
 * than stored preferences. A few values are translated: enum preferences become their ordinal, the
 * reporting environment is collapsed to 0 or 1, and first-run is the inverse of the wizard flag.
 * Methods that need an Android context or resources get it from COMLib.getContext(), so that
 * context must be available before they are called. The object holds no state of its own, so calls
 * can come in any order.
 */
package com.calmetra.wmc.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.garvivan.extension.library.parser.Action;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.sdk.appsettings.IAppSettings;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides the API configuration values
 * from the application's preferences.
 */
public class AppSettings implements IAppSettings {

	/**
	 * Default constructor
	 */
	public AppSettings() {
	}

	@Override
	public String getAvatarFilesPath() {
		// Avatar files share the temporary directory, so this returns the same path as
		// getTemporaryFilesPath.
		return com.calmetra.wmc.utils.Preferences.getTemporaryFilesPath();
	}

	@Override
	public String getReceivedFilesPath() {
		return com.calmetra.wmc.utils.Preferences.getReceivedFilesPath();
	}

	@Override
	public String getSoundFilePath(final int soundId, final String webServer) {
        COMLib.getContext().getFilesDir().getAbsolutePath();

        return "";
    }

	@Override
	public String getString(int resourceId) {
		// Only ids 0 and 1 map to format strings; any other id falls through the switch and keeps
		// this empty default, so getString(2) yields "".
		String result = "";
		switch (resourceId) {
			case 0: {
				// Id 0 selects the file-transfer SMS format string from the app resources through
				// the library's context.
				result = COMLib.getContext().getString(R.string.file_transfer_http_sms_format);
			}
			break;
			case 1: {
				result = COMLib.getContext().getString(R.string.geolocation_sms_format);
			}
			break;
		}

		return result;
	}

	@Override
	public String getTemporaryFilesPath() {
		return com.calmetra.wmc.utils.Preferences.getTemporaryFilesPath(); 
	}

	@Override
	public int getFtAutoAcceptCfg() {
		// The enum crosses the interface as its ordinal, so reordering the enum constants changes
		// the integer the library receives.
		return Preferences.getFtAutoAcceptCfg().ordinal();
	}

	@Override
	public boolean getFtAutoAcceptAddressBookOnlyCfg() {
		return Preferences.getFtAutoAcceptAddressBookOnlyCfg();
	}

	@Override
	public boolean getFtAutoAcceptMobileImagesCfg() {
		return Preferences.getFtAutoAcceptMobileImagesCfg();
	}

	@Override
	public boolean getFtAutoAcceptMobileVideosCfg() {
		return Preferences.getFtAutoAcceptMobileVideosCfg();
	}

	@Override
	public boolean getFtAutoAcceptMobileAudiosCfg() {
		return Preferences.getFtAutoAcceptMobileAudiosCfg();
	}

	@Override
	public boolean getFtAutoAcceptMobileOtherCfg() {
		return Preferences.getFtAutoAcceptMobileOtherCfg();
	}

	@Override
	public boolean getFtAutoAcceptWifiImagesCfg() {
		return Preferences.getFtAutoAcceptWifiImagesCfg();
	}

	@Override
	public boolean getFtAutoAcceptWifiVideosCfg() {
		return Preferences.getFtAutoAcceptWifiVideosCfg();
	}

	@Override
	public boolean getFtAutoAcceptWifiAudiosCfg() {
		return Preferences.getFtAutoAcceptWifiAudiosCfg();
	}

	@Override
	public boolean getFtAutoAcceptWifiOtherCfg() {
		return Preferences.getFtAutoAcceptWifiOtherCfg();
	}

	@Override
	public boolean getFtAutoAcceptRoamingImagesCfg() {
		return Preferences.getFtAutoAcceptRoamingImagesCfg();
	}

	@Override
	public boolean getFtAutoAcceptRoamingVideosCfg() {
		return Preferences.getFtAutoAcceptRoamingVideosCfg();
	}

	@Override
	public boolean getFtAutoAcceptRoamingAudiosCfg() {
		return Preferences.getFtAutoAcceptRoamingAudiosCfg();
	}

	@Override
	public boolean getFtAutoAcceptRoamingOtherCfg() {
		return Preferences.getFtAutoAcceptRoamingOtherCfg();
	}

	@Override
	public int getRoamingAccessType() {
		return Preferences.getRoamingAccessType();
	}

	@Override
	public boolean getRoamingAutoAcceptCfg() {
		return Preferences.getRoamingAutoAcceptCfg();
	}

	@Override
	public boolean isCallSynchronizationActive() {
		// This is a fixed answer: call synchronization is reported active no matter what the
		// preferences hold.
		return true;
	}

	@Override
	public Map<String, String> getAdditionalConfigSettings(
			ConfigJobType configJobType) {
		return null;
	}

	@Override
	public boolean isSmsSynchronizationActive() {
		return com.calmetra.wmc.utils.Preferences.isSmsSynchronizationActive();
	}

	@Override
	public boolean isSmsDeliveryReportActive() {
		return com.calmetra.wmc.utils.Preferences.isSmsDeliveryReportActive();
	}

    @Override
    public boolean isXmsInterceptActive()
    {
        // Unlike the other SMS getters, the intercept mode lookup needs the application context,
        // which is taken from COMLib.
        return com.calmetra.wmc.utils.Preferences.getSmsInterceptMode(COMLib.getContext());
    }

    @Override
	public boolean isMmsUserSettingsActive() {
		return com.calmetra.wmc.utils.Preferences.isMmsUserSettingsActive();
	}

	@Override
	public boolean isMmsRequestDeliveryReportActive() {
		return com.calmetra.wmc.utils.Preferences.isMmsRequestDeliveryReportActive();
	}

	@Override
	public boolean isMmsSendDeliveryReportActive() {
		return com.calmetra.wmc.utils.Preferences.isMmsSendDeliveryReportActive();
	}

	@Override
	public boolean isMmsRequestReadReportActive() {
		return com.calmetra.wmc.utils.Preferences.isMmsRequestReadReportActive();
	}

	@Override
	public boolean isMmsSendReadReportActive() {
		return com.calmetra.wmc.utils.Preferences.isMmsSendReadReportActive();
	}

	@Override
	public String getMmscUrl() {
		return com.calmetra.wmc.utils.Preferences.getMmscUrl();
	}

	@Override
	public String getMmsProxyHost() {
		return com.calmetra.wmc.utils.Preferences.getMmsProxyHost();
	}

	@Override
	public int getMmsProxyPort() {
		return com.calmetra.wmc.utils.Preferences.getMmsProxyPort();
	}

    @Override
    public int getMaxMmsSize() {
        return com.calmetra.wmc.utils.Preferences.getMaxMmsSize();
    }

    @Override
	public long getMmsAutoAcceptCfgTimeMillis() {
		return com.calmetra.wmc.utils.Preferences.getMmsAutoAcceptCfgTimeMillis();
	}

	@Override
	public long getMmsRoamingAutoAcceptCfgTimeMillis() {
		return com.calmetra.wmc.utils.Preferences.getMmsRoamingAutoAcceptCfgTimeMillis();
	}

	@Override
    public int getVideoQualityCellular()
    {
        // Quality is exposed as an ordinal, so the enum's declaration order is part of what the
        // library relies on.
        return com.calmetra.wmc.utils.Preferences.getVideoQualityCellular().ordinal();
    }

    @Override
    public int getVideoQualityWideband()
    {
        return com.calmetra.wmc.utils.Preferences.getVideoQualityWideband().ordinal();
    }

	@Override
	public boolean isMasterSwitchEnabled() {
		return Preferences.isMasterSwitchEnabled();
	}

	@Override
	public boolean isPrimaryDevice()
	{
		return Preferences.isPrimaryDevice();
	}

	@Override
	public boolean isSendImDisplayNotificationEnabled() {
		return Preferences.isSendImDisplayNotificationEnabled();
	}

	@Override
	public boolean isUseLastActiveEnabled() {
		return Preferences.isUseLastActiveEnabled();
	}

	@Override
	public boolean isFirstRun()
	{
		// First run means the setup wizard has not been shown yet; once the wizard flag is set,
		// this returns false.
		return !Preferences.hasWizardBeenShown(COMLib.getContext());
	}

	@Override
	public boolean isSMSDeliveryReportsEnabled(){
        // Reads the same preference as isSmsDeliveryReportActive, so the two methods always return
        // the same value.
        return com.calmetra.wmc.utils.Preferences.isSmsDeliveryReportActive();
    }

	@Override
	public boolean isVideoShareMobileNetworkEnabled() {
		return false;
	}

	@Override
	public boolean isVoiceOverWiFiEnabled() {
		 return false;
	}

	@Override
	public List<String> getVoiceOverWifiSSIDs() {
		// A new empty list is built on every call, so a caller that modifies it does not affect
		// later results.
		return new ArrayList<String>();
	}

    @Override
    public boolean isReportingEnabled()
    {
        // Reporting is tied to acceptance of the terms and conditions rather than to a separate
        // reporting preference.
        return com.calmetra.wmc.utils.Preferences.getTermsAndConditionsAcceptance(COMLib.getContext());
    }

    @Override
    public int getReportingEnvironment()
    {
        int environment = com.calmetra.wmc.utils.Preferences.getReportingEnvironment(COMLib.getContext());
        // Collapses the stored value to two environments: 0 stays 0, and any other value, for
        // example 2 or -1, becomes 1.
        switch (environment)
        {
            case 0:
                return 0;
            default:
                return 1;
        }
    }

    @Override
    public int getOIROverride()
    {
        // Like the other override getters, this passes the enum's ordinal, so constant order
        // matters to the receiver.
        return com.calmetra.wmc.utils.Preferences.getOIROverride().ordinal();
    }

    @Override
    public boolean getTIPEnabled()
    {
        return com.calmetra.wmc.utils.Preferences.getTIPEnabled();
    }

    @Override
    public int getTIROverride()
    {
        return com.calmetra.wmc.utils.Preferences.getTIROverride().ordinal();
    }

    @Override
    public String getTrialId()
    {
        // The trial id is the stored install referrer value, returned unchanged.
        return com.calmetra.wmc.utils.Preferences.getInstallReferrer();
    }

    @Override
    public List<Pair<MediaType, String>> getFtPluginRegexMap() {
        Context context = COMLib.getContext();

        List<Pair<MediaType, String>> response = new ArrayList<Pair<MediaType, String>>();
        // When the plugins_active resource is false, the extension manager is never queried and
        // the empty list is returned.
        boolean isPluginsActive = context.getResources().getBoolean(
                R.bool.plugins_active);

        if (isPluginsActive) {
            /*
             * Get all plugins installed in the device
             */
            ExtensionsManager pManager = ExtensionsManager.getInstance(context);
            List<ExtensionInfo> plugins = pManager.getAllExtensionsInfo();

            for(ExtensionInfo item : plugins) {

                // Only an extension's CREATE_OBJECT action supplies the text pattern used here;
                // extensions without that action are skipped.
                Action action = item.getActionWithType("CREATE_OBJECT");

                // Actions with a null or empty textRegexp contribute nothing, so every returned
                // pair has a non-empty pattern.
                if(action != null && !TextUtils.isEmpty(action.textRegexp)) {
                    // The pair's media type is built from the extension's mimetype, and entries
                    // keep the order returned by getAllExtensionsInfo.
                    response.add(new Pair<MediaType, String>(new MediaType(item.mimetype),action.textRegexp));
                }
            }
        }

        // The list is built fresh on each call, so plugin changes show up on the next call without
        // any cache to clear.
        return response;
    }
}
