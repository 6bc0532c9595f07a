/*
 * Static helpers for the bot management package. One loads the base catalog from a file path and
 * hands its text to the discovery parser. Another registers callbacks in lists keyed by a string,
 * and a third writes a byte array to a new file. loadBaseCatalog reads through fileToString, which
 * returns null on a read failure, and it turns a missing file or empty or unreadable content into
 * a logged error and a null result.
 */
package com.calmetra.botmanagement;

import android.text.TextUtils;

import com.calmetra.botmanagement.entities.ChatbotBaseCatalog;
import com.calmetra.botmanagement.parse.discovery.ChatbotDiscoveryParser;
import com.calmetra.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ChatbotUtils {

    private static final String TAG = "ChatbotUtils";

    /**
     * Returns null when no file exists at the path or its content is empty or unreadable;
     * otherwise returns whatever parseOverview yields.
     */
    static ChatbotBaseCatalog loadBaseCatalog(final String baseCatalogPath) {
        ChatbotBaseCatalog catalog = null;

        final File baseCatalog = new File(baseCatalogPath);
        if (!baseCatalog.exists()) {
            Logger.get().e(TAG, "loadBaseCatalog", "base catalog not found on file system");
        } else {
            final String baseCatalogJSON = ChatbotUtils.fileToString(baseCatalog);

            // Covers both a zero-byte file, which yields an empty string, and a read failure,
            // which yields null.
            if (TextUtils.isEmpty(baseCatalogJSON)) {
                Logger.get().e(TAG, "loadBaseCatalog", "base catalog file found is corrupted");
            } else {
                catalog = ChatbotDiscoveryParser.parseOverview(baseCatalogJSON);
            }
        }

        return catalog;
    }

    static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * A list is created only when the key has none, and it is put into the map only when the
     * callback is added. A callback already present according to equals() leaves the map
     * unchanged. Example: adding A twice under one key leaves a one-entry list.
     */
    static <T> void addToMap(final String imsUri, final Map<String, List<T>> callbacksList,
                             final T callback) {
        List<T> cbs = callbacksList.get(imsUri);
        if (cbs == null) {
            cbs = new ArrayList<>();
        }

        if (!cbs.contains(callback)) {
            cbs.add(callback);
            callbacksList.put(imsUri, cbs);
        }
    }

    /**
     * Writes only when nothing exists at the path, so an existing file is never overwritten.
     * Missing parent directories are created first, and on a write error the partly written file
     * is deleted.
     */
    static void storeFile(final String fullPath, final byte[] bytes) {
        File file = new File(fullPath);
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bytes);
                }
            } catch (IOException e) {
                Logger.get().e(TAG, "storeFile", "failed to store file");
                file.delete();
            }
        }
    }

    /**
     * Reads with the platform default charset and ends every line, including the last, with a
     * newline, so a one-line file containing x becomes "x\n".
     */
    private static String fileToString(final File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));

            String line = buf.readLine();
            StringBuilder sb = new StringBuilder();

            while (line != null) {
                sb.append(line).append("\n");
                line = buf.readLine();
            }

            return sb.toString();
        } catch (IOException ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                    // a failed close discards the content read
                    return null;
                }
            }
        }

        return null;
    }

}
