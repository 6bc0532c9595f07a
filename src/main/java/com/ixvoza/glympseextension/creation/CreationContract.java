package com.ixvoza.glympseextension.creation;

import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.base.Presenter;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.model.SharePoint;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface CreationContract {

    interface CreationView extends MvpView {

        void showProgress();

        /**
         * True also finishes the view once the progress dialog has closed.
         */
        void dismissProgress(boolean dismiss);

        /**
         * Show error message
         *
         * @param messageId error message string id
         */
        void showMessage(int messageId);
    }

    interface CreationPresenter<V extends MvpView> extends Presenter<V> {

        /**
         * Shows progress and hands the share to the attached API; errors come back through
         * ErrorCallback.
         */
        void sendTicket(ShareIntentData shareIntentData,
                        int ticketDuration,
                        SharePoint destination,
                        boolean isExpireOnArrival);
    }
}
