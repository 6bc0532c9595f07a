/*
 * Records activity lifecycle states in StackUtils for activities that call these hooks from
 * onCreate, onResume and onPause. On resume, once stack setup is complete, it asks the common
 * library for the SIM status; a phone-permission result opens the permission screen and closes the
 * activity, and the init interface is then told of the resume in either case.
 */
package com.ixvoza.callplus.utils;

import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;

public class BaseActivityBridgeUtils {

    public BaseActivityBridgeUtils() { //nothing to do
    }

    public static void onCreate() {
        StackUtils.setActivityStatus(StackUtils.ActivityStatus.CREATED);
    }

    public static void onResume(FragmentActivity activity) {

        StackUtils.setActivityStatus(StackUtils.ActivityStatus.RESUMED);

        if (StackUtils.isStackSetupCompleted()) {

            IMPlus imPlus = COMLibImpl.getMPlusCommonApp();
            IMPlusAPI mMPlusAPIInterface = imPlus.getAppAPIInterface();

            IMPlusAPI.CHECK_SIM_STATUS checkSimStatusVal = mMPlusAPIInterface.checkSimStatus(activity);

            Logger.d(BaseActivityBridgeUtils.class.getSimpleName(), "CHECK_SIM_STATUS: " + checkSimStatusVal);

            // Only PHONE_PERMISSION acts; every other status passes with nothing done.
            switch (checkSimStatusVal) {
                case PHONE_PERMISSION:
                    mMPlusAPIInterface.launchPhonePermissionScreen(activity);
                    finishActivity(activity);
                    break;
                default:
                    break;
            }

            ICPlusInitImpl mCPlusInitInterface = (ICPlusInitImpl) COMLibImpl.getCPlusCommonApp().getAppInitInterface();
            mCPlusInitInterface.onActivityResume();
        }
    }

    private static void finishActivity(FragmentActivity activity) {
        // finishAffinity needs API 16 (JELLY_BEAN); older devices finish this activity and send
        // its task to the background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.finishAffinity();
        } else {
            activity.finish();
            activity.moveTaskToBack(true);
        }
    }

    public static void onPause() {
        StackUtils.setActivityStatus(StackUtils.ActivityStatus.PAUSED);
    }
}
