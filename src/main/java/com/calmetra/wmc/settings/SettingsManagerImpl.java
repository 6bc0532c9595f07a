/*
 * Keeps the settings in one SparseArray and offers reordered, filtered and updated views of it.
 * Entries go in at the end through addSetting or at given keys through addSettings, both ending in
 * SparseArray.append. Derived lists from getSettingsListOrdered and getSelectedSettingsList are
 * new arrays keyed 0..n-1 that hold the same Setting objects, so edits made through them reach the
 * stored settings. The update methods match titles ignoring case and skip separators, while
 * hasSetting decides whether an incoming entry counts as already present. Plugin-priority entries
 * can be listed or removed as a group, and a separate flag records the RCSE switch.
 */
package com.calmetra.wmc.settings;

import android.util.SparseArray;

import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;

public class SettingsManagerImpl implements ISettingsManager
{
    /**
     * Only stored and returned here; false until setRcseSwitch is called.
     */
    private boolean mRcseSwitch = false;

    /**
     * Keys follow insertion; removals can leave gaps, so loops walk it by index with keyAt.
     */
    private SparseArray<Setting> mSettings = new SparseArray<Setting>();

    /* (non-Javadoc)
     * @see com.calmetra.wmc.settings.ISettingsManager#getSettingsList()
     */
    @Override
    public SparseArray<Setting> getSettingsList()
    {
        // Returns the live array itself, so callers that change it change the stored settings.
        return mSettings;
    }

    @Override
    public SparseArray<Setting> getSettingsListOrdered()
    {
        // Builds the result in eleven passes, one per priority constant, so settings are grouped
        // by priority in a fixed order and keep their stored order within each group. Settings
        // whose priority matches none of these constants are left out.
        SparseArray<Setting> settings = new SparseArray<Setting>();

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_GENERAL)
            {
                // Using the current size as the key re-numbers the result 0..n-1 whatever the
                // stored keys were.
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_GENERAL_LAST_ACTIVE)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }
        
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_GENERAL_CHAT_HEADS)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_MESSAGES)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_NOTIFICATIONS)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_APPEARANCE)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }
        
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_CONTACTS)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_ACCESSIBILITY)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_HELP_SUPPORT)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_ADVANCED)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }
        
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getPriority() == Values.SETTINGS_PRIORITY_PLUGIN)
            {
                settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
            }
        }

        return settings;
    }

    @Override
    public SparseArray<Setting> getSelectedSettingsList(int priority, boolean showSeparator)
    {
        SparseArray<Setting> settings;
        // A priority of -1 means the whole list in display order; showSeparator is then ignored
        // and separators are always included.
        if (priority == -1)
        {
            settings = getSettingsListOrdered();
        }
        else
        {
            settings = new SparseArray<Setting>();
            for (int i = 0; i < mSettings.size(); i++)
            {
                // Keeps entries of the given priority, dropping separators unless showSeparator is
                // true; the result is keyed 0..n-1 in stored order.
                if (mSettings.get(mSettings.keyAt(i)).getPriority() == priority)
                    if (!showSeparator)
                    {
                        if (!mSettings.get(mSettings.keyAt(i)).getGroupName()
                                .equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
                        {
                            settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
                        }
                    }
                    else
                    {
                        settings.put(settings.size(), mSettings.get(mSettings.keyAt(i)));
                    }
            }
        }
        return settings;
    }

    @Override
    public SparseArray<Setting> getSelectedSettingsListNoSeparator(int priority)
    {
        return getSelectedSettingsList(priority, false);
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.settings.ISettingsManager#addSetting(com.calmetra
     * .wmc.settings.Setting)
     */
    @Override
    public void addSetting(Setting item)
    {
        // The key is one past the largest key so far, so the item lands at the end even after
        // removals.
        addSettingAtPosition(item, mSettings.size() == 0 ? 0 : mSettings.keyAt(mSettings.size() - 1) + 1);
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.settings.ISettingsManager#updateSetting(com.calmetra
     * .wmc.settings.Setting)
     */
    @Override
    public void updateSetting(Setting item)
    {
        // Every non-separator entry whose title matches ignoring case gets both state and hint
        // copied from item, so duplicate titles are all updated.
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getTitle().equalsIgnoreCase(item.getTitle())
                    && !mSettings.get(mSettings.keyAt(i)).getGroupName()
                            .equalsIgnoreCase("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
            {
                mSettings.get(mSettings.keyAt(i)).setState(item.getState());
                mSettings.get(mSettings.keyAt(i)).setHint(item.getHint());
            }
        }
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.settings.ISettingsManager#updateSetting(java.lang
     * .String, int)
     */
    @Override
    public void updateSetting(String title, int state)
    {
        // Same case-insensitive title match as above, changing only the state; separators sharing
        // the title are left alone.
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getTitle().equalsIgnoreCase(title)
                    && !mSettings.get(mSettings.keyAt(i)).getGroupName()
                            .equalsIgnoreCase("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
            {
                mSettings.get(mSettings.keyAt(i)).setState(state);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.settings.ISettingsManager#updateSetting(java.lang
     * .String, java.lang.String, int)
     */
    @Override
    public void updateSetting(String title, String hint, int state)
    {
        // Sets state and hint together on each matching non-separator entry.
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getTitle().equalsIgnoreCase(title)
                    && !mSettings.get(mSettings.keyAt(i)).getGroupName()
                            .equalsIgnoreCase("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
            {
                mSettings.get(mSettings.keyAt(i)).setState(state);
                mSettings.get(mSettings.keyAt(i)).setHint(hint);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.settings.ISettingsManager#updateSetting(java.lang
     * .String, java.lang.String)
     */
    @Override
    public void updateSetting(String title, String hint)
    {
        // Changes only the hint of each matching non-separator entry; a null hint is stored as
        // given.
        for (int i = 0; i < mSettings.size(); i++)
        {
            if (mSettings.get(mSettings.keyAt(i)).getTitle().equalsIgnoreCase(title)
                    && !mSettings.get(mSettings.keyAt(i)).getGroupName()
                            .equalsIgnoreCase("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR"))
            {
                mSettings.get(mSettings.keyAt(i)).setHint(hint);
            }
        }
    }

    /**
     * Checks whether a setting item was already added to the setting items list
     * 
     * @param item The setting item to be searched
     * @return <code>true</code> if the setting item is already in the setting items list, <code>false</code> otherwise
     */
    @Override
    public boolean hasSetting(Setting item)
    {
        for (int i = 0; i < mSettings.size(); i++)
        {
            // Unlike the update methods this match is case-sensitive, and only the first entry
            // with the title decides the answer.
            if (mSettings.get(mSettings.keyAt(i)).getTitle().equals(item.getTitle()))
            {
                // A matching item always counts as present; a matching separator counts only when
                // its priority equals the item's. Example: a header titled General stored with one
                // priority does not block a new entry titled General with another.
                return (mSettings.get(mSettings.keyAt(i)).getGroupName()
                        .equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM"))
                        ? true
                        : (mSettings.get(mSettings.keyAt(i)).getGroupName()
                                .equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR")
                                && mSettings.get(mSettings.keyAt(i)).getPriority() == item.getPriority());
            }
        }

        return false;
    }

    /**
     * Add the given list of setting items.
     * 
     * @param items The list of setting items to be added.
     */
    @Override
    public void addSettings(SparseArray<Setting> items)
    {
        // Reads the source by key i and stores under key i, so items are expected to be keyed
        // 0..size-1; existing entries with those keys are replaced.
        for (int i = 0; i < items.size(); i++)
        {
            addSettingAtPosition(items.get(i), i);
        }
    }

    /**
     * Clears the main SettingItem list.
     */
    @Override
    public void clearSettings()
    {
        // Empties the list in place, so arrays already handed out by getSettingsList become empty
        // too.
        if (mSettings != null)
        {
            mSettings.clear();
        }
    }

    /**
     * Add content to list at a given position.
     * 
     * @param item the item to be added
     * @param position the position where the item will be added.
     */
    private void addSettingAtPosition(Setting item, int position)
    {
        // SparseArray.append adds quickly when the key is above all stored keys and otherwise
        // behaves like put, replacing any entry already under that key.
        mSettings.append(position, item);
    }

    @Override
    public void setRcseSwitch(boolean on)
    {
        mRcseSwitch = on;
    }

    @Override
    public boolean isRcseSwitchEnabled()
    {
        return mRcseSwitch;
    }

	@Override
	public List<Setting> getPluginSettings() {
		// Returns a new list of the plugin-priority entries in stored order; the Setting objects
		// themselves are shared.
		List<Setting> settingsList = new ArrayList<>();
		Setting setting;
		
		for (int i = 0; i < mSettings.size(); i++)
		{
		    setting = mSettings.get(mSettings.keyAt(i));
		    
		    if (setting.getPriority() == Values.SETTINGS_PRIORITY_PLUGIN) {
		    	settingsList.add(setting);
		    }
		}			
		
		return settingsList;
	}

	@Override
	public void clearPluginSettings() {
		Setting setting;
		for (int i = 0; i < mSettings.size(); i++)
		{
		    setting = mSettings.get(mSettings.keyAt(i));
		    
		    if (setting.getPriority() == Values.SETTINGS_PRIORITY_PLUGIN) {
		    	// Removing shifts later entries down one index, so i is stepped back to check the
		    	// entry that moved into this slot.
		    	mSettings.remove(mSettings.keyAt(i));
		    	i--;
		    }
		}					
	}
}
