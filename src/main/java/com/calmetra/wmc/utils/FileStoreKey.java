package com.calmetra.wmc.utils;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * This class represents a key to fetch a FileStore source.
 *
 */
public class FileStoreKey {
    //-----------------------------------------------------------------
    // FIELDS
    //-----------------------------------------------------------------

    /**
     * Source ID.
     */
    public int sourceId;

    /**
     * Last file modification time.
     */
    public long lastModified;

    /**
     * Path object corresponding to the source file.
     */
    public FileStorePath fileStorePath;

    /**
     * Small image size.
     */
    public static int smallImageSize = 800;

    /**
     * Large image size.
     */
    public static int largeImageSize = 1920;

    /**
     * Small image quality.
     */
    public static int smallImageQuality = 65;

    /**
     * Large image quality.
     */
    public static int largeImageQuality = 75;

    //-----------------------------------------------------------------
    // CONSTRUCTORS
    //-----------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param sourceId       source ID.
     * @param lastModified   last file modification time.
     * @param fileStorePath  path object corresponding to the source file.
     */
    public FileStoreKey(int sourceId, long lastModified,
                        FileStorePath fileStorePath) {
        this.sourceId = sourceId;
        this.lastModified = lastModified;
        this.fileStorePath = fileStorePath;
    }

    /**
     * Constructor.
     *
     * @param sourceId  source ID.
     */
    public FileStoreKey(int sourceId) {
        // lastModified stays 0 and fileStorePath stays null. This key therefore equals only
        // another key with the same id and a null path.
        this.sourceId = sourceId;
    }

    //-----------------------------------------------------------------
    // FUNCTIONS
    //-----------------------------------------------------------------

    /**
     * Returns true if both keys are equal, false otherwise.
     *
     * @param obj  key to compare with.
     * @return     true if both keys are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is also false for null, so no separate null check is needed.
        if (!(obj instanceof FileStoreKey)) {
            return false;
        }

        // lastModified plays no part in equality. Paths are compared case-insensitively, so
        // "/A.jpg" and "/a.jpg" with the same id are equal.
        return (this.sourceId == ((FileStoreKey)obj).sourceId &&
                ((this.fileStorePath == null && ((FileStoreKey)obj).fileStorePath == null) ||
                        (this.fileStorePath != null && ((FileStoreKey)obj).fileStorePath != null &&
                                this.fileStorePath.getPath().equalsIgnoreCase(((FileStoreKey)obj).fileStorePath.getPath()))));
    }

    /**
     * Returns an integer representative of this key.
     *
     * @return  integer representative of this key.
     */
    @Override
    public int hashCode() {
        // A null path contributes 0. Integer overflow in the sum simply wraps.
        return (sourceId + (fileStorePath != null ? pathHash(fileStorePath.getPath()) : 0));
    }

    /**
     * Returns a hash of the path text that ignores letter case, as equals does.
     *
     * @param path  path text.
     * @return      case-insensitive hash of the path text.
     */
    private static int pathHash(String path) {
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }

}
