/*
 * Carries out the stop request for the already-sharing screen. handleShareData passes the share
 * data to the connected API together with this presenter as its progress callback. Error codes
 * arriving in onProgressChanged become toasts on the view, and onFinished switches the view to the
 * creation screen. Each view call is wrapped so that a missing view or API is logged instead of
 * crashing.
 */
package com.ixvoza.glympseextension.alreadysharing;

import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.alreadysharing.AlreadySharingContract.SharingPresenter;
import com.ixvoza.glympseextension.alreadysharing.AlreadySharingContract.SharingView;
import com.ixvoza.glympseextension.base.BasePresenter;
import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.callbacks.ProgressCallback;
import com.ixvoza.glympseextension.model.ShareIntentData;

public class SharingPresenterImpl<V extends MvpView> extends BasePresenter<V>
        implements SharingPresenter<V>, ProgressCallback {

    @Override
    public void handleShareData(ShareIntentData shareIntentData) {
        // Before the API is connected the share is left running, and the stop error is shown.
        try {
            getBrirotoApi().applyContactSettings(this, shareIntentData);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Reuses code 1000, which onProgressChanged turns into the expiring-share error
            // message.
            onProgressChanged(1000);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void onProgressChanged(int errorId) {
        try {
            // The attached view must be a SharingView. A null view makes the next call throw, and
            // that exception is caught below.
            SharingView view = (SharingView) getView();
            switch (errorId) {
                case 1000:
                    view.showError(R.string.g_error_expiring_briroto);
                    break;
                case 1001:
                    view.showError(R.string.g_no_connectivity);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        try {
            // Called when the API reports completion; this leads the activity to dismiss its
            // dialog and open the creation screen.
            SharingView view = (SharingView) getView();
            view.openCreation();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
