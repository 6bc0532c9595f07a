package com.calmetra.wmc;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.common_library.callplus.ICPlus;

/**
 * The calling plug-in's start and stop hooks as WmcCommonApplicationCPlus hands them out: the
 * call-plus implementation (ICPlusInitImpl), made for the plug-in that owns it.
 */
public class CPlusInitImpl extends ICPlusInitImpl {

    public CPlusInitImpl(ICPlus plugin) {
    }
}
