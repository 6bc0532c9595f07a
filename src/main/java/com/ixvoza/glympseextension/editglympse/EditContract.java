/*
 * Declares the MVP pair for the edit screen: the view shows a loaded ticket, errors and the stop
 * dialog, then finishes as edited or expired, while the presenter loads, updates and stops a
 * ticket from intent data.
 */
package com.ixvoza.glympseextension.editglympse;

import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.base.Presenter;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.model.SharePoint;

/**
 * Edit menu MVP contract
 */

interface EditContract {

    interface EditView extends MvpView {
        void showTicket(long expireTime, SharePoint destination, boolean recursive);

        void showError(int error);

        void finishEdited();

        void showStopDialog();

        void onNoTicket();

        void finishExpired();
    }

    interface EditPresenter<V extends MvpView> extends Presenter<V> {
        void loadTicket(ShareIntentData shareIntentData);

        void updateTicket(ShareIntentData shareIntentData, int time, SharePoint destination, boolean recursive);

        void stopBriroto(ShareIntentData shareIntentData);

        void stopSharing();
    }

}
