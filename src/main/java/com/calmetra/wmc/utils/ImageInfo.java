package com.calmetra.wmc.utils;

import com.ixvoza.common_library.messageplus.Logger;

import java.io.File;

/**
 * Image Info
 */
public class ImageInfo {
    private int imageId;
    private String path;
    private int width;
    private int height;
    private long fileSize;

    /**
     * Constructor
     * 
     * @param dbId db record id
     * @param path image path
     * @param width image width
     * @param height image height
     */
    public ImageInfo(int dbId, String path, int width, int height) {
        this.imageId = dbId;
        this.path = path;
        this.width = width;
        this.height = height;
        try {
        // A missing file yields length 0. If length() throws, fileSize keeps its default of 0.
        this.fileSize = new File(path).length();
        } catch (Exception e) {
            Logger.error("ImageInfo", "Unable to get file length", e);
        }
    }

    /**
     * Compares image info
     * 
     * @param o
     *            object with image info
     * @return <p>
     *         true
     *         </p>
     *         if its equal
     */
    @Override
    public boolean equals(Object o) {
        // The id and path are ignored. Two files with the same width, height and byte size are
        // treated as the same image.
        if (o != null && o instanceof ImageInfo) {
            ImageInfo oInfo = (ImageInfo) o;
            if (this.width == oInfo.width && this.height == oInfo.height && this.fileSize == oInfo.fileSize) {
                // assume it's the same image
                return true;
            }
        }
        return false;
    }

    /**
     * Hash code consistent with equals
     * 
     * @return hash code
     */
    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        return result;
    }

    /**
     * Gets the id
     * 
     * @return id
     */
    public int getId() {
        return imageId;
    }

    /**
     * Gets the path
     * 
     * @return path
     */
	public String getPath() {
		return path;
	}

}
