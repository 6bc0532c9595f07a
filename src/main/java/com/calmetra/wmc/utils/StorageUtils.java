package com.calmetra.wmc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Class {@code StorageUtils} contains the methods needed to handle storage.
 */
public class StorageUtils {

    /**
     * Method that returns a File from the private application storage for stickers.
     *
     * @param context  {@link android.content.Context}
     * @param fileName {@link String}
     * @return File
     */
    public static File getStickerInternalFile(Context context, String fileName) {
        return getInternalFile(context, fileName, "sticker");
    }

    /**
     * Method that returns a File from the private application storage for plugins.
     *
     * @param context  {@link android.content.Context}
     * @param fileName {@link String}
     * @return {@link File}
     */
    public static File getPluginInternalFile(Context context, String fileName) {
        return getInternalFile(context, fileName, "plugin");
    }

    /**
     * Method that returns a File from the private application storage for client settings.
     *
     * @param context  {@link android.content.Context}
     * @param fileName {@link String}
     * @return {@link File}
     */
    public static File getClientSettingsInternalFile(Context context, String fileName) {
        return getInternalFile(context, fileName, "client_settings");
    }

    /**
     * Method that downloads an XML from the given {@code url} parameter to the private application storage
     * and returns an absolute path to the file.
     *
     * @param context {@link android.content.Context}
     * @param url     {@link String}
     * @return the sticker XML absolute path
     * @throws DownloadException      Method is not able to read the contents of the given {@code url} parameter for any reason or it has encountered
     *                                an error moving the stream to the temporary internal file.
     * @throws FileNotFoundException: Method is not able to create the final file in the internal storage.
     */
    public static String storeStickerXmlFromUrlToInternalTempFile(Context context, String url) throws DownloadException, FileNotFoundException {
        // Each directory uses the fixed name "temp.xml". A new download of the same kind replaces
        // the previous temp file, and the move methods read that same name.
        File xmlStickerFile = getStickerInternalFile(context, "temp.xml");
        return downloadXmlToFile(url, xmlStickerFile);
    }

    /**
     * Method that downloads an XML from the given {@code url} parameter to the private application storage
     * and returns an absolute path to the file.
     *
     * @param context {@link android.content.Context}
     * @param url     {@link String}
     * @return a {@link String} representing the XML absolute path
     * @throws DownloadException      Method is not able to read the contents of the given {@code url} parameter for any reason or it has encountered
     *                                an error moving the stream to the temporary internal file.
     * @throws FileNotFoundException: Method is not able to create the final file in the internal storage.
     */
    public static String storePluginXmlFromUrlToInternalTempFile(Context context, String url) throws DownloadException, FileNotFoundException {
        File tempFile = getPluginInternalFile(context, "temp.xml");
        return downloadXmlToFile(url, tempFile);
    }

    /**
     * Method that downloads an XML from the given {@code url} parameter to the private application storage
     * and returns an absolute path to the file.
     *
     * @param context {@link android.content.Context}
     * @param url     {@link String}
     * @return a {@link String} representing the XML absolute path
     * @throws DownloadException      Method is not able to read the contents of the given {@code url} parameter for any reason or it has encountered
     *                                an error moving the stream to the temporary internal file.
     * @throws FileNotFoundException: Method is not able to create the final file in the internal storage.
     */
    public static String storeClientSettingsXmlFromUrlToInternalTempFile(Context context, String url) throws DownloadException, FileNotFoundException {
        File tempFile = getClientSettingsInternalFile(context, "temp.xml");
        return downloadXmlToFile(url, tempFile);
    }

    /**
     * Method that renames the temporary file to the given sticker pack file name.
     *
     * @param context     {@link android.content.Context}
     * @param packageName {@link String}
     * @throws FileNotFoundException: In case the temporary file does not exists or the final file could not be created.
     */
    public static void moveStickerTempFileToFinalDirectory(Context context, String packageName) throws FileNotFoundException {
        File finalFile = getStickerInternalFile(context, packageName);
        File tempFile = getStickerInternalFile(context, "temp.xml");
        // moveFile takes the final file first and the temp file second.
        moveFile(finalFile, tempFile);
    }

    /**
     * Method that renames the temporary file to the given plugin file name.
     *
     * @param context  {@link android.content.Context}
     * @param fileName {@link String}
     * @throws FileNotFoundException: In case the temporary file does not exists or the final file could not be created.
     */
    public static void movePluginTempFileToFinalDirectory(Context context, String fileName) throws FileNotFoundException {
        File finalFile = getPluginInternalFile(context, fileName);
        File tempFile = getPluginInternalFile(context, "temp.xml");
        moveFile(finalFile, tempFile);
    }

    /**
     * Method that renames the temporary file to the given client settings file name.
     *
     * @param context  {@link android.content.Context}
     * @param fileName {@link String}
     * @throws FileNotFoundException: In case the temporary file does not exists or the final file could not be created.
     */
    public static void moveClientSettingsTempFileToFinalDirectory(Context context, String fileName) throws FileNotFoundException {
        File finalFile = getClientSettingsInternalFile(context, fileName);
        File tempFile = getClientSettingsInternalFile(context, "temp.xml");
        moveFile(finalFile, tempFile);
    }

    /**
     * Method that returns a String from the content of a given file.
     *
     * @param filePath {@link String}
     * @return {@link String}
     * @throws IOException: An exception will be thrown if there is an error in reading the file.
     */
    public static String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = readStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Method that removes the original file and renames the temporary file to the original.
     *
     * @param originalFile {@link File}
     * @param tempFile     {@link File}
     * @throws FileNotFoundException: in case the temporary file could not be moved to the original.
     */
    private static void moveFile(File originalFile, File tempFile) throws FileNotFoundException {
        if (!tempFile.exists()) {
            throw new FileNotFoundException();
        }
        // The delete result is only logged because the final file may not exist yet, for example
        // on the first move. The temp file check and the rename decide success.
        if (!originalFile.delete()) {
            Logger.warn("StorageUtils", "Unable to delete original file");
        }
        if (!tempFile.renameTo(originalFile)) {
            // A failed rename is reported as FileNotFoundException with no message. The temp file
            // stays in place.
            throw new FileNotFoundException();
        }
    }

    /**
     * Method that returns a File from the private application storage.
     *
     * @param context  {@link android.content.Context}
     * @param fileName {@link String}
     * @param dirName  {@link String}
     * @return File
     */
    private static File getInternalFile(Context context, String fileName, String dirName) {
        // Only the last segment is kept, including its leading slash. For example, "a/b.xml"
        // becomes "/b.xml", and File(parent, child) resolves that child under parent.
        if (!TextUtils.isEmpty(fileName) && fileName.contains("/")) {
            // remove the path if one was sent
            fileName = fileName.substring(fileName.lastIndexOf("/"));
        }

        // getDir creates the directory if needed. Each kind (sticker, plugin, client_settings)
        // gets its own private directory.
        File parentDirectory = context.getDir(dirName, Context.MODE_PRIVATE);
        return new File(parentDirectory, fileName);
    }

    /**
     * Method that downloads an XML from the given {@code url} parameter to the private application storage
     * and returns an absolute path to the file.
     *
     * @param url      {@link String}
     * @param xmlFile: {@link File}
     * @return a {@link String} representing the XML absolute path
     * @throws DownloadException: Method is not able to read the contents of the given {@code url} parameter for any reason or it has encountered
     *                            an error moving the stream to the temporary internal file.
     * @throws FileNotFoundException          : Method is not able to create the final file in the internal storage.
     */
    private static String downloadXmlToFile(String url, File xmlFile) throws DownloadException, FileNotFoundException {
        // With an empty url nothing is downloaded. The path is still returned, and the file there
        // may be missing or hold older content.
        if (!TextUtils.isEmpty(url)) {
            Logger.debug("StorageUtils", "Storing XML from url | url=" + url + ";");

            InputStream outputstream = null;
            try {
                outputstream = new URL(url).openStream();
            } catch (Exception e) {
                // Any earlier temp file is removed so that a later move cannot pick up stale
                // content.
                if (xmlFile.exists() && !xmlFile.delete()) {
                    Logger.error("StorageUtils", "Unable to delete temp file");
                }
                Logger.error("StorageUtils", "Unable to save file | Reason: " + e.getMessage());
                throw new DownloadException("Unable to save file | Reason: " + e.getMessage());
            }

            if (outputstream != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(xmlFile);
                    try {
                        // The data is copied in 1024-byte chunks until read returns -1. A read of
                        // 0 bytes just loops again.
                        byte[] buffer = new byte[1024];
                        int len1;
                        while ((len1 = outputstream.read(buffer, 0, buffer.length)) >= 0) {
                            fos.write(buffer, 0, len1);
                        }
                    } finally {
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    Logger.error("StorageUtils", "Unable to save file | Reason: " + e.getMessage());
                    throw new FileNotFoundException();
                } catch (Exception e) {
                    if (xmlFile.exists() && !xmlFile.delete()) {
                        Logger.error("StorageUtils", "(2) Unable to delete temp file");
                    }
                    Logger.error("StorageUtils", "Unable to save file | Reason: " + e.getMessage());
                    throw new DownloadException("Unable to save file | Reason: " + e.getMessage());
                } finally {
                    // The input stream is closed on every path out of the copy. A close error is
                    // only logged.
                    try {
                        outputstream.close();
                    } catch (Exception ex) {
                        Logger.warn("StorageUtils", "Unable to close input stream | Reason: " + ex.getMessage());
                    }
                }
            }
        }
        return xmlFile.getAbsolutePath();
    }

    /**
     * Method that returns an input stream into a String representation.
     *
     * @param inputStream {@link InputStream}
     * @return {@link String}
     * @throws IOException: An exception will be thrown if there is an error in reading the input stream.
     */
    private static String readStreamToString(InputStream inputStream) throws IOException {
        // The content is decoded as UTF-8 and every line gets "\n". CRLF becomes LF, and a file
        // without a trailing newline gains one.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            result.append(line).append("\n");
        }
        reader.close();
        return result.toString();
    }
}
