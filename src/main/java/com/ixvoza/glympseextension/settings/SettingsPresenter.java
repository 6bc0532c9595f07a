/*
 * Passes settings actions from the view to the object returned by getBrirotoApi() and relays the
 * loaded config back to the view. start2, the setters and isLowPowerEnabled all need an API to be
 * attached first.
 */
package com.ixvoza.glympseextension.settings;

import com.briroto.android.api.GConfig;
import com.ixvoza.glympseextension.base.BasePresenter;
import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.callbacks.ConfigCallback;
import com.ixvoza.glympseextension.callbacks.FlagCallback;

public class SettingsPresenter<V extends MvpView> extends BasePresenter<V> implements ConfigCallback, FlagCallback, SettingsContract.SettingsView<V> {
    @Override
    public void start(){
    }

    public void start2(){
        // This presenter passes itself as the callback for the config request.
        getBrirotoApi().setDepartureListener(this);
    }

    public void setSpeedSharing(boolean allow){
        getBrirotoApi().setTrackingEnabled(this, allow);

    }

    public void setLowPower(boolean lowPower){
        getBrirotoApi().setActive(lowPower);
    }


    public boolean isLowPowerEnabled(){
        // Low power is reported as the API's isExpired value.
        return getBrirotoApi().isExpired();
    }

    @Override
    public void onConfigLoaded(GConfig obj) {
        try {
            ((SettingsContract.ConfigView) getView()).onConfigLoaded(obj);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

    }

    @Override
    public void onFlagChanged(boolean successful) {

    }
}
