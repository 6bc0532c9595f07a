package com.ixvoza.callplus.utils.gallery;

/**
 * A picture of the gallery carousel.
 */
public class PhotoEntry {

    /** The picture's file path. */
    public final String path;

    public PhotoEntry(String path) {
        this.path = path;
    }
}
