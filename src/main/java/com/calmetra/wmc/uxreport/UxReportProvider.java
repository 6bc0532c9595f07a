/*
 * Lazily creates one shared UxReportManager using double-checked locking on a volatile field, and
 * returns it typed as UxReportApi.
 */
package com.calmetra.wmc.uxreport;

class UxReportProvider {

    private static volatile UxReportManager instance = null;

    public static UxReportApi getInstance() {
        if (instance == null) {
            synchronized (UxReportProvider.class) {
                if (instance == null) instance = new UxReportManager();
            }
        }
        return instance;
    }

}
