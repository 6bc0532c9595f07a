package com.calmetra.wmc;

import com.ixvoza.common_library.callplus.ICPlus;
import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.ixvoza.common_library.callplus.ICPlusInit;
import com.ixvoza.common_library.callplus.ICPlusSettings;

/**
 * Each getter creates a new implementation object on every call, and each receives this instance.
 */
public class WmcCommonApplicationCPlus implements ICPlus {

	@Override
	public ICPlusAPI getAppAPIInterface() {
		return new CPlusApiImpl(this);
	}

	@Override
	public ICPlusInit getAppInitInterface() {
		return new CPlusInitImpl(this);
	}

	@Override
	public ICPlusSettings getAppSettingsInterface() {
		return new CPlusSettingsImpl(this);
	}
}
