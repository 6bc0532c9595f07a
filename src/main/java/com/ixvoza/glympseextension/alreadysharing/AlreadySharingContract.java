/*
 * Defines the already-sharing screen's view callbacks and its presenter's entry point; the
 * presenter takes the share data and replies by opening creation or showing an error string.
 */
package com.ixvoza.glympseextension.alreadysharing;

import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.base.Presenter;
import com.ixvoza.glympseextension.model.ShareIntentData;

public interface AlreadySharingContract {

    interface SharingView extends MvpView {

        void openCreation();

        void showError(int messageId);
    }

    interface SharingPresenter<V extends MvpView> extends Presenter<V> {
        void handleShareData(ShareIntentData shareIntentData);
    }
}
