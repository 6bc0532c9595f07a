/*
 * Lets the user pick the disk cache size in whole megabytes with a seek bar, and clear the cache.
 * The stored preference is in bytes: setUIComponents converts it to megabytes and sets the bar one
 * below that, because progress 0 stands for 1 MB, and the label follows the bar as it moves.
 * Nothing is written while dragging. saveSettings converts the progress back to bytes and stores
 * it, and it runs from this action bar's back button and from the hosting activity's back
 * handling. Clearing the cache happens at once and shows a toast.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.storage.cache.ImageCache;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

public class SettingsCacheFragment extends BaseFragment {

    private FragmentActivity mActivity;

    private SeekBar mCacheSize;

    private TextView mCacheSizeLabel;

    private TypedValue tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        TAG = "SettingsCacheFragment";
        final View v = inflater.inflate(R.layout.settings_cache, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        if (mActivity != null) {
            setUIComponents();
        }
    }

    private void setUIComponents() {

        addActionBar();

        mCacheSizeLabel = (TextView)getView().findViewById(R.id.tv_cache_size);
        mCacheSize = (SeekBar)getView().findViewById(R.id.sb_cache_size);
        int diskCacheSize = Preferences.getInt(mActivity,
                "settings_disk_cache_size", ImageCache.ImageCacheParams.getDiskCacheDefaultSize());
        // Integer division drops any partial megabyte, so 10,485,760 bytes become 10 MB.
        diskCacheSize = diskCacheSize / 1024 / 1024;
        // Progress is megabytes minus one, so 10 MB sets progress 9; saveSettings relies on the
        // same offset when it converts back.
        mCacheSize.setProgress(diskCacheSize - 1);
        setCacheSizeLabel(diskCacheSize);

        mCacheSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds back the one subtracted from the megabyte count, so the label shows the
                // size that saveSettings would store for this position.
                setCacheSizeLabel(progress + 1);
            }
        });

        Button clearCache = (Button)getView().findViewById(R.id.btn_clear_cache);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.clearCache(mActivity);
                Toast.makeText(mActivity, getString(R.string.setting_clear_cache_complete_toast), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void setCacheSizeLabel(int value) {

        // String.replace substitutes every "[]" placeholder in the resource text with the megabyte
        // number.
        mCacheSizeLabel.setText(getString(R.string.setting_cache_size_text)
                .replace("[]", "" + value));
    }

    private void addActionBar() {
        ActionBar actionBar = (ActionBar)getView().findViewById(R.id.ab_actionbar);

        tv = new TypedValue();
        this.getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, tv, true);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setBackAction(createBackAction());
        this.getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
        actionBar.setBackIcon(tv.resourceId);
        actionBar.setDisplayShowTitleIconEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        this.getActivity().getTheme().resolveAttribute(R.attr.actionBarSettingsIcon, tv, true);
        actionBar.setTitleIcon(tv.resourceId);
        actionBar.setTitle(getString(R.string.setting_cache_title));
    }

    private IAction createBackAction() {
        IAction action = new IAction() {

            @Override
            public void performAction(View view) {
                // Leaves the screen only when saving reports success, which the shown saveSettings
                // always does.
                if (saveSettings()) {
                    SettingsCacheFragment.this.getActivity().finish();
                }
            }

            @Override
            public int getDrawable() {
                // Resolves the settings icon into the shared tv, overwriting the back icon that
                // addActionBar left there, and returns that id.
                SettingsCacheFragment.this.getActivity().getTheme()
                        .resolveAttribute(R.attr.actionBarSettingsIcon, tv, true);
                return tv.resourceId;
            }
        };
        return action;
    }

    /**
     * Save fragment current settings
     * 
     * @return true if settings were saved successfully or false otherwise
     */
    protected boolean saveSettings() {
        // Undoes the minus-one offset and scales megabytes to bytes: progress 9 gives 10 * 1024 *
        // 1024 = 10,485,760, which setUIComponents reads back as 10 MB.
        int cacheSize = mCacheSize.getProgress() + 1;
        cacheSize = cacheSize * 1024 * 1024;

        Preferences.putInt(mActivity, "settings_disk_cache_size",
                cacheSize);

        return true;
    }

}
