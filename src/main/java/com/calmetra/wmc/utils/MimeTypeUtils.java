package com.calmetra.wmc.utils;

import android.webkit.MimeTypeMap;

import com.dortatra.wcl.MediaType;

/**
 * File content classifier parser
 */
public class MimeTypeUtils {

      /**
       * Types of files
       */
    public enum MimeType {
        /**
         * File content categories used to classify shared files.
         */
        IMAGE,
        VIDEO,
        MUSIC,
        PDF,
        OTHER
    }

    /**
     * Stickers sub type
     */
    public static final String STICKERS_SUBTYPE = "basic-sticker";

    /**
     * Checks if a file is a video
     *
     * @param path   The file path
     * @return       boolean
     */
    public static boolean isVideoMediaType(String path) {
        // Matching is by file name suffix only and ignores case. The content is never inspected.
        // path must not be null.
        path = path.toLowerCase();

        if (path.endsWith(".mp4")
                || path.endsWith(".avi")
                || path.endsWith(".3gp")
                || path.endsWith(".rmvb")
                || path.endsWith(".wmv")
                || path.endsWith(".3gpp")
                || path.endsWith(".mpeg")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a file is audio
     *
     * @param path  The file path
     * @return      boolean
     */
    public static boolean isAudioMediaType(String path) {
        path = path.toLowerCase();

        if (path.endsWith(".mp3")
                || path.endsWith(".ogg")
                || path.endsWith(".flac")
                || path.endsWith(".wav")
                || path.endsWith(".mid")
                || path.endsWith(".m4a")
                || path.endsWith(".amr")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a file is image
     *
     * @param path   The file path
     * @return       boolean
     */
    public static boolean isImageMediaType(String path) {
        path = path.toLowerCase();

        if (        path.endsWith(".png")
                ||  path.endsWith(".bmp")
                ||  path.endsWith(".jpg")
                ||  path.endsWith(".jpeg")
                ||  path.endsWith(".gif")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a file is a vcard
     *
     * @param path The file path
     * @return     boolean
     */
    public static boolean isVCardType(String path) {
        path = path.toLowerCase();
        // "vcard" has no leading dot, so any name ending in it matches, for example "myvcard".
        if(path.endsWith("vcard") || path.endsWith(".vcf")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a file is a channel sticker
     *
     * @param type The media type
     * @return boolean
     */
    public static boolean isStickerType(MediaType type) {
        // A null type gives false.
        return type != null && STICKERS_SUBTYPE.equals(type.getSubtype());
    }

    /**
     * Checks if a file is an MMS
     *
     * @param path The file path
     * @return boolean
     */
    public static boolean isMmsType(String path) {
        // Unlike the other checks, a null path gives false instead of throwing.
        return (path != null) && path.toLowerCase().endsWith(".mms");
    }

    /**
     * Gets the Media type of a file
     *
     * @param path The file path
     * @return The media type
     */
    public static MediaType getMediaType(String path) {
        String mimeType = null;
        String extension = getFileExtensionFromUrl(path);

        // "ogg" always maps to audio/ogg rather than using the platform table's result.
        if ("ogg".equalsIgnoreCase(extension)) {
            mimeType = "audio/ogg";
        } else if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        // An unknown or missing extension gives an empty MediaType, never null.
        return mimeType != null ? new MediaType(mimeType) : new MediaType();
    }

    /**
     * Extracts the extension from url
     *
     * @param filename the file name
     * @return the file extension
     */
    public static String getFileExtensionFromUrl(String filename) {
        // Only the tail from the last dot is passed, so characters earlier in the name cannot make
        // the platform parser give up. For example, "my photo.JPG" gives "JPG". A name with no dot
        // gives "".
        int mSeparatorIndex = filename.lastIndexOf('.');
        return MimeTypeMap.getFileExtensionFromUrl(mSeparatorIndex != -1 ? filename.substring(mSeparatorIndex) : filename);
    }
}
