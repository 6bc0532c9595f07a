/*
 * Supplies the two pages of the settings pager: page 0 is the manual-login fragment, configured
 * from the activity's intent extras, its current XML name and its server list, and page 1 is the
 * services fragment, with titles read from string resources.
 */
package com.calmetra.wmc.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calmetra.wmc.R;

class SettingsPagerAdapter extends FragmentStatePagerAdapter {

    private SettingsManualLogin settingsActivity;
    private String[] pageTitles;

    SettingsPagerAdapter(SettingsManualLogin settingsActivity, FragmentManager fragmentManager) {
        super(fragmentManager);

        this.settingsActivity = settingsActivity;

        pageTitles = new String[2];
        pageTitles[0] = settingsActivity.getString(R.string.setting_external_configuration);
        pageTitles[1] = settingsActivity.getString(R.string.setting_external_services);
    }

    @Override
    public Fragment getItem(int pos) {
        switch (pos) {
            case 0:
                ManualLoginFragment manualLoginFragment = new ManualLoginFragment();
                manualLoginFragment.setArguments(settingsActivity.getIntent().getExtras());
                manualLoginFragment.setXmlName(settingsActivity.getSettingsXmlCurrentName());
                manualLoginFragment.setServers(settingsActivity.getmServers());
                return manualLoginFragment;
            case 1:
                return new SettingsManualServicesFragment();
            default:
                // Any position other than 0 or 1 also yields a login fragment, though getCount
                // reports only two pages.
                manualLoginFragment = new ManualLoginFragment();
                manualLoginFragment.setArguments(settingsActivity.getIntent().getExtras());
                manualLoginFragment.setXmlName(settingsActivity.getSettingsXmlCurrentName());
                manualLoginFragment.setServers(settingsActivity.getmServers());
                return manualLoginFragment;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild its fragments on every data-set
        // change, so a new server choice gets a fresh login page.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pageTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }
}
