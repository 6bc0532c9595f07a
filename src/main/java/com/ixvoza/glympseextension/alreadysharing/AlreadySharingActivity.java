/*
 * Hosts the already-sharing prompt: it shows an AlreadySharingDialog over a layout whose outer
 * area closes the screen, and wires the dialog's buttons to this activity. The edit button opens
 * EditActivity. The stop button calls bindBrirotoService, which wraps the current intent in
 * ShareIntentData and hands it to the presenter. The presenter answers through showError or
 * openCreation, once onBrirotoApiConnected has given it the controller. Every dismissal of the
 * dialog finishes the activity without a transition animation, so the dialog's lifetime is the
 * screen's lifetime.
 */
package com.ixvoza.glympseextension.alreadysharing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.alreadysharing.AlreadySharingContract.SharingPresenter;
import com.ixvoza.glympseextension.alreadysharing.AlreadySharingContract.SharingView;
import com.ixvoza.glympseextension.base.BaseLocationActivity;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.creation.CreationActivity;
import com.ixvoza.glympseextension.editglympse.EditActivity;
import com.ixvoza.glympseextension.model.ShareIntentData;

public class AlreadySharingActivity extends BaseLocationActivity implements SharingView {

    /**
     * Created and attached in onCreate; it receives the API controller later, through
     * onBrirotoApiConnected.
     */
    private SharingPresenter<SharingView> presenter;
    /**
     * Shown once in onCreate; its dismiss listener ends the activity.
     */
    private AlreadySharingDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_already_sharing_activity);
        // The presenter must exist before buildDialog shows the dialog, because the stop button
        // reaches bindBrirotoService, which calls the presenter.
        presenter = new SharingPresenterImpl<>();
        presenter.attachView(this);
        addExternalContainerOnClick();
        buildDialog();
    }

    private void addExternalContainerOnClick() {
        // Tapping the surrounding container closes the screen without going through the dialog.
        findViewById(R.id.already_sharing_external).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithoutAnimation();
            }
        });
    }

    private void finishWithoutAnimation() {
        // overridePendingTransition(0, 0) must come right after finish to suppress the exit
        // animation.
        finish();
        overridePendingTransition(0, 0);
    }

    private void buildDialog() {
        dialog = new AlreadySharingDialog(this);
        // Back, any of the three buttons, and openCreation all dismiss the dialog, so each of them
        // ends here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishWithoutAnimation();
            }
        });
        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls in bindBrirotoService,
        // openCreation and openEdit read the newest share extras, not the ones that launched the
        // activity.
        setIntent(intent);
    }

    @Override
    public void onBrirotoServiceLost() {
    }

    @Override
    public void onBrirotoApiConnected(TicketController api) {
        // Until this runs, handleShareData has no controller and falls into its error path.
        presenter.attachBrirotoApi(api);
    }

    /**
     * Called by the dialog's stop button; the share data is rebuilt from whatever intent is
     * current at that moment.
     */
    public void bindBrirotoService() {
        ShareIntentData shareIntentData = new ShareIntentData(getIntent());
        presenter.handleShareData(shareIntentData);
    }

    @Override
    public void showError(int messageId) {
        Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openCreation() {
        // Dismissing also finishes this activity through the dismiss listener, so the creation
        // screen replaces it.
        dialog.dismiss();
        Intent i = new Intent(getApplicationContext(), CreationActivity.class);
        // Copies the incoming share extras so the next screen sees the same share.
        i.putExtras(getIntent().getExtras());
        startActivity(i);
    }

    /**
     * Called before the dialog dismisses itself, so EditActivity is started just as this activity
     * finishes.
     */
    public void openEdit() {
        Intent i = new Intent(this, EditActivity.class);
        i.putExtras(getIntent().getExtras());
        startActivity(i);
    }
}
