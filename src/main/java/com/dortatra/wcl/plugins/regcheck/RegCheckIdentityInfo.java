/*
 * Read-only holder of an identity's registration flag, description parameter and video flag,
 * exposed only through getters.
 */
package com.dortatra.wcl.plugins.regcheck;

public class RegCheckIdentityInfo {
	private String mDescriptionParam;
	private boolean mRegistered;
	private boolean mHasVideoParam;

	public String getDescriptionParam() {
		return mDescriptionParam;
	}

	public boolean getRegistered() {
		return mRegistered;
	}

	public boolean getHasVideoParam() {
		return mHasVideoParam;
	}
}
