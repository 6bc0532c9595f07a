package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Activity used to allow the user to crop a chat wallpaper.
 */
public class ChatBackgroundCropActivity extends AbstractFragActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            ChatBackgroundCropFragment fragment = new ChatBackgroundCropFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finish the activity with a result code and the file path of the image.
     */
    public void finishWithResult(int resultCode, String filePath) {
        Intent results = new Intent();
        // The caller reads the cropped image path from this extra.
        results.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", filePath);

        setResult(resultCode, results);
        finish();
    }
}
