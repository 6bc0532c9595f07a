package com.calmetra.wmc.utils;

import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class {@code StoreUtils} contains the methods needed to handle the store.
 */
public class StoreUtils {

    /**
     * Check if library is expired by comparing the given expiration date with the current date.
     *
     * @param libExpirationDate: Library expiration date.
     * @return boolean: Flag to indicate if the library is expired, {@code true}
     * if its expired, {@code false} otherwise.
     */
    public static boolean isLibraryExpired(String libExpirationDate) {
        // An empty or unparseable date counts as not expired.
        boolean isLibraryExpired = false;
        try {
            if (!TextUtils.isEmpty(libExpirationDate)) {
                // The date parses to the start of that day in the default time zone, so
                // "31.12.2030" is already expired during 31 December. The parser is lenient:
                // "32.01.2030" rolls over to 1 February.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                Date dateToCompare = sdf.parse(libExpirationDate);
                Date currentDate = new Date();
                isLibraryExpired = currentDate.after(dateToCompare);
            }
        } catch (Exception e) {
            Logger.error("StoreUtils", "Unable to compare dates");
        }
        return isLibraryExpired;
    }

    /**
     * Merges the url from the emoticon path with the url from the emoticon asset,
     * if it is an external asset, the method returns the emoticon asset url, otherwise
     * it returns the full url for the given emoticon asset.
     *
     * @param urlFromEmoticon:      {@link String} Clean URL from the emoticon.
     * @param urlFromEmoticonAsset: {@link String} Clean URL from the emoticon asset.
     * @return the merged URL according to the stated above;
     */
    public static String getAbsolutePath(String urlFromEmoticon, String urlFromEmoticonAsset) {
        // The asset url must not be null.
        urlFromEmoticonAsset = urlFromEmoticonAsset.trim();
        if (!TextUtils.isEmpty(urlFromEmoticonAsset)) {
            // If it is not an external asset
            if (!urlFromEmoticonAsset.startsWith("http") && !TextUtils.isEmpty(urlFromEmoticon)) {
                // "a/b/" + "c.png" and "a/b" + "/c.png" both give "a/b/c.png". Exactly one
                // separator is placed between the parts.
                if (urlFromEmoticon.charAt(urlFromEmoticon.length() - 1) == '/') {
                    urlFromEmoticon = urlFromEmoticon.substring(0, urlFromEmoticon.length() - 1);
                }
                if (urlFromEmoticon.charAt(urlFromEmoticon.length() - 1) != '/' && urlFromEmoticonAsset.charAt(0) != '/') {
                    urlFromEmoticon += "/";
                }
                urlFromEmoticonAsset = urlFromEmoticon + urlFromEmoticonAsset;
            }
        }
        return urlFromEmoticonAsset;
    }
}
