/*
 * Exposes one shared WmcApplication as both the API and the init interface of IMPlus, while
 * settings come from a new MessagingSettingsProvider on each call.
 */
package com.calmetra.wmc;

import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.ixvoza.common_library.messageplus.IMPlusInit;
import com.ixvoza.common_library.messageplus.IMPlusSettings;
import com.calmetra.wmc.settings.MessagingSettingsProvider;

public class WmcCommonApplication implements IMPlus {

    /**
     * Created when the class loads and returned by both interface getters and by
     * getWmcApplication.
     */
    private static WmcApplication wmcApplication = new WmcApplication();

    @Override
    public IMPlusAPI getAppAPIInterface() {
        return wmcApplication;
    }

    @Override
    public IMPlusInit getAppInitInterface() {
        return wmcApplication;
    }

    @Override
    public IMPlusSettings getAppSettingsInterface() {
        return new MessagingSettingsProvider();
    }

    public static WmcApplication getWmcApplication() {
        return wmcApplication;
    }
}
