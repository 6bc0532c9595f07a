/*
 * Checked exception for failed downloads that carries a message, an optional integer error type
 * and an optional HTTP status code; any value not given to a constructor stays at 0.
 */
package com.calmetra.wmc.emoticons.stickerparser;

public class DownloadException extends Exception {

    private int downloadErrorType;
    /**
     * Set only by the three-argument constructor, so 0 can mean either "not supplied" or an
     * explicit 0.
     */
    private int httpStatusCode;

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, int errorType) {
        super(message);
        this.downloadErrorType = errorType;
    }

    public DownloadException(String message, int errorType, int httpStatusCode) {
        super(message);
        this.downloadErrorType = errorType;
        this.httpStatusCode = httpStatusCode;
    }

    public int getDownloadErrorType() {
        return this.downloadErrorType;
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }
}
