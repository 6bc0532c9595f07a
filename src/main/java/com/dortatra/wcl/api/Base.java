package com.dortatra.wcl.api;

public class Base
{//<editor-fold desc="Fields">
    private COMLib m_comlib;
//</editor-fold>

    /**
     * @exclude
     */
    protected Base(COMLib comlib)
    {
        // The protected constructor means only subclasses and code in com.dortatra.wcl.api can create a
        // Base.
        m_comlib = comlib;
    }
}
