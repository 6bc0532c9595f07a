/*
 * Static helpers for combining hash codes and for splitting a list into fixed-size chunks.
 */
package com.dortatra.wcl.util;

import java.util.ArrayList;
import java.util.List;

public class JavaUtils {

    private JavaUtils() {
    }

    /**
     * Computes 31 * ret + hash for each argument, with null counting as 0. For example,
     * hashCode(a, null) equals 31 * a.hashCode().
     */
    public static int hashCode(Object... objects) {
        int ret = 0;
        for (Object o : objects) {
            ret = 31 * ret + (o != null ? o.hashCode() : 0);
        }
        return ret;
    }

    /**
     * Each chunk is a copy, and the last chunk holds the remainder: 5 items with size 2 give
     * chunks of 2, 2 and 1. sublistSize must be positive, because with 0 the index never advances.
     */
    public static <T> List<List<T>> partitionList(List<T> list, int sublistSize) {
        List<List<T>> ret = new ArrayList<>();
        int size = list.size();
        for (int i = 0; i < size; i += sublistSize) {
            ret.add(new ArrayList<>(list.subList(i, Math.min(size, i + sublistSize))));
        }
        return ret;
    }

}
