/*
 * Shows the chat wallpaper fragment on a screen with its own action bar: a title, no home or
 * subtitle, and a cancel-styled back button that runs onBackPressed. The fragment's arguments are
 * the intent's extras, and the chosen image's path goes back to the caller through
 * finishWithResult.
 */
package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;

/**
 * Activity used by the user to select which chat background to use.
 */
public class ChatWallpaperPickerActivity extends AbstractFragActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_wallpaper_activity);
        // Sets up the action bar before the fragment is added.
        showMultipleClientsDialogIfNeeded();

        // On recreation the FragmentManager restores the fragment itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // Create the chat wallpaper fragment
            ChatWallpaperFragment fragment = new ChatWallpaperFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fl_fragment_root, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Update the action bar.
     */
    private void showMultipleClientsDialogIfNeeded() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.hideStatusRollout(false, null, null);

        actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarCancelIcon));
        actionBar.setBackAction(new IAction() {

            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public void performAction(View view) {
                // The back button goes through onBackPressed, so it behaves like the system back
                // key.
                ChatWallpaperPickerActivity.this.onBackPressed();
            }
        });

        actionBar.setTitle(R.string.settings_chat_wallpaper_title);
    }

    /**
     * Finish the activity with a result code and the file path of the image.
     */
    public void finishWithResult(int resultCode, String filePath) {
        Intent results = new Intent();
        // The caller reads the path from the FILE_PATH extra in onActivityResult, together with
        // the result code.
        results.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", filePath);

        setResult(resultCode, results);
        finish();
    }
}
