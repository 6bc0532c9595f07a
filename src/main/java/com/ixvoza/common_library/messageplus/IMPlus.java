package com.ixvoza.common_library.messageplus;

/**
 * The message-plus plug-in, named in the manifest meta-data and loaded by COMLibImpl.
 */
public interface IMPlus {

    IMPlusInit getAppInitInterface();

    IMPlusAPI getAppAPIInterface();

    IMPlusSettings getAppSettingsInterface();
}
