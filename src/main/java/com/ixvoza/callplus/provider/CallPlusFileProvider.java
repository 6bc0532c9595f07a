package com.ixvoza.callplus.provider;

import android.support.v4.content.FileProvider;

/**
 * Shares the call-plus pictures and recordings with other apps through content URIs (authority
 * com.ixvoza.callplusdl.fileprovider, paths in res/xml/calling_file_paths.xml).
 */
public class CallPlusFileProvider extends FileProvider {
}
