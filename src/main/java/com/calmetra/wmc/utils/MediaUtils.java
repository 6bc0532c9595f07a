package com.calmetra.wmc.utils;

/**
 * The media type helpers under the name some callers use; the members stand in
 * {@link MediaTypeUtils}.
 */
public class MediaUtils extends MediaTypeUtils {
}
