package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calmetra.wmc.ExitActivity;

/**
 * Button that leaves the app: closes the screen and the app's task.
 */
public class ExitClickListener implements View.OnClickListener {

    private final Activity activity;

    public ExitClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
        Intent exit = new Intent(activity, ExitActivity.class);
        exit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(exit);
    }
}
