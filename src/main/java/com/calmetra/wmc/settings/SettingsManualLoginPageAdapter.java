/*
 * Builds the two pages of the manual login settings screen for a view pager. Page 0 is a login
 * fragment set up from the host activity's intent extras, its current settings XML name and its
 * server list. Page 1 is a services fragment whose data-change listener is the host activity.
 * Titles are read from string resources once, at construction, while page fragments are created
 * afresh in getItem from the host's state at that moment.
 */
package com.calmetra.wmc.settings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixvoza.messaging.R;

/**
 * Adapter for generating fragments for {@link SettingsManualLogin}.
 */
class SettingsManualLoginPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Page count reported by getCount; it also sizes pageTitles and has to match the cases handled
     * in getItem.
     */
    private static final int NUM_PAGES = 2;
    private SettingsManualLogin settingsManualLogin;
    private String[] pageTitles;

    public SettingsManualLoginPageAdapter(SettingsManualLogin settingsManualLogin, FragmentManager fm) {
        super(fm);
        this.settingsManualLogin = settingsManualLogin;
        // Title index matches page position: 0 is configuration (login page), 1 is services.
        pageTitles = new String[NUM_PAGES];
        pageTitles[0] = settingsManualLogin.getString(R.string.setting_external_configuration);
        pageTitles[1] = settingsManualLogin.getString(R.string.setting_external_services);
    }

    /**
     * @param position Page position
     * @return Fragment on page position
     */
    @Override
    public Fragment getItem(int position) {

        Fragment mFragmentDefault;

        // Any position other than 1, not only 0, yields a login fragment built the same way as
        // page 0.
        switch (position) {
            case 0:
                SettingsManualLoginFragment mSettingsManualLoginFragment = new SettingsManualLoginFragment();
                mSettingsManualLoginFragment.setArguments(settingsManualLogin.getIntent().getExtras());
                mSettingsManualLoginFragment.setXmlName(settingsManualLogin.getSettingsXmlCurrentName());
                mSettingsManualLoginFragment.setServers(settingsManualLogin.getmServers());
                mFragmentDefault = mSettingsManualLoginFragment;
                break;
            case 1:
                SettingsManualServicesFragment mSettingsManualServicesFragment = new SettingsManualServicesFragment();
                mSettingsManualServicesFragment.setOnServicesDataChange(settingsManualLogin);
                mFragmentDefault = mSettingsManualServicesFragment;
                break;
            default:
                mFragmentDefault = new SettingsManualLoginFragment();
                ((SettingsManualLoginFragment) mFragmentDefault).setArguments(settingsManualLogin.getIntent().getExtras());
                ((SettingsManualLoginFragment) mFragmentDefault).setXmlName(settingsManualLogin.getSettingsXmlCurrentName());
                ((SettingsManualLoginFragment) mFragmentDefault).setServers(settingsManualLogin.getmServers());
                break;
        }
        return mFragmentDefault;
    }

    /**
     * @param object Object
     * @return POSITION_NONE
     */
    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as gone makes the pager drop and recreate each page through
        // getItem on notifyDataSetChanged, so pages read the host's latest XML name and servers.
        return POSITION_NONE;
    }

    /**
     * @return NUM_PAGES
     */
    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    /**
     * @param position Page position
     * @return Page title on page with position index
     */
    @Override
    public CharSequence getPageTitle(final int position) {
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException.
        return pageTitles[position];
    }
}
