package com.calmetra.wmc.utils;

import java.util.List;

/**
 * Util class that contains methods to facilitate the management of collections
 */
public class ListUtils {

    /**
     * @return {@code true} if the given collection is null or empty
     */
    public static boolean isEmpty(List<?> collection) {
        // Null counts as empty, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }

}
