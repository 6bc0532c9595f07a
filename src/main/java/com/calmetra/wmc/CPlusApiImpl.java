package com.calmetra.wmc;

import com.ixvoza.callplus.interfaces.ICPlusAPIImpl;
import com.ixvoza.common_library.callplus.ICPlus;

/**
 * The calling plug-in's API as WmcCommonApplicationCPlus hands it out: the call-plus
 * implementation (ICPlusAPIImpl), made for the plug-in that owns it.
 */
public class CPlusApiImpl extends ICPlusAPIImpl {

    public CPlusApiImpl(ICPlus plugin) {
    }
}
