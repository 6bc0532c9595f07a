package com.ixvoza.callplus.utils;

/**
 * The call-plus log under the name some components use; it is Logger.
 */
public class LogUtil extends Logger {
}
