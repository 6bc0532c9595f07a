/*
 * Declares the file-transfer operations that other code reaches through FileTransferManager, which
 * returns a FileTransferImpl typed as this interface. The operations cover size limits, image
 * resizing, media sources, sending to a single, group or bundle destination, and holding transfers
 * as pending to accept later. They also cover progress calculation and classifying content uris.
 * Sends name their file and optional thumbnail as FileStorePath values and pick the delivery
 * technology with ChatMessage.Tech.
 */
package com.calmetra.wmc.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.api.ConversationAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.utils.FileStoreKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * API for file transfer tasks
 * 
 */
public interface FileTransferApi {

    int getFileTransferMaxSize();

    int getFileTransferWarningSize();

    int getFileTransferThumbnailSize(Context context);

    long getFileTransferThumbnailMaxSize();

    boolean isFileTransferOfflineAvailable();

    /**
     * Resizes using an Activity and a considerProceed flag, and can yield several store keys; the
     * overload below takes an explicit maximum size and yields one key.
     */
    ArrayList<FileStoreKey> getImageResize(Activity context, File imageFile, boolean considerProceed);

    FileStoreKey getImageResize(int requestedMaxSize, File imageFile);

    void addComposerFileTransferMediaSource(String imagePath);

    void addFileTransferMediaSource(String thumbnailPath, String imagePath);

    /**
     * Takes the same arguments as sendGroupFileTransfer; the two differ only in which method is
     * called for the destination.
     */
    void sendFileTransfer(com.dortatra.wcl.URI destination, FileStorePath fileStorePath, MediaType messageType,
                                 FileStorePath thumbnailStorePath, ChatMessage.Tech technology);

    void sendGroupFileTransfer(com.dortatra.wcl.URI destination, FileStorePath fileStorePath, MediaType messageType,
                                      FileStorePath thumbnailStorePath, ChatMessage.Tech technology);

    /**
     * Adds a callback and the thumbnail's own media type to the basic send.
     */
    void sendFileTransfer(ConversationAPI.FileCallback fileCallback, com.dortatra.wcl.URI destination, FileStorePath fileStorePath,
                                 MediaType messageType, FileStorePath thumbnailStorePath, MediaType thumbnailMediaType,
                                 ChatMessage.Tech technology);

    /**
     * Same as the previous overload plus the pendingTransfer flag.
     */
    void sendFileTransfer(ConversationAPI.FileCallback fileCallback, com.dortatra.wcl.URI destination, FileStorePath fileStorePath,
                                 MediaType messageType, FileStorePath thumbnailStorePath, MediaType thumbnailMediaType,
                                 ChatMessage.Tech technology, boolean pendingTransfer);

    /**
     * Sends several file pairs to one destination in a single call.
     */
    void sendBundleFileTransfer(com.dortatra.wcl.URI destination, List<Pair<FileStorePath, FileStorePath>> bundle, ChatMessage.Tech tech);

    void acceptPendingFileTransfers();

    /**
     * The pending transfer is kept as a pair of an int and a store path.
     */
    void setPendingFileTransfer(Pair<Integer, FileStorePath> pendingFileTransfer);

    void acceptPendingGenericFileTransfer();

    void setPendingGenericFileTransfer(int fileTransferId);

    int calculateFileTransferProgress(FileTransferInfo fileTransferInfo);

    boolean isFileProvider(Uri uri);

    /** True for a picture of one of the gallery apps' content providers (downloaded before sending). */
    boolean startsWithContent(Uri uri);

    /** True for a document or other app provider's content uri (read through its display name). */
    boolean isKitKatProvider(Uri uri);
}
