/*
 * Holds the single FileTransferImpl, created lazily with double-checked locking on the class.
 * Either initialize or getInstance may create it first; the other then finds it set.
 */
package com.calmetra.wmc.filetransfer;

/**
 * Provider for {@linkplain FileTransferApi}
 * 
 * 
 */
public class FileTransferManager {

    /** Instance of FileTransferApi */
    private static volatile FileTransferImpl instance = null;

    /** Initializes File Transfer Manager */
    public static void initialize() {
        if (instance == null) {
            synchronized (FileTransferManager.class) {
                if (instance == null) {
                    FileTransferImpl created = new FileTransferImpl();
                    // Notifications are set on the local object before it is published to the
                    // volatile field, so no thread can get an instance that skipped this step.
                    created.setFileTransferNotifications();
                    instance = created;
                }
            }
        }
    }

    /**
     * Method used to obtain FileTransferImpl instance
     * 
     * @return instance
     */
    public static FileTransferApi getInstance() {
        if (instance == null) {
            synchronized (FileTransferManager.class) {
                if (instance == null) {
                    FileTransferImpl created = new FileTransferImpl();
                    created.setFileTransferNotifications();
                    instance = created;
                }
            }
        }
        return instance;
    }
}
