package com.calmetra.wmc;

import com.ixvoza.callplus.interfaces.ICPlusSettingsImpl;
import com.ixvoza.common_library.callplus.ICPlus;

/**
 * The calling plug-in's settings as WmcCommonApplicationCPlus hands them out: the call-plus
 * implementation (ICPlusSettingsImpl, which RCSService casts the settings interface to), made
 * for the plug-in that owns it.
 */
public class CPlusSettingsImpl extends ICPlusSettingsImpl {

    public CPlusSettingsImpl(ICPlus plugin) {
    }
}
