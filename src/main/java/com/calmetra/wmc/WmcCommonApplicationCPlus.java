/*
 * Serves as the ICPlus entry point by handing out one API, one init and one settings
 * implementation, each built when this object is constructed.
 */
package com.calmetra.wmc;

import com.ixvoza.common_library.callplus.ICPlus;
import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.ixvoza.common_library.callplus.ICPlusInit;
import com.ixvoza.common_library.callplus.ICPlusSettings;

/**
 * Each implementation object is created once, receives this instance, and every getter returns it.
 */
public class WmcCommonApplicationCPlus implements ICPlus {

	/**
	 * The three fields are initialized in order, so while the API object is built, the init and
	 * settings getters would still return null.
	 */
	private final ICPlusAPI api = new CPlusApiImpl(this);
	private final ICPlusInit init = new CPlusInitImpl(this);
	private final ICPlusSettings settings = new CPlusSettingsImpl(this);

	@Override
	public ICPlusAPI getAppAPIInterface() {
		return api;
	}

	@Override
	public ICPlusInit getAppInitInterface() {
		return init;
	}

	@Override
	public ICPlusSettings getAppSettingsInterface() {
		return settings;
	}
}
