package com.ixvoza.lib.sec.utils;

/**
 * Legacy utilities.
 *
 */
public final class LegacyUtils
{
    /**
     * The class is final with a private constructor, so no instance or subclass can exist.
     */
    private LegacyUtils()
    {
        // Utility class, not instantiable.
    }
}
