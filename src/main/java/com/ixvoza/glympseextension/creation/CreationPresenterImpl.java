/*
 * Presenter for the creation screen: sendTicket shows progress and asks the attached API to update
 * the share, passing itself as the ErrorCallback so outcomes return through onError and onCancel.
 * Code 1001 shows a connectivity message and keeps the screen open, while 1000 shows a failure and
 * closes it. A missing view or API surfaces as a NullPointerException, which each method catches
 * and prints.
 */
package com.ixvoza.glympseextension.creation;

import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.base.BasePresenter;
import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.model.SharePoint;
import com.ixvoza.glympseextension.callbacks.ErrorCallback;
import com.ixvoza.glympseextension.creation.CreationContract.CreationPresenter;
import com.ixvoza.glympseextension.creation.CreationContract.CreationView;

public class CreationPresenterImpl<V extends MvpView> extends BasePresenter<V> implements CreationPresenter<V>, ErrorCallback {


    /**
     * Cancellation closes the dialog and finishes the activity without a message.
     */
    @Override
    public void onCancel() {
        try {
            ((CreationView) getView()).dismissProgress(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onError(int errorCode) {
        try {
            CreationView view = (CreationView) getView();
            // Codes other than 1000 and 1001 are ignored, leaving the progress dialog showing.
            switch (errorCode) {

                case 1001:
                    view.showMessage(R.string.g_no_connectivity);
                    view.dismissProgress(false);
                    break;

                case 1000:
                    view.showMessage(R.string.g_ticket_creation_failed);
                    view.dismissProgress(true);
                    break;

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendTicket(ShareIntentData shareIntentData,
                           int ticketDuration,
                           SharePoint destination,
                           boolean isExpireOnArrival) {
        try {
            ((CreationView) getView()).showProgress();
            getBrirotoApi().updateShare(this, shareIntentData, ticketDuration, destination, isExpireOnArrival);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // A failed call is reported as code 1000, which dismisses the dialog and finishes the
            // screen if the view is still attached.
            onError(1000);
        }
    }

    @Override
    public void start() {
    }
}
