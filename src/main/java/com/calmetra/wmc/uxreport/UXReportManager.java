package com.calmetra.wmc.uxreport;

/**
 * Exposes the one {@link IUXReportManager} that the UXReport events go through.
 */
public class UXReportManager {

    private static volatile IUXReportManager instance = null;

    public static IUXReportManager getInstance() {
        if (instance == null) {
            synchronized (UXReportManager.class) {
                if (instance == null) instance = new UXReportManagerImpl();
            }
        }
        return instance;
    }
}
