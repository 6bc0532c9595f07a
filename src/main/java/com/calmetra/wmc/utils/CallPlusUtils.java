package com.calmetra.wmc.utils;

/**
 * The application's helpers under the name some callers use; the members stand in
 * {@link AppUtils}.
 */
public class CallPlusUtils extends AppUtils {
}
