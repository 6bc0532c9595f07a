package com.dortatra.wcl.api.enrichedcalling.postcall;

import com.dortatra.wcl.FileTransferInfo;

/**
 * A post-call note together with the file transfer of its voice note, as the history hands it
 * over for post-call entries.
 */
public class EnrichedCallingPostCallFT extends EnrichedCallingPostCall {
    private FileTransferInfo mFileTransfer;

    /** @return the file transfer of the voice note, or null when there is none */
    public FileTransferInfo getFileTransfer() {
        return mFileTransfer;
    }
}
