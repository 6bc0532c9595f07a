package com.dortatra.wcl.api.enrichedcalling.callcomposer;

import com.dortatra.wcl.FileTransferInfo;

/**
 * A call composer together with the file transfer of its pre-call picture, as the history hands
 * it over for call composer entries.
 */
public class EnrichedCallingCallComposerFT extends EnrichedCallingCallComposer {
    private FileTransferInfo mFileTransfer;

    /** @return the file transfer of the pre-call file, or null when there is none */
    public FileTransferInfo getFileTransfer() {
        return mFileTransfer;
    }
}
