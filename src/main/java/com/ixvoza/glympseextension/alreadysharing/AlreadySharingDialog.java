package com.ixvoza.glympseextension.alreadysharing;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.glympseextension.R;

/**
 * Offers three choices: edit, stop sharing, or OK.
 */
class AlreadySharingDialog extends Dialog implements View.OnClickListener {

    private AlreadySharingActivity activity;

    /**
     * requestWindowFeature must run before any content is set; here that is guaranteed, since
     * setContentView happens later, in onCreate.
     */
    AlreadySharingDialog(AlreadySharingActivity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_already_sharing_dialog);
        bindButtons();
    }

    private void bindButtons() {
        ((TextView) findViewById(R.id.already_sharing_edit)).setOnClickListener(this);
        ((TextView) findViewById(R.id.already_sharing_stop_sharing)).setOnClickListener(this);
        ((TextView) findViewById(R.id.already_sharing_OK)).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.already_sharing_edit) {
            if (activity != null) {
                activity.openEdit();
            }
            this.dismiss();

        } else if (id == R.id.already_sharing_stop_sharing) {
            if (activity != null) {
                activity.bindBrirotoService();
            }
            this.dismiss();

        } else if (id == R.id.already_sharing_OK) {
            this.dismiss();
        }
    }
}
