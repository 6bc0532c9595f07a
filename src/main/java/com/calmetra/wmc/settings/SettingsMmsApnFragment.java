/*
 * Lets the user override the MMS connection values (MMSC URL, proxy host and proxy port) behind a
 * checkbox that shows or hides the three fields. onActivityCreated calls setUIComponents, which
 * binds the views and fills them from stored preferences, falling back to the platform MMS
 * module's settings. onDetach calls saveSettings to write them back. saveSettings reads the bound
 * views and mActivity, so setUIComponents must have run before the fragment detaches.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.sdk.mms.entities.MmsSettings;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.utils.Preferences;

/**
 * Mms APN Fragment for the settings activity
 * 
 */
public class SettingsMmsApnFragment extends BaseFragment
{
    /**
     * Captured in onActivityCreated and used as the context for every preference write in
     * saveSettings.
     */
    private FragmentActivity mActivity;
    
    private CheckBox mFillConfiguration;
    
    private EditText mMmsc;
    
    private EditText mMmsProxy;
    
    private EditText mMmsPort;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        TAG = "SettingsMmsApnFragment";
        
        return inflater.inflate(R.layout.settings_mms_apn, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        mActivity = getActivity();
        
        // setUIComponents relies on getView(), which exists by now because onCreateView has
        // already inflated the layout.
        if (mActivity != null)
        {
            setUIComponents();
        }
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        
        // Saving on detach means leaving the screen persists the edits without a save button; the
        // boolean result is not used here.
        saveSettings();
    }
    
    /**
     * Set the UI components for this fragment.
     */
    private void setUIComponents()
    {
        final LinearLayout configurationWrapper = (LinearLayout) getView().findViewById(R.id.ll_mms_configuration_wrapper);
        mFillConfiguration = (CheckBox) getView().findViewById(R.id.cb_fill_mms_apn);
        mMmsc = (EditText) getView().findViewById(R.id.et_mmsc);
        mMmsProxy = (EditText) getView().findViewById(R.id.et_mms_proxy);
        mMmsPort = (EditText) getView().findViewById(R.id.et_mms_port);
        
        // Tapping anywhere on the wrapper row flips the checkbox, which fires the checked-change
        // listener below and so also updates the fields' visibility.
        getView().findViewById(R.id.ll_fill_mms_apn_wrapper).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mFillConfiguration.setChecked(!mFillConfiguration.isChecked());
            }
        });
        
        // The initial state is set before the listener is attached, so this call does not reach
        // the listener; the next line sets the matching visibility directly.
        mFillConfiguration.setChecked(Preferences.isMmsUserSettingsActive());
        configurationWrapper.setVisibility(Preferences.isMmsUserSettingsActive() ? View.VISIBLE : View.GONE);
        
        mFillConfiguration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                configurationWrapper.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        
        // The module's values are only fallbacks: a stored URL wins, and null means none was ever
        // saved.
        MmsSettings mms = PlatformService.getInstance().mmsModule().getMmscSettings(-1);
        String url = Preferences.getMmscUrl();
        url = url == null ? mms.getUrl() : url;
        
        // Host and port come as a pair: if no host is stored, both are taken from the module, even
        // when a port was stored.
        String port = String.valueOf(Preferences.getMmsProxyPort());
        String proxy = Preferences.getMmsProxyHost();
        
        if (proxy == null)
        {
            // If the proxy host isn't stored, take host and port from the MMS module settings
            proxy = mms.getProxyHost();
            port = String.valueOf(mms.getProxyPort());
        }
        
        mMmsc.setText(url);
        mMmsProxy.setText(proxy);
        mMmsPort.setText(port);
    }
    
    /**
     * Save user settings
     * 
     * @return True if the settings were saved, false otherwise
     */
    protected boolean saveSettings()
    {
        // Stays true when the checkbox is unchecked, because that branch always writes its flag.
        boolean savedSettings = true;
        
        if (mFillConfiguration.isChecked())
        {
            if (isConfigurationValid())
            {
                Preferences.putBoolean(mActivity, "mms_user_settings", mFillConfiguration.isChecked());
                Preferences.putString(mActivity, "mms_mmsc_url", mMmsc.getText().toString());
                Preferences.putString(mActivity, "mms_proxy_host", mMmsProxy.getText().toString());
                // Cannot throw NumberFormatException here, because isConfigurationValid just
                // parsed the same text.
                Preferences.putInt(mActivity, "mms_proxy_port", Integer.parseInt(mMmsPort.getText().toString()));
            }
            else
            {
                // Nothing is written, not even the flag, so the previously stored values stay in
                // place.
                savedSettings = false;
            }
        }
        else
        {
            // Only the flag is written; the stored URL, host and port are kept for the next time
            // the box is checked.
            Preferences.putBoolean(mActivity, "mms_user_settings", mFillConfiguration.isChecked());
        }
        return savedSettings;
    }
    
    /**
     * Verify if the configuration window is correct
     * 
     * @return True if the configuration is correct
     */
    private boolean isConfigurationValid()
    {
        // Only the port is checked, and URL and host accept any text, including empty; for example
        // "8080" passes, while "", "80a" or a number outside the int range fails.
        boolean isValid = false;
        
        try
        {
            Integer.parseInt(mMmsPort.getText().toString());
            isValid = true;
        }
        catch (NumberFormatException e)
        {
        }
        
        return isValid;
    }
}
