package com.calmetra.wmc;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes the app's task: started when the user leaves the app from the menu, it finishes and
 * removes the task from the recent apps.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
