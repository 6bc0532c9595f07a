/*
 * Entry point from which an app's init, API and settings interfaces are obtained.
 */
package com.ixvoza.common_library.callplus;

public interface ICPlus {
    ICPlusInit getAppInitInterface();
    ICPlusAPI getAppAPIInterface();
    ICPlusSettings getAppSettingsInterface();
}
