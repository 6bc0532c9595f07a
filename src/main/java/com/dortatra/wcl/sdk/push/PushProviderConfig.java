package com.dortatra.wcl.sdk.push;

import com.dortatra.wcl.jni.Native;

/** Details related to the Push Provider
 *  @internal
 */
public class PushProviderConfig extends Native {

    protected PushProviderConfig() {}

    /**
     * Wraps an already existing native object given by its handle; the no-argument form takes no
     * handle.
     */
    protected PushProviderConfig(long ref) {
        super(ref);
    }

    /**
     * @return the push setup of the provider
     */
    public native String getPushSetup();

    /**
     *  Provide the enabled push types
     * @return bit mask of PushType values
     */
    public native int getPushTypesMask();

    /**
     *  Get the Sender Id / project ID.
     * @return the project ID
     */
    public native String getSenderID();

    /**
     * These override the Native base class's native-side creation and destruction hooks.
     */
    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(long m_native);

}
