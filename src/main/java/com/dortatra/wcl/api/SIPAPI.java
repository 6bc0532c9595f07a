package com.dortatra.wcl.api;

/**
 * Access to the account's SIP layer. Part of {@link COMLib.APIs}; the engine serves its calls.
 */
public class SIPAPI
{
    private COMLib m_comlib;

    SIPAPI(COMLib comlib)
    {
        m_comlib = comlib;
    }
}
