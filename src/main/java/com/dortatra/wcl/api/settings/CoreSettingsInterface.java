/*
 * Declares how core code reads boolean and string settings by integer id, optionally for a peer,
 * and how it sends change notifications to native code.
 */
package com.dortatra.wcl.api.settings;

import com.dortatra.wcl.jni.Native;

public abstract class CoreSettingsInterface extends Native
{
	public abstract boolean getBooleanValue(int id);

	public abstract boolean getBooleanValue(int id, String peerString);

	public abstract String getStringValue(int id);

	public abstract String getStringValue(int id, String peerString);

	public native void notifySettingChanged(int id, String peerString);

	/**
	 * Sends a change notification with no peer by passing a null peer string to the native
	 * overload.
	 */
	public void notifySettingChanged(int id)
	{
		notifySettingChanged(id, null);
	}

	@Override
	protected final native long jniCtor();
	
	@Override
	protected native void jniDtor(long context);
}
