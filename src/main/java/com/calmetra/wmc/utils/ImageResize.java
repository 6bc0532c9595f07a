package com.calmetra.wmc.utils;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * Helper class holding a resized image's size,
 * file size and file path.
 */
public class ImageResize {

    /**
     * Standard picture size
     */
    public static int standardSize = 800;

    /**
     * Hd picture size
     */
    public static int hdSize = 1920;

    /**
     * Standard jpeg quality
     */
    public static int standardJpegQuality = 65;

    /**
     * Hd jpeg quality
     */
    public static int hdJpegQuality = 75;

    /**
     * STANDARD and HD have the matching pixel size and JPEG quality fields above. FULL has none
     * here.
     */
    public enum ImageSize {
        STANDARD,
        HD, FULL
    }

    /**
     * Image size
     */
    public ImageSize size;

    /**
     * Image file size
     */
    public long length;

    /**
     * The resized image file path
     */
    public FileStorePath filePath;

    /**
     * Constructor.
     *
     * @param size     The image size
     * @param length   The image file size
     * @param filePath The image file path
     */
    public ImageResize(ImageSize size, long length, FileStorePath filePath) {
        // Values are stored as given, with no checks. All fields, including the static sizes and
        // qualities, stay public and writable.
        this.size = size;
        this.length = length;
        this.filePath = filePath;
    }
}
