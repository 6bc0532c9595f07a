package com.dortatra.wcl.sdk.media.utils;

/**
 *
 * Used when retrieving the image conversion parameters.
 *
 */
@Deprecated
public enum ImageRotation
{
    /**
     * Do not perform any rotation
     */
    IMAGE_ROTATE_0,
    /**
     * Rotate by 90 degress
     */
    IMAGE_ROTATE_90,
    /**
     * Rotate by 180 degrees
     */
    IMAGE_ROTATE_180,
    /**
     * Roatate by 270 degrees
     */
    IMAGE_ROTATE_270;

    /**
     * Convert from integer to a {@link ImageRotation} value.
     *
     * @return {@link ImageRotation} value converted from the parameter
     */
    private static ImageRotation fromInt(int value)
    {
        // Any value outside 0..3 matches no case, so the result stays null and callers must handle
        // null.
        ImageRotation result = null;

        switch (value)
        {
            // Each step of one is a quarter turn, so 2 maps to 180 degrees.
            case 0:
                result = IMAGE_ROTATE_0;
                break;
            case 1:
                result = IMAGE_ROTATE_90;
                break;
            case 2:
                result = IMAGE_ROTATE_180;
                break;
            case 3:
                result = IMAGE_ROTATE_270;
                break;
        }

        return result;
    }
}
