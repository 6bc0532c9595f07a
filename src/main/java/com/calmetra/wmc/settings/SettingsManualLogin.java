/*
 * Backs the manual login screen. It parses a default configuration XML from app storage, lists the
 * server configuration files bundled under the comlib assets folder, and shows settings pages in a
 * ViewPager. The pager adapter is built with this activity, whose public getters expose the server
 * list, the current XML name and the parsed default entries. The XmlChangedListener and
 * services-fragment callbacks update the current name or data and refresh the pager through
 * notifyDataSetChanged.
 */
package com.calmetra.wmc.settings;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.settings.characteristic.Characteristic;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.CapabilityXmlParser;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsManualLogin extends FragmentActivity implements XmlChangedListener,
        SettingsManualServicesFragment.OnServicesDataChanged {

    /** Name of the first server entry: no server XML, the default configuration. */
    public static final String NO_SERVER = "None";

    private PagerAdapter pagerAdapter;
    private String[] servers;
    private String settingsXmlCurrentName;
    private ArrayList<Characteristic> defaultXml;

    /**
     * Constructor
     */
    public SettingsManualLogin() {
    }

    /**
     * @return the mServers
     */
    public String[] getmServers() {
        // Returns the same array as getServers.
        return this.servers;
    }

    /**
     * @return the settingsXmlCurrentName
     */
    public String getSettingsXmlCurrentName() {
        return this.settingsXmlCurrentName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_login_layout);

        // Both loads run before the adapter is built, so defaultXml and servers are already set
        // when the adapter is constructed with this activity.
        loadDefaultXml();
        loadServerNames();

        // Initialize the settings XML name that is currently being used
        this.settingsXmlCurrentName = PreferencesHelper.getManualLoginLastServer(this);

        pagerAdapter = new SettingsPagerAdapter(this, getSupportFragmentManager());

        ViewPager viewPager = (ViewPager) findViewById(R.id.settings_viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(Color.BLACK);
        // The 15 dp page margin is converted to pixels for the current screen density.
        viewPager.setPageMargin((int) AppUtils.convertDpToPixel(this, 15f));
    }

    /**
     * Load the default XML file to memory.
     */
    private void loadDefaultXml() {

        // Parse default file
        File file = new File(getFilesDir().getAbsolutePath() + "/config.xml");
        InputStream stream = null;
        try {
            // A missing config.xml raises FileNotFoundException, which is an IOException, so the
            // catch leaves defaultXml as an empty list rather than null.
            stream = new BufferedInputStream(new FileInputStream(file));
            CapabilityXmlParser parser = new CapabilityXmlParser();
            this.defaultXml = parser.readXmlLogin(stream);
            stream.close();
        } catch (IOException e) {
            Logger.error("SettingsManualLogin", "Could not process default file: " + e.getMessage());
            this.defaultXml = new ArrayList<Characteristic>();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onChangedXml(String fileName) {
        Logger.debug("SettingsManualLogin", "onChangedXml");
        // The file name is recorded before the refresh, so it is already updated when the pager
        // redraws.
        this.settingsXmlCurrentName = fileName;
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnDataChange() {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Load the available server names
     */
    private void loadServerNames() {
        String path = "comlib";
        AssetManager assetManager = getAssets();
        List<String> mServerList = new ArrayList<String>();
        try {
            // Only assets whose names start with config- count as servers. A failed listing is
            // logged and leaves only the first entry.
            String[] files = assetManager.list(path);
            if (files != null)
                for (int i = 0; i < files.length; i++) {
                    if (files[i].startsWith("config-")) {
                        mServerList.add(files[i]);
                    }
                }
        } catch (Exception e) {
            Logger.error("List error:", "can't list: " + path);
        }

        // Slot 0 is always "None", the NO_SERVER value, and the matches follow in listing order.
        // For example, config-a.xml, notes.txt and config-b.xml give None, config-a.xml,
        // config-b.xml.
        this.servers = new String[mServerList.size() + 1];
        this.servers[0] = "None";
        for (int i = 1; i < this.servers.length; i++) {
            this.servers[i] = mServerList.get(i - 1);
        }
    }

    public String[] getServers() {
        return this.servers;
    }


    /**
     * @return the defaultXml
     */
    public ArrayList<Characteristic> getDefaultXml() {
        // Falls back to a fresh empty list if the parser left defaultXml null, so callers never
        // receive null.
        return defaultXml != null ? this.defaultXml : new ArrayList<Characteristic>();
    }
}
