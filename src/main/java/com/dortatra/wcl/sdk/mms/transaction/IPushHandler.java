package com.dortatra.wcl.sdk.mms.transaction;

import android.net.Uri;

import wit.com.google.android.mms.pdu.SendReq;

/**
 * Defines contract for processing requests from an external source.
 */
public interface IPushHandler {

    /**
     * The system made this call so that the application knows to send a MMS.
     *
     * @param sendReq      the data structure containing the MMS information
     * @param uri          the destination to which to store the MMS
     * @param destAddresses the addresses to which the MMS will be sent
     * @param localId      the local unique identifier the service assigned to the new file
     */
    void sendMms(SendReq sendReq, Uri uri, String[] destAddresses, String localId, Integer lineId) throws Exception;

    /**
     * The system made this call so that the application knows to download a MMS.
     *
     * @param uri             the destination to which to store the MMS
     * @param contentLocation the location to fetch the MMS
     * @param localId         the local unique identifier the service assigned to the new file
     */
    void downloadMms(Uri uri, String contentLocation, String localId, Integer lineId, boolean manualDownload) throws Exception;

}
