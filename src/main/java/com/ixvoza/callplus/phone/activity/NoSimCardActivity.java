package com.ixvoza.callplus.phone.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixvoza.callplus.R;
import com.ixvoza.common_library.COMLibImpl;

/**
 * Tells that the phone has no SIM card, so calls can't be made: only emergency calls are offered.
 */
public class NoSimCardActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_no_sim_card_activity);
        findViewById(R.id.calling_no_sim_emergency_btn).setOnClickListener(this);
        findViewById(R.id.calling_no_sim_exit_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.calling_no_sim_emergency_btn) {
            COMLibImpl.getCPlusCommonApp().getAppAPIInterface().launchEmergencyCallScreen(this);
        } else {
            finish();
        }
    }
}
