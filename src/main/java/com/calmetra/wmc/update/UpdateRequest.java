/*
 * A plain data holder for an update check request. It carries the app identifier and version, mcc,
 * mnc and the device IMEI, each with a getter and setter and no validation.
 */
package com.calmetra.wmc.update;

public class UpdateRequest {

    private String appIdentifier;
    private String appVersion;
    private String mcc;
    private String mnc;
    private String imei;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier( String appIdentifier ) {
        this.appIdentifier = appIdentifier;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion( String appVersion ) {
        this.appVersion = appVersion;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc( String mcc ) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc( String mnc ) {
        this.mnc = mnc;
    }

    public String getImei() {
        return imei;
    }

    public void setImei( String imei ) {
        this.imei = imei;
    }

    @Override
    public String toString() {
        // Prints all five fields on one line, including the IMEI; null fields appear as the word
        // null.
        return "UpdateRequest [appIdentifier=" + appIdentifier + ", appVersion=" + appVersion + ", mcc=" + mcc + ", mnc=" + mnc + ", imei=" + imei
                + "]";
    }
}
