/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters, or
 * null for null or empty input.
 */
package com.calmetra.wmc.webaccess.utils;

import android.text.TextUtils;

import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WebHashUtils {

    public static String md5(final String s, IWebAccessLogger webAccessLogger) {
        String md5 = null;

        if (!TextUtils.isEmpty(s)) {
            try {
                byte[] messageDigest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
                StringBuffer sb = new StringBuffer(messageDigest.length * 2);
                for (byte aMessageDigest : messageDigest) {
                    // Masking with 0xFF turns a negative byte into the range 0 to 255, so %02x
                    // prints exactly two digits; for example, -1 gives "ff".
                    sb.append(String.format("%02x", 0xFF & aMessageDigest));
                }

                md5 = sb.toString();
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                // A failure is logged and gives null, the same result as empty input.
                webAccessLogger.debug("WebHashUtils", e.getClass().getName() + ":" + e.getMessage());
                md5 = null;
            }
        }

        return md5;
    }
}
