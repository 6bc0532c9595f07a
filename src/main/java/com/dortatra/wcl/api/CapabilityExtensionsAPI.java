package com.dortatra.wcl.api;

import java.util.List;

public class CapabilityExtensionsAPI {

    private COMLib m_comlib;

    /**
     * Package-private: instances are created only inside com.dortatra.wcl.api.
     */
    CapabilityExtensionsAPI(COMLib comlib) {
        m_comlib = comlib;
    }

    /**
     * Registers a list of content types.
     * @param contentTypes a list of content types
     */
    public native void registerContentTypes(List<String> contentTypes);
}
