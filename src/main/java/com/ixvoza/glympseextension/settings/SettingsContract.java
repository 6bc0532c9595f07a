/*
 * Declares the settings presenter type and the view callback that receives a loaded GConfig.
 */
package com.ixvoza.glympseextension.settings;

import com.briroto.android.api.GConfig;
import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.base.Presenter;

public interface SettingsContract {

    interface SettingsView<V extends MvpView> extends Presenter<V> {
       }

    interface ConfigView extends MvpView {
        void onConfigLoaded(GConfig config);
    }
}
