/*
 * Holds one process-wide mutable string, null until some code assigns it.
 */
package com.calmetra.wmc.webaccess.utils;

public class WebAccessHolder {

    public static String value;

}
